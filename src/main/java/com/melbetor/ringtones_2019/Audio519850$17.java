/*
 * Fills Audio519850's track-info fields from a TrackInfo lookup for one item, refreshes the views,
 * then shows dialog 2 in place of dialog 3.
 */
package com.melbetor.ringtones_2019;

final class Audio519850$17
  implements TrackInfoCallback
{
  final Audio519850 owner;
  final AudioItem item;
  
  Audio519850$17(Audio519850 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    // A null trackInfo leaves artist, album and year empty, while the title and description still
    // come from the item.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    // Dialog 3 is removed and the pending item cleared before dialog 2 is shown.
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
