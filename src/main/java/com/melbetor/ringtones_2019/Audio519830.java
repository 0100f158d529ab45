/*
 * Playlist screen whose state lives with Audio519830_PlaylistManager: each query hook forwards to
 * a static manager call, passing this activity where one is taken, and each factory builds a fresh
 * helper for one item's track info.
 */
package com.melbetor.ringtones_2019;

/**
 * Playlist screen 519830, on PlaylistScreen, with its manager Audio519830_PlaylistManager; its track
 * info comes through TrackInfoTaskListener, TrackInfoCallbackImpl, Audio519830$18 and
 * TrackInfoFailedRunnable.
 */
public class Audio519830 extends PlaylistScreen {
    public Audio519830() {
        super("Audio519830", "Audio519830/playlist_959208_828914_519830", Audio519830_PlaylistManager.class,
            R.string.Audio519830_activity_title, R.array.Audio519830_track_files, R.array.Audio519830_track_titles,
            R.array.Audio519830_track_descriptions, R.array.Audio519830_track_types, R.layout.audio_list_row_audio519830);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Read and written through static calls, so every instance of this screen gets the same
        // playlist from the manager class.
        return Audio519830_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio519830_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Loading and saving come from the manager's plain isLoading and isSaving, with expansion
        // asked by its own hook.
        return Audio519830_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio519830_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio519830_PlaylistManager.isSaving(this);
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio519830_PlaylistManager.getStatus(this);
    }

    @Override
    StreamMetadataTask.Callback newStreamInfoCallback(AudioItem item) {
        return new TrackInfoTaskListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoCallbackImpl(this, item);
    }

    @Override
    Runnable newEmptyTrackInfoRunnable(AudioItem item) {
        // The runnable removes dialog 3, clears the old info and opens dialog 2 with only the
        // item's title and description, every remote field empty.
        return new Audio519830$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new TrackInfoFailedRunnable(this);
    }
}
