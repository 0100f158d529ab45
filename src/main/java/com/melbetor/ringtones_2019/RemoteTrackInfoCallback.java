/*
 * Passes stream metadata to the activity's showTrackInfo. On error it keeps the returned HTML only
 * for statuses -3 and -1 and shows nothing.
 */
package com.melbetor.ringtones_2019;

final class RemoteTrackInfoCallback implements StreamMetadataTask.Callback {

    final Audio519848 activity;
    final AudioItem item;

    RemoteTrackInfoCallback(Audio519848 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int status) {
        // Any other status leaves lastBadHtml unchanged.
        if (status == -3 || status == -1)
            activity.lastBadHtml = html;
    }
}
