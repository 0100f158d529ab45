/*
 * Runnable that shows the track-info dialog for one AudioItem with only its title and description,
 * leaving artist, album, year and trackInfoShoutcast blank, after removing dialog 3.
 */
package com.melbetor.ringtones_2019;

final class Audio519837$18
    implements Runnable
{
    final AudioItem item;
    final Audio519837 activity;

    Audio519837$18(Audio519837 audio519837, AudioItem audioitem)
    {
        activity = audio519837;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
