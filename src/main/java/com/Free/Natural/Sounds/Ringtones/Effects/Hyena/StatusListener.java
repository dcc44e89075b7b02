package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

/**
 * Told of each status change of a cache item.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
