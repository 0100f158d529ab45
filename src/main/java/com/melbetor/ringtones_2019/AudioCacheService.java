/*
 * Keeps an in-memory audio download cache (an AudioCacheMap) for one current cache file name, and
 * hands downloads, deletions, loads and saves to the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services by intent. Requests come in as start intents
 * through onStartCommand or as direct calls through the binder from onBind. Replies come back as
 * local broadcasts to the four inner receivers registered in onCreate, and the service
 * re-broadcasts the outcomes under its own AudioCache actions. The shared state is the current map
 * and its file name, the loadingFile/savingFile markers that stop a duplicate load or save,
 * pendingDownloads and activeDownloads for foreground download tracking, and two timestamps that
 * decide whether a save is due. onCreate must run before anything broadcasts, because
 * broadcastManager is assigned there.
 */
package com.melbetor.ringtones_2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSession {

    /*
     * Registry of cache maps, keyed by cache file name
     */

    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Registers a map under a cache file name, or removes the entry when the map is null. Null or
     * empty names are ignored, which also keeps null keys away from ConcurrentHashMap, since it
     * rejects them. The registry is created on the first put, and startSaver calls this before
     * starting the saver, whose intent carries only the name.
     */
    public static void putCache(String cacheFile, AudioCacheMap cache) {
        if (cacheFile == null)
            return;

        int len = cacheFile.length();
        if (len <= 0)
            return;

        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheRegistry == null)
            return;

        if (cache != null)
            cacheRegistry.put(cacheFile, cache);
        else
            cacheRegistry.remove(cacheFile);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String cacheFile) {
        if (cacheFile == null)
            return null;

        int len = cacheFile.length();
        if (len <= 0 || cacheRegistry == null)
            return null;

        return cacheRegistry.get(cacheFile);
    }

    /*
     * Cache session
     */

    private String currentFile = "";

    /**
     * Name of the file a loader was last started for; startLoader skips a second start for the
     * same name. It is reset to "" when that load reports LOADED for the current file, CANCELLED,
     * FILE_NOT_FOUND or ERROR.
     */
    private String loadingFile;
    /**
     * Name of the file the saver is working on, set by startSaver and reset to "" by the saver
     * receiver. Saver replies for any other name are ignored, and a second save for the same name
     * is skipped while it is set.
     */
    private String savingFile;

    /**
     * A load deferred until a running save ends: the saver receiver starts it after SAVED,
     * CANCELLED or ERROR and then clears it. startLoader and the LOADED handler also clear it once
     * that name is loaded.
     */
    private String pendingLoad = "";

    /**
     * hasChanges compares these two stamps. lastModifiedTime is set on each status change and
     * after a load or merge, and lastSavedTime is set when the saver reports SAVED for savingFile.
     */
    private long lastModifiedTime;
    private long lastSavedTime;

    /**
     * URLs whose download is in flight. The set is created on first use and set back to null when
     * it empties, so isPending must treat null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads that put the service in the foreground. download increments it, and the
     * receivers decrement it once per finished, cancelled or failed download. At zero they save if
     * needed and leave the foreground, and the count is clamped so it cannot stay negative.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private CacheSession.StatusCallback externalListener;
    /**
     * Attached as statusCallback to the map in use. Each state change stamps lastModifiedTime,
     * which makes the next saveIfChanged start a save, and broadcasts STATUS_CHANGE with the
     * state's enum name and the key.
     */
    private CacheSession.StatusCallback statusListener = new CacheSession.StatusCallback() {
        public void onStatusChanged(String key, CacheItem.CacheState value) {
            lastModifiedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.melbetor.ringtones_2019.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melbetor.ringtones_2019.extra.STATUS", value.name());
            intent.putExtra("com.melbetor.ringtones_2019.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // Reads the field once into a local, so the null check and the call use the same
            // listener even if the field is changed in between.
            CacheSession.StatusCallback listener = externalListener;
            if (listener != null)
                listener.onStatusChanged(key, value);
        }
    };

    /**
     * Starts a save of the current map under currentFile when the map changed since the last
     * completed save. It is called when the active download count reaches zero and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Turns the map's delete reports into a DELETED broadcast on success, or an ERROR broadcast
     * with a formatted message on failure.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        public final void onFileDeleted(String fromUrl, String toPath, boolean successful) {
            if (successful) {
                broadcastDeleted(fromUrl, toPath);
            } else {
                broadcastErrorMessage(fromUrl,
                        getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The map in use; switchCache and the merge path of the loader receiver replace it. It is null
     * after onDestroy, which is why the public methods check it.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Records a "notfound_" flag for the name in the service's private preferences, which makes
     * mergeCache skip that name from then on. apply writes the change in the background.
     */
    private static void markNotFound(Context context, String cacheFile) {
        if (cacheFile == null)
            return;

        int len = cacheFile.length();
        if (len <= 0)
            return;

        SharedPreferences prefs =
                context.getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE
                );
        if (prefs == null)
            return;

        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null)
            return;

        edit.putBoolean(
                "notfound_" + cacheFile, true);
        edit.apply();
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is still running. The map
     * is registered under the name before the saver starts, and savingFile is set so that the
     * saver's reply can be matched. Because startForegroundService is used, the saver has to enter
     * the foreground itself soon after it starts, on Android O and later.
     */
    private void startSaver(String cacheFile, AudioCacheMap cache) {
        if (cacheFile == null || cacheFile.length() <= 0 || cache == null)
            return;
        if (cacheFile.equals(savingFile))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCache(cacheFile, cache);
        intent.putExtra("com.melbetor.ringtones_2019.extra.FILENAME", cacheFile);
        savingFile = cacheFile;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * If no map is registered under the name, a fresh map replaces the current one and a load is
     * started for it. If a map is registered, it is adopted and rewired to this service's
     * listeners. On both paths the load flag merges the outgoing map's entries into the new one.
     * currentFile is updated on both paths.
     */
    private void switchCache(String cacheFile, boolean load) {
        AudioCacheMap other = AudioCacheService.getCache(cacheFile);
        if (other == null) {
            AudioCacheMap old = cache;
            cache = new AudioCacheMap(mapListener);
            if (load && old != null)
                cache.mergeFrom(old);
            cache.statusCallback = statusListener;
            AudioCacheService.putCache(cacheFile, cache);
            // If this name is already loading, startLoader returns without starting a second
            // loader.
            startLoader(cacheFile);
        } else {
            other.listener = mapListener;
            other.statusCallback = statusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the one in use.
            if (load && cache != null && other != cache)
                other.mergeFrom(cache);
            cache = other;
        }
        currentFile = cacheFile;
    }

    /**
     * Strictly greater, so equal stamps count as no change; for example, modified at 1000 and
     * saved at 1000 gives false.
     */
    private boolean hasChanges() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Built once and reused, so progress updates change the same notification instead of creating
     * new ones. The channel id matches the channel created in onCreate, and setOnlyAlertOnce keeps
     * repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String cacheFile) {
        startSaver(cacheFile, cache);
    }

    /**
     * The set ignores a URL that is already present, so calling this from both download and the
     * DOWNLOADING handler still leaves one entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    /**
     * A generic error with an empty FILE extra, used when no message or key is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melbetor.ringtones_2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetor.ringtones_2019.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips null or empty names and a name that is already loading. The loader is started as an
     * ordinary service, unlike the saver. A deferred pendingLoad for the same name is cleared so
     * that the saver receiver does not start it again.
     */
    final void startLoader(String cacheFile) {
        if (cacheFile == null || cacheFile.length() <= 0 ||
        		cacheFile.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.melbetor.ringtones_2019.extra.FILENAME", cacheFile);
        loadingFile = cacheFile;
        startService(intent);
        if (cacheFile.equals(pendingLoad)) {
            pendingLoad = "";
        }
    }

    /**
     * These setters forward to the map and do nothing once onDestroy has set the map to null.
     */
    public final void setProgress2(String key, int progress) {
        if (cache == null)
            return;
        cache.setProgress(key, progress);
    }

    public final void setItemState(String key, CacheItem.CacheState value) {
        if (cache == null)
            return;
        cache.setState(key, value);
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melbetor.ringtones_2019.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", fromUrl);
        intent.putExtra("com.melbetor.ringtones_2019.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String key, boolean value) {
        if (cache == null)
            return;
        cache.setDownloaded(key, value);
    }

    /**
     * Returns true when the URL is already pending, when a cached copy still exists on disk, or
     * when a new download was started. It returns false for a null map, an empty URL, or a
     * disabled cache. The pending check comes first, so a repeated request for the same URL starts
     * no second downloader and does not raise activeDownloads.
     */
    public final boolean download(
            String fromUrl, boolean overwrite,
            boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUrl))
            return true;

        if (cache == null)
            return false;
        if (fromUrl == null || fromUrl.length() <= 0)
            return false;

        // A URL marked as downloaded is trusted only if its file still exists; if the file is
        // gone, the code falls through and downloads it again.
        if (!overwrite && cache.isDownloaded(fromUrl)) {
            String toPath = cache.getPath(fromUrl);
            File destFile = new File(toPath);
            if (destFile.exists()) {
                cache.setState(fromUrl, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.melbetor.ringtones_2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", fromUrl);
                intent.putExtra("com.melbetor.ringtones_2019.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        if (CacheSettings.isCacheEnabled()) {
            Notification note =
                    getNotificationBuilder().setContentText("").build();
            // The count is raised before startForeground. The receivers lower it once for this
            // download when it ends, which is what lets the service leave the foreground later.
            ++activeDownloads;
            startForeground(R.id.audio_download_notification, note);

            cache.setState(fromUrl, CacheItem.CacheState.QUEUED);

            // Creates the cache directory before a path inside it is handed to the downloader;
            // mkdirs does nothing when the directory already exists.
            File dir = new File(cache.getDirectory());
            dir.mkdirs();

            // The new path is stored in the map first, and the intent then reads it back from the
            // map, so the map and the downloader agree on the destination.
            String toPath = cache.createPath(fromUrl);
            cache.setPath(fromUrl, toPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", fromUrl);
            intent.putExtra("com.melbetor.ringtones_2019.extra.TO_PATH", cache.getPath(fromUrl));
            intent.putExtra("com.melbetor.ringtones_2019.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", autoplay);
            // Tags the download with the current cache file. The downloader receiver uses this tag
            // to tell whether a reply belongs to the map in use, or to another file after
            // setCurrentFile has switched away.
            intent.putExtra("com.melbetor.ringtones_2019.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.melbetor.ringtones_2019.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("com.melbetor.ringtones_2019.extra.OVERWRITE", false);
            ArrayList<String> list = new ArrayList<String>();
            list.add("text/html");
            intent.putStringArrayListExtra(
                    "com.melbetor.ringtones_2019.extra.UNACCEPTABLE_MIME_TYPES", list);
            startService(intent);

            // Marked pending after the downloader has been started, so a repeat call returns true
            // early from the isPending check.
            addPending(fromUrl);

            return true;
        } else {
            return false;
        }
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melbetor.ringtones_2019.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", fromUrl);
        intent.putExtra("com.melbetor.ringtones_2019.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to merge another cache file into the current map, and after the merge the
     * loader receiver deletes that file. Names flagged by markNotFound and the current file itself
     * are skipped. Unlike startLoader, no loadingFile guard applies here.
     */
    public final void mergeCache(String cacheFile) {
        if (cacheFile.length() <= 0)
            return;

        boolean notFound = false;
        if (cacheFile.length() > 0) {
            SharedPreferences prefs =
                    this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean(
                        "notfound_" + cacheFile, false);
        }
        if (notFound || cacheFile.equals(currentFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.melbetor.ringtones_2019.extra.FILENAME", cacheFile);
        intent.putExtra("com.melbetor.ringtones_2019.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.melbetor.ringtones_2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetor.ringtones_2019.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melbetor.ringtones_2019.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing for an empty name or the name already current. With no current name yet, the
     * map in use is merged into the target (load = true). Otherwise the current map is registered
     * and saved under its old name before switching without a merge. For example, going from "a"
     * to "b" starts a save of "a" and then adopts or loads "b".
     */
    public final void setCurrentFile(String cacheFile) {
        if (cacheFile.length() <= 0)
            return;

        if (cache != null) {
            if (cacheFile.equals(currentFile))
                return;

            if (currentFile == null || currentFile.length() <= 0) {
                switchCache(cacheFile, true);
                return;
            }

            AudioCacheService.putCache(currentFile, cache);
            saveCache(currentFile);
        }
        // Also reached when the map is null, which switches straight to the target with no save.
        switchCache(cacheFile, false);
    }

    final boolean isPending(String key) {
        return pendingDownloads != null && key != null &&
        		pendingDownloads.contains(key);
    }

    /**
     * A plain request: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean downloadFile(String fromUrl) {
        return download(fromUrl, false, false, null);
    }

    /**
     * A cancel is sent only while the item is QUEUED or DOWNLOADING; other states are left alone.
     * The result comes back later as the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUrl) {
        if (cache == null || fromUrl == null || fromUrl.length() <= 0)
            return;

        CacheItem.CacheState value = cache.getState(fromUrl);
        if (value == CacheItem.CacheState.QUEUED ||
                value == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent(
                    "com.melbetor.ringtones_2019.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class
            );
            intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", fromUrl);
            intent.putExtra("com.melbetor.ringtones_2019.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.melbetor.ringtones_2019.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Returns false for a null map, an empty URL, a disabled cache, or an item that is not marked
     * downloaded, and true otherwise. It also returns true when the stored path is empty, in which
     * case nothing is changed.
     */
    public final boolean deleteFile(String fromUrl) {
        if (cache == null || fromUrl == null || fromUrl.length() <= 0)
            return false;

        if (!CacheSettings.isCacheEnabled())
            return false;

        if (!cache.isDownloaded(fromUrl))
            return false;

        final String toPath = cache.getPath(fromUrl);
        if (toPath != null && toPath.length() > 0) {
            File file = new File(toPath);
            if (file.exists()) {
                final AudioCacheService that = this;
                // The file is deleted by an asynchronous task. Only its callback updates the map
                // and broadcasts, so the item stays marked downloaded until the deletion reports
                // back.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    public void onDeleted(boolean successful) {
                        if (successful) {
                            cache.setDownloaded(fromUrl, false);
                            cache.setState(fromUrl, CacheItem.CacheState.READY);
                            that.broadcastDeleted(fromUrl, toPath);
                        } else {
                            broadcastErrorMessage(fromUrl,
                                    getString(R.string.unable_to_delete_file, toPath));
                        }
                    }
                }).execute(toPath);
            } else {
                // The file is already gone, so only the map's flags are reset, and no DELETED
                // broadcast is sent.
                cache.setDownloaded(fromUrl, false);
                cache.setState(fromUrl, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Falls back to CacheItem.empty() once the map is null.
     */
    public final CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    public final boolean isInCache(String key) {
        if (cache != null)
            return cache.contains(key);
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (cache != null)
            return cache.isDownloaded(key);
        return false;
    }

    /**
     * Falls back to an empty path once the map is null.
     */
    public final String getFilePath(String key) {
        if (cache != null)
            return cache.getPath(key);
        return "";
    }

    /**
     * Assigned in onCreate; every broadcast helper below needs it to be set.
     */
    LocalBroadcastManager broadcastManager;
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.melbetor.ringtones_2019.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetor.ringtones_2019.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.melbetor.ringtones_2019.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetor.ringtones_2019.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * File downloader broadcast receiver
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Replies from FileDownloader are handled by independent action checks. isCurrent means
         * the reply is tagged with the current file name. Untagged replies and replies for other
         * files are still applied to the map in use when it already holds the URL.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename =
                    intent.getStringExtra("com.melbetor.ringtones_2019.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(currentFile));

            if ("com.melbetor.ringtones_2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.melbetor.ringtones_2019.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cache.contains(fromUrl)) {
                        String toPath = intent.getStringExtra("com.melbetor.ringtones_2019.extra.TO_PATH");

                        cache.setState(fromUrl, CacheItem.CacheState.DOWNLOADING);

                        // Marks downloads as pending even when they were started outside download,
                        // but without raising activeDownloads.
                        addPending(fromUrl);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.melbetor.ringtones_2019.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", fromUrl);
                        broadcastIntent.putExtra("com.melbetor.ringtones_2019.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.melbetor.ringtones_2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.melbetor.ringtones_2019.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cache.contains(fromUrl)) {
                        String toPath = intent.getStringExtra("com.melbetor.ringtones_2019.extra.TO_PATH");

                        cache.setDownloaded(fromUrl, true);
                        cache.setState(fromUrl, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before the URL is removed from the set, because isPending would
                        // return false afterwards. Only current or pending downloads lower the
                        // count. For example, activeDownloads 2 drops to 1 and nothing else
                        // happens, while 1 drops to 0, which saves and leaves the foreground.
                        boolean updateCounts = isCurrent || isPending(fromUrl);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUrl, toPath);

                        if (updateCounts && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                    // When a reply tagged with another file also has its URL in the current map,
                    // both the local update above and this forward run. In that case the URL is no
                    // longer pending, so the updater's SAVED reply broadcasts again but does not
                    // lower the count a second time.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.melbetor.ringtones_2019.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUrl != null && !fromUrl.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // The downloader's extras are copied first, so the autoplay flag and
                            // intent go with the request, and then the three fields the updater
                            // needs are set explicitly.
                            Intent IntentCopy = new Intent(
                                    "com.melbetor.ringtones_2019.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class
                            );
                            if (intent != null)
                                IntentCopy.putExtras(intent.getExtras());
                            IntentCopy.putExtra(
                                    "com.melbetor.ringtones_2019.extra.AUDIO_CACHE_FILENAME", filename);
                            IntentCopy.putExtra(
                                    "com.melbetor.ringtones_2019.extra.KEY", fromUrl);
                            IntentCopy.putExtra(
                                    "com.melbetor.ringtones_2019.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, IntentCopy);
                        }
                    }
                }
            }

            if ("com.melbetor.ringtones_2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.melbetor.ringtones_2019.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cache.contains(fromUrl)) {
                        // Byte counts are narrowed to int for the notification's progress bar.
                        long progress = intent.getLongExtra("com.melbetor.ringtones_2019.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.melbetor.ringtones_2019.extra.TOTAL_BYTES", 0);
                        String message = "";
                        String toPath = intent.getStringExtra("com.melbetor.ringtones_2019.extra.TO_PATH");
                        // Uses the last path segment as the notification text; for example,
                        // "/x/y/tone.mp3" gives "tone.mp3". A path with neither separator is shown
                        // whole, and a missing path leaves the text empty.
                        if (toPath != null) {
                            // Show only the file name part of the path
                            int index = toPath.lastIndexOf('/');
                            if (index < 0)
                                index = toPath.lastIndexOf('\\');
                            if (index >= 0)
                                message = toPath.substring(index + 1);
                            else
                                message = toPath;
                        }

                        Notification note = getNotificationBuilder()
                                .setContentText(message).setProgress(
                                        (int) total, (int) progress, false
                                ).build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification instead of adding another one.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }

            if ("com.melbetor.ringtones_2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.melbetor.ringtones_2019.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cache.contains(fromUrl)) {
                        // Cancelled downloads follow the same pending and count bookkeeping as
                        // completed ones, but send no broadcast of their own.
                        cache.setState(fromUrl, CacheItem.CacheState.CANCELLED);

                        boolean updateCounts = isCurrent || isPending(fromUrl);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (updateCounts && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.melbetor.ringtones_2019.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.melbetor.ringtones_2019.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cache.contains(fromUrl)) {
                        // A non-empty message from the downloader is passed on with the URL;
                        // otherwise the generic error with an empty FILE extra is sent.
                        cache.setState(fromUrl, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra("com.melbetor.ringtones_2019.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUrl, message);
                        } else {
                            broadcastError();
                        }

                        boolean updateCounts = isCurrent || isPending(fromUrl);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (updateCounts && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    private FileDownloaderReceiver downloaderReceiver;

    /*
     * File saver broadcast receiver
     */

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Replies from AudioCacheSaver are acted on only when they name the file in savingFile.
         * Each outcome clears savingFile, so a later save of that name is allowed, and then starts
         * any deferred load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melbetor.ringtones_2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.melbetor.ringtones_2019.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(savingFile)) {
                    // After this, hasChanges stays false until the next status change. For
                    // example, modified at 1000 and saved at 1200 gives false, and a change at
                    // 1300 gives true again.
                    lastSavedTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.melbetor.ringtones_2019.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.melbetor.ringtones_2019.extra.FILENAME", cacheFile);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFile = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }

            if ("com.melbetor.ringtones_2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.melbetor.ringtones_2019.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(savingFile)) {
                    broadcastCancelled(cacheFile);

                    savingFile = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }

            if ("com.melbetor.ringtones_2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.melbetor.ringtones_2019.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /*
     * File loader broadcast receiver
     */

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Replies from AudioCacheLoader come in two kinds: ordinary loads of the current file, and
         * merge-and-delete loads started by mergeCache, which the MERGE_AND_DELETE extra tells
         * apart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melbetor.ringtones_2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.melbetor.ringtones_2019.extra.FILENAME");
                if (cacheFile != null && cacheFile.length() > 0) {
                    if (!intent.getBooleanExtra("com.melbetor.ringtones_2019.extra.MERGE_AND_DELETE", false)) {
                        if (cacheFile.equals(currentFile)) {
                            // loadingFile still equals this name here, so if switchCache finds no
                            // registered map, its startLoader call returns without starting a
                            // second load. A registered map is adopted, and the entries of the map
                            // in use are merged into it.
                            switchCache(cacheFile, true);

                            if (cacheFile.equals(pendingLoad)) {
                                pendingLoad = "";
                            }

                            // Stamped after the load, so that the merged contents are written by
                            // the next saveIfChanged.
                            lastModifiedTime = System.currentTimeMillis();

                            broadcastLoaded(cacheFile);

                            loadingFile = "";
                        }
                    } else {
                        // A merge into the current file itself is ignored. For another name, the
                        // map registered under it absorbs the current map, becomes the map in use,
                        // and is registered under currentFile.
                        if (!cacheFile.equals(currentFile)) {
                            AudioCacheMap other = AudioCacheService.getCache(cacheFile);
                            if (other != null) {
                                if (other != null) {
                                    other.listener = mapListener;
                                    other.statusCallback = statusListener;
                                    if (other != cache && cache != null)
                                        other.mergeFrom(cache);
                                    cache = other;
                                    AudioCacheService.putCache(currentFile, cache);
                                }

                                // The merged cache file is no longer needed
                                File file = getFileStreamPath(cacheFile);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        public void onDeleted(boolean successful) {
                                        }
                                    }).execute(path);
                                }
                                // Flags the name so that mergeCache will not request this merge
                                // again.
                                markNotFound(AudioCacheService.this, cacheFile);

                                int len = cacheFile.length();
                                // Drops the merged name from the registry, which leaves the
                                // adopted map registered under currentFile only.
                                if (len > 0 && cacheRegistry != null)
                                    cacheRegistry.remove(cacheFile);

                                lastModifiedTime = System.currentTimeMillis();
                                broadcastLoaded(cacheFile);
                            }
                        }
                    }
                }
            }

            if ("com.melbetor.ringtones_2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.melbetor.ringtones_2019.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(loadingFile)) {
                    broadcastCancelled(cacheFile);
                    loadingFile = "";
                }
            }

            // A missing file in a merge request is just flagged; for an ordinary load of
            // loadingFile, an error is broadcast and the marker is cleared.
            if ("com.melbetor.ringtones_2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFile = intent.getStringExtra("com.melbetor.ringtones_2019.extra.FILENAME");
                if (intent.getBooleanExtra("com.melbetor.ringtones_2019.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheFile);
                } else {
                    if (cacheFile != null && cacheFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.melbetor.ringtones_2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.melbetor.ringtones_2019.extra.FILENAME");

                // Errors from merge requests produce no broadcast and leave loadingFile untouched.
                if (!intent.getBooleanExtra("com.melbetor.ringtones_2019.extra.MERGE_AND_DELETE", false)) {
                    if (cacheFile != null && cacheFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Replies from AudioCacheUpdater, which records downloads that belonged to other cache
         * files. These handlers do not touch the map in use; they only fire autoplay, broadcast,
         * and settle the pending set and the count.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melbetor.ringtones_2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.melbetor.ringtones_2019.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.melbetor.ringtones_2019.extra.PATH");
                    if (intent.getBooleanExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A key still pending here was not handled by the downloader receiver, so its
                    // count is lowered now. A key already handled there is only broadcast, which
                    // keeps the count from being lowered twice for one download.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Cancellation and errors from the updater send no broadcast; they only settle pending
            // downloads.
            if ("com.melbetor.ringtones_2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.melbetor.ringtones_2019.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.melbetor.ringtones_2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.melbetor.ringtones_2019.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /*
     * Lifecycle
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands the client this service instance, for direct calls to download,
        // setCurrentFile and the other public methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the receivers are registered and before anything broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. The id "audio_cache" must match
        // the one getNotificationBuilder uses. The channel has low importance, is hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "audio_cache";
            NotificationChannel chan = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // Replaces a null map or the EMPTY map with a fresh one, so the status callback is
        // attached to a map of this service's own.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(mapListener);
        cache.statusCallback = statusListener;

        // Each receiver is registered only while its field is null, so a repeated onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melbetor.ringtones_2019.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melbetor.ringtones_2019.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melbetor.ringtones_2019.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melbetor.ringtones_2019.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melbetor.ringtones_2019.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melbetor.ringtones_2019.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSaver call is not mistaken
                // for a duplicate.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melbetor.ringtones_2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melbetor.ringtones_2019.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melbetor.ringtones_2019.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melbetor.ringtones_2019.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melbetor.ringtones_2019.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Expects a non-null action on the intent. START and SET_ITEM only make sure the service is
     * running, and START_NOT_STICKY means the system does not restart the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.melbetor.ringtones_2019.AudioCache.action.START")) {

        } else if (action.equals("com.melbetor.ringtones_2019.AudioCache.action.SAVE_CACHE")) {
            String cacheFile = intent.getStringExtra(
                    "com.melbetor.ringtones_2019.extra.FILENAME");
            // Without a file name in the intent, the current file is saved; if both are empty,
            // startSaver does nothing.
            if ((cacheFile == null || cacheFile.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                cacheFile = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save happens only if the map changed since the last
            // completed save.
            if (!intent.getBooleanExtra(
                    "com.melbetor.ringtones_2019.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveCache(cacheFile);
            }
        } else if (action.equals("com.melbetor.ringtones_2019.AudioCache.action.LOAD_CACHE")) {
            String cacheFile = intent.getStringExtra(
                    "com.melbetor.ringtones_2019.extra.FILENAME");
            // Without a file name in the intent, the current file is reloaded, unless it is
            // already loading.
            if ((cacheFile == null || cacheFile.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                cacheFile = currentFile;
            }
            startLoader(cacheFile);
        } else if (action.equals("com.melbetor.ringtones_2019.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD")) {
            download(
                    intent.getStringExtra("com.melbetor.ringtones_2019.extra.FROM_URI"),
                    intent.getBooleanExtra("com.melbetor.ringtones_2019.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra(
                            "com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.melbetor.ringtones_2019.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.melbetor.ringtones_2019.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so that late replies do not reach a service that is
        // being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before the final saveIfChanged, so that a save still marked as running for
            // the current file does not block the last save.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save registers the map under currentFile through startSaver, before the
        // callbacks are detached below.
        saveIfChanged();

        if (cache != null) {
            // Detaching the callbacks stops the map, which may stay registered for the saver, from
            // calling into this destroyed service.
            cache.statusCallback = null;
            cache.listener = null;
        }
        // After this, the public methods find a null map and return their empty results.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
