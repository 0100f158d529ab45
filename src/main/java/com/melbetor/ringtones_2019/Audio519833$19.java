/*
 * Removes dialog 3 and shows a long toast, using audio as the context, saying that the track info
 * could not be fetched.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519833$19 implements Runnable {
    private final Audio519833 audio;

    Audio519833$19(final Audio519833 audio) {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
