/*
 * Playlist screen backed by Audio519839_PlaylistManager: each query hook forwards to a static
 * manager call with this activity where one is taken, and each factory returns a new named helper
 * for one item's track info or its failure.
 */
package com.melbetor.ringtones_2019;

/**
 * Playlist screen 519839, on PlaylistScreen, with its manager Audio519839_PlaylistManager; its track
 * info comes through TrackPickerListener, TrackInfoLoadedCallback, ShowEmptyTrackInfoRunnable and
 * ShowTrackInfoErrorRunnable.
 */
public class Audio519839 extends PlaylistScreen {
    public Audio519839() {
        super("Audio519839", "Audio519839/playlist_959208_828914_519839", Audio519839_PlaylistManager.class,
            R.string.Audio519839_activity_title, R.array.Audio519839_track_files, R.array.Audio519839_track_titles,
            R.array.Audio519839_track_descriptions, R.array.Audio519839_track_types, R.layout.audio_list_row_audio519839);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Kept as the manager's shared playlist through static calls, so every instance of this
        // screen reads the same one.
        return Audio519839_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio519839_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Loading answers from isLoadingOrExpanding and saving from isSavingOrExpanding;
        // isManagerExpanding asks isExpanding alone.
        return Audio519839_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio519839_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio519839_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio519839_PlaylistManager.getStatus(this);
    }

    @Override
    StreamMetadataTask.Callback newStreamInfoCallback(AudioItem item) {
        return new TrackPickerListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        // Each request gets a new callback tied to this screen and the item; AssetInfoTask reports
        // to a TrackInfoCallback with null when the tags cannot be read.
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable newEmptyTrackInfoRunnable(AudioItem item) {
        return new ShowEmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new ShowTrackInfoErrorRunnable(this);
    }
}
