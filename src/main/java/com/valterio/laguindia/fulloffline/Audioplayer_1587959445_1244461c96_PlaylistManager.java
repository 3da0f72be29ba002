/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: load a
 * stored playlist from a file, expand the current playlist with tracks read from string-array
 * resources, and save a playlist to a file. The current playlist sits in a static field that load
 * and expand replace and that expand and save read. Each status change is kept in a volatile field
 * and also written to shared preferences, so other components can query it through readStatus and
 * the isX helpers. Results leave as local broadcasts carrying the status name, file name or
 * playlist id. A cancel request is handled on the main thread in onStartCommand, and the worker
 * checks for it after each step.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587959445_1244461c96_PlaylistManager extends IntentService {

    public Audioplayer_1587959445_1244461c96_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1587959445_1244461c96_PlaylistManager");
    }

    /**
     * Static, so it outlives any one service instance; other classes in the package reach it
     * through setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcasts report its name().
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so within one service instance every later
     * load or expand job reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The latest store and builder, kept so a cancel request or onDestroy on the main thread can
     * mark the running one cancelled.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder expander;

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result broadcast goes through this manager, so it reaches only receivers in this
        // app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If saving, allow it to finish writing to file
        if (status != LoadStatus.SAVING && store != null &&
                (store.isLoading() || store.isSaving())) {
            store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        // Unlike the store, the builder is cancelled whatever the status is.
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Checked here, before the intent is queued, because onHandleIntent would only reach a
            // cancel after the job it is meant to stop had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel the PlaylistStore, which may be loading or saving
                if (store != null) {
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }

                // Cancel the PlaylistBuilder, which is always expanding
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service even with intents still queued,
                // which leads to onDestroy cancelling the store and builder as well.
                this.stopSelf();
            }
        }
        // The cancel intent is queued like any other, so onHandleIntent receives it later and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the file is read, so isLoadingOrExpanding reports true for the
                // whole load.
                updateStatus(LoadStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                final Playlist freshPlaylist;

                // A null or empty name fails before any store is created, with ERROR_LOADING and
                // an error broadcast.
                if (fileName != null && !"".equals(fileName)) {
                    freshPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);
                } else {
                    updateStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Check if a cancel was requested, or the store or builder was cancelled
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (freshPlaylist != null) {
                    if (freshPlaylist != null) {
                        Intent plIntent = new Intent();
                        plIntent.setAction(ACTION_PL_LOADED);
                        plIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = freshPlaylist;

                        plIntent.putExtra(EXTRA_FILENAME, fileName);
                        plIntent.putExtra(EXTRA_PLAYLIST_ID, freshPlaylist.id);

                        broadcastManager.sendBroadcast(plIntent);
                    }

                } else {
                    Intent plIntent = new Intent();

                    // The status name tells receivers which outcome loadPlaylist reached, such as
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    plIntent.setAction(ACTION_PL_NOT_LOADED);
                    plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    plIntent.putExtra(EXTRA_STATUS, status.name());
                    plIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(plIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(LoadStatus.EXPANDING);

                // Expansion starts from whatever playlist is current; with none, it ends at the
                // ERROR_EXPANDING branch with no playlist id.
                final Playlist collapsedPlaylist = currentPlaylist;
                if (collapsedPlaylist != null) {
                    final String collapsedId = collapsedPlaylist.id;
                    final Playlist expandedPlaylist;
                    // A missing extra gives 0, so each of the four extras must name a string-array
                    // resource for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);

                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test when saving is requested; savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point stops the job before any builder is
                    // created.
                    if (cancelled) { // Check if a cancel was requested
                        updateStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylist.id);
                        return;
                    } else if (collapsedPlaylist != null) {

                        final Resources resources = getResources();

                        if (resources != null) {
                            // Replacing expander lets a cancel request or onDestroy reach this
                            // builder while addTracks runs; the new playlist keeps the collapsed
                            // one's id, title, path, artwork, artist and options.
                            expander = new Playlist.PlaylistBuilder(collapsedPlaylist.id,
                                    collapsedPlaylist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.path = collapsedPlaylist.path;
                                expander.artwork = collapsedPlaylist.artwork;
                                expander.artist = collapsedPlaylist.artist;
                                expander.options = collapsedPlaylist.options;

                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions,trackTypes)
                                        .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Check if the builder was cancelled, by a cancel request or by onDestroy()
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        updateStatus(LoadStatus.EXPANDED);

                        // Receives the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent plIntent = new Intent();
                            plIntent.setAction(ACTION_PL_EXPANDED);
                            plIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded broadcast carries only the playlist id, not the file
                            // name.
                            currentPlaylist = expandedPlaylist;

                            plIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(plIntent);
                        }

                        // When saving follows, the persisted status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }

                    } else {
                        updateStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, collapsedId);

                    }
                } else {
                    updateStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(LoadStatus.SAVING);
                // Saves whatever is current; with no current playlist or no file name,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do, the cancel is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on any failure, with the status set to NOT_FOUND, ERROR_LOADING or STALE. A
     * cancelled store leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist freshPlaylist;

        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before reading, so the playlist's age is measured from the
                // start of the load.
                final long now = System.currentTimeMillis();
                store.load(this, fileName);

                if (store.isCancelled() || store.hasFailed()) {
                    freshPlaylist = null;
                    if (store.hasFailed())
                        updateStatus(LoadStatus.ERROR_LOADING);

                } else {
                    final long ageMilliseconds = now - store.timestamp;

                    // A limit of 0 or below turns off the check. With the one-day default of
                    // 86,400,000 ms, a timestamp 25 hours old gives an age of 90,000,000 and is
                    // STALE; a timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                        updateStatus(LoadStatus.STALE);
                        freshPlaylist = null;

                    } else {
                        freshPlaylist = store.toPlaylist(this);
                        updateStatus(LoadStatus.FRESH);

                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(freshPlaylist);
                    }

                }
            } catch (FileNotFoundException e) {
                updateStatus(LoadStatus.NOT_FOUND);
                freshPlaylist = null;
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(LoadStatus.ERROR_LOADING);
                freshPlaylist = null;
            }
        } else {
            freshPlaylist = null;
        }

        return freshPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name skips to the ERROR_SAVING lines at the end.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            updateStatus(LoadStatus.SAVING);

            // Stored in the field so onDestroy, seeing the SAVING status, leaves this store to
            // finish writing.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, fileName);
                updateStatus(LoadStatus.SAVED);
                broadcastSaved(fileName);
                // Returning here means the error lines below run only for rejected input or an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(LoadStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every change is kept in memory for the broadcasts and also persisted for readers outside
     * this service.
     */
    private void updateStatus(LoadStatus status) {
        this.status = status;
        persistStatus(SP_STATUS, status);
    }

    private void persistStatus(String sharedPrefsKey, LoadStatus statusValue) {
        final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor;

        if (sharedPrefs != null) {
            prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(sharedPrefsKey, statusValue.name());
                // commit() writes synchronously on the worker thread, so the new value is stored
                // before updateStatus returns.
                prefsEditor.commit();
            }
        }
    }

    private static final String SHARED_PREFS_NAME = "com.sampledev.laguindia.fulloffline.Audioplayer_1587959445_1244461c96.PlaylistManager";
    public static String getActionPrefix() {
        return "com.sampledev.laguindia.fulloffline.Audioplayer_1587959445_1244461c96.PlaylistManager.";
    }

    private static final String SP_STATUS = "STATUS";

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise valueOf turns the stored name()
     * back into the enum.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(SP_STATUS)) {
                final String statusValue = sharedPrefs.getString(SP_STATUS, LoadStatus.UNKNOWN.name());
                status = LoadStatus.valueOf(statusValue);
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted value, so a service stopped mid-job leaves its last status,
     * such as LOADING, in place.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == LoadStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    /**
     * Service actions are this prefix plus a suffix, for example the prefix plus "action.LOAD";
     * the extras use their own fixed prefix.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.TITLES_RES_ID";
public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.STATUS";

    /**
     * Max age 0 accepts a stored playlist of any age; a null file name makes the load fail with
     * ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1587959445_1244461c96_PlaylistManager.class
        );

        intent.putExtra(EXTRA_FILENAME, fileName);  // maybe null
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Broadcast actions sit under "broadcast." below the action prefix, so they cannot equal the
     * service's own actions.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PL_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PL_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PL_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PL_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private void broadcastSaved(String fileName) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_PL_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastError(String fileName, String collapsedId) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name shows receivers which job failed and how, since all failures share
        // ACTION_ERROR.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (collapsedId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, collapsedId);
        }

        broadcastManager.sendBroadcast(intent);
    }

}
