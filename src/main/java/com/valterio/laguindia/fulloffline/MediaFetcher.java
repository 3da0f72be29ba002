package com.valterio.laguindia.fulloffline;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Gets a track's media where MediaMetadataRetriever can read it: a "file" track stays where it
 * is, an "asset" track (under the playlist's path) and a "url" track are copied to the app's
 * cache folder. fetch runs off the UI thread; cancel may come from the UI thread.
 */
final class MediaFetcher {
    interface FetchListener {
        void onLoaded(TrackResult result);

        /** code: -1 the media can't be opened or reached, -2 cancelled, -3 not audio. */
        void onError(String message, int code);
    }

    private final Context context;
    private final String path;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    MediaFetcher(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    void cancel() {
        cancelled = true;
        final HttpURLConnection c = connection;
        if (c != null)
            c.disconnect();
    }

    /** Tells the listener how the fetch went, and returns whether the media was loaded. */
    boolean fetch(AudioItem item, FetchListener listener) {
        TrackResult result = null;
        try {
            if ("file".equals(item.type)) {
                if (!new File(item.file).canRead())
                    throw new FileNotFoundException(item.file);
                result = new TrackResult(item.file, URLConnection.guessContentTypeFromName(item.file));
            } else if ("url".equals(item.type)) {
                connection = (HttpURLConnection) new URL(item.file).openConnection();
                final String type = connection.getContentType();
                if (type != null && type.startsWith("audio/")) {
                    result = copy(connection.getInputStream(), item.file, type);
                } else if (!cancelled) {
                    listener.onError(context.getString(R.string.not_audio, item.title), -3);
                    return false;
                }
            } else {
                result = copy(context.getAssets().open(path + "/" + item.file), item.file,
                        URLConnection.guessContentTypeFromName(item.file));
            }
        } catch (IOException e) {
            if (!cancelled)
                listener.onError(context.getString(R.string.media_unavailable, item.title), -1);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        if (cancelled) {
            listener.onError(null, -2);
            return false;
        }
        if (result != null)
            listener.onLoaded(result);
        return result != null;
    }

    private TrackResult copy(InputStream in, String name, String type) throws IOException {
        final File file = new File(context.getCacheDir(), new File(name).getName());
        final OutputStream out = new FileOutputStream(file);
        try {
            final byte[] buffer = new byte[8192];
            int n;
            while (!cancelled && (n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
        return new TrackResult(file.getPath(), type);
    }
}
