package com.valterio.laguindia.fulloffline;

/**
 * Something that follows the status of cached audio items.
 */
public interface CacheStatusObserver {
    interface CacheStatusCallback {
        /**
         * AudioCacheMap calls this only on a real change, while holding its lock.
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
