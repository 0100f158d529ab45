package com.melbetor.ringtones_2019;

/**
 * Fills the activity's track-info fields for one item and then shows dialog 2.
 */
final class Audio519849$17 implements TrackInfoCallback {
	private final Audio519849 outer;
	private final AudioItem item;

	Audio519849$17(Audio519849 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {// show
		outer.removeDialog(3);
		outer.clearTrackInfo();
		// All fields are set before refreshTrackInfoViews so the views receive this item's values. A
		// null metadata leaves artist, album and year blank.
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
