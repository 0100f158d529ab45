/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast on
 * the activity.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519851$19 implements Runnable {

	final Audio519851 activity;

	Audio519851$19(Audio519851 audio519851) {
		activity = audio519851;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
