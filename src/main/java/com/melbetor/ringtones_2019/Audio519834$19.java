/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519834$19 implements Runnable {
    final Audio519834 audio;

    Audio519834$19(Audio519834 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
