/*
 * Runnable that closes dialog 3 and opens dialog 2 showing only the item's title and description,
 * with artist, album, year and shoutcast blank. Unlike the callback version, it prepares the
 * dialog before filling the fields.
 */
package com.melbetor.ringtones_2019;

final class Audio519834$18 implements Runnable {
    final Audio519834 audio;
    final AudioItem item;

    Audio519834$18(Audio519834 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
