package com.melbetor.ringtones_2019;

final class Audio519851$18 implements Runnable{

    final Audio519851 activity;
    final AudioItem item;

    Audio519851$18(Audio519851 audio519851, AudioItem audioitem) {
        activity = audio519851;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows the item's title and description with blank artist, album and year. The pending
        // item is cleared before these fields are set.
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
