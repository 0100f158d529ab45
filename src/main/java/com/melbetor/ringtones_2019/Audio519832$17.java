package com.melbetor.ringtones_2019;

final class Audio519832$17
		implements TrackMetadataListener
{

	final Audio519832 activity;
	final AudioItem item;

	Audio519832$17(Audio519832 audio, AudioItem item)
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
		activity.removeDialog(3);

		Audio519832.clearTrackInfo(activity);

		activity.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are blanked so values from an earlier track
		// don't show.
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
		// The text is filled from the fields set above, so it must come after them and before
		// dialog 2 is shown.
		Audio519832.fillTrackInfoText(activity);

		activity.showingTrackInfo = true;
		Audio519832.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
