/*
 * Delivers the result of a stream metadata lookup for one AudioItem to Audio519829.showTrackInfo.
 * On an error it only records the failing URL in outer.lastBadUrl, and only for some codes.
 */
package com.melbetor.ringtones_2019;

final class ShowTrackInfoCallback implements StreamMetadataTask.Callback {

    final Audio519829 outer;
	final AudioItem item;

    ShowTrackInfoCallback(final Audio519829 outer, AudioItem item) {
        this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
        outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String trackUrl, int errorCode) {
		// Only these error codes mark the URL as bad.
		switch(errorCode) {
		case -3:
		case -1:
			outer.lastBadUrl = trackUrl;
			break;
		}
	}

}
