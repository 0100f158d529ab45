package com.melbetor.ringtones_2019;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch what the track-info dialog shows. The screens keep the
 * running task under this type so they can cancel it whichever kind it is. Results reach the
 * callbacks in onPostExecute, on the main thread, and never after the task was cancelled.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
