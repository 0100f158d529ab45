/*
 * Handles the metadata lookup for one item: a result goes with that item to showTrackInfo, and an
 * error stores the path in lastBadHtml.
 */
package com.melbetor.ringtones_2019;

/**
 * Listener for the metadata lookup of one item, captured as item.
 */
final class Audio519838$16 implements StreamMetadataTask.Callback {
    final Audio519838 activity;

    final AudioItem item;

    Audio519838$16(Audio519838 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onError(String path, int status) {
        // Only statuses -3 and -1 record the path; any other error status is ignored.
        if (status != -3 && status != -1) {
        } else {
            this.activity.lastBadHtml = path;
        }
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }
}
