/*
 * Callback for a stream metadata lookup on one AudioItem: a result goes to the owning
 * Audio519828's showTrackInfo.
 */
package com.melbetor.ringtones_2019;

final class Audio519828$16 implements StreamMetadataTask.Callback {
    final Audio519828 audio;
    final AudioItem item;

    Audio519828$16(Audio519828 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.melbetor.ringtones_2019.StreamMetadataTask.Callback
    public final void onResult(TrackMetadata downloadResult) {
        audio.showTrackInfo(item, downloadResult);
    }

    @Override // com.melbetor.ringtones_2019.StreamMetadataTask.Callback
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBad7Html; any other error is dropped
        // and no track info is shown.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBad7Html = html;
        }
    }
}
