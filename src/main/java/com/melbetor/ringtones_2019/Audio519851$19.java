package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519851$19 implements Runnable {

	final Audio519851 this$0;

	Audio519851$19(Audio519851 audio519851) {
		this$0 = audio519851;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure with a long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
