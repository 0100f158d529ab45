/*
 * Receives the outcome of a stream metadata lookup for one item. A result is shown through the
 * owning Audio519836, some error data is kept in its lastBadHtml, and other errors are ignored.
 */
package com.melbetor.ringtones_2019;

final class Audio519836$16 implements StreamMetadataTask.Callback
{
  
  
  
  @Override
  public final void onResult(TrackMetadata data)
  {
    audio.showTrackInfo(item, data);
  }



  @Override
  public final void onError(String data, int reasonId)
  {
    // Only reason codes -3 and -1 keep the returned data.
    if ((reasonId == -3) ||
        (reasonId == -1))
    {
      audio.lastBadHtml = data;
    }
  }
  
  
  
  Audio519836$16(Audio519836 audio, AudioItem item) 
  {
    this.audio = audio;
    this.item = item;
  }
  

  
  final Audio519836 audio;
  final AudioItem item;
  
}
