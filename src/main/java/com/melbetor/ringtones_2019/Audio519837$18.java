package com.melbetor.ringtones_2019;

final class Audio519837$18
    implements Runnable
{
    final AudioItem item;
    final Audio519837 this$0;

    Audio519837$18(Audio519837 audio519837, AudioItem audioitem)
    {
        this$0 = audio519837;
        item = audioitem;
    }

    /**
     * Same display as the track-info callback, with artist, album and year left blank.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoViews();
        // Set before showDialog(2) so the flag is already true when the dialog opens.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
