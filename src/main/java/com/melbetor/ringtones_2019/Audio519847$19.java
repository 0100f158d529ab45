/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519847$19 implements Runnable {

	final Audio519847 outer;

	Audio519847$19(Audio519847 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
