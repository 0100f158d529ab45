/*
 * Shows dialog 2 for one item with only its title and description, leaving artist, album, year and
 * shoutcast empty, after removing dialog 3.
 */
package com.melbetor.ringtones_2019;

final class Audio519838$18 implements Runnable {
    final Audio519838 activity;

    final AudioItem item;

    Audio519838$18(Audio519838 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // The pending item is cleared before the fields are filled and dialog 2 is shown.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The refresh runs only after every field is set, so the views show this item's values.
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
