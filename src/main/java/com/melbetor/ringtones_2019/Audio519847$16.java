package com.melbetor.ringtones_2019;

/**
 * Ties an AudioItem to the outer activity for the stream metadata task.
 */
final class Audio519847$16 implements StreamMetadataTask.Callback {

	final Audio519847 outer; final AudioItem item;

	Audio519847$16(Audio519847 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata download) {
		outer.showTrackInfo(item, download);
	}

	@Override
	public final void onError(String body, int code) {
		// Only the bodies for codes -3 and -1 are kept
		switch (code) {
		case -3:
		case -1:
			// Each such body overwrites the previous one; other codes leave it unchanged.
			outer.lastBadHtml = body;
			break;
		}
	}
}
