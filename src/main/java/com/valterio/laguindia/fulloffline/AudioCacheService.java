/*
 * Keeps an in-memory audio cache map for the current cache file and drives worker services that
 * load, save, download and update it. Commands arrive as onStartCommand intents or as direct calls
 * from bound clients. Each worker is started with an intent and reports back through a local
 * receiver registered in onCreate; that receiver updates the map and sends client-facing
 * BROADCAST_* actions. Shared fields link the steps: savingFilename and loadingFilename block
 * duplicate saver or loader starts, queuedFilename names a load to start once a save result
 * arrives, and lastChangeTime against lastSavedTime decides whether a save is needed. A foreground
 * notification is held while downloads run, counted by foregroundCount; when the count reaches
 * zero the cache is saved if changed and foreground is dropped.
 */
package com.valterio.laguindia.fulloffline;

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
 * Implements CacheStatusObserver; status changes from the current map reach clients through
 * broadcastStatusChange and, when set, the statusListener field.
 */
public class AudioCacheService extends Service implements CacheStatusObserver {
    /**
     * Value returned by getDefaultCacheSize and passed to each AudioCacheMap constructor in this
     * file.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Used both to create the channel in onCreate and by getNotificationBuilder, so the two must
     * match; on API 26 and later a notification posted to a channel that was never created is not
     * shown.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * onStartCommand compares actions with equals, so callers must use these exact concatenated
     * constants rather than rebuilding the strings.
     */
    private static final String ACTION_PREFIX = "com.exampledev.laguindia.fulloffline.AudioCache.action.";
    private static final String BROADCAST_PREFIX = "com.exampledev.laguindia.fulloffline.AudioCache.broadcast.";

    // Only starts the service.
    public static final String ACTION_START = ACTION_PREFIX + "START";

    // Loader actions and extras.
    public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
    /**
     * Sent by broadcastLoaded with EXTRA_FILENAME after a load of the current file or a
     * merge-and-delete load completes.
     */
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";

    // The basename of the file that contains the serialized cache meta-data.
    private static final String EXTRA_FILENAME = "com.exampledev.laguindia.fulloffline.extra.FILENAME";

    // Flag to indicate that the loaded cache should be merged with the current
    // cache map and the file removed when done.
    public static final String EXTRA_MERGE_AND_DELETE = "com.exampledev.laguindia.fulloffline.extra.MERGE_AND_DELETE";

    // Saver actions and extras.
    public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
    /**
     * Sent only for a saver result whose filename equals savingFilename; results for other names
     * are dropped.
     */
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";

    // By default we always save the current in-memory map. Set this flag if we should only do
    // this if the cache has changed (its last-changed time is newer than its last-saved time).
    public static final String EXTRA_ONLY_IF_CHANGED = "com.exampledev.laguindia.fulloffline.extra.ONLY_IF_CHANGED";

    // Downloader actions and extras.
    public static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
    /**
     * DOWNLOADING follows the worker's DOWNLOADING report. DOWNLOADED is sent either straight from
     * the downloader receiver or after the updater reports SAVED. ALREADY_IN_CACHE comes from
     * startDownload, with EXTRA_TO_PATH set to the existing local file.
     */
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";

    // Delete actions and extras.
    public static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";
    /**
     * Sent both from cacheDeleteCallback and from the delete task callback in deleteCachedFile,
     * carrying the URI and the local path.
     */
    public static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";

    // Generic error and cancel broadcasts.
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.exampledev.laguindia.fulloffline.extra.ERROR_MESSAGE";
    /**
     * Carries the EXTRA_FILENAME of a cancelled load or save; a cancelled download is not
     * rebroadcast to clients.
     */
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";

    // Status change broadcast.
    public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";

