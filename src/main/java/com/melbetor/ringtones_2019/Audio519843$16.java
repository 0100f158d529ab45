/*
 * Forwards a metadata task's result to Audio519843 to show track info. On error, it stores the
 * error page only for result codes -3 and -1 and ignores all other codes.
 */
package com.melbetor.ringtones_2019;

final class Audio519843$16 implements StreamMetadataTask.Callback {
  final Audio519843 audio;
  final AudioItem item;

  Audio519843$16(Audio519843 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata result) {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String errorPage, int resultCode) {
    switch (resultCode) {
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastErrorPage = errorPage;
  }
}
