/*
 * Receives the result of a stream metadata request made for one item, and passes any metadata to
 * audio.showTrackInfo together with that item. On error, it stores the reason in lastBadHtml only
 * for codes -3 and -1, and ignores every other code.
 */
package com.melbetor.ringtones_2019;

final class Audio519833$16 implements StreamMetadataTask.Callback {
    private final Audio519833 audio;
    final private AudioItem item;

    Audio519833$16(final Audio519833 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String reason, final int badHTML)
    {
        if (badHTML != -3 && badHTML != -1) {
            return;
        }
        audio.lastBadHtml = reason;
    }
}
