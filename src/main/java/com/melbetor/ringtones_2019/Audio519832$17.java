/*
 * Shows track info for the captured item once a lookup returns. It closes dialog 3, clears the
 * activity's trackInfo fields and sets them from the item title and description plus the
 * metadata's artist, album and year, then refreshes the views and opens dialog 2.
 */
package com.melbetor.ringtones_2019;

final class Audio519832$17
		implements TrackInfoCallback
{

	final Audio519832 activity;
	final AudioItem item;

	Audio519832$17(Audio519832 audio, AudioItem item)
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata)
	{
		activity.removeDialog(3);

		activity.clearTrackInfo();

		activity.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, with artist, album and year set to empty strings.
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll offset is reset after the fields above are set and before dialog 2 is shown.
		activity.refreshTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