    // Actions and extras common to all operations.
    private static final String EXTRA_FROM_URI = "com.exampledev.laguindia.fulloffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.exampledev.laguindia.fulloffline.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.exampledev.laguindia.fulloffline.extra.FILE";
    private static final String EXTRA_STATUS = "com.exampledev.laguindia.fulloffline.extra.STATUS";
    private static final String EXTRA_OVERWRITE = "com.exampledev.laguindia.fulloffline.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.exampledev.laguindia.fulloffline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.exampledev.laguindia.fulloffline.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.exampledev.laguindia.fulloffline.extra.AUDIO_CACHE_FILENAME";
    /**
     * Set to the start time of a save; the saver result's copy becomes lastSavedTime.
     */
    private static final String EXTRA_TIMESTAMP = "com.exampledev.laguindia.fulloffline.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.exampledev.laguindia.fulloffline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.exampledev.laguindia.fulloffline.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Byte counts read by the progress branch of the downloader receiver and fed to the
     * notification progress bar.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.exampledev.laguindia.fulloffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.exampledev.laguindia.fulloffline.extra.TOTAL_BYTES";
    /**
     * Key and path sent to AudioCacheUpdater and read back from its SAVED result.
     */
    private static final String EXTRA_KEY = "com.exampledev.laguindia.fulloffline.extra.KEY";
    private static final String EXTRA_PATH = "com.exampledev.laguindia.fulloffline.extra.PATH";

    // Explicitly set a cache item. Not handled by this service.
    private static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";

    // Actions and broadcasts of the worker services.
    private static final String DOWNLOADER_ACTION_CANCEL = "com.exampledev.laguindia.fulloffline.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_DOWNLOADED = "com.exampledev.laguindia.fulloffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.exampledev.laguindia.fulloffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.exampledev.laguindia.fulloffline.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.exampledev.laguindia.fulloffline.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.exampledev.laguindia.fulloffline.FileDownloader.broadcast.ERROR";
    private static final String SAVER_SAVED = "com.exampledev.laguindia.fulloffline.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.exampledev.laguindia.fulloffline.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.exampledev.laguindia.fulloffline.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_LOADED = "com.exampledev.laguindia.fulloffline.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.exampledev.laguindia.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.exampledev.laguindia.fulloffline.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.exampledev.laguindia.fulloffline.AudioCacheLoader.broadcast.ERROR";
    /**
     * Action used to start AudioCacheUpdater when a download finishes for a cache file other than
     * the current one.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.exampledev.laguindia.fulloffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_SAVED = "com.exampledev.laguindia.fulloffline.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.exampledev.laguindia.fulloffline.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.exampledev.laguindia.fulloffline.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Empty until switchToFile runs. While it is empty, save and load actions with no
     * EXTRA_FILENAME keep an empty name, and startSaver or startLoader then return without doing
     * anything.
     */
    private String currentFilename = "";

    // The worker broadcasts that we will listen to in this service.
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Non-null while registered; onCreate registers only the null ones and onDestroy unregisters
     * and nulls them.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Non-empty while a saver runs. startSaver refuses a second save of the same name, and the
     * saver receiver ignores results for any other name.
     */
    private String savingFilename; // The saver will save this in-memory file to disk
    /**
     * Non-empty while a loader runs for the current file; startLoader skips a repeat request for
     * the same name.
     */
    private String loadingFilename; // The loader will load this file and merge it to this in-memory map
    /**
     * Any saver result (saved, cancelled or error) starts a loader for this name and clears it;
     * startLoader also clears it when it starts that name itself.
     */
    private String queuedFilename = ""; // The loader will load this file once the saver is done

    /**
     * LocalBroadcastManager delivers only within this process, so both worker results and client
     * broadcasts stay in the app.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * URIs whose download was started here or reported DOWNLOADING. It is reset to null whenever
     * it empties, so null means no pending downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of open reasons to stay in the foreground. It goes up in showForegroundNotification,
     * goes down as downloads end, and is clamped at zero; reaching zero triggers
     * saveCacheIfChanged and stopForeground.
     */
    private int foregroundCount;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Both hold System.currentTimeMillis values and start at 0, so hasUnsavedChanges is false
     * until a status change occurs.
     */
    private long lastChangeTime; // Last time our cache map data changed
    private long lastSavedTime; // Last time our cache map data was saved to persistent storage

