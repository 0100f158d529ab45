package com.melbetor.ringtones_2019;

/**
 * Shows dialog 2 with only the item's title and description; all other track-info fields are
 * blank. Unlike the TrackInfo callback, it calls prepareTrackInfoDialog before setting the fields.
 */
final class Audio519843$18 implements Runnable {
  final Audio519843 audio;
  final AudioItem item;

  Audio519843$18(Audio519843 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
