/*
 * Shows the owning Audio519828's track-info dialog for one AudioItem using only its title and
 * description, with artist, album, year and shoutcast blank, after removing dialog 3.
 */
package com.melbetor.ringtones_2019;

final class Audio519828$18 implements Runnable {
    final Audio519828 audio;
    final AudioItem item;

    Audio519828$18(Audio519828 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // java.lang.Runnable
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
