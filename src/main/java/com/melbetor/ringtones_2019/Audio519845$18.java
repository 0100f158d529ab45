/*
 * Runnable holding an activity and an item; it shows the item in the activity's track-info dialog
 * without any fetched metadata, removing dialog 3 and ending by showing dialog 2 in the same way
 * as the track-info callback.
 */
package com.melbetor.ringtones_2019;

final class Audio519845$18 implements Runnable
{
    private final AudioItem item;
    private final Audio519845 activity;

    Audio519845$18(final Audio519845 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the info dialog with only the item's title and description. Artist, album, year and
     * shoutcast stay empty.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled and the views refreshed.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
