package com.melbetor.ringtones_2019;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by URL. The cache service changes the map on the main
 * thread while activities and the loader, saver and updater use it on worker threads, so every
 * method that touches the entries locks the map. The status callback is called outside the lock.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String fromUrl, String toPath, boolean successful);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public MapListener listener;
    public CacheSession.StatusCallback statusCallback;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the entry for the key, adding an empty one when there is none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * CacheItem.empty() when the key has no entry.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * Every call is reported to statusCallback, even when the state does not change.
     */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        CacheSession.StatusCallback callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(key, state);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    /**
     * Resolves a key to the path of its file, or a value taken from CacheItem.fileName to its
     * path in the cache directory. "" for a key whose entry has no file name.
     */
    public synchronized String getPath(String keyOrFileName) {
        String name = items.containsKey(keyOrFileName) ?
                items.get(keyOrFileName).fileName : keyOrFileName;
        if (name.length() == 0)
            return "";
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Only the file name part is kept, since every path comes from createPath.
     */
    public synchronized void setPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory that is the same for the same URL. The name is the URL's hash
     * followed by its last path segment, e.g. "5d2c1e0a_tone.mp3" for "http://host/a/tone.mp3".
     */
    public String createPath(String key) {
        String name = Integer.toHexString(key.hashCode());
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null && segment.length() > 0)
            name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.melbetor.ringtones_2019/files/audio").getPath();
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Copies every entry of src into this map. On a key found in both, src's entry wins.
     */
    public void mergeFrom(AudioCacheMap src) {
        Map<String, CacheItem> copy;
        synchronized (src) {
            copy = new HashMap<String, CacheItem>(src.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Reads a map written by save from the app's private file of that name. The map has no
     * listener. Per entry the file holds the key, file name, state name, downloaded flag and
     * progress, after their count.
     */
    static AudioCacheMap load(Context context, String cacheFile) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(cacheFile)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = cache.item(in.readUTF());
                item.fileName = in.readUTF();
                try {
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                item.cached = in.readBoolean();
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return cache;
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    synchronized void save(Context context, String cacheFile) throws IOException {
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(cacheFile, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
