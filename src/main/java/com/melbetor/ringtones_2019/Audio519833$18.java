package com.melbetor.ringtones_2019;

/**
 * Opens the info dialog from the item's own title and description only, with every looked-up field
 * left blank.
 */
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
        audio.refreshTrackInfoViews();
        // Here the load state is cleared before the fields are filled, the reverse of the order in
        // Audio519833$17.
        audio.clearLoadState();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
