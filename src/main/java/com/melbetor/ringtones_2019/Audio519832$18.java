/*
 * Opens track info with only the item's title and description, and the other fields blank. Unlike
 * the metadata callback, prepareTrackInfoDialog runs before the fields are set, followed by a
 * refresh and dialog 2.
 */
package com.melbetor.ringtones_2019;

final class Audio519832$18
		implements Runnable
{

	final Audio519832 activity;
	final AudioItem item;

	Audio519832$18(Audio519832 audio, AudioItem item)
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);

		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
