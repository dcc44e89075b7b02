/*
 * Robolectric tests that drive PlaylistManager through start intents and check its results in
 * three places: the local broadcasts collected by record, the status that getStatus reads from
 * shared preferences, and the current playlist shared with AudioService.playlist. Each test
 * registers its receivers before starting the service with run. It then pumps the main looper with
 * await until the expected number of broadcasts has arrived. setUp clears leftover receivers and
 * installs a fresh "hyenas" playlist, which the tests then save or load.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import static com.Free.Natural.Sounds.Ringtones.Effects.Hyena.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The trailing dot lets action names be appended, and with it stripped the same string is the
     * shared-preferences file name used in staticChecksReadStoredStatus.
     */
    private static final String MANAGER = P + "Audioplayer_1600544977_6ed6f5d94c.PlaylistManager.";
    private static final String EXTRA = P + "PlaylistManager.extra.";

    /**
     * resetBroadcasts stops receivers from earlier tests collecting this test's broadcasts, and
     * the stored playlist gives the stale and cancel tests something to save to disk.
     */
    @Before
    public void setUp() throws Exception {
        resetBroadcasts();
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("hyenas", "Hyenas").build());
    }

    private static PlaylistStatus status() {
        return PlaylistManager.getStatus(app());
    }

    private static Intent action(String name) {
        return new Intent(MANAGER + "action." + name, null, app(), PlaylistManager.class);
    }

    /**
     * SAVE_AFTER_EXPANDING set to true makes one run both expand the four resource arrays and
     * write the named file, so callers wait for PLAYLIST_SAVED rather than PLAYLIST_EXPANDED.
     */
    private static Intent expand(String filename) {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Each call creates a new service instance, and the work finishes on its worker thread after
     * this returns, so callers must use await.
     */
    private static void run(Intent intent) {
        start(PlaylistManager.class, intent);
    }

    @Test
    public void expandsFromArraysSavesAndLoadsBack() throws Exception {
        List<Intent> expanded = record("Audioplayer_1600544977_6ed6f5d94c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        List<Intent> saved = record("Audioplayer_1600544977_6ed6f5d94c.PlaylistManager.broadcast.PLAYLIST_SAVED");
        List<Intent> loaded = record("Audioplayer_1600544977_6ed6f5d94c.PlaylistManager.broadcast.PLAYLIST_LOADED");
        run(expand("hyenas.playlist"));
        // Only the save is awaited, so the next assertion assumes PLAYLIST_EXPANDED was delivered
        // no later than PLAYLIST_SAVED.
        await(() -> saved.size() == 1);
        assertEquals("hyenas", expanded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        // Clearing the playlist in memory means whatever is current after the load must have come
        // from the file.
        PlaylistManager.setCurrentPlaylist(null);

        run(PlaylistManager.createLoadIntent(app(), "hyenas.playlist"));
        await(() -> loaded.size() == 1);
        // A playlist that has just been loaded reports FRESH, not the SAVED status left by the
        // earlier run.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        assertEquals("Hyenas", playlist.name);
        String[] titles = app().getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, playlist.tracks.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], playlist.tracks.get(i).title);
        }
        // Index 2 requires the resource arrays to hold at least three entries.
        assertEquals(app().getResources().getStringArray(R.array.playlist_files)[2], playlist.tracks.get(2).file);
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        List<Intent> notLoaded = record("Audioplayer_1600544977_6ed6f5d94c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        new Playlist.PlaylistFile(PlaylistManager.getCurrentPlaylist())
                .save(app(), "old.playlist");
        // The sleep makes the file at least 20 ms old, older than the 10 ms MAX_AGE_MILLISECS, so
        // the load reports STALE.
        Thread.sleep(20);
        run(action("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        await(() -> notLoaded.size() == 1);
        assertEquals("STALE", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));

        // A missing file sends the same PLAYLIST_NOT_LOADED broadcast, so the shared list grows
        // from one to two.
        run(PlaylistManager.createLoadIntent(app(), "none.playlist"));
        await(() -> notLoaded.size() == 2);
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void saveWithoutFilenameFails() throws Exception {
        List<Intent> errors = record("Audioplayer_1600544977_6ed6f5d94c.PlaylistManager.broadcast.ERROR");
        // No FILENAME extra is given.
        run(action("SAVE"));
        await(() -> errors.size() == 1);
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        List<Intent> errors = record("Audioplayer_1600544977_6ed6f5d94c.PlaylistManager.broadcast.ERROR");
        new Playlist.PlaylistFile(PlaylistManager.getCurrentPlaylist())
                .save(app(), "cancel.playlist");
        // Reflection exposes the IntentService worker looper so it can be paused before any work
        // reaches it.
        Field workerField = IntentService.class.getDeclaredField("mServiceLooper");
        workerField.setAccessible(true);
        int count = 0;
        // One receiver serves both rounds, so errors accumulates. The load round expects count 1
        // and CANCELLED_LOADING, and the expand round expects count 2 and CANCELLED_EXPANDING.
        for (Intent work : Arrays.asList(
                PlaylistManager.createLoadIntent(app(), "cancel.playlist"),
                expand("cancel.playlist"))) {
            // The service is built by hand rather than through run so that its worker looper can
            // be reached before the first command.
            ServiceController<PlaylistManager> controller =
                    Robolectric.buildService(PlaylistManager.class).create();
            Looper worker = (Looper) workerField.get(controller.get());
            // The worker holds the request until CANCEL has come in on the main thread.
            shadowOf(worker).pause();
            controller.withIntent(work).startCommand(0, 1);
            // CANCEL goes to the same instance, with start id 2, while the queued request waits.
            command(controller, action("CANCEL"));
            shadowOf(worker).unPause();
            // A final copy is needed because the lambda cannot capture the changing count.
            final int expected = ++count;
            await(() -> errors.size() == expected);
            assertEquals(count == 1 ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.CANCELLED_EXPANDING, status());
        }
    }

    @Test
    public void staticChecksReadStoredStatus() {
        EnumSet<PlaylistStatus> loadingOrExpanding = EnumSet.of(PlaylistStatus.LOADING, PlaylistStatus.EXPANDING);
        EnumSet<PlaylistStatus> savingOrExpanding = EnumSet.of(PlaylistStatus.SAVING, PlaylistStatus.EXPANDING);
        // Before any status has been written, getStatus reports UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        for (PlaylistStatus stored : PlaylistStatus.values()) {
            // commit writes synchronously, so the next read sees the value. For example, a stored
            // EXPANDING makes all three checks true, while SAVING makes only isSavingOrExpanding
            // true.
            app().getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, status());
            assertEquals(loadingOrExpanding.contains(stored), PlaylistManager.isLoadingOrExpanding(app()));
            assertEquals(stored == PlaylistStatus.EXPANDING, PlaylistManager.isExpanding(app()));
            assertEquals(savingOrExpanding.contains(stored), PlaylistManager.isSavingOrExpanding(app()));
        }
    }
}
