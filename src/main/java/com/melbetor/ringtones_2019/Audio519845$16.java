package com.melbetor.ringtones_2019;

final class Audio519845$16 implements StreamMetadataTask.Callback
{
    private final AudioItem item;
    private final Audio519845 activity;

    Audio519845$16(final Audio519845 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(final String resId, final int n) {
        // Only message codes -3 and -1 store resId as the activity's last checked URL; other codes
        // are ignored.
        switch (n) {
            case -3:
            case -1:
                this.activity.lastCheckedUrl = resId;
            default:
        }
    }

    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }
}
