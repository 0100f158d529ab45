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
        Audio519837.access$5300(this$0);
        Audio519837.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio519837.access$5100(this$0);
        // Set before showDialog(2) so the flag is already true when the dialog opens.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
