/*
 * Turns a track info lookup into the track info dialog. It removes dialog 3, resets the fields,
 * fills them from the item and from the result, then shows dialog 2.
 */
package com.melbetor.ringtones_2019;

final class Audio519836$17 implements TrackInfoCallback
{
  
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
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


  
  Audio519836$17(Audio519836 audio, AudioItem item) 
  {
    this.audio = audio;
    this.item = item;
  }
  
  
  final Audio519836 audio;
  final AudioItem item;
  
}
