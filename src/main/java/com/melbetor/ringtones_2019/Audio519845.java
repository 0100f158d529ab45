/*
 * Shows one playlist of audio tracks in a RecyclerView above a player bar, and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents while following its
 * local broadcasts. The playlist is either built at once from four resource arrays or loaded,
 * expanded and saved through Audio519845_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. A long press on a track offers setting it as ringtone,
 * notification or alarm sound, sharing it, or showing its info. Setting a sound first passes a
 * write-settings step and then a storage-permission step, with the chosen type and row kept in two
 * pending fields between callbacks. Shuffle and repeat modes are stored in shared preferences and
 * pushed to both the activity's list and the service's list. The service binding and the three
 * receivers are set up in onStart and released in onStop.
 */
package com.melbetor.ringtones_2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio519845 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable is its
     * only user here.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts at -1, meaning unset; onCreate fills it from AppInfo.getAppNameResId, and it is then
     * passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null until playerConnection delivers the service; most player actions check it first and do
     * nothing while it is null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track arrays must be expanded by the playlist manager; it decides whether
     * onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; whichever of the connection
     * callback or refreshTrackList first sees both a playlist and the service consumes it and
     * clears it.
     */
    private boolean playOnStart;
    private boolean retainingInstance;
    private int toolbarColor;
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu exists; onCreateOptionsMenu replays
     * it once refreshItem is found, and it is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * The list shown by the adapter; after binding it can be the very object the service holds, so
     * both then share one current index and playback state.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheSession pendingCacheOperation;
    /**
     * The context-menu action type (1 ringtone, 2 notification, 3 alarm) waiting for a permission
     * step, or -1 when none is pending; it survives the round trip to system settings and the
     * permission prompt.
     */
    private int pendingPermissionType = -1;
    /**
     * Row index paired with pendingPermissionType; both are reset to -1 together once a step
     * fails, is refused or has run.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the last one
     * instead of adding another toast.
     */
    private Toast toast = null;
    private int iconColor = 0xDFFFFFFF;
    private int activeIconColor = 0xDFFFFFFF;
    private boolean bindingService = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by progressBlinker on each tick so the current-time text alternates between shown
     * and hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; dialog work is posted here.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra on first creation, -1 when none;
     * it takes precedence over playOnStart and is cleared once checked.
     */
    private int autoPlayTrack = -1;
    /**
     * Volatile so a write made on another thread is seen by the reads in isNewUrl; it is saved and
     * restored under the LastBad7Html key.
     */
    volatile String lastCheckedUrl;
    /**
     * True while the track info dialog is open; saved across recreation and cleared by the
     * dialog's OK button and cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * The info fields below are filled by applyTrackMetadata, saved in onSaveInstanceState,
     * restored in onCreate and copied into the dialog by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState while the dialog is open
     * and reapplied after layout in onPrepareDialog; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; onPrepareDialog reads it for the progress dialog, and a
     * saved non-null value makes onCreate treat track info as still pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text given to setTrackTitle, saved across recreation; several paths compare it with the
     * no_track string to tell an empty title bar from a real track title.
     */
    private String statusText;

    /**
     * Handles the player binding: stores the service, refreshes the bar, reconciles the service's
     * playlist with ours and then applies any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; its get() result is checked against
            // null below before use.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the bar first reflects whatever the
            // service was already doing.
            updatePlayerUi();

            if (audioService != null) {
                // When the service is paused on this activity's list, the time text resumes
                // blinking as it does after a Paused broadcast.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, is given ours, starting from position 0
                // and without auto-resume.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                else if (playlist.isSamePlaylist(serviceList)) {
                    // Adopts the service's own list object so the activity and service share one
                    // current index and state, and points the adapter at it too.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Auto-play may interrupt a stopped service, or a paused one that holds another
                // list; a service paused on this same list is left alone so the user's paused
                // track is kept.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The track is cleared whether or not it played, so a later reconnect does not
                // start it again; playOnStart is dropped too because autoPlayTrack wins.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnStart = false;
                } else if (playOnStart) {
                    if (canAutoPlay) playTrack(0);
                    playOnStart = false;
                }
            }

            // Icons follow the saved preferences rather than the service's modes.
            updateShuffleIcon(getSavedPlaylistMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio519845_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCacheOperation = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible; stopProgressBlink
     * stops it and makes the view visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for its position once a second and writes it to the seek bar and time
     * text; position -1 is written as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String timeString = TimeFormatter.format(position);
                setCurrentTimeText(timeString);
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Reschedules itself while playing, so the loop ends by itself on pause or stop;
            // updatePlayerUi posts it again when playback is running.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio519845_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from requestWriteSettingsPermission; if the user came back without
        // granting write access the pending request is dropped, otherwise it moves on to the
        // storage-permission step with the saved type and row.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }

            else {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
            }
        }
        // The base class still sees every result after the branch above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();

        // Play hands this activity's list to the service before asking it to play, so it switches
        // the service to this list; the index sent is the list's current index, or 0 when there is
        // no list.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (viewId == R.id.prev) {
            // When the service is playing this list it moves the track itself; otherwise just the
            // local cursor moves and the rows are redrawn, and with no list a toast is shown.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else  if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, reading the stored mode rather than the
            // list's own field.
            Playlist.ShuffleMode mode = getSavedPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } break;
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } break;
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                } break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position so onContextItemSelected can find the track
        // again, and its group id names the action: 1 ringtone, 2 notification, 3 alarm, 4 share,
        // 6 track info.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                // A row whose item is null gets a generic header and no track info entry, but the
                // sound and share entries are still offered.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // The ringtone entry also needs a telephony-capable device; see hasTelephony.
                if (ringtoneEnabled && hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Named preference file holding the shuffle and repeat modes; savePlaybackState and
     * refreshTrackList use the activity's own getPreferences file instead, so the two sets of keys
     * never mix.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melbetor.ringtones_2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF through the default; a stored name must match a RepeatMode constant
     * or valueOf throws IllegalArgumentException. The playlist and service fallbacks apply when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getSavedRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row for refreshTrackList to scroll back to, plus the list's
     * playback state and current index; commit writes synchronously before onPause or the refresh
     * action continues.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION arrives when no row is fully visible, for example with an empty list, and is
        // stored as row 0.
        if (position == RecyclerView.NO_POSITION)
            position = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The test most UI paths use for whether the service is playing this activity's list; false
     * while the service or the list is missing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu, and the group id below picks
        // the action.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        boolean trackEvent = false;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound types 1 to 3 need write access to system settings before storage permission;
            // without it the settings prompt runs first and the flow later resumes in
            // onActivityResult.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
            } break;
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
            } break;
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
            } break;
            // Shares the track's listening text as plain text; if that text comes back empty, the
            // app name is used instead.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String nowPlayingText = buildNowPlayingText(track);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
            } break;

            // Records the item and opens progress dialog 3; onPrepareDialog for id 3 then starts
            // the fetch that fills the info dialog.
            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.trackType.isLive();

                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
            } break;

            // Builds a play intent for this row and wraps it, with a pending reload of the saved
            // playlist JSON, in a PendingIntent handed to the cache service as the autoplay intent
            // of a download.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.trackType.isLive()) {
                        // Fresh request codes keep separate PendingIntents apart, because the
                        // system treats intents that differ only in extras as the same one and
                        // would reuse the old PendingIntent.
                        int pendingIndex = IdGenerator.next();
                        Playlist myPlaylist = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.melbetor.ringtones_2019.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);

                        if (myPlaylist != null)
                            playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_ID", myPlaylist.ownerClassName);
                        playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_MANAGER_PREFIX", Audio519845_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.melbetor.ringtones_2019.extra.TITLE", title);

                        Intent loadIntent = Audio519845_PlaylistManager.createLoadIntent(this, "Audio519845_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingIndex, playIntent, 0);

                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // When the cache service is bound it is called directly; otherwise the
                            // same download is requested by starting the service with a DOWNLOAD
                            // intent carrying the URL and autoplay flag.
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true, pendingPlayIntent);
                            }
                            else {
                                Intent intent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", track.url);
                                intent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", true);
                                intent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                            trackEvent = true;
                        }
                    }
                }
            } break;
            // Downloads a downloadable, non-live track without playing it.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.trackType.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(track.url);
                        }
                        else {
                            Intent intent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", track.url);
                            intent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            } break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                        cacheService.cancelDownload(track.url);
                }
            } break;
            // Both groups simply play the row, as a tap does.
            case 14:
            case 15: {
                playTrack(position);
                trackEvent = true;
            } break;
            // Pauses just when the row is the current track of the list the service holds;
            // startPosition and auto-resume are reset first.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            } break;
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            } break;
            // Restarts a track: the current track of the service's list is seeked to 0 and its
            // stored progress reset; for any other row just the stored progress is reset, and the
            // rows are redrawn if either happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            // Deletes the cached file through the bound service, or by starting it with a DELETE
            // intent when unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(track.url);
                        }
                        else {
                            Intent intent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", track.url);
                            startService(intent);
                        }
                    }
                }
            } break;

            // Groups not listed here go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            String event = getAnalyticsEventName();
            String category = getActivityTitleForAnalytics();
        }

        // Handled groups report the item consumed even when a check above made them do nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All service and playlist-manager broadcasts this activity follows are local ones,
        // registered through this manager in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio519845_activity_title);

        // The player controls are inflated from a stub into music_controls before any of their
        // buttons are looked up below.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its root's own id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need this activity as click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Fixed size lets the RecyclerView skip relayout when the adapter's contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getAppNameResId(this);

        boolean trackInfoPending = false;
        // A restored open dialog or a restored pending item both count as track info still
        // pending, which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the bar title saved in onSaveInstanceState so it survives rotation.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean isFromNotification = false;
        if (intent != null) {
            // Read only on first creation, so a rotation does not start the same track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // On screen rotate, keep same start state as when app started
        playOnStart = savedInstanceState == null && !isFromNotification;

        // When the playlist manager is not already loading, the playlist source is chosen now;
        // otherwise the running load will answer by broadcast.
        if (!Audio519845_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio519845_track_types,
                    R.array.Audio519845_track_files);

            if (playlistExpandable) {
                boolean shouldExpand = showingTrackInfo || trackInfoPending;
                needRefreshAction = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; while track info is showing or
                // pending the age limit passed to the manager is 0 instead.
                long maxAgeMillis = shouldExpand ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable list is built synchronously from the resource arrays with the
                // saved modes and this class as owner, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio519845/playlist_959208_828914_519845";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio519845_track_files, R.array.Audio519845_track_titles, R.array.Audio519845_track_descriptions, R.array.Audio519845_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedPlaylistMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }

        }
        else {
            // A load already in progress is left alone; a fresh start still works out whether the
            // list is expandable so the refresh item appears, and the spinner starts if the
            // manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio519845_track_types, R.array.Audio519845_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio519845_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the track info dialog (id 2) and the progress dialog shown
     * while track info is being retrieved (id 3).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog, so content is
        // filled in onPrepareDialog, not here.
        switch (id) {

            case 2: {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick (DialogInterface dialog,int which){
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch, forgets the item and removes the dialog, so
                        // the next showDialog(3) builds it again and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists while the list is expandable; a spinner requested before the
        // menu existed is applied now that refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Saved state was already written before destruction, so a recreated activity restarts the
        // fetch from the saved pending item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean result;

        int id = item.getItemId();

        switch (id) {
            // Refresh first saves the scroll position and playback state, then re-expands the
            // playlist and starts the spinner.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                String event = getAnalyticsEventName();
                String category = getActivityTitleForAnalytics();

                result = true;
            } break;

            // The shuffle options still fall through to the base class because result stays false.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = false;
            } break;

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = false;
            } break;

            // Repeat options count as handled when a playlist exists; without one they go to the
            // base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                else
                    result = false;
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                else
                    result = false;
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                else
                    result = false;
            } break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
            } break;

            case R.id.share: {
                String nowplayingText = "";
                // With a prepared service the text is the listening string around its now-playing
                // text, skipped when that equals no_track, then the item's URL after a space if
                // the item allows sharing it; otherwise the local current item is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                        nowplayingText = getString(R.string.listening_to, title);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.shouldShareUrl()) {
                        if (nowplayingText.length() > 0)
                            nowplayingText += " ";
                        nowplayingText += current.url;
                    }
                }
                else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        nowplayingText = buildNowPlayingText(item2);
                    }
                }

                // With nothing found the app name is shared instead.
                if (nowplayingText.length() == 0)
                    nowplayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowplayingText);
                startActivity(intent);
                result = true;
            } break;

            default: {
                result = false;
            } break;
        }

        // Unhandled items, and the shuffle options, are passed to the base class.
        return result == true ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are stored on every pause so refreshTrackList can
        // restore them later.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so dialog 2 is refilled from the fields and dialog 3 starts a
        // new fetch each time it is shown.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each optional section of the info dialog shows its heading, divider line and text
            // when the value is non-empty and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would be clamped to the empty height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }

        else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            // Without a pending item no fetch starts; a callback is posted to the handler and the
            // method returns.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio519845$19(this));
                }
                return;
            }

            // Live streams are queried only when their URL differs from lastCheckedUrl; otherwise
            // the dialog opens at once with empty metadata.
            if (item.trackType.isLive()) {
                if (isNewUrl(item.url)) {
                    pendingTrackInfoItem = item;
                    Audio519845$16 callback = new Audio519845$16(this, item);
                    StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                    // The task goes into trackInfoTask so the progress dialog's cancel listener
                    // and onDestroy can cancel it.
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.url});
                }
                else
                    showTrackInfo(item, TrackMetadata.empty());
            }
            else {
                pendingTrackInfoItem = item;

                Audio519845$17 callback = new Audio519845$17(this, item);

                // Asset items are opened under the playlist's folder when it is non-empty; with
                // folder sounds and url a.mp3 the path is sounds/a.mp3, and with no folder it is
                // a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String url = item.url;
                        String folder = (playlist != null) ? playlist.folder : null;

                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException x) {
                        // The asset can't be opened: the task and pending item are cleared and the
                        // info dialog shows the item's title and description only, so the activity
                        // isn't left waiting on a task that never runs.
                        x.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio519845$18(this, item));
                        }
                    }
                }

                else {
                    // Other items are read through a metadata task given the item's URL.
                    MetadataTask metadataTask = new MetadataTask(callback);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{item.url});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the saved shuffle mode each time the menu is
        // shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                int subItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOption = shuffleMenu.findItem(subItemId);
                if (shuffleOption != null)
                    shuffleOption.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem repeatOption = null;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Starts at the off entry, so a mode the switch does not list still checks repeat
                // off.
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        subItemId = R.id.repeat_mode_off;
                    } break;
                    case ALL_TRACKS: {
                        subItemId = R.id.repeat_mode_all;
                    } break;
                    case ONE_TRACK: {
                        subItemId = R.id.repeat_mode_single;
                    } break;
                }
                repeatOption = repeatMenu.findItem(subItemId);
                if (repeatOption != null)
                    repeatOption.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu action type; a grant for 1, 2 or 3 starts the sound setting
        // with ringtone type 1, 2 or 4, the last being the alarm sound.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, 1);
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, 2);
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, 4);
            } break;

            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending fields are cleared whatever the result and for every request code, refused ones
        // included.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists a returning activity re-expands when the manager reports EXPANDED,
        // or reloads with a one-day age limit when it reports SAVED.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio519845_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch is running; onCreate uses its presence to
        // treat track info as still pending.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastCheckedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live while the dialog is open; when it is closed the key is
        // not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type preference is reread each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingService is set before the bind so onStop unbinds even if the connection never
        // completed, and a second onStart does not bind twice.
        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent intent = new Intent("com.melbetor.ringtones_2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once and set back to null in onStop, which lets the next
        // onStart register it again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melbetor.ringtones_2019.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melbetor.ringtones_2019.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melbetor.ringtones_2019.Audio519845.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melbetor.ringtones_2019.Audio519845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melbetor.ringtones_2019.Audio519845.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melbetor.ringtones_2019.Audio519845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melbetor.ringtones_2019.Audio519845.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The bar is redrawn from the current service state, or reset when the service is not yet
        // bound.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are handed to the manager for saving unless it is already saving.
        if (playlistExpandable && !Audio519845_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection finished or is still pending, then clears both flags.
        if (serviceBound || bindingService) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingService = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking stops and the time text is made visible so the view is not left hidden.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so later lookups find them again; updatePlayerUi treats a
        // missing title view as a reason to reset the title.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();

    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // Color values of -1 means it was not set.
        if (swatchColor != -1) {
            // The swatch color becomes the player bar background.
            toolbarColor = swatchColor;
            LinearLayout toolbarContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbarContainer != null)
                toolbarContainer.setBackgroundColor(toolbarColor);
        }
        // A title color of -1 makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when an item in the playlist is tapped.
     */
    @Override
    public void onItemClick(int index) {
        // Negative indices such as RecyclerView.NO_POSITION (-1) are ignored.
        if (index < 0)
            return;

        playTrack(index);

        String event = getAnalyticsEventName();
        String category = getActivityTitleForAnalytics();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's list, so
            // another list's playback does not disturb this screen.
            if (!isPlayingPlaylist())
                return;

            if ("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.melbetor.ringtones_2019.extra.STATE");
                intent.getIntExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets progress to 0:00.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopProgressBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    } break;

                    // Paused shows the play button and starts the time text blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                    } break;

                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                    } break;

                    // onStop may have dropped seekBar, so it is looked up again; the title is
                    // cleared unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    } break;
                }

                // Every state change redraws the rows so the current row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go to the seek bar and time text; without a seek bar they are
                // dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melbetor.ringtones_2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            }

            else if ("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; real text is blanked when the service is stopped and
                // the bar already shows a track title, for example after Stopped cleared it.
                String nowPlayingText = intent.getStringExtra("com.melbetor.ringtones_2019.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }

            else if ("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.melbetor.ringtones_2019.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title bar.
                String errorText = intent.getStringExtra("com.melbetor.ringtones_2019.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melbetor.ringtones_2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melbetor.ringtones_2019.Audio519845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list or
                // holds the list this activity showed so far.
                boolean needsPlaylistReplace = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

                // The new list takes the saved modes, is synced into the service, shown, and saved
                // back so the modes persist with it.
                Playlist newList = Audio519845_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylist();

                    // A service that had no list or held the old one is given the new list from
                    // position 0.
                    if (needsPlaylistReplace) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }

            else if ("com.melbetor.ringtones_2019.Audio519845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy the playlist is expanded from resources instead.
                expandPlaylist();
            }

            else if ("com.melbetor.ringtones_2019.Audio519845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as PLAYLIST_LOADED without the save step, since expansion was
                // requested with SAVE_AFTER_EXPANDING; the spinner stops either way.
                boolean needsPlaylistReplace = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

                Playlist newList = Audio519845_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (needsPlaylistReplace) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }

            else if ("com.melbetor.ringtones_2019.Audio519845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.melbetor.ringtones_2019.Audio519845.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An expanding error stops the spinner; loading and saving errors leave the screen
                // as it is.
                String statusCodeName = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS");
                if (statusCodeName != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeName);
                    switch (statusCode) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the track the service is playing; it reads everything through the activity field, which has
     * to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio519845 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean changed = false;
            // Nothing is checked without both a playlist and a cache service, and the result is
            // then false.
            if (currentList != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder from AudioItem.empty()
                    // stands in for the current item.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each row so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked cached whose file is gone, or whose cache
                                // storage is disabled, loses the flag.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // Reads the state from the record fetched above, so changes made
                                // by the calls just before are not reflected here.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued records start downloading when auto-download is allowed
                                // and the track is downloadable and not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLive())
                                        activity.cacheService.downloadFile(track.url);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched otherwise.
                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState playbackStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        playbackStatus = CacheItem.CacheState.STREAMING;
                                    else
                                        playbackStatus = CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    playbackStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(url, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service bound only the cached-file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled pass does not redraw, and a pass that changed nothing leaves the list
            // alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes ringtone types 1, 2 and 4, not menu types, and throws IllegalArgumentException for
     * anything else.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case 4: {
                id = R.string.alarm_sound;
            } break;
            case 2: {
                id = R.string.notification_sound;
            } break;
            case 1: {
                id = R.string.ringtone;
            } break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(id);
    }

    /**
     * With title Song, artist A and album B the text is Song (A, B), followed by a space and the
     * URL when the item allows sharing it; an untitled item uses its URL alone. The result is
     * wrapped in the listening_to string, with an empty argument for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.shouldShareUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0)
                    text = item.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given age limit; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519845.PlaylistManager.action.LOAD", null, this, Audio519845_PlaylistManager.class);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519845_playlist.json");
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts an empty template carrying the id, saved modes and owner into the manager as its
     * current playlist, then sends the four resource array ids for the manager to fill it; the
     * spinner runs until the EXPANDED or error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519845.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio519845_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio519845/playlist_959208_828914_519845";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedPlaylistMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio519845_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519845_track_files);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519845_track_titles);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519845_track_descriptions);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519845_track_types);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519845_playlist.json");
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519845.PlaylistManager.action.SAVE", null, this, Audio519845_PlaylistManager.class);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519845_playlist.json");
        // The manager saves its current playlist, so this activity's list must be set there before
        // the SAVE intent is sent.
        Audio519845_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A progress bar replaces the refresh icon; with no menu item yet the request is remembered in
     * refreshAnimating.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    /**
     * Clearing the action view restores the refresh icon.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        refreshAnimating = false;
    }

    private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        // The empty metadata object is compared by identity, so just the shared instance from
        // TrackMetadata.empty counts as no data.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty stream title is appended to the item title after a blank line.
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
            // The status line reads online when status is non-zero, followed by lines for current
            // and unique listeners, peak and maximum listeners, and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Task and pending item are cleared at once, while the dialog work is posted to the
        // handler thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens, scrolled to the
                    // top.
                    removeDialog(3);
                    applyTrackMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * The track-info helpers call this once the fetch has ended: the task is no longer pending.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * The track-info helpers call this after filling the fields: the dialog opens at the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The track-info helpers call this before showing dialog 2: no item is waiting for its info,
     * so a recreation does not fetch it again.
     */
    void prepareTrackInfoDialog() {
        pendingTrackInfoItem = null;
    }

    /**
     * A null URL is never new. Otherwise it is new when it differs from the last URL whose
     * status page could not be read.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastCheckedUrl);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True when the cache service is bound, the name is non-empty and a file exists at the
        // path the service gives for it.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * when the service is already playing an equivalent list.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService == null || newList == null)
            return;

        Playlist oldServiceList = audioService.getPlaylist();
        if (oldServiceList != null) {
            // Comparison is prepared before matches is called below.
            Playlist.prepareComparison();
            // Compares against the playlist field, which both callers have already set to the new
            // list; a non-matching service list that is not the same playlist as the new one is
            // left in the service untouched.
            if (!oldServiceList.matches(playlist)) {
                if (!oldServiceList.isSamePlaylist(newList))
                    return;

                // Keeps the old index when it still points at the item the service is playing;
                // otherwise the now-playing item is searched in the new list, first as an item and
                // then by URL.
                int index = oldServiceList.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(oldServiceList.getItem(index), audioService.getCurrentItem())) {
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        index = newList.indexOf(nowPlayingItem);
                        if (index == -1)
                            index = newList.indexOf(nowPlayingItem.url);
                    }
                    else
                        index = -1;
                }

                // An index of -1 or one outside the new list leaves its current index as it is.
                if (newList.isValidIndex(index))
                    newList.setCurrentIndex(index);
            }
            // The new list takes over the service's playback state so the rows draw the right
            // state.
            newList.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newList);
        audioService.startPosition = 0;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        int color;
        // Sequential uses the active color with the plain shuffle icon; shuffle keeps the current
        // icon and uses the normal icon color.
        switch (mode) {
            case SEQUENTIAL: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = activeIconColor;
            } break;
            case SHUFFLE: {
                color = iconColor;
            } break;
            default: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // Entering shuffle reorders this activity's list at once.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service's list gets the mode too, and is reshuffled on its own when there is no
            // local list or its order differs from ours.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist)))
                serviceList.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Persisted so getSavedPlaylistMode and the menus see the new mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view == null)
            return;

        int color;
        switch (mode) {
            // Off and all-tracks use the plain repeat icon, one-track the repeat-one icon; the
            // color is applied at the end.
            case OFF: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = activeIconColor;
            } break;
            case ONE_TRACK: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = iconColor;
            } break;
            case ALL_TRACKS: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = iconColor;
            } break;
            default: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, the service takes the repeat mode through its own setter rather than
        // through its list.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Persisted so getSavedRepeatMode returns it after recreation.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown just while playing this activity's list; exactly one of play and pause is
        // visible.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so this is true.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony; a PHONE_TYPE_NONE device such as a
        // Wi-Fi tablet does not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void playTrack(int index) {
        // The local cursor moves even when playback cannot start below.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Nothing plays when the adapter has no item at that index or the service is unbound.
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) == null || audioService == null)
            return;

        // The service takes this activity's list from position 0 without auto-resume before the
        // play intent is sent.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", index);
        startService(intent);

        // The title view is dropped so the next update finds it again and refreshes its text.
        trackTitleView = null;
        // When unbound the play intent is also used to bind, and the bar updates in
        // onServiceConnected instead of here.
        if (!serviceBound) {
            bindingService = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updatePlayerUi();
    }

    private void startSetRingtone(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, and telephony when type 1, the ringtone, is asked for; each failure shows a
        // toast naming the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.trackType.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service gets the item, the playlist folder for assets and the ringtone type; its
        // results come back as SetRingtoneService broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void applyThemeColors(int swatchTitleColor) {
        // With -1 the primary color of the toolbar theme becomes the icon color; if the theme
        // attribute does not resolve, iconColor keeps its previous value.
        if (swatchTitleColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchTitleColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
                iconColor = swatchTitleColor;
            }
        }
        else
            iconColor = swatchTitleColor;

        // The active color is the theme's secondary color, with the icon color as its fallback
        // argument, and stays equal to iconColor when no theme is found.
        activeIconColor = iconColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
            activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resId), iconColor);

        // Play, pause, previous, next and the time and title texts use the icon color; shuffle and
        // repeat use the active color.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(iconColor);

        TextView curTimeView = (TextView) findViewById(R.id.time_current);
        if (curTimeView != null)
            curTimeView.setTextColor(iconColor);

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(iconColor);
    }

    private void requestStoragePermission(final int ringtoneType, final int index) {
        // Type and row are stored first because every later callback path reads them from the
        // fields.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first; OK starts the system request
            // with the pending type as request code, while negative or cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String s = getString(R.string.file_save_permission_request);

                showConfirmDialog(s,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio519845.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            }
            else {
                // The ringtone type doubles as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else  {
            // With the permission already held the sound is set at once, menu type 3 becoming
            // ringtone type 4, and the pending fields are cleared.
            switch (ringtoneType) {
                case 1: startSetRingtone(index, 1); break;
                case 2: startSetRingtone(index, 2); break;
                case 3: startSetRingtone(index, 4); break;
                default: break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;

        String s = getString(R.string.write_settings_permission_request);
        // OK opens the system write-settings page for this package with request 50, so
        // onActivityResult continues the flow; negative or cancel drops the request.
        showConfirmDialog(s,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melbetor.ringtones_2019"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the text is saved and
        // restored anyway.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTotalTimeText(String title) {
        // Each time-text setter looks its view up once and caches it in a field.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(title);
    }

    private void setCurrentTimeText(final String title) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(title);
    }

    private void stopProgressBlink() {
        // Does nothing until the time view has been found.
        if (progressBlinker == null || currentTimeView == null)
            return;
        progressBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on every call because onStop drops it; without one
        // nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Without the service playing this activity's list the bar is reset: disabled seek bar,
        // 0:00 times, no_track title, play button and redrawn rows.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopProgressBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);
        // An unprepared track shows progress 0; a prepared one sets the seek bar's range to its
        // duration.
        if (!audioService.isPrepared()) {
            seekBar.setProgress(0);
        }
        else {
            seekBar.setMax(audioService.getDuration());
            // The title is refreshed when the view was dropped, no title was set, or the bar reads
            // no_track.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getCurrentPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                String timeString = TimeFormatter.format(position);
                setCurrentTimeText(timeString);
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int length = audioService.getDuration();
            // A duration of -1 is shown as 0:00.
            if (length != -1) {
                String timeString = TimeFormatter.format(length);
                setTotalTimeText(timeString);
            }
            else
                setTotalTimeText("0:00");

            // Restarts the once-a-second progress polling while playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }

        // A new listener replaces the old one; user drags seek the service only while it plays
        // this list, but the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist())
                        audioService.seekTo(progress);
                    String timeString = TimeFormatter.format(progress);
                    setCurrentTimeText(timeString);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio519845));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row stored by savePlaybackState, or row 0 when none was stored.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            boolean match = false;

            if (autoPlayTrack >= 0) {
                match = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts when the service is stopped, or when it is paused on a different
                // playlist. autoPlayTrack is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !match))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }

            else if (playOnStart) {
                // Same auto-play rule as for autoPlayTrack, starting from row 0.
                match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match))
                    playTrack(0);
            }
            else
                return;

            // playOnStart is cleared after either branch, but only once both a playlist and the
            // service were present.
            playOnStart = false;
        }
    }
}
