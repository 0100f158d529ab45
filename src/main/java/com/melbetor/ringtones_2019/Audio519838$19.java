/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519838$19 implements Runnable {
    final Audio519838 activity;

    Audio519838$19(Audio519838 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
