package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

/**
 * One entry of an AudioCacheMap, keyed by the sound's uri.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Where the sound is stored. An empty string means no path.
     */
    public String path;
    public boolean complete;
    public Status status;
    public int progress;

    CacheItem(String path, boolean complete, Status status, int progress) {
        this.path = path;
        this.complete = complete;
        this.status = status;
        this.progress = progress;
    }

    public static CacheItem empty() {
        return new CacheItem("", false, Status.READY, 0);
    }
}
