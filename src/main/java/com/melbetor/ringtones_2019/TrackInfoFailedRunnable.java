/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	
	final Audio519830 activity;
	
	TrackInfoFailedRunnable(Audio519830 audio) {
		super();
		this.activity = audio;
	}
	
	@Override
	public void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
