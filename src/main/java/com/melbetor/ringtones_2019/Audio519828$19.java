/*
 * Removes dialog 3 on the owning Audio519828 and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519828$19 implements Runnable {
    final Audio519828 audio;

    Audio519828$19(Audio519828 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
