/*
 * Launches Audioplayer_Activity through Robolectric and checks what its track list and info dialog
 * show. launch waits until the list has rows and the playlist manager is no longer saving. show
 * swaps in a hand-built playlist and announces it with the loaded broadcast; tap clicks a row and
 * reads the info dialog. Tags come from ShadowMediaMetadataRetriever and are registered under
 * cache-folder paths, because MediaFetcher copies url and asset tracks there by base name: base +
 * "/song.mp3" is read as song.mp3 in the cache folder.
 */
package com.valterio.laguindia.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player screen, launched as the platform would, with its playlist manager running.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // The manager keeps the current playlist in static state, so it is cleared before each
        // test to keep an earlier test's playlist out of the launch.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
    }

    private ActivityController<Audioplayer_Activity> launch() {
        final ActivityController<Audioplayer_Activity> controller =
                Robolectric.buildActivity(Audioplayer_Activity.class).setup();
        final Audioplayer_Activity activity = controller.get();
        // Waits for two conditions: rows in the list and a manager status other than SAVING, so
        // that no test runs while the playlist file is still being written.
        host.runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return activity.getListAdapter().getCount() > 0
                        && Audioplayer_Service_PlaylistManager.getStatus(activity) != LoadStatus.SAVING;
            }
        });
        return controller;
    }

    /**
     * The adapter's items are the track titles as strings, in list order.
     */
    private static String[] titles(Audioplayer_Activity activity) {
        final ListAdapter adapter = activity.getListAdapter();
        final String[] titles = new String[adapter.getCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = (String) adapter.getItem(i);
        return titles;
    }

    @Test
    public void listsTheExpandedPlaylistThenTheSavedOne() {
        // The first launch must list both titles and end with SAVED. After the static playlist is
        // cleared, the second launch must list the same titles with FRESH status.
        final ActivityController<Audioplayer_Activity> expanded = launch();
        assertEquals(Arrays.asList("Welcome", "The square"), Arrays.asList(titles(expanded.get())));
        assertEquals(LoadStatus.SAVED, Audioplayer_Service_PlaylistManager.getStatus(expanded.get()));
        expanded.destroy();

        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        final Audioplayer_Activity saved = launch().get();
        assertEquals(Arrays.asList("Welcome", "The square"), Arrays.asList(titles(saved)));
        assertEquals(LoadStatus.FRESH, Audioplayer_Service_PlaylistManager.getStatus(saved));
    }

    @Test
    public void tappedTracksShowTheirOwnInfo() {
        // Tags are registered for the copies MediaFetcher makes of the two tracks in the cache
        // folder, keyed by their base names.
        tag(new File(host.app.getCacheDir(), "welcome.wav").getPath(), "Ana", "Old town", "Folk");
        tag(new File(host.app.getCacheDir(), "square.wav").getPath(), "Bea", "Squares", "Jazz");
        final Audioplayer_Activity activity = launch().get();

        // The info text puts the Title, Artist, Album and Genre lines before the track's
        // description.
        assertEquals("Title: Welcome\nArtist: Ana\nAlbum: Old town\nGenre: Folk\nWhere the tour starts.",
                tap(activity, 0));
        assertEquals("Title: The square\nArtist: Bea\nAlbum: Squares\nGenre: Jazz\nThe heart of the old town.",
                tap(activity, 1));
    }

    @Test
    public void unreadableMediaFallsBackToThePlaylistsText() throws IOException {
        // This file exists, so MediaFetcher's canRead check passes, but the shadow retriever is
        // set to throw when it is given this path.
        final File broken = File.createTempFile("broken", ".mp3");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()),
                new IllegalArgumentException("not audio"));
        final Audioplayer_Activity activity = show(
                new AudioItem("/nowhere/gone.mp3", "Gone", "Not here.", "file"),
                new AudioItem(broken.getPath(), "Broken", "Can't be read.", "file"));

        // /nowhere/gone.mp3 can't be read, so the fetch fails with code -1. The dialog falls back
        // to the title and description, and a media_unavailable toast names the track.
        assertEquals("Title: Gone\nNot here.", tap(activity, 0));
        assertEquals(activity.getString(R.string.media_unavailable, "Gone"), ShadowToast.getTextOfLatestToast());

        // The fetch succeeds but reading the tags fails, so no info dialog shows and the toast
        // reports that the track info could not be obtained.
        assertNull(tap(activity, 1));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void urlTracksAreFetchedOverHttp() throws IOException {
        final CountDownLatch release = new CountDownLatch(1);
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Unlike the service test's server, /slow here waits before sending any header, so
                // MediaFetcher blocks in getContentType until release opens.
                if (exchange.getRequestURI().getPath().startsWith("/slow"))
                    awaitQuietly(release);
                final byte[] body = "some bytes".getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type",
                        exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // song.mp3 is copied to the cache folder under that name, which is where these tags are
        // looked up.
        tag(new File(host.app.getCacheDir(), "song.mp3").getPath(), "Cy", "Live", "Rock");
        try {
            final Audioplayer_Activity activity = show(
                    new AudioItem(base + "/song.mp3", "Song", "Played live.", "url"),
                    new AudioItem(base + "/page.html", "Page", "A web page.", "url"),
                    new AudioItem(base + "/slow.mp3", "Slow", "Takes long.", "url"));

            assertEquals("Title: Song\nArtist: Cy\nAlbum: Live\nGenre: Rock\nPlayed live.", tap(activity, 0));
            // text/html makes MediaFetcher report code -3: only the title and description show,
            // with the not_audio toast.
            assertEquals("Title: Page\nA web page.", tap(activity, 1));
            assertEquals(activity.getString(R.string.not_audio, "Page"), ShadowToast.getTextOfLatestToast());

            // Cancelling dialog 3 cancels the request: the dialog just goes.
            shadowOf(activity.getListView()).performItemClick(2);
            shadowOf(activity).getDialogById(3).cancel();
            Host.idle();
            // Released only after the cancel, so the stalled response cannot complete before it.
            release.countDown();
            host.runUntil(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return shadowOf(activity).getDialogById(3) == null;
                }
            });
            assertFalse(activity.trackInfoShown);
            // A count of one means the cancel added no toast of its own; MediaFetcher reports a
            // cancel as code -2 with a null message.
            assertEquals(1, ShadowToast.shownToastCount());
        } finally {
            // Released again here so that a failed assertion does not leave the handler waiting
            // ten seconds during stop.
            release.countDown();
            server.stop(0);
        }
    }

    /**
     * Waits at most ten seconds, and keeps the interrupt flag if the wait is interrupted.
     */
    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The path must match the data source that MediaFetcher hands the retriever, or the shadow has
     * no tags to return.
     */
    private static void tag(String path, String artist, String album, String genre) {
        final DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
    }

    /** Lists these tracks, as the playlist manager does when it has loaded them. */
    private Audioplayer_Activity show(AudioItem... tracks) {
        final Audioplayer_Activity activity = launch().get();
        // The empty path does no harm, because MediaFetcher uses path only for asset tracks and
        // these tracks are file or url tracks.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(
                new Playlist("test", "Test", "", null, null, 0, Arrays.asList(tracks)));
        // Announces the new playlist the way the manager would; the count check that follows
        // proves the list was rebuilt from it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(Audioplayer_Service_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT));
        Host.idle();
        assertEquals(tracks.length, activity.getListAdapter().getCount());
        return activity;
    }

    /**
     * Taps the track, waits until its progress dialog (3) goes, and gives the message of the info
     * dialog (2) then showing, closing it as the user would, or null when none shows.
     */
    private String tap(final Audioplayer_Activity activity, int position) {
        shadowOf(activity.getListView()).performItemClick(position);
        // Dialog 3 must be showing right after the click, before the fetch finishes.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        host.runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return shadowOf(activity).getDialogById(3) == null;
            }
        });
        final Dialog info = shadowOf(activity).getDialogById(2);
        // If dialog 2 is absent or not showing, the tap ended without track info, so
        // trackInfoShown must be false.
        if (info == null || !info.isShowing()) {
            assertFalse(activity.trackInfoShown);
            return null;
        }
        assertTrue(activity.trackInfoShown);
        final String message = shadowOf((AlertDialog) info).getMessage().toString();
        info.dismiss();
        Host.idle();
        // Dismissing the info dialog must clear trackInfoShown once the pending work has run.
        assertFalse(activity.trackInfoShown);
        return message;
    }
}
