/*
 * Binds the activity and one AudioItem so that metadata results are handed to showTrackInfo for
 * that item.
 */
package com.melbetor.ringtones_2019;

/**
 * Reports results from StreamMetadataTask back to the activity for one item.
 */
final class TrackInfoTaskListener implements StreamMetadataTask.Callback {
	
	final Audio519830 activity; 
	final AudioItem  item;
	
	TrackInfoTaskListener(Audio519830 audio, AudioItem item) {
		super();
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public void onResult(TrackMetadata i) {
		this.activity.showTrackInfo(item, i);
	}
	
	/**
	 * Codes -3 and -1 store the track string in activity.lastBadHtml; any other code is ignored.
	 */
	@Override
	public void onError(String track, int msg) {
		switch (msg) {
			case -3: 
			case -1: 
				activity.lastBadHtml = track;
				break;
		}
				
	}
}
