package com.valterio.laguindia.fulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file among the app's files into a new map and registers it under the file's name
 * before answering LOADED; otherwise FILE_NOT_FOUND, CANCELLED or ERROR. Each answer carries the
 * file name and the merge flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.exampledev.laguindia.fulloffline.extra.FILENAME";
    private static final String LOADER_LOADED = "com.exampledev.laguindia.fulloffline.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.exampledev.laguindia.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.exampledev.laguindia.fulloffline.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.exampledev.laguindia.fulloffline.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, so it must be volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR unless a later step changes it. An IOException other than a missing file
        // leaves it as ERROR.
        String result = LOADER_ERROR;
        try {
            // The file is read into a fresh map, so a failed or cancelled load leaves the
            // registered caches as they were. If the file holds more entries than the default
            // size, its oldest entries are dropped as they are read, and their files are deleted.
            final AudioCacheMap cacheMap =
                    new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cacheMap.read(this, filename);
            // This is checked after reading, so a load cancelled midway is never registered.
            if (cancelled) {
                result = LOADER_CANCELLED;
            } else {
                AudioCacheService.registerCache(filename, cacheMap);
                result = LOADER_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = LOADER_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.answer(result, intent));
    }
}
