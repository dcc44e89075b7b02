package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items by key. The loader, saver and updater read and write it in the app's private
 * files through load and save, while the services' worker threads and the main thread share it.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String uri, String fullFilename, boolean deleted);
    }

    /**
     * Stands for no map at all: AudioCacheService.onCreate replaces it.
     */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(int initialSize, CacheDeleteListener deleteListener) {
        items = new ConcurrentHashMap<String, CacheItem>(initialSize);
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a cache file from the app's private files. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.CacheServiceInitialSize, null);
        DataInputStream in = new DataInputStream(new FileInputStream(context.getFileStreamPath(filename)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                String path = in.readUTF();
                boolean complete = in.readBoolean();
                String status = in.readUTF();
                int progress = in.readInt();
                try {
                    cache.items.put(key, new CacheItem(path, complete, CacheItem.Status.valueOf(status), progress));
                } catch (IllegalArgumentException exception) {
                    throw new IOException("Unknown status " + status);
                }
            }
        } finally {
            in.close();
        }
        return cache;
    }

    void save(Context context, String filename) throws IOException {
        // The keys are taken first, since other threads may add items while the file is written.
        String[] keys = items.keySet().toArray(new String[0]);
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeInt(keys.length);
            for (String key : keys) {
                CacheItem item = getItem(key);
                out.writeUTF(key);
                out.writeUTF(item.path);
                out.writeBoolean(item.complete);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Returns an empty item for an unknown key.
     */
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isAvailable(String key) {
        CacheItem item = getItem(key);
        return item.complete && item.path != null && item.path.length() > 0;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        addItem(key).path = path;
    }

    /**
     * Where a uri is downloaded to: the directory plus the uri's file name.
     */
    public String makePath(String uri) {
        return new File(getDirectory(), AudioCacheService.getShortFilename(uri)).getPath();
    }

    public String getTempPath(String key) {
        return getTempPathOf(getPath(key));
    }

    /**
     * Where FileDownloader writes a download for path before it is complete.
     */
    static String getTempPathOf(String path) {
        return (path == null || path.length() == 0) ? "" : path + ".part";
    }

    /**
     * The folder for downloaded sounds: the app's own folder on external storage, which needs no
     * permission from API 19 on.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Free.Natural.Sounds.Ringtones.Effects.Hyena/files/sounds").getPath();
    }

    public void setComplete(String key, boolean complete) {
        addItem(key).complete = complete;
    }

    public void setStatus(String key, CacheItem.Status status) {
        changeStatus(key, addItem(key), status);
    }

    public void setProgress(String key, int progress) {
        addItem(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.Status status) {
        CacheItem item = addItem(key);
        item.progress = progress;
        changeStatus(key, item, status);
    }

    /**
     * The other map's items replace this map's items of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    private CacheItem addItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(String key, CacheItem item, CacheItem.Status status) {
        if (item.status != status) {
            item.status = status;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }
}
