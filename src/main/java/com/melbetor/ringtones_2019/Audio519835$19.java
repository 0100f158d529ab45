/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * outer object as the toast's context.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519835$19
	implements Runnable
{
	final Audio519835 outer;

	Audio519835$19(Audio519835 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
