package com.melbetor.ringtones_2019;

final class Audio519843$17 implements TrackInfoCallback {
  final Audio519843 audio;
  final AudioItem item;

  Audio519843$17(Audio519843 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.audio.removeDialog(3);
    Audio519843.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // With null track info, artist, album and year become empty strings, not null.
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
    Audio519843.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio519843.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
