package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import android.app.PendingIntent;

/**
 * The item calls that AudioCacheService offers to bound clients.
 */
public interface CacheController {
    boolean download(String uri);

    boolean download(String uri, boolean overwrite, boolean startNewFile, PendingIntent autoplayIntent);

    boolean deleteItem(String uri);

    CacheItem getItem(String key);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemComplete(String key, boolean complete);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.Status status);

    boolean isItemCached(String key);

    boolean isItemAvailable(String key);

    String getItemPath(String key);

    String getItemTempPath(String key);

    String getCacheDirectory();
}
