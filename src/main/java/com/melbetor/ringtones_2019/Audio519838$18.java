package com.melbetor.ringtones_2019;

/**
 * Same steps as Audio519838$17 with no TrackInfo: artist, album, year and shoutcast are blank.
 * Title and description come from the item.
 */
final class Audio519838$18 implements Runnable {
    final Audio519838 this$0;

    final AudioItem val$item;

    Audio519838$18(Audio519838 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // The pending item is cleared before the fields are filled and dialog 2 is shown.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
