/*
 * Forwards the result of a StreamMetadataTask for one AudioItem to Audio519850 and keeps the
 * returned html for some error codes.
 */
package com.melbetor.ringtones_2019;

final class Audio519850$16
  implements StreamMetadataTask.Callback
{
  final Audio519850 owner;
  final AudioItem item;
  
  Audio519850$16(Audio519850 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata metadata)
  {
    owner.onTrackInfoLoaded(item, metadata);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    if ((code != -3) && (code != -1)) {
      return;
    }
    owner.lastBadHtml = html;
  }
}
