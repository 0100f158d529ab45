package com.melbetor.ringtones_2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the map of the cache file it was
 * started for (AUDIO_CACHE_FILENAME): the map registered under that name, else the one read from
 * the file, else a new one. The map is then saved to the file and SAVED is broadcast with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String E = "com.melbetor.ringtones_2019.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(2, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFile = intent.getStringExtra(E + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(E + "KEY");
        String path = intent.getStringExtra(E + "PATH");
        Intent broadcast;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(cacheFile);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, cacheFile);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, cacheFile);

            broadcast = new Intent("com.melbetor.ringtones_2019.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(E + "PATH", path);
            broadcast.putExtra(E + "AUTOPLAY", intent.getBooleanExtra(E + "AUTOPLAY", false));
            broadcast.putExtra(E + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(E + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            broadcast = new Intent("com.melbetor.ringtones_2019.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(E + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
