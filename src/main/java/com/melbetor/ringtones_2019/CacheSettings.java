package com.melbetor.ringtones_2019;

import android.os.Environment;

/**
 * The downloaded files live on external storage (AudioCacheMap.getDirectory), so the cache can be
 * used while that storage is mounted, and files can be downloaded only while it is writable.
 */
public final class CacheSettings {

    /**
     * True while external storage is mounted, read-only or not.
     */
    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True while external storage is mounted writable.
     */
    public static boolean isAutoDownloadEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
