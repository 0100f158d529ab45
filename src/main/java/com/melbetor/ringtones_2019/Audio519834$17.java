/*
 * Track-info callback that closes dialog 3, clears the previous track fields, and fills title and
 * description from the bound item. Artist, album and year come from the result, and are blank when
 * it is null. It then prepares and shows dialog 2.
 */
package com.melbetor.ringtones_2019;

final class Audio519834$17 implements TrackInfoCallback {
    final Audio519834 audio;
    final AudioItem item;

    Audio519834$17(Audio519834 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, just with empty artist, album and year.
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
