/*
 * Receives track info for one AudioItem, copies it into the owning Audio519828's track-info
 * fields, refreshes their views, and removes dialog 3 before showing dialog 2.
 */
package com.melbetor.ringtones_2019;

final class Audio519828$17 implements TrackInfoCallback {
    final Audio519828 audio;
    final AudioItem item;

    Audio519828$17(Audio519828 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.melbetor.ringtones_2019.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and only the
        // item's title and description filled.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
