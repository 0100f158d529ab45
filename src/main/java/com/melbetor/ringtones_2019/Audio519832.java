/*
 * Playlist screen backed by Audio519832_PlaylistManager: query hooks forward to its static calls,
 * handing over this activity where one is taken, and each factory wraps the item or this screen in
 * a new helper.
 */
package com.melbetor.ringtones_2019;

/**
 * Playlist screen 519832, on PlaylistScreen, with its manager Audio519832_PlaylistManager; its track
 * info comes through Audio519832$16..$19.
 */
public class Audio519832 extends PlaylistScreen {
    public Audio519832() {
        super("Audio519832", "Audio519832/playlist_959208_828914_519832", Audio519832_PlaylistManager.class,
            R.string.Audio519832_activity_title, R.array.Audio519832_track_files, R.array.Audio519832_track_titles,
            R.array.Audio519832_track_descriptions, R.array.Audio519832_track_types, R.layout.audio_list_row_audio519832);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Kept as the manager's last playlist, read and replaced through static calls, so every
        // instance of this screen gets the same one.
        return Audio519832_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio519832_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Loading and saving use plain isLoading and isSaving, while some other screens ask
        // isLoadingOrExpanding and isSavingOrExpanding.
        return Audio519832_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio519832_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio519832_PlaylistManager.isSaving(this);
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // Status comes from readStatus with this activity, not from getStatus.
        return Audio519832_PlaylistManager.readStatus(this);
    }

    @Override
    StreamMetadataTask.Callback newStreamInfoCallback(AudioItem item) {
        return new Audio519832$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio519832$17(this, item);
    }

    @Override
    Runnable newEmptyTrackInfoRunnable(AudioItem item) {
        return new Audio519832$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio519832$19(this);
    }
}
