/*
 * Background service that loads a playlist from a named file, builds an expanded playlist from
 * string-array resources, and saves the current playlist, with each job picked by the intent
 * action and its result sent back as a local broadcast. onHandleIntent runs one queued request at
 * a time on a worker thread. Cancellation is caught in onStartCommand on the main thread, so it
 * can flag the store or builder that an earlier request is still using. The static currentPlaylist
 * is shared: a successful load or expand replaces it, while expand and save read it. Each status
 * change goes into the field and into SharedPreferences, so the static helpers can read it from
 * any context.
 */
package com.valterio.laguindia.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587959249_cd055d271a_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file in which setStatus keeps the latest status under the key "STATUS".
     */
    private static final String PREFS_NAME =
            "com.sampledev.laguindia.fulloffline.Audioplayer_1587959249_cd055d271a.PlaylistManager";

    private static final String ACTION_LOAD =
            "com.sampledev.laguindia.fulloffline.Audioplayer_1587959249_cd055d271a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.sampledev.laguindia.fulloffline.Audioplayer_1587959249_cd055d271a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.sampledev.laguindia.fulloffline.Audioplayer_1587959249_cd055d271a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.sampledev.laguindia.fulloffline.Audioplayer_1587959249_cd055d271a.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.sampledev.laguindia.fulloffline.Audioplayer_1587959249_cd055d271a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.sampledev.laguindia.fulloffline.Audioplayer_1587959249_cd055d271a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.sampledev.laguindia.fulloffline.Audioplayer_1587959249_cd055d271a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.sampledev.laguindia.fulloffline.Audioplayer_1587959249_cd055d271a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.sampledev.laguindia.fulloffline.Audioplayer_1587959249_cd055d271a.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.sampledev.laguindia.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance and is visible to callers through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark it cancelled
     * while the worker thread uses it. Every load and every save puts a new store here.
     */
    private volatile Playlist.PlaylistStore store;

    /**
     * Set only by the expand branch, and cancelled from the main thread in the same way as the
     * store.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Set by ACTION_CANCEL. Nothing here clears it, so every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Read by broadcastError and the PLAYLIST_NOT_LOADED broadcast to fill EXTRA_STATUS. It is
     * assigned only through setStatus, which also persists it.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Created in onCreate, which the system runs before any intent is handled, so every broadcast
     * below can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audioplayer_1587959249_cd055d271a_PlaylistManager() {
        super("Audioplayer_1587959249_cd055d271a_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1587959249_cd055d271a_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1587959249_cd055d271a_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save still in progress is marked cancelled, except when the status is SAVING.
        // In that case the store is left alone, so destroying the service does not flag the save
        // as cancelled.
        if (this.status != LoadStatus.SAVING && this.store != null &&
                (this.store.isLoading() || this.store.isSaving())) {
            this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect even
        // while onHandleIntent is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1587959249_cd055d271a_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.store != null) {
                    this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, which queues it, and the cancel
        // branch of onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs each queued request in turn. Every branch sets a status first, and the broadcast that
     * reports the outcome reads that status.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1587959249_cd055d271a_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(LoadStatus.LOADING);
                final String filename =
                        intent.getStringExtra(Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_FILENAME);
                // A missing extra falls back to one day. loadIntent always passes 0, which turns
                // the age check in loadPlaylist off.
                final long maxAge = intent.getLongExtra(
                        Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // A cancelled store or builder counts as cancelled here, so it sends an error
                    // broadcast, not PLAYLIST_NOT_LOADED.
                    if (this.cancelled || this.store != null && this.store.isCancelled() ||
                            this.builder != null && this.builder.isCancelled()) {
                        this.setStatus(LoadStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Audioplayer_1587959249_cd055d271a_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist get the new one.
                            Audioplayer_1587959249_cd055d271a_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent
                                    .putExtra(Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_FILENAME,
                                            filename);
                            broadcastIntent.putExtra(
                                    Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when no playlist came back and nothing was cancelled.
                        // EXTRA_STATUS carries the reason that loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                Audioplayer_1587959249_cd055d271a_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent
                                .putExtra(Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_STATUS,
                                        this.status.name());
                        broadcastIntent
                                .putExtra(Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_FILENAME,
                                        filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (Audioplayer_1587959249_cd055d271a_PlaylistManager.ACTION_EXPAND
                    .equals(action)) {
                this.setStatus(LoadStatus.EXPANDING);
                // Takes a snapshot of the static playlist so the whole expand works on one object.
                final Playlist local_playlist = Audioplayer_1587959249_cd055d271a_PlaylistManager.currentPlaylist;
                Playlist playlist = null;
                String id = null;
                if (local_playlist != null) {
                    id = local_playlist.id;
                    // A missing resource id extra reads as 0.
                    final int resid_files = intent.getIntExtra(
                            Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int resid_titles = intent.getIntExtra(
                            Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int resid_descriptions = intent.getIntExtra(
                            Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int resid_track_types = intent.getIntExtra(
                            Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename = intent
                            .getStringExtra(Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false. It then
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    // A cancel that arrived earlier stops the expand before any resources are
                    // read.
                    if (this.cancelled) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, local_playlist.id);
                        return;
                    } else if (local_playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // A new builder replaces any earlier one. It takes the id and title
                            // from the current playlist, so the expanded playlist keeps the same
                            // id.
                            this.builder = new Playlist.PlaylistBuilder(local_playlist.id, local_playlist.title);
                            if (this.builder != null) {
                                // An id of 0 names no resource, so getStringArray throws
                                // Resources.NotFoundException, and no code in this method catches
                                // it.
                                final String[] files = resources.getStringArray(resid_files);
                                final String[] titles = resources.getStringArray(resid_titles);
                                final String[] descriptions =
                                        resources.getStringArray(resid_descriptions);
                                final String[] track_types =
                                        resources.getStringArray(resid_track_types);
                                // Path, artwork, artist and options come from the current
                                // playlist, while the tracks come only from the four resource
                                // arrays.
                                this.builder.path = local_playlist.path;
                                this.builder.artwork = local_playlist.artwork;
                                this.builder.artist = local_playlist.artist;
                                this.builder.options = local_playlist.options;
                                playlist = this.builder.addTracks(files, titles,
                                        descriptions, track_types).build();
                            }
                        }
                    }
                    // A builder cancelled from the main thread takes priority, even if build
                    // returned a playlist.
                    if (this.builder != null && this.builder.isCancelled()) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    } else if (playlist != null) {
                        this.setStatus(LoadStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Audioplayer_1587959249_cd055d271a_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1587959249_cd055d271a_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(LoadStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is no id or filename to report, so both
                    // extras are left out of the error.
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (Audioplayer_1587959249_cd055d271a_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this point. savePlaylist reports an
                // error if it is null.
                this.setStatus(LoadStatus.SAVING);
                final String filename =
                        intent.getStringExtra(Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(Audioplayer_1587959249_cd055d271a_PlaylistManager.currentPlaylist,
                        filename);
            } else if (Audioplayer_1587959249_cd055d271a_PlaylistManager.ACTION_CANCEL
                    .equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the stored playlist loads without cancellation or failure and passes the
     * age check. Along the way it sets a status that tells these outcomes apart.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // A new store for each load means the cancel code in onStartCommand and onDestroy acts on
        // the load now running.
        this.store = new Playlist.PlaylistStore();
        if (this.store != null) {
            try {
                // The time is read before loading, so the age is measured from when reading
                // started.
                final long time_now = System.currentTimeMillis();
                this.store.load(this, filename);
                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    final long age = time_now - this.store.timestamp;
                    // A maxAge of 0 or less accepts any age. With the one-day default (86,400,000
                    // ms), a timestamp two hours old gives an age of 7,200,000, which is fresh. A
                    // timestamp in the future gives a negative age, which is stale.
                    if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                        playlist = this.store.toPlaylist(this);
                        this.setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(LoadStatus.STALE);
                    }
                } else if (this.store.hasFailed()) {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with no attempt to
     * write.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(LoadStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            // The status is set again because the expand branch calls this method directly,
            // without passing through the ACTION_SAVE branch.
            this.setStatus(LoadStatus.SAVING);
            this.store = new Playlist.PlaylistStore(playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.save(this, filename);
                this.setStatus(LoadStatus.SAVED);
                this.broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(LoadStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * The field and the stored value change together, so the static helpers and this instance
     * agree.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final LoadStatus value) {
        final SharedPreferences preferences = this
                .getSharedPreferences(Audioplayer_1587959249_cd055d271a_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that follows the setStatus call.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status, so it works from any context even when the service is not running.
     * It returns UNKNOWN only if nothing has ever been stored.
     */
    static LoadStatus getStatus(final ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences preferences =
                context.getSharedPreferences(Audioplayer_1587959249_cd055d271a_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // LoadStatus constant.
            status = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return Audioplayer_1587959249_cd055d271a_PlaylistManager.getStatus(context) ==
                LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy loading as well.
     */
    static boolean isBusyLoading(final ContextWrapper context) {
        final LoadStatus status = Audioplayer_1587959249_cd055d271a_PlaylistManager.getStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as busy saving, because an expand can end with a save.
     */
    static boolean isBusySaving(final ContextWrapper context) {
        final LoadStatus status = Audioplayer_1587959249_cd055d271a_PlaylistManager.getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * The caller still has to start the service with this intent. A max age of 0 makes any stored
     * playlist load, however old it is.
     */
    static Intent loadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audioplayer_1587959249_cd055d271a_PlaylistManager.ACTION_LOAD,
                null, context,
                Audioplayer_1587959249_cd055d271a_PlaylistManager.class);
        intent.putExtra(Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1587959249_cd055d271a_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_FILENAME,
                filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS is always added. The filename and playlist id are added only when non-null, so
     * receivers must allow for either one being missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1587959249_cd055d271a_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_STATUS,
                this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    Audioplayer_1587959249_cd055d271a_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the text that every ACTION_ and BROADCAST_ constant above starts with. The EXTRA_
     * keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.sampledev.laguindia.fulloffline.Audioplayer_1587959249_cd055d271a.PlaylistManager.";
    }
}
