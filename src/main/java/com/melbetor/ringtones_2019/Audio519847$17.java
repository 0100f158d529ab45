/*
 * Fills the outer activity's track-info fields from the item and the TrackInfo result, then
 * removes dialog 3 and shows dialog 2 with those values.
 */
package com.melbetor.ringtones_2019;

final class Audio519847$17 implements TrackInfoCallback {

	final Audio519847 outer; final AudioItem item;

	Audio519847$17(Audio519847 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank; the title and description always come
		// from the item.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
