/*
 * Runnable that fills the activity's track-info fields from an AudioItem alone: title and
 * description come from the item, and artist, album, year and shoutcast are blanked. It then
 * refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.melbetor.ringtones_2019;

final class Audio519830$18 implements Runnable {
	
	final Audio519830 activity;
	final AudioItem item;
	
	Audio519830$18(Audio519830 audio, AudioItem item) {
		super();
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		// Here the dialog is prepared before the fields are assigned, the reverse of the order in
		// TrackInfoCallbackImpl.
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
