package com.valterio.laguindia.fulloffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps audio URIs to the files they are cached in on the device. It holds at most its capacity of
 * entries: past that it drops its oldest entry and deletes that entry's file. The service and its
 * workers use it from several threads, so every access is synchronized.
 */
public final class AudioCacheMap {
    /**
     * With capacity 0, each entry is removed as soon as it is put, so EMPTY never holds one and
     * changes made through it are lost.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** Added to an item's local path while its file is being downloaded. */
    static final String TEMP_SUFFIX = ".tmp";

    interface CacheEntryDeleteCallback {
        void onEntryDeleted(String from, String to, boolean deleted);
    }

    CacheStatusObserver.CacheStatusCallback statusCallback;
    CacheEntryDeleteCallback deleteCallback;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, CacheEntryDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The map keeps insertion order, not access order. An entry's age is set when its URI is
        // first put; reads, updates or putting it again never renew it.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put, so at most one entry is removed per insertion.
                if (size() <= capacity)
                    return false;
                final String path = eldest.getValue().localPath;
                final File file = new File(path);
                // An item that never got a path has no file to delete. The callback hears only of
                // files that existed, along with whether deleting them worked.
                if (path.length() > 0 && file.exists()) {
                    final boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteCallback != null)
                        AudioCacheMap.this.deleteCallback.onEntryDeleted(eldest.getKey(), path, deleted);
                }
                // The entry leaves the map even when its file could not be deleted.
                return true;
            }
        };
    }

    /** The folder of the cached files: the app's cache folder, which the platform makes java.io.tmpdir. */
    String getDirectory() {
        return System.getProperty("java.io.tmpdir") + File.separator + "audio_cache";
    }

    String createLocalPath(String uri) {
        // Two URIs with the same hash share one path. A hash of 255 gives "ff", and a hash of -1
        // gives "ffffffff".
        return getDirectory() + File.separator + Integer.toHexString(uri.hashCode());
    }

    /**
     * Callers must hold the lock. Creating an entry may evict the oldest one and delete its file.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // Returns a fresh item for an unknown URI, never null. Changes made to it reach no map.
        return (item != null ? item : CacheItem.empty());
    }

    synchronized boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    synchronized String getLocalPath(String uri) {
        return getItem(uri).localPath;
    }

    synchronized String getTempPath(String uri) {
        final String path = getLocalPath(uri);
        // An item with no path gets no temp path, rather than the suffix alone. A path ending
        // "/ab" gives "/ab.tmp".
        return (path.length() > 0 ? path + TEMP_SUFFIX : "");
    }

    synchronized void setLocalPath(String uri, String path) {
        itemFor(uri).localPath = path;
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    /** The status callback hears of every change of an item's status. */
    synchronized void setStatus(String uri, CacheItem.Status status) {
        final CacheItem item = itemFor(uri);
        // Only a real change reaches the callback, and the callback runs while this map is locked.
        if (item.status == status)
            return;
        item.status = status;
        if (statusCallback != null)
            statusCallback.onStatusChanged(uri, status);
    }

    synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        // Both are set under one lock, so no reader sees the new progress with the old status.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** Takes in the other map's items; where both hold a URI, the other map's item wins. */
    synchronized void merge(AudioCacheMap other) {
        // Locks this map, then the other. Afterwards both maps hold the same CacheItem objects.
        // Taking in entries past capacity evicts this map's oldest ones and deletes their files.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** Writes each URI with its local path and whether it is downloaded to a file of the app's. */
    synchronized void write(Context context, String filename) throws IOException {
        final DataOutputStream data = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // Format: the entry count, then for each entry its URI, path and downloaded flag,
            // oldest first. Progress and status are not kept. writeUTF throws for a string over
            // 65535 encoded bytes.
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                data.writeUTF(entry.getKey());
                data.writeUTF(entry.getValue().localPath);
                data.writeBoolean(entry.getValue().downloaded);
            }
        } finally {
            data.close();
        }
    }

    /** Reads what write wrote; a downloaded item comes back DOWNLOADED, any other READY. */
    synchronized void read(Context context, String filename) throws IOException {
        final DataInputStream data =
                new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // Entries join what the map already holds, and a URI read again takes the later
            // values. A count of zero or less reads nothing. A short file throws EOFException, and
            // the entries read before that point stay in the map.
            for (int n = data.readInt(); n > 0; n--) {
                final CacheItem item = itemFor(data.readUTF());
                item.localPath = data.readUTF();
                item.downloaded = data.readBoolean();
                item.status = (item.downloaded ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY);
            }
        } finally {
            data.close();
        }
    }
}
