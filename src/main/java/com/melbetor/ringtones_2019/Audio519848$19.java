/*
 * Posted as a failure path: removes dialog 3 and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519848$19 implements Runnable {

    final Audio519848 activity;

    Audio519848$19(Audio519848 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
