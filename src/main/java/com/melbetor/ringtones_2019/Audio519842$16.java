/*
 * Receives the result of a metadata lookup for one audio item. On success it shows the track info
 * for that item in the activity; for error codes -3 or -1 it stores the returned html in the
 * activity's lastBadHtml.
 */
package com.melbetor.ringtones_2019;

final class Audio519842$16 implements StreamMetadataTask.Callback {

	Audio519842$16(Audio519842 parentActivityA, AudioItem item) {
		this.parentActivity = parentActivityA;
		this.audioItem = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		parentActivity.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these error codes carry a page worth keeping
		switch (errorCode) {
		case -3:
		case -1:
			parentActivity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
	
	final Audio519842 parentActivity;
	final AudioItem audioItem;
}
