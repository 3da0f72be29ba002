package com.valterio.laguindia.fulloffline;

/**
 * One entry of an AudioCacheMap: where an audio URI is cached on the device and how its download
 * stands.
 */
public final class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String localPath = "";
    boolean downloaded;
    int progress;
    Status status = Status.READY;

    /** An item for a URI that the map does not hold. */
    static CacheItem empty() {
        // Returns a new item on each call, so one caller's changes never reach another's.
        return new CacheItem();
    }
}
