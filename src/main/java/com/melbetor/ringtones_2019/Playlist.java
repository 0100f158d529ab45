package com.melbetor.ringtones_2019;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, play modes and the identity of its screen.
 * Playlists are built by a PlaylistExpander and stored as JSON by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The storage key, e.g. "Audio519827/playlist_959208_828914_519827". */
    public String id;
    public String name;
    /** The class name of the activity that owns this playlist. */
    public String ownerClassName;
    /** Asset paths are relative to this folder; empty means the root of assets/. */
    public String folder = "";
    public String title, subtitle, description, notes;
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** The play order while shuffling: item indexes, the current track first. */
    private int[] order;

    private Playlist() {
    }

    /** True when any of the track types is "playlist", that is an M3U list to expand. */
    public static boolean isExpandable(Context c, int trackTypesResId, int filesResId) {
        for (String type : c.getResources().getStringArray(trackTypesResId)) {
            if (TrackType.fromString(type) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public static void prepareComparison() {
        // Nothing needs preparing before the comparisons in this implementation.
    }

    public int size() {
        return items.size();
    }

    /** The item at i, or null when i is not a valid index. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** The current index, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this url, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The url of the item at i (the audio cache key), or null. */
    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.url : null;
    }

    /**
     * Moves to the next track in play order. Past the last track ALL_TRACKS wraps to the first;
     * OFF and ONE_TRACK stay on the last.
     */
    public void next(AdvanceReason reason) {
        move(1);
    }

    /** Moves to the previous track in play order; before the first, ALL_TRACKS wraps to the last. */
    public void previous() {
        move(-1);
    }

    /**
     * Makes a new random play order, used while the shuffle mode is SHUFFLE. The item indexes and
     * the current track stay as they are; the current track comes first in the new order.
     */
    public void shuffle() {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        order = new int[items.size()];
        int p = 0;
        if (isValidIndex(currentIndex)) {
            order[p++] = currentIndex;
        }
        for (int i : rest) {
            order[p++] = i;
        }
    }

    /** True only for this very instance. */
    public boolean matches(Object o) {
        return equals(o);
    }

    /** True when p has the same id, that is it is the same playlist, possibly another copy. */
    public boolean isSamePlaylist(Playlist p) {
        return p != null && id != null && id.equals(p.id);
    }

    /** True when p plays the same tracks in the same order as this playlist. */
    public boolean hasSameOrder(Playlist p) {
        if (p == null || p.size() != size()) {
            return false;
        }
        for (int pos = 0; pos < size(); pos++) {
            if (!items.get(playIndex(pos)).isSameAs(p.items.get(p.playIndex(pos)))) {
                return false;
            }
        }
        return true;
    }

    /** The item index played at position pos of the play order. */
    private int playIndex(int pos) {
        return (shuffleMode == ShuffleMode.SHUFFLE && order != null) ? order[pos] : pos;
    }

    private void move(int step) {
        int n = items.size();
        if (n == 0) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null) {
            shuffle();
        }
        int pos = -1;
        for (int p = 0; p < n; p++) {
            if (playIndex(p) == currentIndex) {
                pos = p;
            }
        }
        // With no current track, next goes to the first position and previous to before it.
        pos = (pos < 0 && step < 0) ? -1 : pos + step;
        if (pos < 0 || pos >= n) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                pos = (pos + n) % n;
            } else {
                pos = pos < 0 ? 0 : n - 1;
            }
        }
        currentIndex = playIndex(pos);
    }

    /**
     * Builds a playlist. An activity fills one from its resource arrays on the main thread, or
     * builds a trackless seed with identity and modes; a playlist manager expands the arrays on
     * its worker thread, where cancel() may come from the main thread.
     */
    public static class PlaylistExpander {

        /**
         * Opens M3U lists in assets/. The manager's expander has no Context of its own; the
         * activity always creates its expander (the seed) first, so its application context
         * is kept here.
         */
        private static Context appContext;

        public String id, ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Carried over from the playlist being expanded; build() copies them. */
        public String title, subtitle, description, notes;

        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context c) {
            appContext = c.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Reads the four parallel string arrays and expands them. */
        public PlaylistExpander fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            return expand(c.getResources().getStringArray(filesRes), c.getResources().getStringArray(titlesRes),
                    c.getResources().getStringArray(descriptionsRes), c.getResources().getStringArray(trackTypesRes));
        }

        /**
         * Adds a track per entry; a "playlist" entry adds a track per entry of its M3U list. Stops
         * early when cancelled. An unreadable list fails the expansion, and build() returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    TrackType type = TrackType.fromString(trackTypes[i]);
                    if (type == TrackType.PLAYLIST) {
                        addListEntries(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], "", "", "", descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            synchronized (this) {
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.DONE;
                }
            }
            return this;
        }

        /**
         * Reads an M3U list from assets/ or from an http(s) URL. An http(s) entry becomes a url
         * track, any other entry an asset (relative to the list's folder in assets/). The title
         * is the #EXTINF title, else the entry's file name.
         */
        private void addListEntries(String list, String description) throws IOException {
            boolean remote = isRemote(list);
            InputStream in = remote ? new URL(list).openStream() : appContext.getAssets().open(list);
            String dir = remote ? "" : list.substring(0, list.lastIndexOf('/') + 1);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                String entryTitle = null;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean url = isRemote(line);
                        String title = (entryTitle != null && entryTitle.length() > 0)
                                ? entryTitle : line.substring(line.lastIndexOf('/') + 1);
                        items.add(new AudioItem(url ? line : dir + line, title, "", "", "", description,
                                url ? TrackType.URL : TrackType.ASSET));
                        entryTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        private static boolean isRemote(String s) {
            String lower = s.toLowerCase(java.util.Locale.ROOT);
            return lower.startsWith("http://") || lower.startsWith("https://");
        }

        /** The playlist, or null when expanding failed. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.ownerClassName = ownerClassName;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.title = title;
            p.subtitle = subtitle;
            p.description = description;
            p.notes = notes;
            p.items.addAll(items);
            return p;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as one JSON file in the app's private files dir, stamped with
     * its save time. A load opens and parses the file (load), then hands out the playlist
     * (createPlaylist); another thread may set state to CANCELLED at any time.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** The save time of the file, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /**
         * Reads and parses the file. Throws FileNotFoundException when it does not exist and
         * another IOException when it cannot be read; an invalid file sets FAILED instead.
         */
        public void load(Context c, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            String text;
            try {
                InputStream in = c.openFileInput(fileName);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                p.folder = json.optString("folder", null);
                p.source = PlaylistSource.valueOf(json.getString("source"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.title = json.optString("title", null);
                p.subtitle = json.optString("subtitle", null);
                p.description = json.optString("description", null);
                p.notes = json.optString("notes", null);
                p.currentIndex = json.getInt("currentIndex");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    p.items.add(new AudioItem(o.optString("url", null), o.optString("title", null),
                            o.optString("artist", null), o.optString("album", null), o.optString("year", null),
                            o.optString("description", null), o.optString("genre", null),
                            o.optString("shoutcast", null), TrackType.fromString(o.getString("type"))));
                }
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                return;
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /** The playlist read by load. */
        public Playlist createPlaylist(Context c) throws IOException {
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context c, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("title", playlist.title);
                json.put("subtitle", playlist.subtitle);
                json.put("description", playlist.description);
                json.put("notes", playlist.notes);
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("url", item.url);
                    o.put("title", item.title);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("description", item.description);
                    o.put("genre", item.genre);
                    o.put("shoutcast", item.shoutcast);
                    o.put("type", item.trackType.name());
                    array.put(o);
                }
                json.put("items", array);
                OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
