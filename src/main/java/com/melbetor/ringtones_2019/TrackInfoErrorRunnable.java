/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched. outer serves
 * as the Toast context.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio519829 outer;

    TrackInfoErrorRunnable(final Audio519829 outer) {
        this.outer = outer;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG); 
		toast.show();
	}

}
