package com.melbetor.ringtones_2019;

final class Audio519845$17 implements TrackInfoCallback
{
    private final AudioItem item;
    private final Audio519845 activity;

    Audio519845$17(final Audio519845 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2, after filling the activity's info fields from the item and
     * the track info.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio519845.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and genre left empty.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio519845.access$5100(this.activity);

        this.activity.trackInfoShown = true;
        Audio519845.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
