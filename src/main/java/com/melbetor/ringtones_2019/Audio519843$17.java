package com.melbetor.ringtones_2019;

/**
 * Fills Audio519843's track-info fields from the item's title and description. Artist, album and
 * year come from the result, or are blank when it is null. It then removes dialog 3 and shows
 * dialog 2.
 */
final class Audio519843$17 implements TrackInfoCallback {
  final Audio519843 audio;
  final AudioItem item;

  Audio519843$17(Audio519843 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoViews();
    // The dialog is prepared only after every field is set, so it shows the new values.
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
