/*
 * Removes dialog 3 and shows dialog 2 for one item using only its title and description. The
 * artist, album, year and shoutcast fields are set to empty strings, and the dialog is prepared
 * before the fields are filled.
 */
package com.melbetor.ringtones_2019;

final class Audio519835$18 implements Runnable
{
	final Audio519835 outer;
	final AudioItem item;

	Audio519835$18(Audio519835 outer, AudioItem audioItem)
	{
		this.outer = outer;
		item = audioItem;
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
