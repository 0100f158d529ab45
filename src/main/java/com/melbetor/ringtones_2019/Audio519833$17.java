/*
 * Fills the track info fields on audio from a fetched TrackInfo and shows dialog 2, after removing
 * dialog 3 and clearing the old fields. Title and description always come from the item and never
 * from the track info, and the shoutcast field is always blanked.
 */
package com.melbetor.ringtones_2019;

final class Audio519833$17 implements TrackInfoCallback {
    private final Audio519833 audio;
    final private AudioItem item;

    Audio519833$17(final Audio519833 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        // A null result still opens the dialog, with empty strings rather than null in artist,
        // album and year.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
