/*
 * Fills the activity's track-info fields from the item and the delivered TrackInfo, blanking
 * artist, album and year when it is null. It then refreshes the views and swaps dialog 3 for
 * dialog 2.
 */
package com.melbetor.ringtones_2019;

final class Audio519848$17 implements TrackInfoCallback {

    final Audio519848 activity;
    final AudioItem item;

    Audio519848$17(Audio519848 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The old track info is cleared before new values are written, so no field from an earlier
        // track survives.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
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
