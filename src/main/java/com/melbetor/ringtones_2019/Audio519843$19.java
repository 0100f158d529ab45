package com.melbetor.ringtones_2019;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
final class Audio519843$19 implements Runnable {
  final Audio519843 audio;

  Audio519843$19(Audio519843 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
