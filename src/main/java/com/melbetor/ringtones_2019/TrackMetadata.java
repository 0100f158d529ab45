package com.melbetor.ringtones_2019;

/**
 * The status of a live stream's server, as its /7.html page reports it. A status of 0 means
 * offline.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * The song the stream is playing; never null.
     */
    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * The one shared instance that stands for "no metadata"; callers compare it by identity.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }
}
