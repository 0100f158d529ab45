/*
 * Shows the track info dialog (id 2) for an item using only the item's own title and description.
 * It first removes dialog 3 and resets the info fields, then blanks artist, album, year and
 * shoutcast before refreshing the views.
 */
package com.melbetor.ringtones_2019;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio519829 outer;
	final AudioItem item;

    ShowTrackInfoRunnable(final Audio519829 outer, AudioItem item) {
        this.outer = outer;
		this.item = item;
	}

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
