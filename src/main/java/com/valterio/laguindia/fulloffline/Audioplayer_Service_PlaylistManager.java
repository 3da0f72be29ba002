/*
 * Background IntentService that loads a playlist from a stored file, expands the current playlist
 * with tracks taken from string-array resources, and saves it, reporting each outcome as a local
 * broadcast. Intents are handled one at a time on the worker thread, while ACTION_CANCEL is also
 * caught in onStartCommand on the main thread, which sets the volatile cancelled flag and cancels
 * the live store and builder so that work in progress sees it. The loaded or expanded playlist is
 * kept in a static field that ACTION_EXPAND and ACTION_SAVE read, so a load or setCurrentPlaylist
 * call must come first. Each status change is written to SharedPreferences so other components can
 * query progress through the static getters.
 */
package com.valterio.laguindia.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.valterio.laguindia.fulloffline.Playlist.PlaylistBuilder;
import com.valterio.laguindia.fulloffline.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class loads/expands/saves a playlist in the background
 */
public class Audioplayer_Service_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share PREFIX, while extra keys use the shorter EXTRA_PREFIX, so
     * senders and receivers must use these constants rather than rebuild the strings.
     */
    private static final String PREFIX = "com.exampledev.laguindia.fulloffline.Audioplayer_1587959246_b15284a185.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.exampledev.laguindia.fulloffline.PlaylistManager.";
    private static final String PREFS_NAME = "com.exampledev.laguindia.fulloffline.Audioplayer_1587959246_b15284a185.PlaylistManager";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =      PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =  PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =    PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =       PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =                PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder builder;

    /**
     * Set only by ACTION_CANCEL, and checked after a load and before an expansion.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Mirrored to SharedPreferences by setStatus, and its name is sent as EXTRA_STATUS in
     * not-loaded and error broadcasts.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audioplayer_Service_PlaylistManager() {
        super("Audioplayer_1587959246_b15284a185_PlaylistManager");
    }

    /**
     * Shared static playlist, replaced by a successful load or expansion or by setCurrentPlaylist,
     * and read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, so every broadcast method can use it; broadcasts
        // stay inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running store is flagged cancelled unless a save is in progress, so shutting down does
        // not abandon a save, and a pending or running builder is cancelled.
        if (status != LoadStatus.SAVING && store != null && (store.isLoading() || store.isSaving()))
            store.state = PlaylistStore.PlaylistStoreState.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so cancellation reaches work
        // already running in onHandleIntent instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null)
                store.state = PlaylistStore.PlaylistStoreState.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        // Cancel intents are still passed on and queued, and they do nothing when they reach
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);

            String fn = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the stored playlist may be at most a day old, while
            // loadIntent passes 0, which disables the age check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename fails at once; a null name is left out of the error
            // broadcast, but an empty one is included.
            if (fn == null || "".equals(fn)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(fn, null);
                return;
            }

            Playlist pl = loadPlaylist(fn, maxAge);

            // Cancellation from any of the three sources wins over a successful load, and the
            // loaded playlist is then neither published nor broadcast.
            if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(fn, null);
                return;
            }

            if (pl != null) {
                if (pl != null) {
                    final Intent bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_LOADED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast so receivers can fetch it through
                    // getCurrentPlaylist, because the intent carries only the filename and the id.
                    currentPlaylist = pl;
                    bi.putExtra(EXTRA_FILENAME, fn);
                    bi.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcaster.sendBroadcast(bi);
                }
            } else {
                // The status name tells receivers why: usually STALE, NOT_FOUND or ERROR_LOADING.
                final Intent bi = new Intent();
                bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra(EXTRA_STATUS, status.name());
                bi.putExtra(EXTRA_FILENAME, fn);
                broadcaster.sendBroadcast(bi);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);

            // Expansion works on the shared playlist, so without an earlier load there is nothing
            // to expand.
            Playlist p = currentPlaylist;
            if (p == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String id = p.id;

            // All four resource ids must be supplied: a missing one defaults to 0, and
            // getStringArray(0) throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String fn = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when the flag is true and the filename is not empty; a null
            // filename passes this check, but savePlaylist then rejects it and broadcasts
            // ERROR_SAVING.
            final boolean afterExpanding = !"".equals(fn)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist pl = null;
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else if (p != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The builder is stored in the field before building so a cancel can reach it
                    // mid-build; it copies id, title, path, artist, options and artwork from the
                    // current playlist, and the four arrays are passed together to addTracks.
                    builder = new PlaylistBuilder(p.id, p.title);
                    if (builder != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        builder.path = p.path;
                        builder.artist = p.artist;
                        builder.options = p.options;
                        builder.artwork = p.artwork;
                        pl = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancelled builder is reported as CANCELLED_EXPANDING even if build still returned
            // a playlist.
            if (builder != null && builder.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            } else {
                if (pl != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // Notified with the expanded playlist, which is published just below.
                    AudioService.onPlaylistExpanded(pl);

                    if (pl != null) {
                        final Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = pl;
                        bi.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcaster.sendBroadcast(bi);
                    }

                    // The save runs on this same worker thread, so the status moves from EXPANDED
                    // through SAVING to SAVED or ERROR_SAVING before the next intent.
                    if (afterExpanding) {
                        savePlaylist(pl, fn);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            // Saves whatever playlist is current; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the stored one loads, is not cancelled or failed, and is fresh
     * enough, and sets the status for every outcome. The new store goes into the field first so a
     * cancel can reach it, and the local copy keeps this call on the same instance.
     */
    private Playlist loadPlaylist(String fn, long maxAge) {
        store = new PlaylistStore();
        final PlaylistStore store = this.store;
        if (store == null)
            return null;

        Playlist pl = null;
        try {
            // Taken before loading so the time spent reading does not count toward the age.
            final long now = System.currentTimeMillis();
            store.load(this, fn);
            if (!store.isCancelled() && !store.hasFailed()) {
                final long age = (now - store.timestamp);
                // a max age of zero or less means the stored playlist never expires
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(LoadStatus.STALE);
                    return null;
                }

                pl = store.toPlaylist(this);
                setStatus(LoadStatus.FRESH);
                // AudioService receives the playlist before the caller broadcasts
                // BROADCAST_PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(pl);
            } else if (store.hasFailed()) {
                setStatus(LoadStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return pl;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or on an IOException, control
     * falls through to ERROR_SAVING, and only a successful save returns early.
     */
    private void savePlaylist(Playlist p, String fn) {
        if (p != null && (fn != null && !"".equals(fn))) {
            setStatus(LoadStatus.SAVING);

            store = new PlaylistStore(p);
            final PlaylistStore store = this.store;
            if (store == null)
                return;

            try {
                store.save(this, fn);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(fn);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(fn, null);
    }

    /**
     * Each change is persisted with commit, which writes synchronously, so getStatus in other
     * components sees it as soon as this returns.
     */
    private void setStatus(LoadStatus val) {
        status = val;
        storeStatus("STATUS", val);
    }

    private void storeStatus(String key, LoadStatus val) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, val.name());
                e.commit();
            }
        }
    }

    /**
     * Reads the persisted status and gives UNKNOWN when nothing has been written yet; since it
     * survives service instances, it reports the last status written.
     */
    static LoadStatus getStatus(ContextWrapper p) {
        LoadStatus ret = LoadStatus.UNKNOWN;
        final SharedPreferences prefs = p.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final String key = "STATUS";
            if (prefs.contains(key)) {
                ret = LoadStatus.valueOf(prefs.getString(key, LoadStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper p) {
        return getStatus(p) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper p) {
        final LoadStatus ls = getStatus(p);
        return (ls == LoadStatus.LOADING || ls == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper p) {
        final LoadStatus ls = getStatus(p);
        return (ls == LoadStatus.SAVING || ls == LoadStatus.EXPANDING);
    }

    /**
     * The max age of 0 makes the load accept a stored playlist however old it is.
     */
    static Intent loadIntent(Context ctx, String fn) {
        final Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_Service_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fn);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private void broadcastSaved(String fn) {
        final Intent bi = new Intent();
        bi.setAction(BROADCAST_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, fn);
        broadcaster.sendBroadcast(bi);
    }

    /**
     * Always carries the current status name, and adds the filename and playlist id only when they
     * are non-null.
     */
    private void broadcastError(String fn, String id) {
        final Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (fn != null)
            bi.putExtra(EXTRA_FILENAME, fn);
        if (id != null)
            bi.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(bi);
    }

    public static String getPrefix() {
        return PREFIX;
    }
}
