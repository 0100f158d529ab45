package com.melbetor.ringtones_2019;

/**
 * Passes the downloaded result, together with the item, to the outer object.
 */
final class ShowTrackInfoCallback implements RemoteTrackInfoTask.Callback {

    final Audio519829 outer;
	final AudioItem item;

    ShowTrackInfoCallback(final Audio519829 outer, AudioItem item) {
        this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
        Audio519829.access$3300(outer, item, result);
	}

	@Override
	public final void onFailed(String trackUrl, int errorCode) {
		// Only these error codes mark the URL as bad.
		switch(errorCode) {
		case -3:
		case -1:
			outer.lastBadUrl = trackUrl;
			break;
		}
	}

}
