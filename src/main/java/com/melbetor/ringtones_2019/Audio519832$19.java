/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long Toast over the activity.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519832$19
		implements Runnable
{
	final Audio519832 activity;

	Audio519832$19(Audio519832 audio)
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
