/*
 * Runs one set of tests against each of four playlist manager services, each with its own action
 * and extra prefixes and its own name for the status query. A test reaches a manager through
 * explicit intents handed to Host, then waits for the local broadcasts it answers with. The
 * manager's static current playlist and load status are read by reflection. Each test starts with
 * a null current playlist, and most requests clear the recorded broadcasts first so that a wait
 * can only match the reply to that request.
 */
package com.valterio.laguindia.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContextWrapper;
import android.content.Intent;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * Each of the four playlist managers, started with its own intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Action and extra prefix shared by the last three managers.
     */
    private static final String SAMPLE = "com.sampledev.laguindia.fulloffline.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row gives the manager's class name in this package, its prefix for actions and
        // broadcasts, its prefix for extras, and the static method that returns its LoadStatus.
        return Arrays.asList(new Object[][]{
                {"Audioplayer_Service_PlaylistManager",
                        "com.exampledev.laguindia.fulloffline.Audioplayer_1587959246_b15284a185.PlaylistManager.",
                        "com.exampledev.laguindia.fulloffline.PlaylistManager.extra.", "getStatus"},
                {"Audioplayer_1587959249_cd055d271a_PlaylistManager",
                        SAMPLE + "Audioplayer_1587959249_cd055d271a.PlaylistManager.",
                        SAMPLE + "PlaylistManager.extra.", "getStatus"},
                {"Audioplayer_1587959433_ce88cf44c6_PlaylistManager",
                        SAMPLE + "Audioplayer_1587959433_ce88cf44c6.PlaylistManager.",
                        SAMPLE + "PlaylistManager.extra.", "readStatus"},
                {"Audioplayer_1587959445_1244461c96_PlaylistManager",
                        SAMPLE + "Audioplayer_1587959445_1244461c96.PlaylistManager.",
                        SAMPLE + "PlaylistManager.extra.", "readStatus"},
        });
    }

    private final Class<?> manager;
    private final String prefix;
    private final String extras;
    private final String statusQuery;
    private Host host;

    public PlaylistManagersTest(String name, String prefix, String extras, String statusQuery)
            throws ClassNotFoundException {
        // A wrong name throws here, which fails every test of that row.
        this.manager = Class.forName("com.valterio.laguindia.fulloffline." + name);
        this.prefix = prefix;
        this.extras = extras;
        this.statusQuery = statusQuery;
    }

    @Before
    public void setUp() {
        // Host records only these five broadcasts of this manager.
        host = new Host(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
        // The current playlist is static and outlives a test, so each test starts with none.
        call("setCurrentPlaylist", Playlist.class, null);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        // A collapsed playlist has header fields but no tracks; EXPAND fills in the tracks from
        // the four string-array resources below.
        final Playlist.PlaylistBuilder collapsed = new Playlist.PlaylistBuilder("tour", "The tour");
        collapsed.path = "tour";
        collapsed.artist = "Guide";
        collapsed.artwork = "cover.png";
        collapsed.options = 7;
        call("setCurrentPlaylist", Playlist.class, collapsed.build());

        final Intent expand = request("EXPAND")
                .putExtra(extras + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extras + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extras + "FILENAME", "saved_tour")
                .putExtra(extras + "SAVE_AFTER_EXPANDING", true);
        // deliver only runs the start command; the replies arrive as await runs the loopers, and
        // await fails after 10 s without them.
        host.deliver(expand);
        assertEquals("tour", host.await(broadcast("PLAYLIST_EXPANDED")).getStringExtra(extras + "PLAYLIST_ID"));
        // SAVE_AFTER_EXPANDING makes the same request also write saved_tour, which the LOAD below
        // reads back.
        host.await(broadcast("PLAYLIST_SAVED"));
        assertExpanded((Playlist) call("getCurrentPlaylist", null, null));
        // The expanded playlist must also reach AudioService, not only the manager.
        assertExpanded(AudioService.playlist);

        // Clearing the current playlist makes the playlist checked next come from the file rather
        // than from memory.
        call("setCurrentPlaylist", Playlist.class, null);
        host.deliver(request("LOAD").putExtra(extras + "FILENAME", "saved_tour"));
        host.await(broadcast("PLAYLIST_LOADED"));
        assertExpanded((Playlist) call("getCurrentPlaylist", null, null));
        // The file was just written, so its age gives FRESH, unlike the two-day-old file in the
        // next test.
        assertEquals(LoadStatus.FRESH, status());
    }

    private static void assertExpanded(Playlist playlist) {
        assertNotNull(playlist);
        // The header fields must pass unchanged through expanding and through the save and load
        // round trip.
        assertEquals(Arrays.asList("tour", "The tour", "tour", "Guide", "cover.png", 7),
                Arrays.asList(playlist.id, playlist.title, playlist.path, playlist.artist, playlist.artwork, playlist.options));
        assertEquals(2, playlist.tracks.size());
        final AudioItem second = playlist.tracks.get(1);
        assertEquals(Arrays.asList("square.wav", "The square", "The heart of the old town.", "asset"),
                Arrays.asList(second.file, second.title, second.description, second.type));
    }

    @Test
    public void answersWhyThereIsNoPlaylist() throws IOException {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("tour", "The tour");
        // Written directly through PlaylistStore, so the file is valid and the test controls its
        // age.
        new Playlist.PlaylistStore(builder.build()).save(host.app, "old_tour");
        final File old = host.app.getFileStreamPath("old_tour");
        // At two days old, the manager answers STALE instead of loading it.
        old.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        final FileOutputStream bad = host.app.openFileOutput("bad_tour", 0);
        bad.write("not a playlist".getBytes("UTF-8"));
        bad.close();

        assertEquals("STALE", answer("LOAD", "old_tour", "PLAYLIST_NOT_LOADED"));
        assertEquals(LoadStatus.STALE, status());
        assertEquals("NOT_FOUND", answer("LOAD", "missing_tour", "PLAYLIST_NOT_LOADED"));
        // await returns the first match in the list, so without this clear it would return the
        // earlier NOT_FOUND reply.
        host.broadcasts.clear();
        host.deliver(request("LOAD").putExtra(extras + "FILENAME", "bad_tour"));
        final Intent unreadable = host.await(broadcast("PLAYLIST_NOT_LOADED"));
        assertEquals(Arrays.asList("bad_tour", "ERROR_LOADING"), Arrays.asList(
                unreadable.getStringExtra(extras + "FILENAME"), unreadable.getStringExtra(extras + "STATUS")));
        assertEquals(LoadStatus.ERROR_LOADING, status());
        // An empty file name is answered with ERROR, not PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", answer("LOAD", "", "ERROR"));
        // No playlist has been set in this test, and SAVE is expected to fail with ERROR_SAVING.
        assertEquals("ERROR_SAVING", answer("SAVE", "saved_tour", "ERROR"));
        assertEquals(LoadStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelEndsLoadingAndExpandingCancelled() {
        // CANCEL comes before any load or expansion starts, yet the next LOAD and EXPAND are
        // expected to end cancelled.
        host.deliver(request("CANCEL"));
        assertEquals("CANCELLED_LOADING", answer("LOAD", "saved_tour", "ERROR"));
        assertEquals(LoadStatus.CANCELLED_LOADING, status());

        // This playlist is bare, and the EXPAND request below carries no resource ids.
        call("setCurrentPlaylist", Playlist.class, new Playlist.PlaylistBuilder("tour", "The tour").build());
        assertEquals("CANCELLED_EXPANDING", answer("EXPAND", "saved_tour", "ERROR"));
        final Playlist.PlaylistBuilder running = new Playlist.PlaylistBuilder("tour", "The tour");
        // Cancelling the builder itself makes build return null instead of a playlist.
        running.cancel();
        assertNull(running.build());
    }

    /** Sends the action with the file name and gives the status of the broadcast it answers. */
    private String answer(String action, String filename, String broadcast) {
        host.broadcasts.clear();
        host.deliver(request(action).putExtra(extras + "FILENAME", filename));
        return host.await(broadcast(broadcast)).getStringExtra(extras + "STATUS");
    }

    private Intent request(String action) {
        // An explicit intent, because Host.deliver creates the service from the component's class
        // name.
        return new Intent(prefix + "action." + action, null, host.app, manager);
    }

    private String broadcast(String name) {
        return prefix + "broadcast." + name;
    }

    private LoadStatus status() {
        // Application is a ContextWrapper, so the app fits the status method's parameter type.
        return (LoadStatus) call(statusQuery, ContextWrapper.class, host.app);
    }

    private Object call(String method, Class<?> parameter, Object argument) {
        try {
            // A null parameter type means a no-argument method, and the target is null because
            // these methods are static.
            if (parameter == null)
                return manager.getDeclaredMethod(method).invoke(null);
            final Method m = manager.getDeclaredMethod(method, parameter);
            m.setAccessible(true);
            return m.invoke(null, argument);
        } catch (ReflectiveOperationException e) {
            // A missing method, or an exception thrown inside it, fails the test instead of being
            // ignored.
            throw new AssertionError(e);
        }
    }
}
