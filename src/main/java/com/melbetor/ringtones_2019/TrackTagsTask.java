package com.melbetor.ringtones_2019;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Base of AssetInfoTask and MetadataTask: reads the tags of a track with MediaMetadataRetriever.
 * The callback gets null when the tags cannot be read.
 */
abstract class TrackTagsTask<P> extends TrackInfoTask<P, TrackInfo> {
    private final TrackInfoCallback callback;

    TrackTagsTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the track; a RuntimeException means it cannot be read. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source);

    @Override
    protected TrackInfo doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
