package com.valterio.laguindia.fulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the current one: SET_DOWNLOADED marks the
 * key as downloaded at the path in that file's map, and saves the file. It answers SAVED,
 * CANCELLED or ERROR with the extras it was given (the key, the path and the autoplay extras).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.exampledev.laguindia.fulloffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_SAVED = "com.exampledev.laguindia.fulloffline.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.exampledev.laguindia.fulloffline.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.exampledev.laguindia.fulloffline.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.exampledev.laguindia.fulloffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.exampledev.laguindia.fulloffline.extra.KEY";
    private static final String EXTRA_PATH = "com.exampledev.laguindia.fulloffline.extra.PATH";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, so it must be volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped, and no answer is sent.
        if (!UPDATER_ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        String result = UPDATER_ERROR;
        // Any I/O failure other than a missing file, whether in reading or in writing, leaves the
        // answer as ERROR.
        try {
            // The file's map is still registered while the service keeps it; otherwise it is read.
            AudioCacheMap cacheMap = AudioCacheService.findCache(filename);
            if (cacheMap == null) {
                // A map read here is not registered; it exists only for this update.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // The download is the new file's first entry.
                }
            }
            // The change is made before the cancel check. On a registered map it therefore stays
            // even when the answer is CANCELLED; only a map read here loses it.
            cacheMap.setLocalPath(key, intent.getStringExtra(EXTRA_PATH));
            cacheMap.setDownloaded(key, true);
            if (cancelled) {
                result = UPDATER_CANCELLED;
            } else {
                // For a registered map, this writes all of its entries as they stand, not just
                // this key.
                cacheMap.write(this, filename);
                result = UPDATER_SAVED;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.answer(result, intent));
    }
}
