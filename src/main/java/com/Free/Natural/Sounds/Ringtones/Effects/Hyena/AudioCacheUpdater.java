package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the live one: KEY is marked complete and
 * DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME, which is then written. SAVED or ERROR is
 * broadcast with the start intent's extras, so AUTOPLAY and AUTOPLAY_INTENT come back too.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.KEY");
            String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.PATH");
            String result = "ERROR";
            try {
                // The registered map is the newest copy of the file; otherwise the file is read.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException exception) {
                        cache = new AudioCacheMap(AudioCacheService.CacheServiceInitialSize, null);
                    }
                }
                cache.setPath(key, path);
                cache.setComplete(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            Intent broadcast = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
