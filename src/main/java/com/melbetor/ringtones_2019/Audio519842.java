/*
 * Playlist screen backed by Audio519842_PlaylistManager: every query hook forwards to one static
 * manager call, handing over this activity where one is taken, and each factory builds a new
 * helper for one item's track info or its failure.
 */
package com.melbetor.ringtones_2019;

/**
 * Playlist screen 519842, on PlaylistScreen, with its manager Audio519842_PlaylistManager; its track
 * info comes through Audio519842$16..$19.
 */
public class Audio519842 extends PlaylistScreen {
    public Audio519842() {
        super("Audio519842", "Audio519842/playlist_959208_828914_519842", Audio519842_PlaylistManager.class,
            R.string.Audio519842_activity_title, R.array.Audio519842_track_files, R.array.Audio519842_track_titles,
            R.array.Audio519842_track_descriptions, R.array.Audio519842_track_types, R.layout.audio_list_row_audio519842);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Kept as the manager's current playlist through static calls, so every instance of this
        // screen reads the same one.
        return Audio519842_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio519842_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Loading answers from isLoadingOrExpanding and saving from isSavingOrExpanding, while
        // isManagerExpanding asks isExpanding alone.
        return Audio519842_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio519842_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio519842_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // Status comes from getStatus with this activity, not from readStatus.
        return Audio519842_PlaylistManager.getStatus(this);
    }

    @Override
    StreamMetadataTask.Callback newStreamInfoCallback(AudioItem item) {
        return new Audio519842$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio519842$17(this, item);
    }

    @Override
    Runnable newEmptyTrackInfoRunnable(AudioItem item) {
        return new Audio519842$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio519842$19(this);
    }
}
