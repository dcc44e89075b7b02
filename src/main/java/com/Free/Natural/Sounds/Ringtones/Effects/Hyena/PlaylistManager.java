/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action:
 * loadPlaylist and savePlaylist drive a Playlist.PlaylistFile, and expansion drives a
 * Playlist.PlaylistExpander. Each step writes its PlaylistStatus both to a volatile field and to
 * private SharedPreferences, so the static status helpers can read progress from outside the
 * service. Cancel intents are acted on in onStartCommand. The static currentPlaylist holds the
 * playlist that loading and expanding publish and that saving and expanding read.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    // Actions this IntentService can perform, e.g. ACTION_LOAD_PLAYLIST.
    private static final String ACTION_LOAD_PLAYLIST = "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.Audioplayer_1600544977_6ed6f5d94c.PlaylistManager" + ".action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.Audioplayer_1600544977_6ed6f5d94c.PlaylistManager" + ".action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.Audioplayer_1600544977_6ed6f5d94c.PlaylistManager" + ".action.EXPAND";
    private static final String ACTION_CANCEL_PLAYLIST = "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.Audioplayer_1600544977_6ed6f5d94c.PlaylistManager" + ".action.CANCEL";
    /**
     * Only suffixes: each sent action is getActionPrefix() followed by one of these, e.g. the
     * prefix plus broadcast.PLAYLIST_LOADED.
     */
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = "broadcast." + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "broadcast." + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = "broadcast." + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "broadcast." + "PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR_BROADCAST = "broadcast." + "ERROR";
    private static final String EXTRA_STATUS = "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.PlaylistManager" + ".extra.STATUS";
    private static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.PlaylistManager" + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.PlaylistManager" + ".extra.PLAYLIST_ID";
    /**
     * One day: 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before widening to
     * long. It is used when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

    /**
     * Static, so it outlives any one service instance. The loaded and expanded broadcasts and
     * setCurrentPlaylist write it; expansion and saving read it.
     */
    private static Playlist currentPlaylist = null;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper later sends through it from the worker
        // thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the file loader is left untouched. Otherwise a pending or
        // running loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((fileLoader != null) &&
                    ((fileLoader.state == Playlist.PlaylistFile.FileState.PENDING) ||
                            (fileLoader.state == Playlist.PlaylistFile.FileState.RUNNING))) {
                fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING)
                || (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    /**
     * Receivers must register for this prefix plus a broadcast suffix, e.g. the prefix followed by
     * broadcast.ERROR.
     */
    public static String getActionPrefix() {
        return "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.Audioplayer_1600544977_6ed6f5d94c.PlaylistManager" + ".";
    }

    /**
     * Reads the status that setStatus persisted, so it reflects the last step written by any
     * service instance. It returns UNKNOWN when nothing has been stored yet. A stored name that is
     * not a PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.Audioplayer_1600544977_6ed6f5d94c.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks, like the two below, read the persisted status rather than the instance field,
     * so they work from any caller that has a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * These fields are written on the worker thread and read or changed by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * Set by a cancel intent and checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns a Playlist only when the load is neither cancelled nor failed and the file is young
     * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. When the
     * load is cancelled or failed without throwing, the status stays as it was.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // Taken before reading, so the age is measured from the start of the request.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled()) {
                    if (fileLoader.state != Playlist.PlaylistFile.FileState.FAILED) {
                        long age = now - fileLoader.timestamp;
                        // Example: a max age of 86,400,000 and a timestamp 3,600,000 ms before now
                        // give an age of 3,600,000, which is accepted. A timestamp after now gives
                        // a negative age and counts as stale. A max age of 0 or less accepts any
                        // age.
                        if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                            playlist = new Playlist(fileLoader, this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent sends the loaded
                            // broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException exception) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                playlist = null;
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.Audioplayer_1600544977_6ed6f5d94c.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Sets currentPlaylist before sending, because the intent carries only the id. A receiver then
     * fetches the playlist itself through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra gives the reason, e.g. STALE, NOT_FOUND or ERROR_LOADING. It is LOADING
     * when the loader failed without throwing.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * A null argument is left out of the intent. The status extra carries the cause, e.g.
     * CANCELLED_LOADING or ERROR_EXPANDING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING.
     * Otherwise the playlist is written through a new PlaylistFile, held in fileLoader, where a
     * cancel intent can reach it. An IOException also ends in ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        boolean saved = true;
        if ((playlist == null) || (filename == null) ||
                ("".equals(filename))) {
            saved = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
            } catch (IOException exception) {
                exception.printStackTrace();
                saved = false;
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted first, so isLoadingOrExpanding reports true before any reading
            // starts.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent always passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel flag seen after loading drops the result, even a loaded playlist, and
                // reports CANCELLED_LOADING.
                if (cancelled || ((fileLoader != null) && fileLoader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Builds a new playlist with the id, name, flags, options, metadata and extras of
                // currentPlaylist, plus tracks taken from four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = original.id;
                // Each id defaults to 0, and getStringArray(0) throws Resources.NotFoundException,
                // so callers must supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the flag is set and the filename is not empty. A null filename
                // passes this check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(original.id, original.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.flags = original.flags;
                            expander.options = original.options;
                            expander.metadata = original.metadata;
                            expander.extras = original.extras;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Catches a cancel that arrived while tracks were added or the playlist was built,
                // and reports it with the original id.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Order: AudioService first, then the broadcast (which also sets currentPlaylist),
                // then the optional save, whose SAVED or ERROR_SAVING status replaces EXPANDED.
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds when the request is handled; savePlaylist
                // sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it for
     * onHandleIntent. This lets a cancel reach a job already running on the worker thread through
     * the volatile fields.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy runs its own checks on the loader and the expander.
                // The cancel intent still goes to super, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
