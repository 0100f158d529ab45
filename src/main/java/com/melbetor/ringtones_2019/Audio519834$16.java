/*
 * Metadata callback for one AudioItem in an Audio519834. A result is shown as that item's track
 * info. Errors are dropped except codes -3 and -1, whose source string is kept in lastBadHtml.
 */
package com.melbetor.ringtones_2019;

final class Audio519834$16 implements StreamMetadataTask.Callback {
    final Audio519834 audio;
    final AudioItem item;

    Audio519834$16(Audio519834 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String source, int errorCode) {
        // Remember the source only for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = source;
        }
    }
}
