/*
 * Callback that fills the activity's track-info fields from the fetched TrackInfo plus the item's
 * own title and description, refreshes the views, and replaces dialog 3 with dialog 2.
 */
package com.melbetor.ringtones_2019;

final class Audio519845$17 implements TrackInfoCallback
{
    private final AudioItem item;
    private final Audio519845 activity;

    Audio519845$17(final Audio519845 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Clearing first means no value from a previously shown item survives into this one.
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();

        this.activity.showingTrackInfo = true;
        // The dialog is prepared only after the fields are set and the views refreshed, and just
        // before it is shown.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
