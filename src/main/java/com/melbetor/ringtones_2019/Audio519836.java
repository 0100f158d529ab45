/*
 * Playlist screen backed by Audio519836_PlaylistManager: every query hook forwards to one static
 * manager call, and each factory builds a new helper for one item's track info or for its failure.
 */
package com.melbetor.ringtones_2019;

/**
 * Playlist screen 519836, on PlaylistScreen, with its manager Audio519836_PlaylistManager; its track
 * info comes through Audio519836$16..$19.
 */
public class Audio519836 extends PlaylistScreen {
    public Audio519836() {
        super("Audio519836", "Audio519836/playlist_959208_828914_519836", Audio519836_PlaylistManager.class,
            R.string.Audio519836_activity_title, R.array.Audio519836_track_files, R.array.Audio519836_track_titles,
            R.array.Audio519836_track_descriptions, R.array.Audio519836_track_types, R.layout.audio_list_row_audio519836);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Kept as the manager's last playlist through static calls, so each instance of this
        // screen reads the same one.
        return Audio519836_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio519836_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Loading answers from isLoadingOrExpanding and saving from isSavingOrExpanding, while
        // isManagerExpanding asks isExpanding alone.
        return Audio519836_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio519836_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio519836_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // Status comes from readStatus, given this activity.
        return Audio519836_PlaylistManager.readStatus(this);
    }

    @Override
    StreamMetadataTask.Callback newStreamInfoCallback(AudioItem item) {
        // A new callback per request, bound to this screen and the item.
        return new Audio519836$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio519836$17(this, item);
    }

    @Override
    Runnable newEmptyTrackInfoRunnable(AudioItem item) {
        return new Audio519836$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio519836$19(this);
    }
}
