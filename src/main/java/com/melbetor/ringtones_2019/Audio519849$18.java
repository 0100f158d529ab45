/*
 * Shows the track info dialog for one item using only its title and description; the other text
 * fields stay blank.
 */
package com.melbetor.ringtones_2019;

final class Audio519849$18 implements Runnable {

	private final Audio519849 outer;
	private final AudioItem item;

	Audio519849$18(Audio519849 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {// show track info dialog
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		// Set before refreshTrackInfoViews so that the views show this item's values.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
