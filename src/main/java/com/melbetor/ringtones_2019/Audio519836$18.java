/*
 * Shows the track info dialog for an item with only its title and description, leaving the artist,
 * album, year and shoutcast fields empty.
 */
package com.melbetor.ringtones_2019;

final class Audio519836$18 implements Runnable
{
  
  
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    // Here the dialog is prepared before the fields are set, whereas Audio519836$17 prepares it
    // after refreshTrackInfoViews.
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }


  
  Audio519836$18(Audio519836 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  

  
  final Audio519836 audio;
  final AudioItem item;
  
}
