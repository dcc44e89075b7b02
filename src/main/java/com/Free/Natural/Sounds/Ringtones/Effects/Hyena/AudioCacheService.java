/*
 * Runs an Android service that keeps an in-memory map of audio items keyed by URI, downloads
 * missing items, and saves or loads that map to and from named cache files. Requests arrive as
 * start-command intents or as direct calls through the binder. Downloads, saves, loads and
 * cross-file updates are handed to the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services, whose replies come back as local broadcasts to four inner receivers.
 * Those receivers update item status, the set of pending download URIs and the active-download
 * count, and re-announce each outcome as an AudioCache broadcast. The fields currentFilename,
 * savingFilename, loadingFilename and queuedFilename keep a save or load from restarting for a
 * name already in flight, and hold back a load asked for during a save until the saver replies.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance and call the public item methods
 * directly, while started clients send action intents handled in onStartCommand. Both routes act
 * on the same `cache` field, which always refers to the map for `currentFilename` once a switch or
 * load has finished.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * A static final is set when the class loads, before any instance exists, so the `cache` field
     * initializer below can already use it; defaultCacheSize gives 1024.
     */
    final static int CacheServiceInitialSize = AudioCacheService.defaultCacheSize();
    /**
     * Static registry from cache file name to its map, shared by every instance of the service in
     * the process. It stays null until the first registerCache call, so getCache returns null for
     * every name before then.
     */
    private static Map<String, AudioCacheMap> cacheMap = null;
    /**
     * Key prefix for the boolean flags markNotFound writes; a cache named "a.cache" is flagged
     * under the key formed by this prefix followed by "a.cache".
     */
    private final static String CacheNotFoundPrefix = "notfound_";

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Both times come from System.currentTimeMillis; lastChangeTime is stamped on every item
     * status change and after a load or merge, lastSaveTime only when the saver reports SAVED, and
     * hasPendingChanges compares the two.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file the in-memory map belongs to; an empty value means none yet, and the
     * SAVE_CACHE and LOAD_CACHE actions fall back to it when their intent names no file.
     */
    String currentFilename = "";
    /**
     * Holds a load asked for while a save was in flight; only the most recent request is kept,
     * since each new one overwrites it.
     */
    private String queuedFilename = "";
    /**
     * Non-empty while a save of that name is in flight; startSaver drops a second save of the same
     * name, and every saver reply for this name clears it.
     */
    private String savingFilename;
    /**
     * Non-empty while a load of that name is in flight; startLoader drops repeated loads of the
     * same name until a loader reply for it clears this field.
     */
    private String loadingFilename;
    
    /**
     * Optional in-process listener, called after each STATUS_CHANGE broadcast when it is not null.
     */
    private StatusListener statusListener;
    
    /**
     * Receives deletion results from the map and turns them into a DELETED broadcast on success,
     * or an ERROR broadcast whose message names the file that could not be removed.
     */
    private AudioCacheMap.CacheDeleteListener mapListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String uri, String fullFilename, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, fullFilename);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, fullFilename));
            }
        }
    };
    /**
     * Created with the instance; onCreate replaces it only when it is null or the shared DEFAULT
     * map, and attaches the status listener that the constructor does not set.
     */
    AudioCacheMap cache = new AudioCacheMap(CacheServiceInitialSize, mapListener);

    /**
     * URIs whose download has started and not yet finished, been cancelled or failed. It is
     * created lazily and set back to null whenever it becomes empty, so null simply means no
     * pending downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented for each download that is started. It is decremented as
     * downloads finish, are cancelled or fail, and is never allowed below 0.
     */
    private int activeDownloads;

    /**
     * Handing out the service object itself lets bound clients call download, deleteItem and the
     * item accessors without going through intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Return true to cause onRebind to be called.
        return true;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // LocalBroadcastManager delivers only within this process, so every receiver registered
        // below hears only the worker services' in-process replies.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older versions skip this block. The
        // channel id "audio_cache" must match the one the notification builder uses, and the low
        // importance with no badge, lights or vibration keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            
            notificationManager.createNotificationChannel(channel);
        }
        // The instance initializer has normally built the map already; this covers a map that is
        // missing or is the shared DEFAULT map, which must not receive this service's listeners.
        if (cache == null || cache == AudioCacheMap.DEFAULT) {
            // Create a map for the current file.
            cache = new AudioCacheMap(CacheServiceInitialSize, mapListener);
        }
        // Without this listener, status changes would neither advance lastChangeTime, so
        // hasPendingChanges would stay false and no save would run, nor reach other components as
        // STATUS_CHANGE broadcasts.
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only when its field is null, so a repeated onCreate on the
        // same instance cannot register it twice; onDestroy unregisters it and nulls the field
        // again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The saving name starts as empty rather than null here, so the first save is not
                // mistaken for one already in flight.
                savingFilename = "";
            }
        }
        
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Loading name starts empty for the same reason, so the first startLoader call is
                // not dropped as a repeat.
                loadingFilename = "";
            }
        }
        
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    
    /**
     * Each recognised action is handled synchronously on the main thread; START and SET_ITEM only
     * keep the service started, and an unknown action falls through to the same return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.action.SAVE_CACHE")) {
            String filename =  intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILENAME");
            // The explicit FILENAME extra wins; when it is missing or empty and a current file
            // exists, the save targets the current file, and when both are empty startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean ifChanged = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.ONLY_IF_CHANGED", false);
            // If ifChanged is true, save only if the cache has changed.
            if (!ifChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.action.LOAD_CACHE")) {
            // Load the requested cache.
            String filename =  intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null
                    && currentFilename.length() > 0) {
               filename = currentFilename;
            }
            // Ignored when the name is empty or the same file is already loading. While a save is
            // in flight the load is queued, and the saver's answer starts it.
            if (savingFilename != null && savingFilename.length() > 0) {
                // Starting a load now could read the file while it is being written, so the load
                // waits; the saver receiver starts it on SAVED, CANCELLED or ERROR.
                queuedFilename = filename;
            } else {
                startLoader(filename);
            }
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.action.DOWNLOAD")) {
            // Carries the AUTOPLAY flag and optional pending intent through to the downloader,
            // whose DOWNLOADED reply fires that pending intent.
            String uri =  intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.OVERWRITE", false);
            boolean start = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.AUTOPLAY_INTENT");
            // Ignore the return result.
            download(uri, overwrite, start, autoplayIntent);
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.action.DELETE")) {
            String uri =  intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FROM_URI");
            // Ignore the return result.
            deleteItem(uri);
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed, so onStartCommand only ever sees intents actually sent.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    
    /**
     * Receivers go first so that no worker reply arrives during teardown; resetting savingFilename
     * also means the final save below is not dropped as a repeat of an earlier save still in
     * flight, although its own SAVED reply will no longer be heard here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        
        // Make sure everything is saved.
        saveCacheIfChanged();

        // Listeners are detached because the map may stay reachable through the static registry
        // after this service is gone, and callbacks into a destroyed service must not run.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    static int defaultCacheSize() {
        return 1024;
    }
    
    /**
     * Static methods
     */
    public static void registerCache(String cacheName, AudioCacheMap cache) {
        if (cacheName != null && cacheName.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMap != null) {
                if (cache != null) {
                    cacheMap.put(cacheName, cache);
                } else {
                    cacheMap.remove(cacheName);
                }
            }
        }
    }
    
    /**
     * Returns null when the name is null or empty, when the registry has not been created, or when
     * nothing is registered under that name; callers treat null as needing a fresh map and a load.
     */
    public static AudioCacheMap getCache(String cacheName) {
        AudioCacheMap cache = null;
        if (cacheName != null && cacheName.length() > 0) {
            if (cacheMap != null) {
                cache = cacheMap.get(cacheName);
            }
        }
        return cache;
    }
    
    // Marks the cache file as not found.
    private static void markNotFound(Context context, String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(CacheNotFoundPrefix + cacheName, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * Saves only the current file, and only when something changed after the last confirmed save;
     * for example, a change at time 2000 with the last save at 1500 starts a save, while a last
     * save at 2500 does not.
     */
    private void saveCacheIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cache);
        }
    }
    
    /**
     * Unlike saveCacheIfChanged this does not check for changes; it still relies on startSaver's
     * checks for an empty name and for a save of the same name already in flight.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * When no map is registered for the name, a fresh empty map is made current and registered,
     * and the loader fills it. Otherwise the registered map becomes current, optionally absorbing
     * the old map. For example, with map A current and map B registered for "y", switchCache("y",
     * true) calls B.mergeFrom(A), then makes B current and sets currentFilename to "y".
     */
    final void switchCache(String filename, boolean mergeCaches) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // Load a new, empty cache and start the loader.
            cache = new AudioCacheMap(CacheServiceInitialSize, mapListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            // Set the listeners again.
            newCache.deleteListener = mapListener;
            newCache.statusListener = cacheStatusListener;
            // Merging a map into itself is skipped, as is merging when there is no previous map.
            if (mergeCaches && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }
    
    /**
     * These broadcast helpers share one pattern: an AudioCache action in the default category,
     * sent locally, with the file name or URI and path as extras that listeners match against.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * The generic error carries no message extra and an empty FILE extra, unlike
     * broadcastErrorMessage, which names the file and the message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }
    
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    final void broadcastDeleted(String uri, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FROM_URI", uri);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    final void broadcastDownloaded(String uri, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FROM_URI", uri);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String uri, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FROM_URI", uri);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * loadingFilename is set before the loader starts, so a second request for the same file,
     * arriving before any loader reply, is dropped. A queued request for this file is cleared too,
     * so the saver receiver does not start it a second time.
     */
    final void startLoader(String filename) {
        // Load the requested audio cache.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }
    
    /**
     * Registering the map under the file name before the saver starts makes that map reachable
     * through getCache by the name passed in the FILENAME extra; the same name check as
     * startLoader drops a duplicate save.
     */
    private void startSaver(String filename, AudioCacheMap filenameMap) {
        // Save the cache file.
        if (filename != null && filename.length() > 0 && filenameMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, filenameMap);
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILENAME", filename);
            savingFilename = filename;
            // The saver is started as a foreground service so it can run while the app is in the
            // background on API 26 and later. The loader uses a plain startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Shorthand for a plain download: no overwrite, no autoplay and no pending intent.
     */
    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * The result is true when a download was already pending, when a usable cached file exists, or
     * when a new download was started. It is false when there is no map, the URI is empty, or
     * there is no connection.
     */
    public final boolean download(String uri, boolean overwrite, boolean startNewFile, PendingIntent autoplayIntent) {
        // Return true if the download is started or return false if not.
        boolean success = false;
        if (isDownloadPending(uri)) {
            // If it's already pending consider this a success
            return true;
        }

        if (cache != null && uri != null && uri.length() > 0) {
            String fullFilename;
            // An item reported available counts as cached only if its file is still on disk; if
            // the file has gone, the method falls through and downloads it again. With overwrite
            // set, this check is skipped entirely.
            if (!overwrite && cache.isAvailable(uri)) {
                fullFilename = cache.getPath(uri);
                if (new File(fullFilename).exists()) {   
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, fullFilename);
                    return true;
                }
            }
            // When offline nothing is changed: no notification, no status update and no pending
            // entry, and the method returns false.
            if (ConnectivityChecker.isConnected()) {
                // Adjust notification.
                showForegroundNotification(getNotificationBuilder().setContentText(
                        "").build());
                // Set waiting status.
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                // Create the directory for the file in case it hasn't been created yet.
                new File(cache.getDirectory()).mkdirs();
                // The path is generated, stored in the map, then read back from the map so that
                // the downloader writes to exactly the path the map will report for this URI.
                fullFilename = cache.makePath(uri);
                cache.setPath(uri, fullFilename);
                // Start downloading the file.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FROM_URI", uri);
                fullFilename = cache.getPath(uri);
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.TO_PATH", fullFilename);
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.AUTOPLAY", startNewFile);
                // Tags the download with the cache file current at start time; the receivers
                // compare it with currentFilename to decide whether the reply belongs to the
                // current map or must be written into another cache file through
                // AudioCacheUpdater.
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.OVERWRITE", overwrite);
                // Responses of type text/html are listed as unacceptable, together with the audio
                // Accept header above.
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // The URI is recorded as pending only after the downloader has been started; until
                // a reply removes it, further download calls for the URI return true without
                // starting anything.
                addPendingDownload(uri);
                success = true;
            }
        }
        return success;
    }
    
    /**
     * Reusing one notification id means each new download replaces the foreground notification
     * rather than adding another, while the counter tracks how many downloads it stands for.
     */
    private void showForegroundNotification(Notification notification) {
        // Increment the active downloads count.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * True only when the last change is strictly later than the last confirmed save; both start at
     * zero, so a fresh service has no pending changes.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }
    
    void broadcastDownloading(String uri, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FROM_URI", uri);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Built once and reused; setContentText and setProgress change this shared builder, so each
     * build reflects the latest values set by any caller.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Create the notification if required.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    // Returns the part of the path after the last '/' or, if there is none, after the last '\'.
    static String getShortFilename(String path) {
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        // For example, "music/clips/a.mp3" gives "a.mp3", "dir\\b.ogg" gives "b.ogg", and "plain"
        // stays "plain" because no separator is found.
        if (lastIndexOf >= 0) {
            path = path.substring(lastIndexOf + 1);
        }
        return path;
    }

    /**
     * Updates the same notification id that startForeground used, so progress appears on the
     * foreground notification. Both byte counts are cast to int for the progress bar; when the
     * total is missing the receiver passes 0 for it.
     */
    void showProgress(long progressBytes, long expectedBytes, String filename) {
        // Adjust notification.
        String shortFilename = "";
        if (filename != null) {
            shortFilename = getShortFilename(filename);
        }
        Notification notification = getNotificationBuilder()
                .setContentText(shortFilename)
                .setProgress((int)expectedBytes, (int)progressBytes, false)
                .build();
        notificationManager.notify(R.id.audio_download_notification, notification);
    }
    
    /**
     * ArraySet ignores duplicates, so recording the same URI from both download and the
     * DOWNLOADING reply leaves a single entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }
    
    final boolean isDownloadPending(String uri) {
        // Return true if a download is active for the given file.
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * The result is true whenever the preconditions hold, which requires a map, a non-empty URI, a
     * connection and an available item, even if the path is empty or the asynchronous delete later
     * fails. The outcome of the delete itself is reported only through DELETED or ERROR
     * broadcasts.
     */
    public final boolean deleteItem(final String uri) {
        boolean success = false;
        if (cache != null && uri != null && uri.length() > 0 && ConnectivityChecker.isConnected() && cache.isAvailable(uri)) {
            // Get the file path without updating the cache.
            final String filename = cache.getPath(uri);

            if (filename != null && filename.length() > 0) {
                // Make sure the file exists before trying to delete it.
                if (new File(filename).exists()) {
                    // The delete runs on a FileDeleteTask; on success the item is marked
                    // incomplete and READY, so a later download will fetch it again, and on
                    // failure an ERROR broadcast names the file.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean succeeded) {
                            if (succeeded) {
                                cache.setComplete(uri, false);
                                cache.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, filename);
                            } else {
                                // Send an error.
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    });
                    deleteTask.execute(filename);
                } else {
                    // The file is already gone, so the item is reset to incomplete and READY
                    // directly, and no DELETED broadcast is sent.
                    cache.setComplete(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            success = true;
        }
        return success;
    }

    /**
     * All extras of the downloader's broadcast are copied first, so autoplay settings travel with
     * the update request; the three extras put afterwards overwrite any copied values with the
     * same keys.
     */
    private static Intent MakeSetDownloadedIntent(Context context, Intent parentIntent, String audioCacheFilename, String downloadUri, String targetFilename) {
        // Build the update intent and add all the extras.
        Intent updateIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, context.getApplicationContext(), AudioCacheUpdater.class);
        if (parentIntent != null) {
            updateIntent.putExtras(parentIntent.getExtras());
        }
        updateIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
        updateIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.KEY", downloadUri);
        updateIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.PATH", targetFilename);
        return updateIntent;
    }
    
    /**
     * Each accessor below delegates to the current map and falls back when there is none, as after
     * onDestroy: an empty item, an empty path, false, or no change at all.
     */
    public final CacheItem getItem(String key) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }
    
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }
    
    public final void setItemComplete(String key, boolean complete) {
        if (cache != null) {
            cache.setComplete(key, complete);
        }
    }
    
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }
    
    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(key, progress, status);
        }
    }
    
    public final boolean isItemCached(String key) {
        boolean isCached = false;
        if (cache != null) {
            isCached = cache.contains(key);
        }
        return isCached;
    }
    
    public final String getItemPath(String key) {
        String path = "";
        if (cache != null) {
            path = cache.getPath(key);
        }
        return path;
    }
    
    public final String getItemTempPath(String key) {
        String path = "";
        if (cache != null) {
            path = cache.getTempPath(key);
        }
        return path;
    }
    
    public final boolean isItemAvailable(String key) {
        boolean isAvailable = false;
        if (cache != null) {
            isAvailable = cache.isAvailable(key);
        }
        return isAvailable;
    }
    
    public final String getCacheDirectory() {
        String path = "";
        if (cache != null) {
            path = cache.getDirectory();
        }
        return path;
    }
    
    /**
     * Every status change, including QUEUED, DOWNLOADING and READY set by download, advances
     * lastChangeTime, which is what lets saveCacheIfChanged and ONLY_IF_CHANGED saves notice the
     * change. Other components receive the status name and the key.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Keep track of when the cache changed.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast the status.
            Intent broadcast = new Intent();
            broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.STATUS", status.name());
            broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);
            // Call a local listener, if one's registered.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /********************************************************************
     * Broadcast Receivers
     *******************************************************************/
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In the MERGE_AND_DELETE case, the map loaded from the other file receives
                    // the current map's items, becomes current, and is re-registered under
                    // currentFilename. For example, with "b" current and "a" loaded, "b" ends up
                    // mapped to the merged map, the "a" entry and file are removed, and "a" is
                    // flagged not found.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache with the current one and delete its file.
                        boolean merged = false;
                        // The current file itself is never merged and deleted, since that would
                        // delete the file the current map belongs to.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap newCache = AudioCacheService.getCache(filename);
                            if (newCache != null) {
                                // Set the listeners again.
                                newCache.deleteListener = mapListener;
                                newCache.statusListener = cacheStatusListener;
                                if (newCache != cache && cache != null) {
                                    newCache.mergeFrom(cache);
                                }
                                cache = newCache;
                                // Re-register the cache for the current file.
                                registerCache(currentFilename, cache);
                                
                                // Delete the merged cache file.
                                java.io.File file = getFileStreamPath(filename);
                                String fullFilename = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean succeeded) {
                                            // The result is ignored.
                                        }
                                    });
                                    
                                    deleteTask.execute(fullFilename);
                                }
                                // Mark the cache file as not found.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMap != null) {
                                        cacheMap.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }
                        // LOADED is broadcast only when the merge actually happened; a missing
                        // registered map or a name equal to the current file leaves everything
                        // unchanged and silent.
                        if (merged) {
                            // Keep track of when the cache changed.
                            lastChangeTime = System.currentTimeMillis();
                            // Send LOADED broadcast.
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Not merging and deleting.
                        if (filename.equals(currentFilename)) {
                            // The cache has been loaded so re-initialize it.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Keep track of when the cache changed.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILENAME");
                // Only handle the broadcast for the load in progress.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.MERGE_AND_DELETE", false);
                // For a MERGE_AND_DELETE load, a missing file is only flagged in preferences; no
                // error is broadcast and loadingFilename is left as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // Only handle the broadcast for the load in progress.
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Signal the error.
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILENAME");
                // Don't broadcast errors from a merge and delete broadcast.
                boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    // Only handle the broadcast for the load in progress.
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Broadcast the error.
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies for the save in flight. Each of SAVED, CANCELLED and ERROR
     * clears savingFilename and starts any queued load, but only SAVED stamps lastSaveTime, so
     * after a cancel or error hasPendingChanges stays true and a later save retries.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Record the last save time.
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast that it was saved.
                    broadcastSaved(filename);
                    savingFilename = "";
                    // If an audio cache load has been queued then start it now.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // startLoader clears queuedFilename only when it actually starts the load;
                        // clearing it here as well covers the case where startLoader dropped it
                        // because that file was already loading.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILENAME");
                // Only handle the broadcast for the save in progress.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // If an audio cache load has been queued then start it now.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FILENAME");
                // Only handle the broadcast for the save in progress.
                if (filename != null && filename.equals(savingFilename)) {
                    // Broadcast an error.
                    broadcastError();
                    savingFilename = "";
                    // If an audio cache load has been queued then start it now.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    
    /**
     * A reply counts as current when its AUDIO_CACHE_FILENAME equals currentFilename. A reply
     * tagged for another file is still applied to the current map when that map contains the URI,
     * so a download started before a cache switch updates both places.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          String broadcastCacheFilename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.AUDIO_CACHE_FILENAME");
          boolean isCurrentBroadcast = broadcastCacheFilename != null && broadcastCacheFilename.equals(currentFilename); 
          if ("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
              String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FROM_URI");
              // DOWNLOADING also records the URI as pending, which covers downloads whose start
              // was not recorded by download; ArraySet keeps a single entry.
              if (uri != null && uri.length() > 0 && (isCurrentBroadcast || cache.contains(uri))) {
                  String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.TO_PATH");
                  cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                  addPendingDownload(uri);
                  // Send a broadcast to update the table.
                  broadcastDownloading(uri, filename);
              }
          } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
              String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FROM_URI");
              if (uri != null && uri.length() > 0) {
                  if (isCurrentBroadcast || cache.contains(uri)) {
                      String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.TO_PATH");
                      // Completion is set before the status change, so listeners told DOWNLOADED
                      // already see a complete item.
                      cache.setComplete(uri, true);
                      cache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                      // If the autoplay option is set on the intent then start playing now.
                      boolean startNewFile = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.AUTOPLAY", false);
                      if (startNewFile) {
                          // The pending intent is fired only when AUTOPLAY is set; a cancelled
                          // pending intent is skipped silently, and the item stays downloaded
                          // either way.
                          PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.AUTOPLAY_INTENT");
                          if (autoplayIntent != null) {
                              try {
                                  autoplayIntent.send();
                              } catch (PendingIntent.CanceledException e) {
                                  // Do nothing.
                              }
                          }
                      }

                      // Whether the download counts as pending is read before the URI is removed,
                      // since removal would make isDownloadPending return false.
                      boolean isPendingDownload = isCurrentBroadcast || isDownloadPending(uri);
                      if (pendingDownloads != null) {
                          pendingDownloads.remove(uri);
                          if (pendingDownloads.isEmpty()) {
                              pendingDownloads = null;
                          }
                      }
                      broadcastDownloaded(uri, filename);
                      if (isPendingDownload) {
                          // Decrement the active downloads count.
                          activeDownloads--;
                          // The counter never stays below zero. For example, after two downloads
                          // start the count is 2; the first DOWNLOADED brings it to 1 and the
                          // notification stays, while the second brings it to 0, saves a changed
                          // cache and removes the foreground notification.
                          if (activeDownloads <= 0) {
                              activeDownloads = 0;
                              saveCacheIfChanged();
                              stopForeground(true);
                          }
                      }
                  }

                  // Update the cache file the download belongs to if it is not the current one.
                  if (!isCurrentBroadcast) {
                      String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.TO_PATH");
                      // All three values must be non-empty, because the updater needs the target
                      // file, the key and the downloaded path.
                      if (broadcastCacheFilename != null && broadcastCacheFilename.length() > 0
                              && uri != null && uri.length() > 0
                              && filename != null && filename.length() > 0) {
                          Intent updateIntent = MakeSetDownloadedIntent(AudioCacheService.this, intent, broadcastCacheFilename, uri, filename);
                          ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                      }
                  }
              }
          } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.FileDownloader.broadcast.PROGRESS".equals(action)) {
              String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FROM_URI");
              if (uri != null && uri.length() > 0 && (isCurrentBroadcast || cache.contains(uri))) {
                  // Missing byte counts default to 0, which showProgress passes on unchanged to
                  // the progress bar.
                  long progressBytes = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.PROGRESS_BYTES", 0L);
                  long expectedBytes = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.TOTAL_BYTES", 0L);
                  String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.TO_PATH");
                  // Show the download progress.
                  showProgress(progressBytes, expectedBytes, filename);
              }
          } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.FileDownloader.broadcast.CANCELLED".equals(action)) {
              String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FROM_URI");
              if (uri != null && uri.length() > 0 && (isCurrentBroadcast || cache.contains(uri))) {
                  // The cancellation is recorded in the map before the pending entry and counter
                  // are settled, so the status change lands while the item is still seen as
                  // pending.
                  cache.setStatus(uri, CacheItem.Status.CANCELLED);
                  
                  boolean isPendingDownload = isCurrentBroadcast || isDownloadPending(uri);
                  if (isCurrentBroadcast || isDownloadPending(uri)) {
                      if (pendingDownloads != null) {
                          pendingDownloads.remove(uri);
                          if (pendingDownloads.isEmpty()) {
                              pendingDownloads = null;                     
                          }
                      }
                      if (isPendingDownload) {
                          // Decrement the active downloads count.
                          activeDownloads--;
                          if (activeDownloads <= 0) {
                              activeDownloads = 0;
                              saveCacheIfChanged();
                              stopForeground(true);
                          }
                      }
                  } 
              }
          } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.FileDownloader.broadcast.ERROR".equals(action)) {
              String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FROM_URI");
              if (uri != null && uri.length() > 0 && (isCurrentBroadcast || cache.contains(uri))) {
                  cache.setStatus(uri, CacheItem.Status.ERROR);
                  
                  // A downloader message is forwarded as an ERROR broadcast carrying only that
                  // message and no FILE extra; without one, the generic error is sent.
                  String errorMessage = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.ERROR_MESSAGE");
                  if (errorMessage != null && errorMessage.length() > 0) {
                      Intent broadcast = new Intent();
                      broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCache.broadcast.ERROR");
                      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                      broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.ERROR_MESSAGE", errorMessage);
                      broadcastManager.sendBroadcast(broadcast);
                  } else {
                      broadcastError();
                  }
                  
                  // A failed download releases its pending entry and counter exactly as a
                  // cancelled one does, so the foreground notification goes away once no download
                  // remains active.
                  boolean isPendingDownload = isCurrentBroadcast || isDownloadPending(uri);
                  if (isPendingDownload) {
                      if (pendingDownloads != null) {
                          pendingDownloads.remove(uri);
                          if (pendingDownloads.isEmpty()) {
                              pendingDownloads = null;
                          }
                      }
                      // Decrement the active downloads count.
                      activeDownloads--;
                      if (activeDownloads <= 0) {
                          activeDownloads = 0;
                          saveCacheIfChanged();
                          stopForeground(true);
                      }
                  }
              }
          }
      }
    }

    /**
     * Handles the updater's replies for downloads that belonged to another cache file. SAVED fires
     * autoplay and always announces DOWNLOADED, but CANCELLED and ERROR send no broadcast. Each
     * reply settles the pending entry and counter only when the key is still pending, so a
     * download already settled by FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
              String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.KEY");
              if (key != null && key.length() > 0) {
                  String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.PATH");
                  // If the autoplay option is set on the intent then start playing now.
                  boolean startNewFile = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.AUTOPLAY", false);
                  // The autoplay extras arrive through the extras MakeSetDownloadedIntent copied
                  // from the downloader's broadcast into the update request.
                  if (startNewFile) {
                      PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.AUTOPLAY_INTENT");
                      if (autoplayIntent != null) {
                          try {
                              autoplayIntent.send();
                          } catch (PendingIntent.CanceledException e) {
                              // Do nothing.
                          }
                      }
                  }
                  // When the key is still pending, the download is completed here: the entry is
                  // removed, DOWNLOADED is announced, and the counter is decremented, saving and
                  // leaving the foreground at zero.
                  if (isDownloadPending(key)) {
                      if (pendingDownloads != null) {
                          pendingDownloads.remove(key);
                          if (pendingDownloads.isEmpty()) {
                              pendingDownloads = null;
                          }
                      }
                      broadcastDownloaded(key, filename);
                      // Decrement the active downloads count.
                      activeDownloads--;
                      if (activeDownloads <= 0) {
                          activeDownloads = 0;
                          saveCacheIfChanged();
                          stopForeground(true);
                      }
                  } else {
                      // Already settled by the downloader reply, so only the broadcast is
                      // repeated, now carrying the path written into the other cache file.
                      broadcastDownloaded(key, filename);
                  }
              }
          } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
              String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.KEY");
              if (key != null && key.length() > 0) {
                  // A cancelled update still ends the download, so the pending entry and counter
                  // are released; no CANCELLED broadcast is sent from here.
                  if (isDownloadPending(key)) {
                      if (pendingDownloads != null) {
                          pendingDownloads.remove(key);
                          if (pendingDownloads.isEmpty()) {
                              pendingDownloads = null;
                          }
                      }
                      // Decrement the active downloads count.
                      activeDownloads--;
                      if (activeDownloads <= 0) {
                          activeDownloads = 0;
                          saveCacheIfChanged();
                          stopForeground(true);
                      }
                  }
              }
          } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
              String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.KEY");
              if (key != null && key.length() > 0) {
                  // A failed update is settled like a cancelled one, and no error is broadcast for
                  // it.
                  if (isDownloadPending(key)) {
                      if (pendingDownloads != null) {
                          pendingDownloads.remove(key);
                          if (pendingDownloads.isEmpty()) {
                              pendingDownloads = null;
                          }
                      }
                      // Decrement the active downloads count.
                      activeDownloads--;
                      if (activeDownloads <= 0) {
                          activeDownloads = 0;
                          saveCacheIfChanged();
                          stopForeground(true);
                      }
                  }
              }
          }
      }
    }
}
