/*
 * A StreamMetadataTask callback for one AudioItem: a result goes to activity.showTrackInfo, and
 * error codes -1 and -3 store the url in lastBadHtml, while other codes are ignored.
 */
package com.melbetor.ringtones_2019;

final class Audio519832$16
		implements StreamMetadataTask.Callback
{
	final Audio519832 activity;
	final AudioItem item;

	Audio519832$16(Audio519832 audio, AudioItem item)
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata info)
	{
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
			case -1:
			case -3:
				activity.lastBadHtml = url;
				return;
		}
	}
}
