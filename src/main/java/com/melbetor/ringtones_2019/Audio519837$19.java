package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519837$19
    implements Runnable
{
    final Audio519837 this$0;

    Audio519837$19(Audio519837 audio519837)
    {
        this$0 = audio519837;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
