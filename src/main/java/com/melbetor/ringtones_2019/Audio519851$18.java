package com.melbetor.ringtones_2019;

final class Audio519851$18 implements Runnable{

    final Audio519851 this$0;
    final AudioItem    val$item;

    Audio519851$18(Audio519851 audio519851, AudioItem audioitem) {
        this$0 = audio519851;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Shows the item's title and description with blank artist, album and year. The pending
        // item is cleared before these fields are set.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
