/*
 * Callback that shows the track-info dialog for one AudioItem once TrackInfo arrives. Title and
 * description always come from the item, and the shoutcast field is always blank.
 */
package com.melbetor.ringtones_2019;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	
	final Audio519830 activity;
	final AudioItem item;
	
	TrackInfoCallbackImpl(Audio519830 audio, AudioItem item) {
		super();
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo i) {	
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left blank.
		if (i != null) {
			this.activity.trackInfoArtist = i.artist;
			this.activity.trackInfoAlbum = i.album;
			this.activity.trackInfoYear = i.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		// Prepared only after the fields are set and the views refreshed.
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
