/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast saying the track
 * info could not be obtained.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519845$19 implements Runnable
{
    private final Audio519845 activity;

    Audio519845$19(final Audio519845 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
