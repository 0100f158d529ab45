/*
 * Callback for a StreamMetadataTask about one AudioItem: a result is handed with the item to the
 * activity's showTrackInfo, and on error the response text is kept in the activity's lastBadHtml.
 */
package com.melbetor.ringtones_2019;

final class Audio519837$16 implements StreamMetadataTask.Callback
{
    final AudioItem item;
    final Audio519837 activity;
    
    Audio519837$16(Audio519837 audio519837, AudioItem audioitem)
    {
        activity = audio519837;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata downloadresult)
    {
        activity.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only codes -3 and -1 keep the response; every other code is ignored.
        if(code == -3 || code == -1)
        {
            activity.lastBadHtml = response;
            return;
        } else
        {
            return;
        }
    }
}
