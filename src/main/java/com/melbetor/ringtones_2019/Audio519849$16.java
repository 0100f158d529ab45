/*
 * Routes the outcome of a metadata lookup for one audio item back to the activity that started it.
 */
package com.melbetor.ringtones_2019;

final class Audio519849$16 implements StreamMetadataTask.Callback {

	private final Audio519849 outer;
	private final AudioItem item;

	Audio519849$16(Audio519849 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata result) {// show results
		outer.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String html, int resId) {// handle failure
		// Only codes -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
		switch (resId) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}
}
