package com.melbetor.ringtones_2019;

/**
 * Receives the tags read by AssetInfoTask or MetadataTask, on the main thread. The info is null
 * when the tags could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
