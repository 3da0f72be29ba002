/*
 * Drives AudioCacheService the way its host would. setUp starts a local HTTP server, starts the
 * service with ACTION_START and binds to it; each test then sends downloads, deletes, saves and
 * cache-file switches as direct calls or as start intents. Results are checked through the
 * broadcasts awaited on the Host, the service's CacheItem status and the files on disk. Two
 * latches hold the slow download halfway through its body, so a cancel lands while bytes are still
 * arriving. tearDown releases that latch before it stops the server.
 */
package com.valterio.laguindia.fulloffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AudioCacheService, started and bound as the host would, against an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extra keys that the service's intents and broadcasts carry; each test appends
     * a name such as FROM_URI, TO_PATH or STATUS.
     */
    private static final String EXTRA = "com.exampledev.laguindia.fulloffline.extra.";
    /**
     * Body of every response except /slow; the first test compares each cached file against it
     * byte for byte.
     */
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();

    /**
     * The server counts this down once the first half of a /slow body is flushed, so the test
     * knows the download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds the /slow handler between its two halves until the test or tearDown counts it down;
     * the handler stops waiting after ten seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; url() reads the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Paths ending in .html answer text/html, which the service must reject as not
                // audio; all other paths answer audio/mpeg.
                final boolean html = exchange.getRequestURI().getPath().endsWith(".html");
                final boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
                exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
                // The length is declared up front: 16384 bytes for /slow, of which only the first
                // 8192 arrive before the latch opens, so the client's read blocks in between; for
                // any other path it is the length of AUDIO.
                exchange.sendResponseHeaders(200, slow ? 2 * 8192 : AUDIO.length);
                final OutputStream body = exchange.getResponseBody();
                if (slow) {
                    body.write(new byte[8192]);
                    body.flush();
                    slowStarted.countDown();
                    try {
                        slowRelease.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag, then sends the second half anyway so the
                        // declared length is still met.
                        Thread.currentThread().interrupt();
                    }
                    body.write(new byte[8192]);
                } else {
                    body.write(AUDIO);
                }
                body.close();
            }
        });
        server.start();
        // The Host is given every broadcast action the service sends, so that the tests can await
        // any of them.
        host = new Host(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_STATUS_CHANGE);
        // The service is started and then bound; its binder is a ServiceBinder whose getService
        // returns the live instance that the tests call directly, through an unchecked cast.
        final AudioCacheService started = host.deliver(start(AudioCacheService.ACTION_START));
        service = ((ServiceBinder<AudioCacheService>) started.onBind(start(AudioCacheService.ACTION_START))).getService();
    }

    @After
    public void tearDown() {
        // Frees a handler still blocked on a /slow request, so that server.stop(0) does not leave
        // it waiting for up to ten seconds.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * An explicit intent for AudioCacheService in the host's application, carrying only an action;
     * callers add the extras.
     */
    private Intent start(String action) {
        return new Intent(action, null, host.app, AudioCacheService.class);
    }

    @Test
    public void downloadsUrisIntoTheCache() throws IOException {
        // Covers two routes: the first URI goes through downloadFile and the second through an
        // ACTION_DOWNLOAD start intent. Both must end as DOWNLOADED, with a file that holds
        // exactly AUDIO.
        final String first = url("/first.mp3");
        final String second = url("/second.mp3");
        assertTrue(service.downloadFile(first));
        host.deliver(start(AudioCacheService.ACTION_DOWNLOAD).putExtra(EXTRA + "FROM_URI", second));
        host.await(AudioCacheService.BROADCAST_DOWNLOADED, EXTRA + "FROM_URI", first);
        host.await(AudioCacheService.BROADCAST_DOWNLOADED, EXTRA + "FROM_URI", second);
        for (String uri : new String[]{first, second}) {
            assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getLocalPath(uri)).toPath()));
        }

        // A repeat request for a cached URI still returns true, but it answers with
        // ALREADY_IN_CACHE whose TO_PATH is the same local path, and the service leaves the
        // foreground afterwards.
        assertTrue(service.downloadFile(first));
        assertEquals(service.getLocalPath(first), host.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE)
                .getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() throws IOException {
        final String page = url("/page.html");
        // A ServerSocket on port 0 takes a free port and is closed again before the download
        // starts, so the connection to that port fails.
        final ServerSocket closed = new ServerSocket(0);
        final String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3";
        closed.close();

        service.downloadFile(page);
        // The error message must name the content type that the server sent.
        assertTrue(host.await(AudioCacheService.BROADCAST_ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        service.downloadFile(unreachable);
        // No broadcast is awaited for the unreachable URI, so the test polls the item's status
        // instead.
        host.runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return service.getCacheItem(unreachable).status == CacheItem.Status.ERROR;
            }
        });
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        // A rejected download leaves no file at its local path.
        assertFalse(new File(service.getLocalPath(page)).exists());

        // With no active network, NetworkChecker.isAvailable returns false, so startDownload must
        // refuse at once and end the foreground state.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(service.startDownload(url("/offline.mp3"), false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        // The /slow body stops after 8192 bytes until slowRelease opens, so the download is still
        // running when it is cancelled.
        final String slow = url("/slow.mp3");
        service.downloadFile(slow);
        // Delivers the next start intent queued on the application; here that intent is what sets
        // the download going.
        host.deliver(shadowOf(host.app).getNextStartedService());
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        // The cancel also goes out as a start intent that must be delivered. Only then is the
        // latch released, so the blocked read returns into a download that is already cancelled.
        service.cancelDownload(slow);
        host.deliver(shadowOf(host.app).getNextStartedService());
        slowRelease.countDown();
        host.await(AudioCacheService.BROADCAST_STATUS_CHANGE, EXTRA + "STATUS", "CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(slow).status);
        // After a cancel, neither the final file nor the temporary file may remain.
        assertFalse(new File(service.getLocalPath(slow)).exists());
        assertFalse(new File(service.getTempPath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        final String uri = url("/delete.mp3");
        service.downloadFile(uri);
        host.await(AudioCacheService.BROADCAST_DOWNLOADED);
        final File file = new File(service.getLocalPath(uri));

        // The DELETED broadcast's TO_PATH must be the file that was cached; that file must then be
        // gone and the URI no longer count as cached.
        host.deliver(start(AudioCacheService.ACTION_DELETE).putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(file.getPath(), host.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheLoadsInANewService() {
        final String uri = url("/saved.mp3");
        service.downloadFile(uri);
        host.await(AudioCacheService.BROADCAST_DOWNLOADED);
        // The first save writes saved_cache. The second save is flagged EXTRA_ONLY_IF_CHANGED and
        // nothing has changed since, so it must leave no further start intent queued.
        host.deliver(start(AudioCacheService.ACTION_SAVE_CACHE).putExtra(EXTRA + "FILENAME", "saved_cache"));
        host.await(AudioCacheService.BROADCAST_SAVED);
        host.deliver(start(AudioCacheService.ACTION_SAVE_CACHE).putExtra(EXTRA + "FILENAME", "saved_cache")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        assertNull(shadowOf(host.app).getNextStartedService());

        // A new process: nothing is registered, so the map comes from the file.
        AudioCacheService.registerCache("saved_cache", null);
        // A second service instance, neither started nor bound, reads saved_cache on switchToFile.
        // It must then hold the same URI with the same local path and DOWNLOADED status.
        final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchToFile("saved_cache");
        host.await(AudioCacheService.BROADCAST_LOADED);
        assertTrue(fresh.isCached(uri));
        assertEquals(service.getLocalPath(uri), fresh.getLocalPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getCacheItem(uri).status);
    }

    @Test
    public void switchingAndMergingKeepBothFilesItems() throws IOException {
        // Both cache files are written directly from AudioCacheMap, without going through the
        // service.
        cacheFile("current_cache", "http://guide/current.mp3");
        cacheFile("old_cache", "http://guide/old.mp3");

        service.switchToFile("current_cache");
        host.await(AudioCacheService.BROADCAST_LOADED, EXTRA + "FILENAME", "current_cache");
        // Merging loads old_cache on top of the current map. The test waits until the old_cache
        // file is gone, then checks that both URIs count as cached.
        service.mergeCacheFile("old_cache");
        host.await(AudioCacheService.BROADCAST_LOADED, EXTRA + "FILENAME", "old_cache");
        host.runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !host.app.getFileStreamPath("old_cache").exists();
            }
        });
        assertTrue(service.isCached("http://guide/current.mp3"));
        assertTrue(service.isCached("http://guide/old.mp3"));
    }

    /**
     * Writes a one-entry map, marked downloaded, to a private file; the local path is only
     * recorded, and no file is created there.
     */
    private void cacheFile(String filename, String uri) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setLocalPath(uri, "/music/" + filename);
        map.setDownloaded(uri, true);
        map.write(host.app, filename);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        // The download starts while cache_a is current and finishes after the switch to cache_b.
        // Its entry must be written into cache_a's file and must not appear in the current map.
        final String uri = url("/other.mp3");
        service.switchToFile("cache_a");
        service.downloadFile(uri);
        service.switchToFile("cache_b");
        host.await(AudioCacheService.BROADCAST_DOWNLOADED);

        final AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(host.app, "cache_a");
        assertTrue(saved.isCached(uri));
        assertFalse(service.containsUrl(uri));
    }

    @Test
    public void fullMapDropsItsOldestEntryAndFile() throws IOException {
        // A real temporary file, so that the test can see the eviction delete it.
        final File oldest = File.createTempFile("oldest", ".mp3");
        final String[] deleted = new String[1];
        // A map with capacity one: adding the second entry evicts the first, reports it to the
        // callback as URI, path and true, and deletes that entry's file.
        final AudioCacheMap map = new AudioCacheMap(1, new AudioCacheMap.CacheEntryDeleteCallback() {
            @Override
            public void onEntryDeleted(String from, String to, boolean done) {
                deleted[0] = from + " " + to + " " + done;
            }
        });
        map.setLocalPath("http://guide/oldest.mp3", oldest.getPath());
        map.setLocalPath("http://guide/newest.mp3", "");
        assertFalse(map.contains("http://guide/oldest.mp3"));
        assertFalse(oldest.exists());
        assertEquals("http://guide/oldest.mp3 " + oldest.getPath() + " true", deleted[0]);
    }
}
