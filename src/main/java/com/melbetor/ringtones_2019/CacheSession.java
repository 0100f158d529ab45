package com.melbetor.ringtones_2019;

/**
 * A holder of cache entries whose state changes can be followed.
 */
public interface CacheSession {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
