/*
 * Passes a metadata result for one item to the owner's showTrackInfo; on error codes -3 and -1 it
 * keeps the returned html in lastBadHtml.
 */
package com.melbetor.ringtones_2019;

final class TrackPickerListener implements StreamMetadataTask.Callback
{
	final Audio519839 owner;
	final AudioItem item;
	TrackPickerListener(Audio519839 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(TrackMetadata trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}
	@Override
	public final void onError(String html, int error)
	{
		// -3 falls through to the -1 case; any other code does nothing.
		switch (error)
		{
		case -3:
		case -1:
			owner.lastBadHtml = html;
		}
	}
}
