/*
 * Exercises the audio cache service under Robolectric: starting it, binding to it, loading,
 * merging and saving cache files, and passing on downloader errors. Each test calls `record` for
 * the broadcasts it cares about before acting, then uses `await` until the recorded list reaches
 * the expected size. Background work is run by hand: `runStarted` or `start` runs the loader or
 * saver the service queued, so a test controls exactly when each load or save happens. The
 * `writeCacheFile` helper puts cache files on disk beforehand, so loads have real data to read.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import static com.Free.Natural.Sounds.Ringtones.Effects.Hyena.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of any `record` call in it.
        resetBroadcasts();
    }

    /**
     * Saves a cache file in which every key is a finished download, so a later load sees it as
     * available.
     */
    private static void writeCacheFile(String filename, String... keys) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(4, null);
        for (String key : keys) {
            // Key "one" gets the path "/sounds/one.mp3", which the bound-client test reads back
            // and extends with ".part" for the temp path.
            cache.setPath(key, "/sounds/" + key + ".mp3");
            cache.setComplete(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
        }
        cache.save(app(), filename);
    }

    @Test
    public void startMakesChannelAndRegistersReceivers() throws Exception {
        // Recording starts before the service does, so no error broadcast is sent before the list
        // exists.
        List<Intent> errors = record("AudioCache.broadcast.ERROR");
        AudioCacheService service = startCacheService().get();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting the service is expected to have created the "audio_cache" notification channel.
        assertNotNull(notifications.getNotificationChannel("audio_cache"));

        // A downloader error with an empty cache filename must be passed on as the cache's own
        // ERROR broadcast, with the same message, and must mark the item under FROM_URI as ERROR.
        send(new Intent(P + "FileDownloader.broadcast.ERROR")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "")
                .putExtra(P + "extra.FROM_URI", "http://host/a.mp3")
                .putExtra(P + "extra.ERROR_MESSAGE", "HTTP 500"));
        await(() -> errors.size() == 1);
        assertEquals("HTTP 500", errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.Status.ERROR, service.getItem("http://host/a.mp3").status);
    }

    @Test
    public void boundClientSwitchesToCacheFileAndChangesItems() throws Exception {
        // Written before the service starts, so the switch below has a file to load.
        writeCacheFile("switch.cache", "one", "two");
        List<Intent> loaded = record("AudioCache.broadcast.LOADED");
        List<Intent> changes = record("AudioCache.broadcast.STATUS_CHANGE");
        AudioCacheService service = startCacheService().get();
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();

        // The switch only queues a loader; `runStarted` runs it and LOADED follows.
        bound.switchCache("switch.cache", false);
        runStarted(AudioCacheLoader.class);
        await(() -> loaded.size() == 1);
        assertTrue(bound.isItemAvailable("two"));
        assertEquals("/sounds/one.mp3", bound.getItemPath("one"));
        // The temp path is the item path with ".part" appended.
        assertEquals("/sounds/one.mp3.part", bound.getItemTempPath("one"));
        // "three" was never written to the file, so it is not cached.
        assertFalse(bound.isItemCached("three"));

        // Clearing `complete` is enough to make the item unavailable, even though it stays in the
        // cache.
        bound.setItemComplete("two", false);
        bound.setItemProgressStatus("two", 40, CacheItem.Status.QUEUED);
        assertFalse(bound.isItemAvailable("two"));
        assertEquals(40, bound.getItem("two").progress);
        await(() -> changes.size() == 1);
        // The status change broadcast carries the status by name and the key as FILE.
        assertEquals("QUEUED", changes.get(0).getStringExtra(P + "extra.STATUS"));
        assertEquals("two", changes.get(0).getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void loadReportsMissingFileAndMergesAndDeletes() throws Exception {
        List<Intent> errors = record("AudioCache.broadcast.ERROR");
        List<Intent> loaded = record("AudioCache.broadcast.LOADED");
        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService service = controller.get();

        // A load of a file that does not exist must end in one ERROR broadcast and no LOADED.
        command(controller, new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "missing.cache"));
        runStarted(AudioCacheLoader.class);
        await(() -> errors.size() == 1);

        // "live" exists only in memory, so it shows whether the merge keeps items that are not in
        // the file.
        service.setItemStatus("live", CacheItem.Status.QUEUED);
        writeCacheFile("old.cache", "old");
        // Started directly with MERGE_AND_DELETE, so the file's items join the current cache
        // rather than replacing it.
        start(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "old.cache")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        await(() -> loaded.size() == 1);
        assertTrue(service.isItemAvailable("old"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("live").status);
        // After the merge the source file is deleted, marked as not found in the service's
        // preferences, and no longer returned by `getCache`.
        await(() -> !app().getFileStreamPath("old.cache").exists());
        assertTrue(app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_old.cache", false));
        assertNull(AudioCacheService.getCache("old.cache"));
    }

    @Test
    public void saveWritesCacheFileThenStartsQueuedLoad() throws Exception {
        List<Intent> saved = record("AudioCache.broadcast.SAVED");
        List<Intent> loaded = record("AudioCache.broadcast.LOADED");
        List<Intent> notFound = record("AudioCache.broadcast.ERROR");
        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService service = controller.get();
        // "save.cache" does not exist yet, so this switch ends in ERROR; the awaited ERROR
        // broadcast shows the load has finished.
        service.switchCache("save.cache", false);
        runStarted(AudioCacheLoader.class);
        await(() -> notFound.size() == 1);
        service.setItemStatus("one", CacheItem.Status.DOWNLOADED);

        command(controller, new Intent(P + "AudioCache.action.SAVE_CACHE"));
        command(controller, new Intent(P + "AudioCache.action.LOAD_CACHE"));
        // Only the saver has been started; the LOAD_CACHE sent after SAVE_CACHE is held back until
        // the save finishes.
        Intent saver = shadowOf(app()).getNextStartedService();
        assertNull("the load waits for the save", shadowOf(app()).peekNextStartedService());
        start(AudioCacheSaver.class, saver);
        await(() -> saved.size() == 1);
        assertEquals("save.cache", saved.get(0).getStringExtra(P + "extra.FILENAME"));
        // Reading the file back shows the in-memory status reached disk.
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.load(app(), "save.cache").getItem("one").status);

        // Nothing changed since the save, so this one is skipped.
        command(controller, new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // Nothing changed since the save, so the queued load is the only thing left to run, and
        // nothing else is started after it.
        runStarted(AudioCacheLoader.class);
        assertNull(shadowOf(app()).peekNextStartedService());
        await(() -> loaded.size() == 1);
        // The reload comes from the file just saved, so the item keeps its status.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("one").status);
    }
}
