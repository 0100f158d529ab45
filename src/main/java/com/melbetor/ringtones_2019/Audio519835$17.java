/*
 * Fills the outer object's track-info fields for one item from a TrackInfo result, after removing
 * dialog 3, then prepares and shows dialog 2.
 */
package com.melbetor.ringtones_2019;

final class Audio519835$17 implements TrackInfoCallback
{
	final Audio519835 outer;
	final AudioItem item;

	Audio519835$17(Audio519835 outer, AudioItem audioItem)
	{
		this.outer = outer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank; the title
		// and description always come from the item.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else {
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