    /**
     * Sets up the notification channel and the placeholder map, then registers the four worker
     * receivers once each.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Assigned here, before any command can reach startDownload or deleteCachedFile, both of
        // which call NetworkChecker.isAvailable.
        NetworkChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; below that, NotificationCompat ignores the
        // channel id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Download progress stays hidden on the lock screen and shows no badge, light or
            // vibration, matching IMPORTANCE_LOW.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Set up the initial cache map that will be used until we load the actual cache.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteCallback);
        }
        // The field initializer does not set statusCallback. Wiring it here makes every status
        // change update lastChangeTime and reach clients.
        currentCache.statusCallback = this.internalStatusListener;

        // The null checks make onCreate register each receiver at most once for each set of
        // fields, avoiding duplicate delivery of worker results.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            // An IntentFilter matches intents whose categories are a subset of its own, so worker
            // broadcasts with no category or with DEFAULT both arrive.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the guard so that no leftover name can block the first startSaver call.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears the guard so that no leftover name can block the first startLoader call.
                loadingFilename = "";
            }
        }

        // updaterReceiver is declared further down, next to its receiver class.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent action; unknown actions fall through to the return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do - this only starts the service.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Save the cache to persistent storage. The cache is identified by its
            // filename. If no filename specified, saves the current cache file.
            // This action uses the following parameters:
            //   EXTRA_FILENAME, EXTRA_ONLY_IF_CHANGED
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to the current file. For example, an empty extra with currentFilename
            // "feed1" saves "feed1"; if both are empty the name stays empty and startSaver
            // returns.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSavedTime; without it, the save always runs.
            boolean onlyIfModified = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            boolean modified = hasUnsavedChanges();
            if (onlyIfModified == false || modified == true)
                saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Load the cache from persistent storage. The cache is identified by its
            // filename. If no filename specified, uses the current cache file.
            // This action uses the following parameters:
            //   EXTRA_FILENAME
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // Uses the same fallback as the save branch; startLoader then drops an empty name or a
            // name already loading.
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled here.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // Pending intent sent once the download lands, when autoplay is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // another start intent is pending.
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more foreground reason; startForeground with the same id replaces the
     * notification shown instead of adding another.
     */
    private void showForegroundNotification(Notification n) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Saves only the current file and map, and only when a status change came after the last
     * completed save.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Publishes the map in the static registry under filename before starting the worker, because
     * the worker intent carries only the filename and a timestamp. A save of a name already in
     * progress is skipped.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 ||
                cacheMap == null)
            return;
        if (filename.equals(savingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cacheMap);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Echoed back in SAVER_SAVED and stored as lastSavedTime, so any change made after this
        // instant still counts as unsaved.
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        savingFilename = filename;
        // startForegroundService is needed to start a service from the background on API 26 and
        // later; the started service must then call startForeground itself.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader for filename unless it is empty or already loading. No map is
     * registered here; the loader receiver looks the name up in cacheMaps when the result arrives.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0 ||
                (filename.equals(loadingFilename)))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(intent);
        // A direct start of the queued name clears the queue, so a later saver result does not
        // load it a second time.
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    /**
     * Attached as statusCallback of whichever map is current.
     */
    private CacheStatusObserver.CacheStatusCallback internalStatusListener = new CacheStatusObserver.CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            // Any status change, even a transient one such as QUEUED, marks the map as changed for
            // hasUnsavedChanges.
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(uri, status);
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Optional extra listener; when non-null it receives each status change after the broadcast.
     */
    private CacheStatusObserver.CacheStatusCallback statusListener;

    /**
     * Called by a map when it removes an entry's file; deleted false becomes an error broadcast
     * naming the local path.
     */
    private AudioCacheMap.CacheEntryDeleteCallback cacheDeleteCallback = new AudioCacheMap.CacheEntryDeleteCallback() {
        @Override
        public final void onEntryDeleted(String from, String to, boolean deleted) {
            if (deleted) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * Instance initializers run in textual order, so this must stay below cacheDeleteCallback, or
     * the map would receive a null callback.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteCallback);
    /**
     * Static, so registrations outlive a service instance; it is created lazily on the first
     * registerCache call.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry for filename; an empty filename is ignored. ConcurrentHashMap
     * refuses null keys and values, which is why the null map takes the remove path.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (cacheMap != null)
            cacheMaps.put(filename, cacheMap);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name or before any registration has created the registry.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * Asks AudioCacheLoader to load filename in merge-and-delete mode; the loader receiver then
     * merges it with the current map and deletes the file. A name already marked not found, or the
     * current file, is skipped.
     */
    public final void mergeCacheFile(String filename) {
        if (filename.length() <= 0)
            return;

        boolean notFound = false;
        if (filename.length() > 0) {
            // Preferences store a "notfound_" flag per file name; markNotFound sets it after a
            // merge or a missing-file report.
            SharedPreferences p =
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (p != null)
                notFound = p.getBoolean("notfound_" + filename, false);
        }

        if (notFound || filename.equals(currentFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The loader echoes this flag in its result, which chooses the merge branch in
        // AudioCacheLoaderReceiver.
        intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }

    /**
     * Records that filename has been merged or is missing, e.g. key "notfound_old.dat" set to
     * true. apply writes asynchronously, while in-process reads through the same preferences
     * object see the value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences p =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (p == null)
            return;
        SharedPreferences.Editor e = p.edit();
        if (e != null) {
            e.putBoolean("notfound_" + filename, true);
            e.apply();
        }
    }

    /**
     * With no map registered for filename, installs a fresh empty map, registers it and starts a
     * loader to fill it. Otherwise it adopts the registered map, re-attaching this service's
     * callbacks, and when useNewCache is set calls merge on it with the old current map.
     * currentFilename changes in both cases.
     */
    private void switchCache(String filename, boolean useNewCache) {
        AudioCacheMap cacheMap = findCache(filename);
        if (cacheMap == null) {
            currentCache =
                    new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheDeleteCallback);
            currentCache.statusCallback = internalStatusListener;
            registerCache(filename, currentCache);
            startLoader(filename);
        } else {
            cacheMap.deleteCallback = cacheDeleteCallback;
            cacheMap.statusCallback = internalStatusListener;
            if (useNewCache && currentCache != null && cacheMap != currentCache)
                cacheMap.merge(currentCache);
            currentCache = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Switches the live map to another file. For example, with current "a", switchToFile("b")
     * registers and saves "a", then switches to "b" without merging; if "b" is not registered, a
     * new map and a load follow.
     */
    public final void switchToFile(String feed) {
        if (feed.length() <= 0)
            return;
        if (currentCache != null) {
            if (feed.equals(currentFilename))
                return;
            // With no current file, the map in use is the onCreate placeholder, so the switch asks
            // switchCache to merge it into the registered target map rather than save it under an
            // empty name.
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(feed, true);
                return;
            }
            registerCache(currentFilename, currentCache);
            saveCache(currentFilename);
        }
        switchCache(feed, false);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save start counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Created lazily; a set ignores duplicates, so re-adding a URI on a DOWNLOADING report is
     * harmless.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(from);
    }

    /**
     * False for a null URI or when no downloads are pending.
     */
    final boolean isPendingDownload(String from) {
        return (pendingDownloads != null && from != null && pendingDownloads.contains(from));
    }

    // downloadFile / startDownload - Asynchronously download a file into the current cache.
    // If the file is already cached (and overwrite is not set), broadcasts
    // BROADCAST_ALREADY_IN_CACHE instead. A finished download broadcasts BROADCAST_DOWNLOADED.
    public final boolean downloadFile(String from) {
        // Neither overwrite nor autoplay; the result means the same as for startDownload.
        return startDownload(from, false, false, null);
    }

    /**
     * Built once and reused, so text and progress set for one notification remain on the builder
     * until they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * A URI that is already pending returns true right away, without adding to foregroundCount.
     * Every other call raises the count and shows the notification first; calls that end up
     * returning false or finding the file already cached take it back before they return.
     */
    public final boolean startDownload(String from, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {
        // A second request for a pending URI neither raises the count nor starts another worker.
        if (isPendingDownload(from))
            return true;
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count is raised before any check, so each return path below either leaves a worker
        // to lower it later or lowers it itself.
        showForegroundNotification(n);
        if (currentCache != null && from != null && from.length() > 0) {
            // The cached shortcut is taken only when overwrite is false, the map says cached, and
            // the local file still exists; a cached entry whose file is gone is downloaded again.
            if (!overwrite && currentCache.isCached(from)) {
                String localPath = currentCache.getLocalPath(from);
                if ((new File(localPath)).exists()) {
                    currentCache.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, localPath);
                    // Takes back the count raised above; if this was the last reason, saves
                    // changes and leaves the foreground.
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // Without a network the method falls through, takes back the count and returns false
            // with the status unchanged.
            if (NetworkChecker.isAvailable()) {
                currentCache.setStatus(from, CacheItem.Status.QUEUED);
                (new File(currentCache.getDirectory())).mkdirs();
                String localPath = currentCache.createLocalPath(from);
                currentCache.setLocalPath(from, localPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getLocalPath(from));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Lets the receiver tell whether the result still belongs to the current cache. If
                // the user switched files meanwhile, the result is handed to AudioCacheUpdater
                // instead.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                // The worker always gets EXTRA_OVERWRITE false; the caller's overwrite only
                // bypasses the already-cached shortcut above.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);

                startService(intent);
                // The raised count now stays until a downloader or updater result for this URI
                // lowers it.
                addPendingDownload(from);
                return true;
            }
        }
        // Reached with a null cache, an empty URI or no network; the count raised above is taken
        // back before returning false.
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
        return false;
    }

    // cancelDownload - Cancels a previous download.
    // Works on a queued download, or stops one if it is in progress.
    // Does not affect a downloaded file; for that, call deleteCachedFile.
    public final void cancelDownload(String from) {
        // Only a QUEUED or DOWNLOADING item is cancelled; the outcome arrives later as
        // DOWNLOADER_CANCELLED in FileDownloaderReceiver.
        if (currentCache == null || from == null || from.length() <= 0)
            return;
        CacheItem.Status status = currentCache.getStatus(from);
        if (status != CacheItem.Status.QUEUED &&
                status != CacheItem.Status.DOWNLOADING)
            return;

        // Intent with an action and an explicit FileDownloader component; the data URI is null.
        Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        startService(intent);
    }

    // deleteCachedFile - deletes a downloaded file and marks it as no longer downloaded.
    // Does not affect any pending download.
    public final boolean deleteCachedFile(String uri) {
        if (currentCache == null ||
                uri == null || uri.length() <= 0)
            return false;
        if (NetworkChecker.isAvailable() == false) {
            return false;
        }
        if (currentCache.isCached(uri) == false)
            return false;

        // Final copies so the anonymous callback can use them after the method returns.
        final String deleteUri = uri;
        final String localPath = currentCache.getLocalPath(uri);
        if (localPath != null && localPath.length() > 0) {
            if ((new File(localPath)).exists()) {
                FileDeleteTask task =
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onDeleteFinished(boolean deleted) {
                                if (deleted) {
                                    // Mark the uri as no longer downloaded in our cache map.
                                    currentCache.setDownloaded(deleteUri, false);
                                    currentCache.setStatus(deleteUri, CacheItem.Status.READY);
                                    broadcastDeleted(deleteUri, localPath);
                                } else {
                                    // Unable to delete the file.
                                    broadcastErrorMessage(deleteUri, getString(R.string.unable_to_delete_file, localPath));
                                }
                            }
                        });
                // The file is removed off the calling thread; the map is updated only in the
                // callback.
                task.execute(localPath);
            } else {
                // The file is already gone, so the entry is only reset, and no DELETED broadcast
                // is sent.
                currentCache.setDownloaded(deleteUri, false);
                currentCache.setStatus(deleteUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    // ==========================================================
    // Public methods to help get access to the current cache map

    public final String getCacheDirectory() {
        // currentCache becomes null only in onDestroy, so these accessors return empty values
        // after that instead of throwing.
        return (currentCache != null ? currentCache.getDirectory() : "");
    }

    public final CacheItem getCacheItem(String key) {
        // CacheItem.empty() stands in for an item when there is no map.
        return (currentCache != null ? currentCache.getItem(key) : CacheItem.empty());
    }

    public final boolean containsUrl(String uri) {
        return (currentCache != null ? currentCache.contains(uri) : false);
    }

    public final boolean isCached(String uri) {
        return (currentCache != null ? currentCache.isCached(uri) : false);
    }

    public final void setCacheFlag(String uri, boolean flag) {
        // Setters do nothing once the map is gone; status changes still go through the map's
        // callback.
        if (currentCache != null) currentCache.setDownloaded(uri, flag);
    }

    public final void setItemProgress(String uri, int progress) {
        if (currentCache != null) currentCache.setProgress(uri, progress);
    }

    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (currentCache != null) currentCache.setStatus(uri, status);
    }

    public final void setItemProgressStatus(String uri, int progress, CacheItem.Status status) {
        if (currentCache != null) currentCache.setProgressAndStatus(uri, progress, status);
    }

    public final String getLocalPath(String uri) {
        return (currentCache != null ? currentCache.getLocalPath(uri) : "");
    }

    public final String getTempPath(String uri) {
        return (currentCache != null ? currentCache.getTempPath(uri) : "");
    }

    // =====================================================
    // The receiver for loader broadcasts

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOADER_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Merge mode: the loaded file becomes the live map with the current entries merged
                // in, and the file it came from is then removed.
                boolean mergeAndDeleteOldFile = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDeleteOldFile == true) {
                    if (filename == null || filename.length() <= 0 ||
                            filename.equals(currentFilename))
                        return;
                    // If no map is registered under the loaded name there is nothing to merge, and
                    // the result is dropped without marking the file.
                    AudioCacheMap cacheMap = findCache(filename);
                    if (cacheMap == null)
                        return;
                    if (cacheMap != null) {
                        // The loaded map takes over both callbacks, receives the current entries
                        // through merge, becomes current and is registered under currentFilename,
                        // replacing the map that was there.
                        cacheMap.deleteCallback = cacheDeleteCallback;
                        cacheMap.statusCallback = internalStatusListener;
                        if ((cacheMap != currentCache) &&
                                currentCache != null)
                            cacheMap.merge(currentCache);
                        currentCache = cacheMap;
                        registerCache(currentFilename, currentCache);
                    }
                    // At this point, the newly loaded map has been merged into the current
                    // live map and the saved map file can be removed.
                    File f = getFileStreamPath(filename);
                    final String localPath = f.getAbsolutePath();
                    if (f.exists()) {
                        FileDeleteTask task =
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onDeleteFinished(boolean deleted) {
                                        // Nothing to do.
                                    }
                                });
                        task.execute(localPath);
                    }
                    // Flags the file so later mergeCacheFile calls skip it, even if the deletion
                    // fails.
                    markNotFound(AudioCacheService.this, filename);
                    // The old file's name no longer maps to a map; the merged data lives under
                    // currentFilename.
                    if (filename != null && filename.length() > 0 &&
                            cacheMaps != null)
                        cacheMaps.remove(filename);
                    // Marks the merged map as changed so the next conditional save writes it out.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                } else {
                    // Normal mode: acts only while the file is still current. switchCache with
                    // useNewCache adopts a map registered under the name and merges the old
                    // current map into it.
                    if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                // A cancel report counts only for the file this service is loading.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null) {
                    return;
                }
                if (filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if (LOADER_FILE_NOT_FOUND.equals(action)) {
                // In merge mode a missing file is flagged so it is not requested again; in normal
                // mode the active load ends with an error broadcast.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDeleteOldFile = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDeleteOldFile == true) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                    return;
                }
            } else if (LOADER_ERROR.equals(action)) {
                // In merge mode errors are ignored and the file is not flagged, so a later
                // mergeCacheFile call may try it again.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDeleteOldFile = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDeleteOldFile == true) {
                    // Nothing to do.
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                    return;
                }
            }
        }
    }

    // =====================================================
    // The receiver for saver broadcasts

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a file other than the one being saved are stale and ignored.
                if (filename == null || filename.equals(savingFilename) == false) {
                    return;
                }

                // The save time is when the saver was started, so a change made while it was
                // running still counts as unsaved.
                lastSavedTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A result with no timestamp leaves lastSavedTime at 0, so any recorded change
                // stays unsaved.
                broadcastSaved(filename);
                savingFilename = "";
                // The queued load starts only after the save has finished, so the loader does not
                // read a file the saver is still writing.
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.equals(savingFilename) == false) {
                    return;
                }

                // lastSavedTime is left as it was, so the changes still count as unsaved.
                broadcastCancelled(filename);
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            } else if (SAVER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.equals(savingFilename) == false) {
                    return;
                }

                // As with a cancel, the save time is unchanged, so a later conditional save tries
                // again.
                broadcastError();
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    // =====================================================
    // The receiver for FileDownloader broadcasts

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // For example, a download started while currentFilename was "a" reports "a"; after
            // switchToFile("b"), isCurrentCache is false for it.
            boolean isCurrentCache = (filename != null && filename.equals(currentFilename));

            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A result for another cache file is still applied when the current map has an
                // entry for the URI.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Added here as well, so that a download reported DOWNLOADING counts as
                    // pending even if startDownload did not add it.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // The file is downloaded: mark it as downloaded in our cache map and
            // broadcast a message to whoever cares.
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // Updates the live map only for the current cache, or for a URI the current map
                // contains.
                if (isCurrentCache || currentCache.contains(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setDownloaded(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // A pending intent that has been cancelled is ignored, so the rest of the
                    // result is still handled.
                    if (autoplay) {
                        PendingIntent p = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (p != null) {
                            try {
                                p.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The count is lowered unless the result is for another cache file and the URI
                    // was not pending; that is checked before the URI is removed from the pending
                    // set.
                    boolean bgndDownload = ((isCurrentCache == false) &&
                            (isPendingDownload(fromUri) == false));
                    // Dropping the set once empty keeps null meaning no pending downloads.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (bgndDownload == false) {
                        // Can decrement our pending foreground notification count
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Runs for every result from another cache file, including ones the current map
                // already took above, so the file's own map is updated by AudioCacheUpdater.
                if (isCurrentCache == false) {
                    // Hand the downloaded file over to the updater of the cache it was
                    // downloaded for.
                    String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                    String localPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if ((cacheFilename == null || cacheFilename.isEmpty()) ||
                            (fromUri == null || fromUri.isEmpty()) ||
                            (localPath == null || localPath.isEmpty()))
                        return;

                    Intent i = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class);
                    // Copies every worker extra, including the autoplay ones, then sets the cache
                    // filename, key and path the updater reads.
                    if (intent != null) {
                        i.putExtras(intent.getExtras());
                    }
                    i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                    i.putExtra(EXTRA_KEY, fromUri);
                    i.putExtra(EXTRA_PATH, localPath);
                    // Started as a foreground service so it can run while the app is in the
                    // background on API 26 and later.
                    ContextCompat.startForegroundService(AudioCacheService.this, i);
                }
                return;
            }

            // We got a progress change broadcast. Update the notification.
            if (DOWNLOADER_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null ||
                        fromUri.length() <= 0 ||
                        (isCurrentCache == false &&
                                currentCache.contains(fromUri) == false))
                    return;
                // Missing extras read as 0, which gives an empty bar.
                long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // Takes the part after the last separator, e.g. "/data/files/audio/abc.mp3" gives
                // "abc.mp3". A backslash is tried only when there is no slash, and a path with
                // neither is used whole.
                String basePath = "";
                if (toPath != null) {
                    int slash = toPath.lastIndexOf('/');
                    if (slash < 0)
                        slash = toPath.lastIndexOf('\\');
                    if (slash >= 0)
                        basePath = toPath.substring(slash + 1);
                    else
                        basePath = toPath;
                }
                Notification n = getNotificationBuilder()
                        .setContentText(basePath)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Posting with the foreground notification's id replaces it rather than adding a
                // second one.
                notificationManager.notify(R.id.audio_download_notification, n);
                return;
            }

            if (DOWNLOADER_CANCELLED.equals(action)) {
                // Download was cancelled: record status.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 ||
                        (isCurrentCache == false &&
                                currentCache.contains(fromUri) == false))
                    return;

                // The item is marked CANCELLED; no client broadcast is sent for a cancelled
                // download.
                currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                // Here the count is lowered when the result is for the current cache or the URI is
                // pending, and the URI is removed from the pending set first.
                boolean bgndDownload = (isCurrentCache || isPendingDownload(fromUri));
                if (bgndDownload) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if (DOWNLOADER_ERROR.equals(action)) {
                // An error occurred in the download worker.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 ||
                        (isCurrentCache == false &&
                                currentCache.contains(fromUri) == false))
                    return;

                // The item is marked ERROR before the error broadcast.
                currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // The worker's message is forwarded without EXTRA_FILE; with no message,
                // broadcastError sends an empty EXTRA_FILE instead.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ERROR);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    broadcastManager.sendBroadcast(i);
                } else {
                    broadcastError();
                }

                // Same bookkeeping as the cancelled branch: remove the URI from the pending set
                // and lower the foreground count.
                boolean bgndDownload = (isCurrentCache || isPendingDownload(fromUri));
                if (bgndDownload) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // ==============================================
    // The receiver for AudioCacheUpdater broadcasts (download)

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UPDATER_SAVED.equals(action)) {
                // Results without a key cannot be matched to a download and are ignored.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // Autoplay extras are read from the updater result, as in the downloader branch.
                if (autoplay) {
                    PendingIntent p = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (p != null) {
                        try {
                            p.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // BROADCAST_DOWNLOADED is sent in both cases; the foreground count is lowered only
                // for a URI that is still pending.
                boolean bgndDownload = isPendingDownload(key);
                if (bgndDownload) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if (UPDATER_CANCELLED.equals(action)) {
                // A cancel only settles the pending set and the count; clients get no broadcast.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }
                boolean bgndDownload = isPendingDownload(key);
                if (bgndDownload) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (UPDATER_ERROR.equals(action)) {
                // An error is handled like a cancel, with no error broadcast to clients.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }
                boolean bgndDownload = isPendingDownload(key);
                if (bgndDownload) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, like the other three receivers.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    // =================================================
    // Service lifecycle events and support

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

        // Must run before currentCache is set to null, since startSaver returns without saving
        // when given a null map.
        saveCacheIfChanged();
        if (currentCache != null) {
            // The map may stay reachable through the static cacheMaps registry, so its callbacks
            // are cleared to stop it calling into this destroyed service.
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service, so bound clients can call
        // its public methods directly.
        return new ServiceBinder<>(this);
    }

    //---------------------------------------------------------
    // Broadcast messages to the clients.

    final void broadcastDownloading(String from, String to) {
        // Every client broadcast adds CATEGORY_DEFAULT and is sent through the local manager, so
        // it reaches only receivers in this process.
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, from);
        i.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, from);
        i.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ALREADY_IN_CACHE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, from);
        i.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String from, String to) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, from);
        i.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastStatusChange(String uri, CacheItem.Status status) {
        Intent i = new Intent();
        i.setAction(BROADCAST_STATUS_CHANGE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, not as the enum itself.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastError() {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_FILE is empty and no message is added, so clients cannot tell which file or URI
        // failed.
        i.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String path, String errorMessage) {
        // Callers in this file pass the source URI as path, which goes under EXTRA_FILE.
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        i.putExtra(EXTRA_FILE, path);
        broadcastManager.sendBroadcast(i);
    }

    //---------------------------------------------------------
    // Capacity of a newly created cache map.
    static int getDefaultCacheSize() {
        // Static, so the field initializer and switchCache can call it without relying on onCreate
        // having run.
        return DEFAULT_CACHE_SIZE;
    }
}
