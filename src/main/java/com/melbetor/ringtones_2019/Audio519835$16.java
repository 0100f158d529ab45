/*
 * Forwards a stream-metadata result for one item to the outer Audio519835's showTrackInfo; for
 * error codes -3 and -1 it stores the returned HTML in lastBadHtml and ignores any other code.
 */
package com.melbetor.ringtones_2019;

final class Audio519835$16 implements StreamMetadataTask.Callback
{
	final Audio519835 outer;
	final AudioItem item;

	Audio519835$16(Audio519835 outer, AudioItem audioItem)
	{
		this.outer = outer;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata track) {
		outer.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String html, int which) {
		switch (which) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}

}
