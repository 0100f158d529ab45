/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * shoutcast left blank.
 */
package com.melbetor.ringtones_2019;

final class Audio519850$18
  implements Runnable
{
  final Audio519850 owner;
  final AudioItem item;
  
  Audio519850$18(Audio519850 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    // Here prepareTrackInfoDialog runs before the fields are filled, whereas the TrackInfoCallback
    // path calls it after refreshTrackInfoViews.
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
