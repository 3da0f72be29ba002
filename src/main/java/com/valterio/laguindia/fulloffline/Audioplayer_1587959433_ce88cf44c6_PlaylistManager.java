/*
 * A background worker that handles three kinds of queued request, one at a time on the
 * IntentService worker thread: load a playlist from a named store file, expand the current
 * playlist from four string-array resources, and save a playlist to a file. Each step records a
 * LoadStatus in a volatile field and in private SharedPreferences, so other components can poll
 * progress through the static status helpers, and each result is reported as a local broadcast.
 * The static currentPlaylist is the hand-off point: a successful load or expand replaces it, and
 * expand and save read from it. A cancel request arrives through onStartCommand, and the worker
 * checks for it after each long step.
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

public class Audioplayer_1587959433_ce88cf44c6_PlaylistManager
		extends IntentService {
	/**
	 * The action strings compared below all start with this prefix, followed by "action." and a
	 * name.
	 */
	public static String getActionPrefix() {
		return "com.sampledev.laguindia.fulloffline.Audioplayer_1587959433_ce88cf44c6.PlaylistManager.";
	}

	/**
	 * Result actions are sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only
	 * receivers in this process registered for these actions get them.
	 */
	private final static String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.sampledev.laguindia.fulloffline.Audioplayer_1587959433_ce88cf44c6.PlaylistManager.broadcast.";
	private final static String ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private final static String ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private final static String ACTION_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX
			+ "ERROR";

	/**
	 * These fields are volatile because the worker thread writes them while the main thread reads
	 * or cancels them in onStartCommand and onDestroy; each load or save replaces loader with a
	 * new store.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only a CANCEL request sets this, and nothing here clears it, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared with other classes through
	 * the setter and getter.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1587959433_ce88cf44c6_PlaylistManager() {
		super("Audioplayer_1587959433_ce88cf44c6_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so results can be sent only after onCreate has
		// run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel an unfinished store operation unless a save is in progress
		if (status != LoadStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy with an earlier request; the super call still queues CANCEL, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.sampledev.laguindia.fulloffline.Audioplayer_1587959433_ce88cf44c6.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.sampledev.laguindia.fulloffline.Audioplayer_1587959433_ce88cf44c6.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Status is set first so that isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.sampledev.laguindia.fulloffline.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is one day (86,400,000 ms); a value of 0 or
				// less switches off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(
						"com.sampledev.laguindia.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// Status must be set before broadcastError, which copies the current status into
				// the broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename,
							maxAgeMillis);
					// A playlist that was loaded is still thrown away if any cancel happened
					// during the load; it is then reported as CANCELLED_LOADING instead.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful load that was
								// not cancelled.
								currentPlaylist = playlist;
								broadcastIntent
										.putExtra(
												"com.sampledev.laguindia.fulloffline.PlaylistManager.extra.FILENAME",
												filename);
								broadcastIntent
										.putExtra(
												"com.sampledev.laguindia.fulloffline.PlaylistManager.extra.PLAYLIST_ID",
												playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Playlist not loaded (notify activity)
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
							// receivers why no playlist came back.
							broadcastIntent.putExtra(
									"com.sampledev.laguindia.fulloffline.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra(
									"com.sampledev.laguindia.fulloffline.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.sampledev.laguindia.fulloffline.Audioplayer_1587959433_ce88cf44c6.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// The playlist is read once into a local, so a later change to currentPlaylist
				// does not affect this run.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String activeId = sourcePlaylist.id;
					Playlist expandedPlaylist = null;
					// Each id defaults to 0 when absent, so callers must pass all four
					// string-array ids.
					final int filesResId = intent.getIntExtra(
							"com.sampledev.laguindia.fulloffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.sampledev.laguindia.fulloffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.sampledev.laguindia.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.sampledev.laguindia.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.sampledev.laguindia.fulloffline.PlaylistManager.extra.FILENAME");
					// Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
					// not empty; a null filename still passes this check, and savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.sampledev.laguindia.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					// A cancel received before expansion starts is reported with the source id,
					// and no resources are read.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field so that onStartCommand and
							// onDestroy can cancel it while addTracks runs.
							expander = new Playlist.PlaylistBuilder(
									sourcePlaylist.id,
									sourcePlaylist.title);
							if (expander != null) {
								// Read resources
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The expanded playlist reuses the source playlist's options, path,
								// artist and artwork.
								expander.options = sourcePlaylist.options;
								expander.path = sourcePlaylist.path;
								expander.artist = sourcePlaylist.artist;
								expander.artwork = sourcePlaylist.artwork;
								// Expand the playlist
								expandedPlaylist = expander.addTracks(files, titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a build that was cancelled is
					// reported as cancelled even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, activeId);
					} else if (expandedPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);
						// Hand the playlist to the audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Expanded (notify activity)
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
									"com.sampledev.laguindia.fulloffline.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast and moves the status to
						// SAVING and then to SAVED or ERROR_SAVING, with its own broadcast.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, activeId);
					}
				}
			} else if ("com.sampledev.laguindia.fulloffline.Audioplayer_1587959433_ce88cf44c6.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// Whatever currentPlaylist holds is written; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(
						"com.sampledev.laguindia.fulloffline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("com.sampledev.laguindia.fulloffline.Audioplayer_1587959433_ce88cf44c6.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only if the store loaded without failing or being cancelled and is within
	 * maxAgeMillis; otherwise it returns null, and the status says why. Example with the default
	 * limit: a timestamp 90,000,000 ms before now gives an age above 86,400,000, so the status
	 * becomes STALE and null is returned. A timestamp later than now gives a negative age and is
	 * also stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when loading
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(LoadStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told only about playlists that are fresh.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename. Otherwise it wraps the playlist in a
	 * new store held in loader, writes it, and broadcasts either SAVED or an error.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(LoadStatus.SAVING);
			// Serialise the playlist
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change goes through here, so the persisted value always matches the field after
	 * each step.
	 */
	private void setStatus(final LoadStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(final String key, final LoadStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.sampledev.laguindia.fulloffline.Audioplayer_1587959433_ce88cf44c6.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored; valueOf throws if the stored name is no longer a
	 * LoadStatus constant.
	 */
	static LoadStatus readStatus(final ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.sampledev.laguindia.fulloffline.Audioplayer_1587959433_ce88cf44c6.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains("STATUS")) {
			status = LoadStatus.valueOf(prefs.getString(
					"STATUS",
					LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, not the field, so any component with a context can
	 * call them without a service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final LoadStatus status = readStatus(context);
		return status == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING
				|| status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING
				|| status == LoadStatus.EXPANDING;
	}

	/**
	 * The max age of 0 switches off the staleness check, so a stored playlist loads however old
	 * its timestamp is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(
				"com.sampledev.laguindia.fulloffline.Audioplayer_1587959433_ce88cf44c6.PlaylistManager.action.LOAD",
				null, context,
				Audioplayer_1587959433_ce88cf44c6_PlaylistManager.class);
		intent.putExtra("com.sampledev.laguindia.fulloffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.sampledev.laguindia.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.sampledev.laguindia.fulloffline.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The broadcast always carries the current status, so callers set the status first; the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.sampledev.laguindia.fulloffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.sampledev.laguindia.fulloffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.sampledev.laguindia.fulloffline.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
