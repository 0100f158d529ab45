package com.melbetor.ringtones_2019;

final class Audio519828$16 implements RemoteTrackInfoTask.Callback {
    final Audio519828 audio;
    final AudioItem item;

    Audio519828$16(Audio519828 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.melbetor.ringtones_2019.RemoteTrackInfoTask.Callback
    public final void onResult(DownloadResult downloadResult) {
        // Passes the activity, item and result on unchanged.
        Audio519828.access$3300(audio, item, downloadResult);
    }

    @Override // com.melbetor.ringtones_2019.RemoteTrackInfoTask.Callback
    public final void onError(String html, int errorCode) {
        // The HTML is kept only for these two codes. All other codes are dropped.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
