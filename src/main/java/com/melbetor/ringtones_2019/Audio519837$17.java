/*
 * Fills the activity's track-info fields for one AudioItem when its track info arrives, then shows
 * them. Dialog 3 is removed first; title and description always come from the item, while artist,
 * album and year come from trackInfo or are blank when it is null. The views are refreshed before
 * dialog 2 is shown.
 */
package com.melbetor.ringtones_2019;

final class Audio519837$17
    implements TrackInfoCallback
{
    final AudioItem item;
    final Audio519837 activity;

    Audio519837$17(Audio519837 audio519837, AudioItem audioitem)
    {
        activity = audio519837;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
