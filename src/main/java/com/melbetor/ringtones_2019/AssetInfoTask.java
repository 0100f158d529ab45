package com.melbetor.ringtones_2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packaged as an asset. Execute it with the asset's file descriptor,
 * which the task closes once the retriever has it.
 */
final class AssetInfoTask extends TrackTagsTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed as far as the task is concerned.
            }
        }
    }
}
