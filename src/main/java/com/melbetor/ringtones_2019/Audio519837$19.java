/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519837$19
    implements Runnable
{
    final Audio519837 activity;

    Audio519837$19(Audio519837 audio519837)
    {
        activity = audio519837;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
