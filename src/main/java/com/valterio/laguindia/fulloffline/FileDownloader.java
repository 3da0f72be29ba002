/*
 * Runs downloads in request order on its single worker thread. Cancels are noted at once on the
 * main thread in a shared concurrent set, which both queued and running downloads check. Each
 * download streams into a temporary file beside the target, broadcasting progress for each chunk,
 * and renames that file into place only when the stream ended without a cancel. Requests can name
 * media types that are refused before any bytes are read.
 */
package com.valterio.laguindia.fulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URI to a path, one request at a time on its worker thread. The file is written
 * beside its path and moved there once complete. Every answer carries the extras of its request
 * (the URI, the path, the cache file name and the autoplay extras): DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with a message.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.exampledev.laguindia.fulloffline.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_DOWNLOADED = "com.exampledev.laguindia.fulloffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.exampledev.laguindia.fulloffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.exampledev.laguindia.fulloffline.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.exampledev.laguindia.fulloffline.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.exampledev.laguindia.fulloffline.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.exampledev.laguindia.fulloffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.exampledev.laguindia.fulloffline.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.exampledev.laguindia.fulloffline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.exampledev.laguindia.fulloffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.exampledev.laguindia.fulloffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.exampledev.laguindia.fulloffline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.exampledev.laguindia.fulloffline.extra.ERROR_MESSAGE";

    /**
     * URIs whose cancel has come. onStartCommand adds them on the main thread, so a running or
     * queued download of the URI stops; the cancel itself, once the queue reaches it, removes it.
     */
    private final Set<String> cancelledUris =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. The URI is therefore
        // marked at once, even while the worker is busy with that URI's download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String from = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel reaches the queue after every request that came before it, so removing
            // the URI here lets a later request for it download again.
            cancelledUris.remove(from);
            return;
        }
        // This request was queued before a cancel that has not yet been handled, so it answers
        // CANCELLED without connecting.
        if (cancelledUris.contains(from)) {
            broadcast(answer(DOWNLOADER_CANCELLED, intent));
            return;
        }
        broadcast(answer(DOWNLOADER_DOWNLOADING, intent));

        final File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // This is the same suffix AudioCacheMap.getTempPath adds, so the partial file is where the
        // map expects it.
        final File temp = new File(file.getPath() + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            final String type = connection.getContentType();
            final ArrayList<String> unacceptableTypes =
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any ";" is compared: "text/html; charset=utf-8" is
            // checked as "text/html". Returning here still runs the finally block below, which
            // disconnects.
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim())) {
                broadcast(answer(DOWNLOADER_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE,
                        getString(R.string.unacceptable_mime_type, from, type)));
                return;
            }
            // getContentLength gives -1 when the length is unknown, and that value is passed on as
            // the total.
            final long total = connection.getContentLength();
            long bytes = 0;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(temp);
            try {
                final byte[] buffer = new byte[8192];
                int n;
                // The cancel set is checked before each read, so a cancel stops the download
                // within one buffer. read returns -1 at the end of the stream, which ends the
                // loop.
                while (!cancelledUris.contains(from) && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Each broadcast follows one read of up to 8192 bytes and carries the running
                    // total, not the size of the chunk.
                    broadcast(answer(DOWNLOADER_PROGRESS, intent)
                            .putExtra(EXTRA_PROGRESS_BYTES, bytes)
                            .putExtra(EXTRA_TOTAL_BYTES, total));
                }
            } finally {
                in.close();
                out.close();
            }
            // After a cancel, the partial temporary file is deleted and never renamed into place.
            if (cancelledUris.contains(from)) {
                temp.delete();
                broadcast(answer(DOWNLOADER_CANCELLED, intent));
            } else if (temp.renameTo(file)) {
                broadcast(answer(DOWNLOADER_DOWNLOADED, intent));
            } else {
                // The catch below deletes the temporary file and answers ERROR with this message.
                throw new IOException("Unable to move " + temp + " to " + file);
            }
        } catch (IOException e) {
            // This also runs when the temporary file was never created, in which case the delete
            // simply fails.
            temp.delete();
            broadcast(answer(DOWNLOADER_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** An answer of a cache worker's: the action, with the extras of the request it answers. */
    static Intent answer(String action, Intent request) {
        // Every extra of the request is copied, so receivers get back its URI, its path and
        // whatever else the sender attached.
        final Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        return i;
    }

    private void broadcast(Intent i) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
