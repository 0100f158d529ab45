package com.melbetor.ringtones_2019;

final class Audio519837$17
    implements TrackInfoCallback
{
    final AudioItem item;
    final Audio519837 this$0;

    Audio519837$17(Audio519837 audio519837, AudioItem audioitem)
    {
        this$0 = audio519837;
        item = audioitem;
    }

    /**
     * A null trackInfo leaves artist, album and year blank, while title and description always
     * come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoViews();
        // Set before showDialog(2) so the flag is already true when the dialog opens.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
