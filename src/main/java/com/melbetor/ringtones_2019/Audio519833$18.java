/*
 * Shows dialog 2 for an item using only the item's title and description, with artist, album, year
 * and shoutcast left blank. Dialog 3 is removed and the fields are cleared first.
 */
package com.melbetor.ringtones_2019;

final class Audio519833$18 implements Runnable {
    private final Audio519833 audio;
    final private AudioItem item;

    Audio519833$18(final Audio519833 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, not after refreshing as in the
        // track-info callback.
        audio.prepareTrackInfoDialog();

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
