package com.melbetor.ringtones_2019;

import java.util.Locale;

/**
 * The kind of a playlist entry, as named in the track_types resource arrays: "asset" (a file
 * under assets/, relative to the playlist folder), "url" (a remote audio file), "stream" (a live
 * stream) and "playlist" (an M3U list whose entries become tracks when the playlist is expanded).
 */
public enum TrackType {
    ASSET, URL, STREAM, PLAYLIST;

    /**
     * Returns the type named by a track_types value such as "asset" or "stream" (any case).
     * An unknown name throws IllegalArgumentException, as valueOf does.
     */
    public static TrackType fromString(String s) {
        return valueOf(s.toUpperCase(Locale.ROOT));
    }

    /** True for a live stream, which is neither downloaded nor set as a ringtone. */
    public boolean isLive() {
        return this == STREAM;
    }
}
