package com.melbetor.ringtones_2019;

/**
 * Listener for the metadata lookup of one item, captured as val$item.
 */
final class Audio519838$16 implements StreamMetadataTask.Callback {
    final Audio519838 this$0;

    final AudioItem val$item;

    Audio519838$16(Audio519838 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onError(String path, int status) {
        // Only statuses -3 and -1 record the path in lastBadHtml; all others are ignored.
        if (status != -3 && status != -1) {
        } else {
            this.this$0.lastBadHtml = path;
        }
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // The result is shown for the item captured when the lookup started.
        this.this$0.showTrackInfo(this.val$item, metadata);
    }
}
