/*
 * Callback that fills the activity's track-info fields from the item and an optional TrackInfo,
 * then shows the track-info dialog.
 */
package com.melbetor.ringtones_2019;

final class Audio519851$17 implements TrackInfoCallback {

    final Audio519851 activity;
    final AudioItem item;

    Audio519851$17(Audio519851 audio519851, AudioItem audioitem) {
        activity = audio519851;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // With no TrackInfo, artist, album and year become empty strings, while title and
        // description still come from the item.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views are refreshed from the fields before the dialog is prepared and shown.
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
