package com.melbetor.ringtones_2019;

/**
 * One entry of an AudioCacheMap: the name of the downloaded file, the entry's state, whether the
 * file is downloaded and the stored play position.
 */
public final class CacheItem {

    /**
     * NONE and READY are both idle: the activities use NONE for an entry whose file is gone, the
     * cache service READY for an entry already cached or just deleted.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED,
        PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * The bare name of the file in the cache directory; AudioCacheMap.getPath resolves it.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean cached;
    public int progress;

    /**
     * A fresh item that stands for "not in the cache".
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
