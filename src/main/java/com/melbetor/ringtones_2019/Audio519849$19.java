/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519849$19 implements Runnable {

	private final Audio519849 outer;

	Audio519849$19(Audio519849 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
