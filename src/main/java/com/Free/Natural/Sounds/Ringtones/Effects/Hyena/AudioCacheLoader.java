package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files on a worker thread, registers its map with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each answer carries the start
 * intent's extras, so FILENAME and MERGE_AND_DELETE come back to the service.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILENAME");
            String result;
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException exception) {
                result = "FILE_NOT_FOUND";
            } catch (IOException exception) {
                result = "ERROR";
            }
            Intent broadcast = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheLoader.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
