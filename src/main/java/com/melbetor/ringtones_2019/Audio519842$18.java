/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, all other fields
 * blank. Unlike the callback variant, it prepares the dialog before filling the fields.
 */
package com.melbetor.ringtones_2019;

final class Audio519842$18 implements Runnable {
	
	Audio519842$18(Audio519842 mainActivity, AudioItem item) {
		this.mainActivity = mainActivity;
		this.item = item;
	}

	@Override
	public final void run() {
		mainActivity.removeDialog(3);
		mainActivity.clearTrackInfo();
		mainActivity.prepareTrackInfoDialog();
		mainActivity.trackInfoTitle = item.title;
		mainActivity.trackInfoArtist = "";
		mainActivity.trackInfoAlbum = "";
		mainActivity.trackInfoYear = "";
		mainActivity.trackInfoShoutcast = "";
		mainActivity.trackInfoDescription = item.description;
		mainActivity.refreshTrackInfoViews();
		mainActivity.showingTrackInfo = true;
		mainActivity.showDialog(2);
	}

	final Audio519842 mainActivity;
	final AudioItem item;
}
