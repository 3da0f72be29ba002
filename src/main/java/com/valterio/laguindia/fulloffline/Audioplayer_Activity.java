/*
 * Asks the playlist manager service to load the saved playlist as soon as the screen is created,
 * and listens for its local broadcasts. If there is no saved playlist, it builds a collapsed one
 * from resources and asks the service to expand it and save it. A loaded or expanded playlist
 * fills the list with track titles. Tapping a track starts a MediaFetcher on a new thread while
 * dialog 3 is up. The fetcher field is shared with that dialog, so cancelling the dialog stops the
 * running fetch.
 */
package com.valterio.laguindia.fulloffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The player screen: lists the playlist's tracks, and shows a track's info when it is tapped.
 * Dialog 2 is the track's info, dialog 3 the progress while its media is fetched.
 */
public class Audioplayer_Activity extends ListActivity {
    /**
     * Used both for the load request and as the expand request's file name, so the playlist saved
     * after expanding is the one the next launch loads.
     */
    static final String PLAYLIST_FILENAME = "playlist";

    /**
     * applyTrackInfo reads each of these; a null or empty one is left out of dialog 2's text.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** What dialog 2 shows, made from the info fields by applyTrackInfo. */
    private String infoText = "";
    /**
     * Cleared when dialog 2 is dismissed.
     */
    boolean trackInfoShown;
    /** The message of the last fetch that failed with code -1 or -3. */
    String fetchErrorMessage;

    /**
     * Null until the first LOADED or EXPANDED broadcast. The adapter is filled in the same branch,
     * so no row can be tapped before this is set.
     */
    private Playlist playlist;
    /**
     * The last fetch started; dialog 3's cancel listener cancels it, and onInfoRequestFinished
     * clears it.
     */
    private MediaFetcher fetcher;
    private ArrayAdapter<String> adapter;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // No saved playlist: a collapsed playlist with only an id, a title and a path becomes
            // current. The service then expands it from the four resource arrays and saves it, and
            // its EXPANDED answer refills the list through the last branch.
            if (Audioplayer_Service_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                final Playlist.PlaylistBuilder collapsed = new Playlist.PlaylistBuilder(
                        getString(R.string.playlist_id), getString(R.string.playlist_title));
                collapsed.path = getString(R.string.playlist_path);
                Audioplayer_Service_PlaylistManager.setCurrentPlaylist(collapsed.build());
                final Intent expand = new Intent(Audioplayer_Service_PlaylistManager.ACTION_EXPAND, null,
                        Audioplayer_Activity.this, Audioplayer_Service_PlaylistManager.class);
                expand.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expand.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                expand.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else if (Audioplayer_Service_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                Toast.makeText(Audioplayer_Activity.this, getString(R.string.playlist_error,
                        intent.getStringExtra(Audioplayer_Service_PlaylistManager.EXTRA_STATUS)),
                        Toast.LENGTH_LONG).show();
            } else {
                // The filter admits only four actions, so this branch handles LOADED and EXPANDED.
                // Clearing first keeps a second answer from duplicating titles, and adding in
                // track order keeps each list position equal to its index in playlist.tracks.
                playlist = Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
                adapter.clear();
                for (AudioItem track : playlist.tracks)
                    adapter.add(track.title);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        setListAdapter(adapter);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_Service_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_Service_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_Service_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_Service_PlaylistManager.BROADCAST_ERROR);
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists it too, and the
        // cache workers' answers add it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered before the load starts, so that the service's answer cannot
        // arrive unheard.
        broadcastManager.registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_Service_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Fetches the tapped track's media off the UI thread, with dialog 3 up meanwhile. */
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // This position is valid as an index because the adapter holds the titles in the same
        // order as playlist.tracks.
        final AudioItem item = playlist.tracks.get(position);
        final MediaFetcher request = new MediaFetcher(this, playlist.path);
        // Stored before the thread starts, so that cancelling dialog 3 reaches this fetch. The
        // error message is reset, so onFetchFailed sees only this fetch's error.
        fetcher = request;
        fetchErrorMessage = null;
        showDialog(3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // fetch blocks on this thread. A false result is handed to the UI thread, because
                // onFetchFailed touches dialogs and toasts.
                if (!request.fetch(item, new AudioItemPlayerListener(Audioplayer_Activity.this, item)))
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onFetchFailed(item);
                        }
                    });
            }
        }).start();
    }

    /** After -1 or -3 the info dialog shows what the playlist knows, and why; after -2 nothing. */
    private void onFetchFailed(AudioItem item) {
        // A null message means the fetch failed with -2, so the only step left is closing the
        // progress dialog.
        if (fetchErrorMessage == null) {
            removeDialog(3);
            return;
        }
        // This already runs on the UI thread, so the runnable is run directly rather than posted.
        new ApplyTrackInfoRunnable(this, item).run();
        Toast.makeText(this, fetchErrorMessage, Toast.LENGTH_LONG).show();
    }

    /** Runs on the fetching thread: reads the media's tags, then hands them to the UI thread. */
    void onTrackFetched(final AudioItem item, TrackResult result) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unusable data source throws a RuntimeException. It is caught below, and the error
            // runnable goes to the UI thread instead of the info.
            retriever.setDataSource(result.dataSource);
            final TrackInfo info = new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            // The tags are read here on the fetching thread, and only the finished TrackInfo
            // crosses to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TrackInfoCallback(Audioplayer_Activity.this, item).onInfo(info);
                }
            });
        } catch (RuntimeException e) {
            runOnUiThread(new TrackInfoErrorRunnable(this));
        } finally {
            // The retriever is released on every path. Its release here is declared to throw
            // IOException, which is only printed.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void onInfoRequestFinished() {
        fetcher = null;
    }

    /** Makes dialog 2's text from the info fields, leaving the empty ones out. */
    void applyTrackInfo() {
        final StringBuilder text = new StringBuilder();
        appendInfo(text, R.string.info_title, infoTitle);
        appendInfo(text, R.string.info_artist, infoArtist);
        appendInfo(text, R.string.info_album, infoAlbum);
        appendInfo(text, R.string.info_genre, infoGenre);
        appendInfo(text, R.string.info_comment, infoComment);
        appendInfo(text, R.string.info_description, infoDescription);
        // trim drops the last line's newline. If the title is "A" and every other field is null,
        // the text is just the title line; if every field is empty, it is "".
        infoText = text.toString().trim();
    }

    private void appendInfo(StringBuilder text, int labelResId, String value) {
        if (value != null && value.length() > 0)
            text.append(getString(labelResId, value)).append('\n');
    }

    /** Drops the dialog 2 of an earlier track, so that the next showDialog(2) makes it anew. */
    void prepareInfoDialog() {
        // onCreateDialog runs only once per id until that dialog is removed, so without this,
        // dialog 2 would keep the earlier track's text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            final Dialog dialog = new AlertDialog.Builder(this)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    trackInfoShown = false;
                }
            });
            return dialog;
        } else if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            // Cancelling the progress dialog also cancels the fetch, if one is still running.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    if (fetcher != null)
                        fetcher.cancel();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
