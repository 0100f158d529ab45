package com.melbetor.ringtones_2019;

final class Audio519843$16 implements RemoteTrackInfoTask.Callback {
  final Audio519843 audio;
  final AudioItem item;

  Audio519843$16(Audio519843 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(DownloadResult result) {
    Audio519843.access$3300(this.audio, this.item, result);
  }

  @Override
  public final void onDialogResult(String errorPage, int resultCode) {
    // Only result codes -3 and -1 fall through to record the error page; all others return early.
    switch (resultCode) {
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastErrorPage = errorPage;
  }
}
