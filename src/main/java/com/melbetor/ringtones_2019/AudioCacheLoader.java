package com.melbetor.ringtones_2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's private files into a new AudioCacheMap and
 * registers it with AudioCacheService.putCache before broadcasting LOADED, so that the cache
 * service finds it there. A missing file gives FILE_NOT_FOUND, an unreadable one ERROR. Every
 * result carries FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    private static final String E = "com.melbetor.ringtones_2019.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFile = intent.getStringExtra(E + "FILENAME");
        String result;
        try {
            AudioCacheService.putCache(cacheFile, AudioCacheMap.load(this, cacheFile));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.melbetor.ringtones_2019.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(E + "FILENAME", cacheFile);
        broadcast.putExtra(E + "MERGE_AND_DELETE", intent.getBooleanExtra(E + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
