package com.valterio.laguindia.fulloffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file among the
 * app's files, and answers with SAVED, CANCELLED or ERROR and the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.exampledev.laguindia.fulloffline.extra.FILENAME";
    private static final String SAVER_SAVED = "com.exampledev.laguindia.fulloffline.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.exampledev.laguindia.fulloffline.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.exampledev.laguindia.fulloffline.AudioCacheSaver.broadcast.ERROR";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, so it must be volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started as foreground services, so each shows this at once,
     * on the channel that AudioCacheService creates.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses an id distinct from the updater's, so each service keeps its own notification.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map that the service still registers can be saved. If there is none, the answer
        // is ERROR.
        final AudioCacheMap cacheMap = AudioCacheService.findCache(filename);
        String result = SAVER_ERROR;
        // This is checked before writing, so a cancelled save leaves the file as it was.
        if (cancelled) {
            result = SAVER_CANCELLED;
        } else if (cacheMap != null) {
            try {
                // The write happens under the map's lock, so the file holds one consistent state
                // of the map.
                cacheMap.write(this, filename);
                result = SAVER_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.answer(result, intent));
    }
}
