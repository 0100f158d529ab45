/*
 * Fills the activity's track-info fields from the item and the lookup result, then prepares and
 * shows dialog 2 after removing dialog 3.
 */
package com.melbetor.ringtones_2019;

final class Audio519842$17 implements TrackInfoCallback {
	
	Audio519842$17(Audio519842 mainActivity, AudioItem item) {
		this.mainActivity = mainActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		mainActivity.removeDialog(3);
		mainActivity.clearTrackInfo();
		mainActivity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			mainActivity.trackInfoArtist = trackinfo.artist;
			mainActivity.trackInfoAlbum = trackinfo.album;
			mainActivity.trackInfoYear = trackinfo.year;
		} else {
			mainActivity.trackInfoArtist = "";
			mainActivity.trackInfoAlbum = "";
			mainActivity.trackInfoYear = "";
		}
		mainActivity.trackInfoShoutcast = "";
		mainActivity.trackInfoDescription = item.description;
		mainActivity.refreshTrackInfoViews();
		mainActivity.showingTrackInfo = true;
		mainActivity.prepareTrackInfoDialog();
		mainActivity.showDialog(2);
	}

	final Audio519842 mainActivity;
	final AudioItem item;
}
