/*
 * Shows one audio playlist, plays it through a bound AudioService and offers per-track actions:
 * ringtone, notification or alarm sound, sharing, track info and caching. onCreate builds the
 * playlist from resource arrays or asks Audio519829_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver installs the result, syncs the service and refreshes the list adapter.
 * onStart binds the service and registers the local receivers, and onStop undoes both.
 * AudioServiceReceiver mirrors service state into the seek bar, time labels, buttons and title.
 * Shuffle and repeat modes live in shared preferences, and sound-setting carries its request
 * through pendingPermissionType and pendingTrackIndex across permission prompts.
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
import android.media.RingtoneManager;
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
import android.support.v7.app.AlertDialog;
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

import com.melbetor.ringtones_2019.CacheItem.CacheState;
import com.melbetor.ringtones_2019.Playlist.PlaylistSource;
import com.melbetor.ringtones_2019.Playlist.RepeatMode;
import com.melbetor.ringtones_2019.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons, for row clicks and for row context
 * menus, so onClick, onItemClick, onCreateContextMenu and onContextItemSelected all share the
 * fields below.
 */
public class Audio519829 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    private static boolean cacheMenuEnabled = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * The same file name goes into the load, expand and save requests, so an expanded or saved
     * playlist is the one a later load finds.
     */
    private static final String PLAYLIST_FILENAME = "Audio519829_playlist.json";

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Code compares
     * it with the no_track string to decide whether a title may be overwritten, and it is saved as
     * "StatusText" and restored in onCreate.
     */
    private String statusText;
    /**
     * Null until playerConnection connects and set back to null in onDestroy; every use in this
     * class checks it first or sits behind isPlaylistPlaying, which does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled only by cacheConnection. Where it is null, the download and delete actions fall back
     * to starting AudioCacheService with an intent, while cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; the three receivers are registered on it in onStart and unregistered
     * from it in onStop, so both sides must use this same instance.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, which ends its loops through their isCancelled checks.
     */
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    /**
     * Inflated once when dialog 2 is created. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of dialog 2. showTrackInfo writes them, onPrepareDialog
     * reads them, and they are saved and restored so the dialog can be shown again after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. onContextItemSelected sets it before showDialog(3),
     * onPrepareDialog reads it, and it is saved as "GettingTrackInfo"; a restored non-null value
     * marks track info as wanted.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, if any. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from and saved under "LastBad7Html". isNewBadUrl compares a live item's URL with
     * it, and a match makes onPrepareDialog skip the stream fetch and show empty metadata.
     */
    volatile String lastBadUrl;
    /**
     * Result of Playlist.isExpandable for the track types and files arrays. When true the playlist
     * goes through the manager: loaded in onCreate, saved in onStop and reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first finds both a playlist and a service
     * consumes it.
     */
    private boolean shouldAutoStart;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu when refreshNeeded holds, else null; showRefreshAction and
     * hideRefreshAction put or remove a spinner on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it once
     * refreshMenuItem is found. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item survives onCreateOptionsMenu. Set when the playlist is
     * expandable, and saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * -1 means not yet set. onCreate stores AppInfo.getAppNameResId in it, and it is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int defaultTint = -1;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both are the same playlist, after which the two share one object.
     */
    private Playlist playlist;
    private CacheSession serviceDelegate;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no sound request is pending; otherwise 1, 2 or 3 for ringtone, notification or
     * alarm. This and pendingTrackIndex survive the write-settings screen and the permission
     * prompt, and are reset to -1 when a request ends.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the shown
     * text rather than queuing another toast.
     */
    private Toast toast = null;
    /**
     * Starting values for the control tints; applyThemeColors overwrites both. The dim one marks
     * inactive shuffle and repeat indicators.
     */
    private int tintColor = -536870913;
    private int dimTintColor = -536870913;
    /**
     * serviceBound is true between connect and disconnect; serviceBinding is true from the
     * bindService call until onStop. onStart binds only when both are false, and onStop unbinds
     * when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the context menu entries and the handling of their groups in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; showTrackInfo and onPrepareDialog post UI work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to play once playlist and service are ready, taken from the launch intent's
     * "AutoPlayTrack" extra on a fresh start; -1 means none.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Runs on connect to the player service: stores the service, refreshes the controls, restarts
     * the blink for a paused player, aligns the playlists and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Called only after audioService is set, because updatePlayerControls reads the
            // service to decide between the live and the reset state.
            updatePlayerControls();

            // A paused player blinks the time label, so the blink is started here.
            if ((audioService != null) && isPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getState();

                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // A service with no playlist or an empty one gets this activity's playlist. A service
            // already holding the same playlist keeps it, and the activity adopts the service's
            // instance so current index and playback state are shared; the adapter is switched to
            // that instance too.
            if ((playlist != null) && (audioService != null)) {
                Playlist pl = audioService.getPlaylist();

                if ((pl == null) || (pl.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(pl)) {
                    playlist = pl;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }

                // Auto-play may start only when the service is stopped, or is paused on a
                // different playlist. For example, a service paused on this same playlist gives
                // false, so a paused track is not restarted from here.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A pending track takes priority over the plain auto-start. Both flags are cleared
                // even when canAutoPlay is false, so a later reconnect does not try again.
                if (pendingAutoPlayTrack >= 0) {
                    if (canAutoPlay) playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    shouldAutoStart = false;
                }
                else if (shouldAutoStart) {
                    if (canAutoPlay) playTrackAt(0);
                    shouldAutoStart = false;
                }
            }

            // The indicators are drawn from the stored preferences, not from the playlist that was
            // just adopted.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; serviceBinding keeps its value until onStop resets
            // both, and audioService keeps its reference.
            serviceBound = false;
        }
    };
    /**
     * On connect, stores the cache service, names its current file and merges this activity's
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // The current file is set before the merge call, so the merge works against
            // "audio_cache.dat".
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio519829_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceDelegate = null;
        }
    };
    /**
     * Each tick flips the time label between visible and invisible; a tick does nothing until the
     * label has been looked up. It is started for a paused player and stopped by stopTimeBlink and
     * onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio519829.this.currentTimeView != null) {
                if (Audio519829.this.blinkVisible) {
                    Audio519829.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio519829.this.currentTimeView.setVisibility(
                        View.INVISIBLE);
                }

                Audio519829.this.blinkVisible = !Audio519829.this.blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label to the service's position, then reposts itself every 1000
     * ms while the service is playing. The loop ends once playback stops or onStop clears seekBar.
     * A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getCurrentPosition();

                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                        else {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "listening to" text. For example, title "Intro", album "Live" and artist "Band" give
     * "Intro (Live, Band)", and a year would follow after another comma. An empty title falls back
     * to the URL. The URL is added after a space only for a titled item whose shouldShareUrl is true.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";

        if (item != null) {
            String itemTitle = item.title;

            // An item without a title falls back to its URL, or to the empty string when the URL
            // is empty too; in this branch the URL is not appended a second time.
            if ((itemTitle == null) || (itemTitle.length() == 0)) {
                title = item.url;

                if ((title == null) || (title.length() == 0)) {
                    title = "";
                }
                else {
                    title = item.url;
                }
            }
            else {
                // Title followed by album, artist and year in parentheses
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum =
                    ((album != null) && (album.length() > 0));
                boolean hasArtist =
                    ((artist != null) && (artist.length() > 0));
                boolean hasYear =
                    ((year != null) && (year.length() > 0));

                title = itemTitle;

                // Parentheses are added only when at least one of album, artist or year is
                // present. For example, title "Intro" with artist "Band" and year "1999" but no
                // album gives "Intro (Band, 1999)", and year alone gives "Intro (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.shouldShareUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Sets a sound only after storage permission is held. The request is stored in the pending
     * fields first, because the rationale dialog and the system prompt finish asynchronously and
     * onRequestPermissionsResult reads them. With permission already granted, the sound is set at
     * once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int requestCode,
                                           int trackIndex)
    {
        String permissionMessage = getString(
            R.string.file_save_permission_request);

        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasPermission =
            ContextCompat.checkSelfPermission(
                this,
                permission);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldExplainPermission =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission);

            // When the platform says a rationale should be shown, the request is asked for only
            // after the user confirms the explanation; declining or cancelling drops the pending
            // request.
            if (shouldExplainPermission) {
                showConfirmDialog(
                    permissionMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionType, which holds the
                                // requestCode this call stored, so onRequestPermissionsResult maps
                                // it back to the sound type.
                                ActivityCompat.requestPermissions(
                                    Audio519829.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            // Returning here leaves the pending fields set for onRequestPermissionsResult, which
            // uses pendingTrackIndex and then clears both.
            return;
        }

        // Request codes 1, 2 and 3 stand for ringtone, notification and alarm
        switch (requestCode) {
        case 1:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio519829_PlaylistManager to load the saved playlist file with the given maximum age
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * for PlaylistManagerReceiver; the latter leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadIntent = new Intent(
            "com.melbetor.ringtones_2019.Audio519829.PlaylistManager.action.LOAD",
            null,
            this,
            Audio519829_PlaylistManager.class);

        loadIntent.putExtra(
            "com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra(
            "com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);

        return;
    }

    /**
     * Takes the result of an info fetch, clears the task and pending item, and posts the dialog
     * work through handler. The posted work removes progress dialog 3, fills the trackInfo fields
     * from the item and metadata, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item,
                       final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);

                        // Null metadata and the shared TrackMetadata.empty() instance both mean no
                        // stream data, so only the item title is shown and the stream section
                        // stays empty.
                        if ((metadata == null) ||
                            (metadata == TrackMetadata.empty()))
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        else {
                            // Stream status is shown in the shoutcast section
                            String lineEnding =
                                System.getProperty("line.separator");

                            // The stream title goes under the item title after a blank line. For
                            // example, item "Radio One" with stream title "Song A" gives "Radio
                            // One", an empty line, then "Song A".
                            if (metadata.getStreamTitle().length() > 0) {
                                trackInfoTitle = item.title + lineEnding +
                                                 lineEnding +
                                                 metadata.getStreamTitle();
                            }
                            else {
                                trackInfoTitle = item.title;
                            }

                            // A non-zero status is shown as online and zero as offline, followed
                            // by lines for current and unique listeners, peak, maximum and
                            // bitrate.
                            String statusLabel = getString((metadata.status != 0)
                                                        ? R.string.metadata_status_online
                                                        : R.string.metadata_status_offline);
                            trackInfoShoutcast = statusLabel + lineEnding +
                                                 getString(R.string.metadata_current_listeners,
                                                            metadata.currentListeners,
                                                            metadata.uniqueListeners) +
                                                 lineEnding +
                                                 getString(R.string.metadata_peak_listeners,
                                                            metadata.peakListeners) +
                                                 lineEnding +
                                                 getString(R.string.metadata_max_listeners,
                                                            metadata.maxListeners) +
                                                 lineEnding +
                                                 getString(R.string.metadata_bitrate,
                                                            metadata.bitrate);
                        }

                        // Artist, album and year are cleared, so onPrepareDialog hides those
                        // sections; the description comes from the item.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewBadUrl(item.url);
                    }
                });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the full tint. SEQUENTIAL and any other mode
     * reset the drawable and apply the dim tint, returning early so the final setColorFilter is
     * skipped.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (ib != null) {
            int tint = dimTintColor;

            switch (mode) {
            case SHUFFLE:
                tint = tintColor;
                break;
            case SEQUENTIAL:
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            ib.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to this activity's playlist and to the service's playlist. The service's
     * playlist is not shuffled a second time when pl.hasSameOrder(playlist) holds.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Only switching to SHUFFLE reorders the playlist; switching to SEQUENTIAL just
            // records the mode here.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = null;

        if (audioService != null) {
            pl = audioService.getPlaylist();
        }

        if (pl != null) {
            pl.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !pl.hasSameOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The mode is committed under PLAYLIST_MODE, which getSavedShuffleMode and
        // onPrepareOptionsMenu read; commit writes synchronously before returning.
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat drawable and tint from the mode. The last setColorFilter replaces the
     * filter set in the ALL_TRACKS case, so ALL_TRACKS and ONE_TRACK end with tintColor and OFF
     * with dimTintColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);

        if (iv != null) {
            int tint = dimTintColor;

            switch (mode) {
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                tint = tintColor;
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = tintColor;
                break;
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = dimTintColor;
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to this playlist, redraws the indicator, commits it under
     * REPEAT_MODE and shows the message when one is given; a null or empty message shows nothing.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so the listener tells them apart by the which
     * argument; dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();

        dialog.show();

        return;
    }

    /**
     * The pause button is shown only when the caller says playback is running and the service
     * holds this activity's playlist; otherwise the play button is shown. Exactly one of the two
     * is visible once both are found, and each is looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = (playing && isPlaylistPlaying());
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise asks the cache
     * service for the file's path and checks that the file exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return ((audioCacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists());
    }

    /**
     * True for a non-null URL that differs from lastBadUrl; a null URL gives false.
     */
    private boolean isNewBadUrl(String urlHtml) {
        return ((urlHtml != null) && !urlHtml.equals(lastBadUrl));
    }

    /**
     * The three steps the track-info helpers take around filling the fields. Together the first
     * and last leave the fetch state as showTrackInfo leaves it.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        pendingItem = null;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio519829_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the pending request, then asks the user to allow system settings writes. Confirming
     * opens the platform's manage-write-settings screen for this package with request code 50, and
     * onActivityResult continues from there; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int trackIndex)
    {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which)
                {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");

                            intent.setData(Uri.parse("package:com.melbetor.ringtones_2019"));
                            startActivityForResult(intent, 50);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });

        return;
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // The pending request continues only when settings are now writable and both pending
            // fields are set; it re-enters setRingtoneWithPermission, which checks storage
            // permission next. If settings are still not writable the request is dropped.
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

        return;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A defaultColor of -1 takes the primary color of the toolbar theme, and any other value is
     * used as is; with -1 and no toolbar theme, tintColor keeps its old value. The dim tint is the
     * toolbar theme's secondary color given tintColor, or tintColor itself. Shuffle and repeat get
     * the dim tint here whatever their mode; updateShuffleIcon and updateRepeatIcon apply the mode
     * tint later.
     */
    private void applyThemeColors(int defaultColor) {
        int iconColor = defaultColor;

        if (iconColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) { 
                Context toolbarContext =
                    ThemeUtils.resolveTheme(this, toolbarThemeResId);

                tintColor = ThemeUtils.getPrimaryColor(toolbarContext);
            }
        }
        else {
            tintColor = iconColor;
        }

        dimTintColor = tintColor;

        int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);

        if (toolbarThemeResId != 0) {
            Context toolbarContext =
                ThemeUtils.resolveTheme(this, toolbarThemeResId);

            dimTintColor = ThemeUtils.getSecondaryColor(toolbarContext,
                tintColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);

        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);

        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        tv = (TextView)findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        iv = (ImageView)findViewById(R.id.prev);

        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);

        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);

        if (iv != null) {
            iv.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);

        if (iv != null) {
            iv.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        return;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has telephony. Any failure
     * shows a long toast; otherwise SetRingtoneService is started with the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item =
                    playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;

                if (item != null) {
                    if (item.trackType.isLive()) {
                        String message =
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));

                        Toast.makeText(
                            this,
                            message,
                            Toast.LENGTH_LONG)
                        .show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        String message =
                            getString(
                                R.string.unable_to_set_ringtone_on_wifi);

                        Toast.makeText(
                            this,
                            message,
                            Toast.LENGTH_LONG)
                        .show();
                    }
                    else {
                        Intent intent = new Intent(this,
                            SetRingtoneService.class);

                        intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    String message = getString(
                        R.string.error_could_not_get_selected_item);

                    Toast.makeText(
                        this,
                        message,
                        Toast.LENGTH_LONG)
                    .show();
                }
            }
            else {
                String message = getString(
                    R.string.error_no_playlist);

                Toast.makeText(
                    this,
                    message,
                    Toast.LENGTH_LONG)
                .show();
            }
        }
        else {
            // getSoundTypeName throws for any type other than ringtone, notification or alarm, so
            // callers must pass one of those RingtoneManager constants.
            String message = getString(
                R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));

            // Error -- no external storage
            Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG)
            .show();
        }

        return;
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * This plays the given row. The adapter's item is checked first, so nothing plays while the
     * list has no adapter or the row is empty. The whole playlist is handed to the service with
     * startPosition 0 and auto-advance off, and the row goes in the TRACK_INDEX extra.
     */
    private void playTrackAt(int index) {
        // The playlist's current index moves before the adapter lookup, so it changes even when
        // nothing ends up playing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is assigned in onCreate and is used without a null check, so this must not
        // run before onCreate.
        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null)
            ? (AudioItem)adapter.getItem(index)
            : null;

        if (item != null) {
            if (audioService != null) {
                // The service gets this activity's playlist before the play intent, so TRACK_INDEX
                // refers to rows of this playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());

                playIntent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Clearing the cached title view makes the next setTrackTitle look the view up
                // again.
                trackTitleView = null;

                // Without a bound service the play intent is also used to bind, and
                // onServiceConnected refreshes the controls when the bind completes; when bound,
                // the controls are refreshed right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent,
                                playerConnection,
                                Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = "";

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }

        return;
    }

    /**
     * Puts a new playlist shell with this playlist's id, source, saved modes and owner class into
     * the manager's current-playlist slot, then sends EXPAND with the resource array ids and the
     * file name and asks for a save afterwards. The spinner is shown on the refresh item until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent loadIntent = new Intent(
            "com.melbetor.ringtones_2019.Audio519829.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio519829_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);

        // The same id is used when onCreate builds the playlist directly from resources.
        builder.id = "Audio519829/playlist_959208_828914_519829";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio519829_PlaylistManager.setCurrentPlaylist(builder.build());

        loadIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio519829_track_files);
        loadIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio519829_track_titles);
        loadIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio519829_track_descriptions);
        loadIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio519829_track_types);
        loadIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshAction();

        return;
    }

    /**
     * Creates the list adapter on the first call, with this activity as context, click listener
     * and context menu listener, and only swaps the playlist on later calls. It then scrolls to
     * the saved row and, when both playlist and service exist, runs the pending auto-play.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                this, this, this, playlist,
                R.layout.audio_list_row_audio519829);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll list to the last saved index
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playback if applicable
        if ((playlist != null) && (audioService != null)) {
            // Pending auto-play only starts when the service is stopped, or is paused on
            // another playlist. Playback the user already has running is not interrupted.
            // pendingAutoPlayTrack is cleared even when nothing starts.
            if (pendingAutoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldStartPlaying =
                    (audioService.isStopped() ||
                     (audioService.isPaused() && !isSamePlaylist));

                if (shouldStartPlaying) {
                    playTrackAt(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            }
            else if (shouldAutoStart) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldStartPlaying =
                    (audioService.isStopped() ||
                     (audioService.isPaused() && !isSamePlaylist));

                if (shouldStartPlaying) {
                    playTrackAt(0);
                }
            }
            else {
                // Neither auto-play request is pending, so there is nothing to clear.
                return;
            }

            // shouldAutoStart is cleared only when playlist and service both exist; otherwise it
            // stays set for onServiceConnected.
            shouldAutoStart = false;
        }
    }

    /**
     * The named file holds REPEAT_MODE and PLAYLIST_MODE; getSharedPreferences returns the same
     * file to any code in the app that asks for this name.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(
            "com.melbetor.ringtones_2019.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws for a stored name that is not a
     * RepeatMode, and it does not return null, so the fallbacks below apply only when prefs is
     * null.
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        RepeatMode mode = null;

        if (prefs != null) {
            String modeString = prefs.getString(
                "REPEAT_MODE",
                RepeatMode.OFF.name());

            mode = RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. As with the repeat mode, valueOf throws for
     * an unknown name, and the fallbacks apply only when prefs is null.
     */
    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        ShuffleMode mode = null;

        if (prefs != null) {
            String modeString = prefs.getString(
                "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

            mode = ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for
     * refreshPlaylistAdapter to scroll back to. Playback state and current track are written only
     * when a playlist exists. Nothing is saved before the layout manager exists.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                         playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this activity, whatever its playback
     * state; a stopped service holding this playlist still gives true.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 writing system settings needs Settings.System.canWrite; earlier versions are
     * treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Replaces the refresh item with a ProgressBar. Before the menu exists, the request is
     * remembered in progressPending instead.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressPending = false;
        }
        else {
            // Menu not created yet, show progress once it is
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and any remembered request, so a later menu creation does not show it
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. When the service holds
     * this playlist the bar is enabled, filled from the service's duration and position, and wired
     * for user seeks. Otherwise every control is reset to the stopped look and the list is
     * redrawn.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view has not been found
                    // yet, nothing was set, or it shows no_track, so a title set by a broadcast is
                    // kept.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String posText;

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }

                    setCurrentTimeText(posText);

                    int duration = audioService.getDuration();

                    setTotalTimeText((duration != -1)
                                         ? TimeFormatter.format(duration)
                                         : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; the runnable stops reposting once
                        // the service is no longer playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar bar,
                                                      int progress,
                                                      boolean fromUser)
                        {
                            // A user drag seeks the service only while it holds this playlist, but
                            // the time label follows the drag either way.
                            if (fromUser && (audioService != null)) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar bar) {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist travels through the manager's current-playlist slot, not the intent, so
     * setCurrentPlaylist must come before the SAVE request.
     */
    private void savePlaylistToDisk() {
        Intent saveIntent = new Intent(
            "com.melbetor.ringtones_2019.Audio519829.PlaylistManager.action.SAVE",
            null,
            this,
            Audio519829_PlaylistManager.class);

        saveIntent.putExtra(
            "com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio519829_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The blink is stopped only once the time label has been found. The label is left visible, as
     * it is while playing or stopped.
     */
    private void stopTimeBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Brings the service's playlist in line with the loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.prepareComparison();

                // When the service's playlist does not match the current one but is the same
                // playlist as the new one, the service's current track is carried into the new
                // one. A service playing a different playlist entirely is left alone: the method
                // returns without touching it.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int svcTrackIndex = svcPlaylist.getCurrentIndex();

                    // Make sure track at current index matches service
                    // track, and if not, try to find the track's index
                    if ((svcTrackIndex == -1) ||
                        !AudioItem.areSame(
                            svcPlaylist.getItem(svcTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();

                        if (svcItem != null) {
                            svcTrackIndex = newPlaylist.indexOf(svcItem);

                            if (svcTrackIndex == -1) {
                                svcTrackIndex = newPlaylist.indexOf(svcItem.url);
                            }
                        }
                        else {
                            svcTrackIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(svcTrackIndex)) {
                        newPlaylist.setCurrentIndex(svcTrackIndex);
                    }
                }

                // The new playlist takes the service's playback state so the list shows the right
                // row state.
                newPlaylist.playbackState = audioService.getState();
            }

            // startPosition is reset to 0 whenever the service is given a playlist. Every other place
            // in this class that calls setPlaylist does the same.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Mirrors the service's local broadcasts into the controls. Broadcasts are ignored unless the
     * service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            final String action = intent.getAction();

            // Ignore broadcast message if playlist is not playing
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.melbetor.ringtones_2019.extra.STATE");

                intent.getIntExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState; a missing extra or an
                // unknown name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(extra)) {
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTimeBlink();

                    // A stopped player blanks the title unless it already shows no_track; for
                    // example "Song A" becomes an empty label, while no_track stays.
                    if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updatePlayerControls();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                // Pausing starts the blink; the Playing, Preparing and Stopped cases stop it and
                // leave the label visible.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                // The pause button is shown while the track is still preparing, and position and
                // label are reset to the start.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopTimeBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                default:
                    break;
                }

                // Update cache display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates reach the bar only if it has already been looked up.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.melbetor.ringtones_2019.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melbetor.ringtones_2019.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text is replaced with an empty title
                // when the service is stopped and the title is not no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                           (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                           (statusText != null) &&
                           !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.melbetor.ringtones_2019.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.melbetor.ringtones_2019.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

            return;
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            return;
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's playlist
     * with the saved modes and sync the service; NOT_LOADED starts an expansion; an ERROR status
     * of ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            boolean isPlaying = false;

            if ("com.melbetor.ringtones_2019.Audio519829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one; a service without a playlist also counts.
                isPlaying = ((audioService != null) &&
                             ((audioService.getPlaylist() == null) ||
                              audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode       = getSavedRepeatMode();
                ShuffleMode shuffleMode     = getSavedShuffleMode();
                // The result is read from the manager's current-playlist slot, not from the
                // broadcast.
                final Playlist myPlaylist =
                    Audio519829_PlaylistManager.getCurrentPlaylist();

                if (myPlaylist != null) {
                    playlist = myPlaylist;
                    // The saved preferences override the modes stored with the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing comes before refreshing the adapter, so the auto-play check there
                    // already sees the playlist the service now holds.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded playlist, with the modes just applied, is saved back through the
                    // manager.
                    savePlaylistToDisk();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    if ((audioService != null) && isPlaylistPlaying()) {
                        AudioService.PlaybackState state =
                            audioService.getState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.melbetor.ringtones_2019.Audio519829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Failed to load playlist, expand it
                expandPlaylist();
            }
            else if ("com.melbetor.ringtones_2019.Audio519829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here, the player
                // controls are not refreshed, and the refresh spinner is hidden even when the slot
                // holds no playlist.
                isPlaying = ((audioService != null) &&
                             ((audioService.getPlaylist() == null) ||
                              audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode       = getSavedRepeatMode();
                ShuffleMode shuffleMode     = getSavedShuffleMode();
                final Playlist myPlaylist =
                    Audio519829_PlaylistManager.getCurrentPlaylist();

                if (myPlaylist != null) {
                    playlist = myPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.melbetor.ringtones_2019.Audio519829.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.melbetor.ringtones_2019.Audio519829.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus, or valueOf throws; a missing extra
                // is ignored.
                String text = intent.getStringExtra(
                        "com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS");

                if (text != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(text);

                    switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }

            return;
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();

            if ("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.melbetor.ringtones_2019.SetRingtoneService.ERROR".equals(action)) {
            }

            return;
        }
    }

    /**
     * The item id carries the row index and the group id the action, as onCreateContextMenu sets
     * them: 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 and 19 work on the cache, 14 to 18
     * control playback. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        boolean handled = (index != -1);

        if (handled) {
            int groupId = item.getGroupId();
            boolean doRefresh = false;

            switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.trackType.isLive();

                        pendingItem = audioItem;
                        // showDialog(3) shows the progress dialog, and onPrepareDialog then starts
                        // the fetch for pendingItem.
                        showDialog(3);
                    }
                }
                break;
            // The write-settings grant is handled first; storage permission is checked after it by
            // setRingtoneWithPermission, whether reached directly or through onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Shares the row as plain text, falling back to the app name when the built text is
            // empty; a missing playlist or item shows a toast and starts no share.
            case 4:
                if (shareEnabled) {
                    String text = "";
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                                 AppInfo.getAppName(
                                                     this, defaultTint));
                            }

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                            .show();
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                        .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is current in the service's playlist; for
            // any other row handled keeps its earlier true value but nothing is sent.
            case 16:
                if ((audioService != null) &&
                    (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(pauseIntent);
                    handled = true;
                }
                break;
            case 17:
                if ((audioService != null) &&
                    (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(stopIntent);
                    handled = true;
                }
                break;
            // For the current row the service seeks to 0 and the cache service's progress for the
            // row's URI is set to 0; other rows reset only the cache progress. The list is redrawn
            // only when something changed.
            case 18:
                if ((audioService != null) &&
                    (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                                playlist.getUri(index), 0);
                        }

                        doRefresh = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                                playlist.getUri(index), 0);
                            doRefresh = true;
                        }
                    }

                    if (doRefresh) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Downloads a remote, non-live track and plays it when done. The play intent carries
            // the row, playlist id, manager prefix, title and a pending load of the saved
            // playlist, and is wrapped in a PendingIntent for the download to fire.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if ((audioItem != null) &&
                        audioItem.isDownloadable() &&       // Remote items only
                        !audioItem.trackType.isLive())   // Disable for streams
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so a new
                        // request does not match and reuse an earlier PendingIntent for the same
                        // service.
                        int downloadRequestCode = IdGenerator.next();

                        Playlist pl = playlist;
                        String title = audioItem.title;

                        Intent playIntent =
                            new Intent("com.melbetor.ringtones_2019.audio.action.PLAY",
                                       null,
                                       this,
                                       AudioService.class);

                        playIntent.putExtra(
                            "com.melbetor.ringtones_2019.extra.TRACK_INDEX", index);
                        playIntent.putExtra(
                            "com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);

                        if (pl != null) {
                            playIntent.putExtra(
                                "com.melbetor.ringtones_2019.extra.PLAYLIST_ID", pl.id);
                        }

                        playIntent.putExtra(
                            "com.melbetor.ringtones_2019.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio519829_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra(
                                "com.melbetor.ringtones_2019.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio519829_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra(
                            "com.melbetor.ringtones_2019.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);

                        PendingIntent downloadPendingIntent =
                            PendingIntent.getService(
                                this,
                                downloadRequestCode,
                                playIntent,
                                0);

                        // A bound cache service takes the download directly; otherwise
                        // AudioCacheService is started with DOWNLOAD, the URL, AUTOPLAY true and
                        // the play PendingIntent.
                        if (downloadPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    audioItem.url,
                                    false,
                                    true,
                                    downloadPendingIntent);
                            }
                            else {
                                Intent downloadIntent =
                                    new Intent(
                                        "com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra(
                                    "com.melbetor.ringtones_2019.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra(
                                    "com.melbetor.ringtones_2019.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                    "com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT",
                                    downloadPendingIntent);

                                startService(downloadIntent);
                            }
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                            .show();

                            // A null PendingIntent shows an error and reports the item as handled
                            // without downloading.
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same checks as group 11, but downloads without playing; the intent fallback sends
            // AUTOPLAY false and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if ((audioItem != null) &&
                        audioItem.isDownloadable() &&       // Remote items only
                        !audioItem.trackType.isLive())   // Disable for streams
                    {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(
                                audioItem.url);
                        }
                        else {
                            Intent downloadIntent =
                                new Intent(
                                    "com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra(
                                "com.melbetor.ringtones_2019.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra(
                                "com.melbetor.ringtones_2019.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if ((playlist != null) &&
                    (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Deletes the row's cached file, through the bound cache service or by starting
            // AudioCacheService with DELETE.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.url);
                        }
                        else {
                            Intent deleteIntent =
                                new Intent(
                                    "com.melbetor.ringtones_2019.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra(
                                "com.melbetor.ringtones_2019.extra.FROM_URI", audioItem.url);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries whose item id is the row index and whose group id is the action that
     * onContextItemSelected switches on. Invalid rows get no menu entries; the info entry needs a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                        int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are offered only on devices with telephony
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(
                    2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0,
                         R.string.audio_context_menu_share);
            }
        }

        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio519829_activity_title);

        // Inflate music controls
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);

        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);

            View vsView = vs.inflate();

            if (vsView == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Setup music controls
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton)findViewById(R.id.prev);

        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.next);

        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_repeat);

        if (b != null) {
            b.setOnClickListener(this);
        }

        // Continue with activity initialization
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set only while still -1, so a later onCreate on the same instance keeps the first value.
        if (defaultTint == -1) {
            defaultTint = AppInfo.getAppNameResId(this);
        }

        // Restore state
        boolean trackInfoWanted;

        // Restores the track info state; a saved pending item counts as wanting track info even
        // when the dialog was not showing.
        if (savedInstanceState != null) {
            trackInfoWanted = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoWanted;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoWanted = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoWanted = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // The launch extra is honoured only on a fresh start, so recreation after a rotation
            // does not replay the auto-play track.
            pendingAutoPlayTrack =
                (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification =
                intent.getBooleanExtra("fromNotification", false);
        }

        shouldAutoStart = ((savedInstanceState == null) && !fromNotification) ? true : false;

        // Load or expand playlist
        boolean savedPlaylist = Audio519829_PlaylistManager.isLoadingOrExpanding(this);

        if (!savedPlaylist) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio519829_track_types, R.array.Audio519829_track_files);

            // When Playlist.isExpandable holds for the track types and files arrays, the
            // playlist comes from the saved file. 86400000 ms is 24 × 60 × 60 × 1000, one day, as
            // the maximum age. 0 is passed instead when track info is shown or wanted. If nothing
            // is loaded, PLAYLIST_NOT_LOADED leads to expandPlaylist.
            if (playlistExpandable) {
                // Expanding the playlist saves it, so a refresh action is needed
                refreshNeeded = true;

                loadPlaylistWithMaxAge(
                    (!showingTrackInfo && !trackInfoWanted)
                        ? 86400000L
                        : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays, so
                // the adapter can be filled at once and no refresh action is needed.
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);

                builder.id = "Audio519829/playlist_959208_828914_519829";

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio519829_track_files,
                    R.array.Audio519829_track_titles,
                    R.array.Audio519829_track_descriptions,
                    R.array.Audio519829_track_types);

                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // After recreation the saved playlistExpandable and refreshNeeded are kept; on a fresh
            // start they are worked out here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio519829_track_types, R.array.Audio519829_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Wait for playlist to load or expand
            if (Audio519829_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get last screen orientation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
     * fetched. A managed dialog is created once and reused; onPrepareDialog runs before every
     * showing, and removeDialog discards it so the next showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;

        switch (id) {
        case 2:
            {
                LayoutInflater li = LayoutInflater.from(this);

                trackInfoView = li.inflate(R.layout.audio_track_info, null);
            }
            d = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        // Closing with OK or back clears showingTrackInfo, so the dialog is not
                        // brought back after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch. The task reference is
                        // cleared, and a cancelled task delivers no result to its callback.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

            d = progressDialog;
            break;
        default:
            d = super.onCreateDialog(id);
            break;
        }

        return d;
    }

    /**
     * Pins the share action when showShareAction holds, else removes it. The refresh item is kept
     * only when refreshNeeded holds, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running info fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();

        return;
    }

    /**
     * The shuffle items leave handled false, so after changing the mode they are also offered to
     * the superclass. Repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshPlaylistAdapter can scroll
            // back after the new list arrives.
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this,
                           R.string.no_current_track,
                           Toast.LENGTH_LONG)
                .show();
            handled = true;
            break;

        // With a prepared service the text is its now-playing text plus, when the item allows, its
        // URL; otherwise the playlist's current item is used through buildNowPlayingText. An empty
        // result falls back to the app name.
        case R.id.share:
            {
                String text = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) &&
                        (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if ((item2 != null) && item2.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item2.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();

                    text = buildNowPlayingText(item2);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                                     AppInfo.getAppName(
                                         this, defaultTint));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent =
                    new Intent(audioService.getStopAction(),
                               null,
                               this,
                               audioService.getClass());

                startService(stopIntent);
            }

            handled = true;
            break;
        default:
            break;
        }

        // Items not handled here go to the superclass, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item) == true) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback info each time the activity leaves the foreground.
        savePlaylistPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        switch (id) {
        case 2:
            // Each section of title, artist, album, year, stream info and description is shown
            // with its heading and line when its text is non-empty, and hidden together with them
            // otherwise; an empty title shows track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {
                    String title =
                        ((trackInfoTitle != null) &&
                          (trackInfoTitle.length() > 0))
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);

                    tv.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text is
                            // laid out; scrolling at once would act on the old content height.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(
                                            0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Starts the info fetch for pendingItem. Live items get stream metadata unless the URL
        // equals lastBadUrl, in which case empty metadata is shown at once. Asset items are read
        // from an AssetFileDescriptor, and other items by URL. Without a pending item an error
        // runnable is posted.
        case 3:
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.trackType.isLive()) {
                    if (isNewBadUrl(item.url)) {
                        pendingItem = item;

                        ShowTrackInfoCallback callback =
                            new ShowTrackInfoCallback(this, item);

                        StreamMetadataTask infoTask =
                            new StreamMetadataTask(callback);

                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] { item.url });
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;

                    TrackInfoDialogCallback callback =
                        new TrackInfoDialogCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask infoTask =
                            new AssetInfoTask(callback);

                        trackInfoTask = infoTask;

                        try {
                            String filePath = item.url;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // A non-empty playlist folder is prefixed to the asset path; for
                            // example folder "sounds" and URL "a.mp3" open "sounds/a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }

                            infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        MetadataTask infoTask =
                            new MetadataTask(callback);

                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] { item.url });
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
            break;
        default:
            break;
        }

        return;
    }

    /**
     * Checks the submenu items that match the saved shuffle and repeat modes; any repeat mode
     * other than ALL_TRACKS or ONE_TRACK checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();

            if (shuffleSubMenu != null) {
                ShuffleMode shuffleMode = getSavedShuffleMode();
                int id = (shuffleMode == ShuffleMode.SEQUENTIAL)
                             ? R.id.shuffle_mode_off
                             : R.id.shuffle_mode_on;

                item = shuffleSubMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();

            if (repeatSubMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = getSavedRepeatMode();

                switch (repeatMode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }

                item = repeatSubMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the sound for pendingTrackIndex only when the first result is a grant; an
     * empty result array means the request was cancelled. The pending fields are cleared
     * afterwards for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clean-up
        pendingPermissionType = -1;
        pendingTrackIndex = -1;

        return;
    }

    /**
     * Only an expandable playlist is refreshed on return: the manager's stored status EXPANDED
     * triggers another expansion and SAVED a reload with a one-day maximum age; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio519829_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back, so a key renamed on one side must be
     * renamed on the other.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless a bind is already in place or pending, and registers each of
     * the three receivers once, guarded by null checks that onStop resets. The controls are
     * refreshed at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Pick up any change to player type
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action is only used for binding here; bindService does not deliver the
            // intent to onStartCommand.
            Intent intent = new Intent("com.melbetor.ringtones_2019.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.melbetor.ringtones_2019.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melbetor.ringtones_2019.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.melbetor.ringtones_2019.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.melbetor.ringtones_2019.Audio519829.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.melbetor.ringtones_2019.Audio519829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melbetor.ringtones_2019.Audio519829.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melbetor.ringtones_2019.Audio519829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melbetor.ringtones_2019.Audio519829.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerControls();

        return;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds, unregisters the receivers and stops the blink. Clearing seekBar
     * ends the progress loop, and the cached views are looked up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Audio519829_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToDisk();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();

        return;
    }

    /**
     * A topColor of -1 leaves the control bar background unchanged; bottomColor goes to
     * applyThemeColors, where -1 means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int topColor, int bottomColor) {
        if (topColor != -1) {
            toolbarColor = topColor;

            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);

            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bottomColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play hands the service this playlist and plays its current index, or 0 without a playlist.
     * Prev and next go through the service when it holds this playlist, and otherwise only move
     * the local index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent =
                        new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    playIntent.putExtra(
                        "com.melbetor.ringtones_2019.extra.TRACK_INDEX",
                        ((playlist != null)
                            ? playlist.getCurrentIndex()
                            : 0));
                    playIntent.putExtra(
                        "com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(),
                                   null,
                                   this,
                                   audioService.getClass());

                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                                   null,
                                   this,
                                   audioService.getClass());

                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent prevIntent =
                        new Intent(audioService.getPrevAction(),
                                   null,
                                   this,
                                   audioService.getClass());

                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                        .show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent =
                        new Intent(audioService.getNextAction(),
                                   null,
                                   this,
                                   audioService.getClass());

                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                        .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode rather
                // than the playlist's.
                ShuffleMode mode = getSavedShuffleMode();
                String message = "";

                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    mode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(mode, message);
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode mode = getSavedRepeatMode();
                String message = "";

                switch (mode) {
                case OFF:
                    mode = RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;
                case ONE_TRACK:
                    mode = RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;
                case ALL_TRACKS:
                    mode = RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
                default:
                    break;
                }
            }
        }

        return;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs on a background thread and reconciles each playlist item's cache entry with the files
     * on disk and with the player. It returns whether anything changed, and onPostExecute redraws
     * the list only then.
     */
    final class CacheSyncTask
        extends AsyncTask<Boolean, Long, Boolean>
    {
        @Override
        protected final Boolean doInBackground(Boolean [] params)
        {
            boolean changed = false;

            if ((playlist != null) && (audioCacheService != null)) {
                // autoDelete comes from isCacheEnabled; when it is false every hasFile check
                // fails, so cached flags are cleared and DOWNLOADED entries return to NONE.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean inPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    // Outside the service's playlist the current item is AudioItem.empty(), which
                    // the playlist's items are compared against.
                    AudioItem currentItem =
                        inPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = playlist.size();

                    for (int i = 0;
                         (i < size) && !isCancelled();
                         i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (audioCacheService.isInCache(url)) {
                                CacheItem cacheItem =
                                    audioCacheService.getItem(url);

                                // An entry flagged as cached whose file is gone, or with caching
                                // off, loses the flag.
                                if (cacheItem.cached) {
                                    if (!(autoDelete && cachedFileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = autoDelete &&
                                        cachedFileExists(cacheItem.fileName);

                                    if (hasFile) {
                                        audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        audioCacheService.setItemState(url, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheState state = cacheItem.state;

                                // Queued remote, non-live items start downloading when
                                // auto-download is on. Otherwise a PLAYING or STREAMING entry that
                                // is not the service's current item is marked STOPPED.
                                if (autoDownload &&
                                    (state == CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        audioCacheService.downloadFile(item.url);
                                    }
                                }
                                // Item is not playing or it's not the current item
                                else if (((state == CacheState.PLAYING) ||
                                          (state == CacheState.STREAMING)) &&
                                         (!inPlaylist || !isCurrent))
                                {
                                    audioCacheService.setItemState(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, overriding the steps above.
                            if (inPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setItemState(url,
                                        audioService.isStreaming()
                                            ? CacheState.STREAMING
                                            : CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int size = playlist.size();

                    for (int i = 0;
                         (i < size) && !isCancelled();
                         i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    boolean hasFile = autoDelete &&
                                        cachedFileExists(cacheItem.fileName);

                                    if (!hasFile) {
                                        audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean hasFile = autoDelete &&
                                        cachedFileExists(cacheItem.fileName);

                                    if (hasFile) {
                                        audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        audioCacheService.setItemState(url, CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {}

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && result.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            return;
        }
    }
}
