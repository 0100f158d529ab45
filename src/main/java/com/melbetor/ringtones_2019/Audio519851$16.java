/*
 * Callback for one item's metadata lookup: a result goes with the item to the activity's
 * track-info dialog, and an error may record the URL on the activity.
 */
package com.melbetor.ringtones_2019;

final class Audio519851$16 implements StreamMetadataTask.Callback {

    final Audio519851 activity;
    final AudioItem item;

    Audio519851$16(Audio519851 audio519851, AudioItem audioitem) {
        activity = audio519851;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int code) {
        boolean flag = false;
        // Only codes -1 and -3 set flag and store the URL in lastBadPageHtml; any other code
        // returns with no effect.
        switch (code) {
            case -1:
            case -3:
                flag = true;
                // fall through

            default:
                if(flag) {
                    activity.lastBadPageHtml = url;
                }
                return;
        }
    }

    @Override
    public final void onResult(TrackMetadata downloadresult) {
        activity.showTrackInfoDialog(item, downloadresult);
    }
}
