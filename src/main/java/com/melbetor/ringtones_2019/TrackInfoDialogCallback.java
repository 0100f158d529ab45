/*
 * Fills the outer activity's track info fields from a TrackInfo lookup and the item's own title
 * and description, then refreshes the views and shows dialog 2. Dialog 3 is removed first.
 */
package com.melbetor.ringtones_2019;

final class TrackInfoDialogCallback implements TrackInfoCallback {

    final Audio519829 outer;
	final AudioItem item;

    TrackInfoDialogCallback(final Audio519829 outer, AudioItem item) {
        this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog. Only artist, album and year are left blank.
		if (ti != null) {
            outer.trackInfoArtist = ti.artist;
            outer.trackInfoAlbum = ti.album;
            outer.trackInfoYear = ti.year;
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
