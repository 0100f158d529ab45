/*
 * Fills the activity's track-info fields from a lookup result for one item and shows dialog 2,
 * after first removing dialog 3 and clearing earlier info.
 */
package com.melbetor.ringtones_2019;

final class Audio519838$17 implements TrackInfoCallback {
    final Audio519838 activity;

    final AudioItem item;

    Audio519838$17(Audio519838 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings, so dialog 2 never gets null
        // from this path.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is emptied whatever info holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views are refreshed from the new fields before the flag is set and the dialog is
        // prepared and shown.
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
