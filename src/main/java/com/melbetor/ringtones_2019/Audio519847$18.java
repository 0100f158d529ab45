/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description; artist, album,
 * year and the shoutcast field are left blank.
 */
package com.melbetor.ringtones_2019;

final class Audio519847$18 implements Runnable {

	final Audio519847 outer; final AudioItem item;

	Audio519847$18(Audio519847 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
