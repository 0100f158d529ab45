/*
 * Shows track info using only the item's title and description, with artist, album, year and
 * shoutcast blank.
 */
package com.melbetor.ringtones_2019;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio519848 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio519848 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Unlike the TrackInfoCallback path, prepareTrackInfoDialog runs here before the fields
        // are filled in.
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
