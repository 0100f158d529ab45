package com.melbetor.ringtones_2019;

final class Audio519845$16 implements TrackSelector.Listener
{
    private final AudioItem item;
    private final Audio519845 activity;

    Audio519845$16(final Audio519845 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMessage(final String resId, final int n) {
        // Only message codes -3 and -1 store resId as the activity's last message; other codes are
        // ignored.
        switch (n) {
            case -3:
            case -1:
                this.activity.lastMessage = resId;
            default:
        }
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        Audio519845.access$3300(this.activity, this.item, trackMetadata);
    }
}
