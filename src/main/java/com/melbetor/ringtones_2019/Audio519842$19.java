/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519842$19 implements Runnable {
	
	Audio519842$19(Audio519842 mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public final void run() {
		mainActivity.removeDialog(3);
		Toast.makeText(mainActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio519842 mainActivity;
}
