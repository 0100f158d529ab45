/*
 * Shows a playlist of audio tracks in a RecyclerView, drives a bound AudioService by sending it
 * start intents, and mirrors the service's state broadcasts in a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar. The playlist is built here from array resources,
 * or it is loaded or expanded by Audio519835_PlaylistManager, which broadcasts back to
 * PlaylistManagerReceiver; that receiver installs the list, hands it to the service and refreshes
 * the adapter. onStart binds the service and registers three local receivers, and onStop saves,
 * unbinds and unregisters them, so callbacks only arrive between those two calls. Shuffle and
 * repeat modes live in a shared preferences file and are read back through getShuffleMode and
 * getRepeatMode whenever a playlist is installed. Context-menu actions set ringtones, share,
 * download, rewind and show track info, and pendingRequestCode and pendingRingtoneType carry a
 * ringtone request across the settings screen and permission dialogs.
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Activity that is its own click, row-click and row-context-menu listener; the same instance is
 * passed three times to the PlaylistAdapter it creates.
 */
public class Audio519835 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    //===== ------- STATIC VARIABLES ------- =====
    private static boolean enabled = true;

    /**
     * One checker shared by every instance; isParentReachable asks it about this activity with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //=====  ------- INSTANCE VARIABLES  ------- =====
	private String statusText;
    /**
     * Set only when playbackConnection connects and cleared in onDestroy, so every use checks it
     * for null first. The receivers and click handlers do nothing to playback while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and audioCacheService are set when cacheConnection connects; code that reaches
     * the cache checks audioCacheService and, where it is null, falls back to sending start
     * intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track-info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog on each showing.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track-info dialog; onSaveInstanceState reads it from
     * the live view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows; showTrackInfo writes them, and they survive
     * recreation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to run; the progress dialog (id 3) reads it in
     * onPrepareDialog, and it is saved as the "GettingTrackInfo" parcelable so a recreated
     * activity restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Saved and restored under the "LastBad7Html" key; isNewBadHtml compares a stream URL with it
     * to decide whether a live-stream lookup runs.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager. It selects the load
     * path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; refreshAdapter or
     * onServiceConnected consumes it once by starting track 0.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate fills it once.
     */
    int accentColor = -1;
    /**
     * Refresh entry of the options menu; null until the menu is built and whenever the menu has no
     * refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu applies it once
     * the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen; both of its dismiss paths clear
     * it, and onCreate uses it to pick the playlist age limit.
     */
    boolean showingTrackInfo;
	
	/**
	 * Toolbar swatch colour most recently applied to the control bar background.
	 */
	private int toolbarColor;

    /**
     * List shown by the adapter. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, or when the service already holds the same playlist, in which case the service's
     * instance is adopted.
     */
    private Playlist playlist;
    private CacheSession cacheReference;

    /**
     * Both are -1 when no ringtone request waits. pendingRequestCode holds the menu type 1 to 3
     * and pendingRingtoneType holds the track index, which is why onActivityResult passes them in
     * that order to setRingtoneWithPermission.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

	/**
	 * Looked up again on every bindPlaybackControls and set to null in onStop, so a restarted
	 * activity always works on the current view.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick mode toggles replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Both tints start as the same translucent white and are replaced in applyThemeColors;
     * normalTint colours the transport controls and activeTint the shuffle and repeat indicators.
     */
    private int normalTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;
    /**
     * serviceBound is true after a connection, and serviceStarting after a bind request; while
     * either is set, onStart does not bind again, and onStop unbinds and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
	/**
	 * Menu switches checked when the context menu is built and again when an entry is chosen; all
	 * start enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted from lookup callbacks run on the thread that
	 * created it, where the dialogs are touched.
	 */
	private final Handler handler = new Handler();

    // -- Broadcast receiver for receiving status updates from the AudioService --
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback started from another list never changes these controls.
            if (!isPlayingCurrentPlaylist()) {  // return immediately if the service isn't playing this playlist
                return;
            }

            if ("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.melbetor.ringtones_2019.extra.STATE");
                intent.getIntExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or is not a PlaybackState
                // name, so the service must always send one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        // Rebinding sets the seek bar maximum from the new track's duration and
                        // restarts the one-second progress updates.
                        bindPlaybackControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Paused playback makes the current time blink until playing, stopping or
                        // preparing calls stopBlink.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a stop that arrives before the next bind
                        // looks the view up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // The title is blanked only when it does not already show the no_track
                        // placeholder, so the placeholder is kept after a stop.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the service's now-playing text replaces the title and
                        // the pause button shows before audio starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // The whole list redraws so each row shows the new state; recyclerView is set in
                // onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED".equals(action)) {
                // -- playback position changed --
                if (seekBar != null) {
                    // Position extra in the seek bar's units; it defaults to 0 when absent.
                    int pos = intent.getIntExtra("com.melbetor.ringtones_2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melbetor.ringtones_2019.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text that arrives while the
                // service is stopped is blanked unless the title already shows the placeholder;
                // for example a stopped service with title "Song A" sends "Song A" and the title
                // becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.melbetor.ringtones_2019.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line; a missing message leaves the title unchanged.
                String error = intent.getStringExtra("com.melbetor.ringtones_2019.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    } // -- End of AudioServiceReceiver - broadcast receiver for receiving status updates from the AudioService

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // -- Broadcast receiver for receiving ringtone set information from the SetRingtoneService --
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.melbetor.ringtones_2019.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    } // -- End of SetRingtoneReceiver - broadcast receiver for receiving ringtone set information from the SetRingtoneService

    // -- Broadcast receiver for receiving playlist manager information from the Audio519835_PlaylistManager --
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces the current one, keeps the user's stored modes and is
            // handed to the service.
            if ("com.melbetor.ringtones_2019.Audio519835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed from the old playlist before it is replaced; it is also true when the
				// service has no playlist at all, so an idle service receives the new list.
				boolean samePlaylistRunning = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes come from preferences, not from the loaded file, so the user's last choice
				// wins over what was saved.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio519835_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track selected in the new list when the service
                    // plays the same playlist.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();
					if (samePlaylistRunning) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Controls are refreshed because isPlayingCurrentPlaylist can change once the
					// playlist object changes.
					bindPlaybackControls();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
                }
            } else if ("com.melbetor.ringtones_2019.Audio519835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the saved file, so the playlist is rebuilt from the
                // resources.
                expandPlaylist();
            } else if ("com.melbetor.ringtones_2019.Audio519835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded list, without the save, since expandPlaylist asked
				// the manager to save after expanding; the spinner is hidden even when no playlist
				// came back.
				boolean samePlaylistRunning = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio519835_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
	                playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

	                refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaylistRunning) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
                }
                hideRefreshMenu();
            } else if ("com.melbetor.ringtones_2019.Audio519835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.melbetor.ringtones_2019.Audio519835.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local variable hides the field of the same name, so an error here never
				// touches the title text.
				String statusText = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws for an unknown status name; only the expansion error clears
					// the refresh spinner, while load and save errors change nothing on screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
					}
				}
            }
        }
    } // -- End of PlaylistManagerReceiver - broadcast receiver for receiving playlist manager information from the Audio519835_PlaylistManager

    /**
     * Background pass over the playlist that brings the cache service's records in line with the
     * files on disk and with what the service is playing. It returns whether any record changed,
     * and onPostExecute then redraws the list. The activity field must be set before execute,
     * since doInBackground reads the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio519835 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Set whenever a cache record is written, so the list redraws only after a real
            // change.
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass, so a change during the pass applies only
                // on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queuedEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Compares this list with the service's list once, before the loop.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared against
                    // in place of the service's current item.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks for cancellation on every item, so cancelling in onStop ends
                    // the pass early.
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriPath = item.url;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            // Only items the cache already knows are reconciled; unknown URLs are
                            // skipped apart from the playback-state step below.
                            if (activity.audioCacheService.isInCache(uriPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriPath);
                                // A record flagged as cached keeps the flag only if caching is on,
                                // it names a file and that file exists; for example a record
                                // naming a deleted file loses its flag and marks the pass as
                                // changed.
                                if (cacheItem.cached) {
                                    boolean ok = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        if (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            ok = true;
                                        }
                                    }
                                    if (! ok) {
                                        activity.audioCacheService.setItemFlag(uriPath, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        if (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            ok = true;
                                        }
                                    }
                                    if (ok) {
                                        activity.audioCacheService.setItemFlag(uriPath, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uriPath, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items start downloading here,
                                // except items that are not downloadable or are live streams.
                                if (queuedEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (! item.trackType.isLive()) {
                                            activity.audioCacheService.downloadFile(item.url);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if ((! playingThisPlaylist) || ! isPlayingItem) {
                                        activity.audioCacheService.setItemState(uriPath, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change in any
                            // other state.
                            if (playingThisPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uriPath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uriPath, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uriPath, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriPath = item.url;
                            if (activity.audioCacheService.isInCache(uriPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriPath);
                                if (cacheItem.cached) {
									boolean ok = false;
									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										if (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
											ok = true;
										}
									}
                                    if (! ok) {
                                        activity.audioCacheService.setItemFlag(uriPath, false);
                                        updated = true;
                                    }
                                } else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean ok = false;
										if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											if (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
												ok = true;
											}
										}
										if (ok) {
											activity.audioCacheService.setItemFlag(uriPath, true);
										} else {
											activity.audioCacheService.setItemState(uriPath, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (! isCancelled() && refresh.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // -- Connections for services --
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the result may be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            bindPlaybackControls();
            // Paused playback of this list blinks the time straight after the connection, just as
            // a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service holds a non-empty playlist equal to ours, its instance is adopted so
            // the current index matches what is playing. If it holds none or an empty one, it is
            // given ours. A different non-empty list is left running.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay only when the service is stopped or paused on another list; for
                // example, a service paused on this same list keeps its position and nothing
                // starts.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the launch intent takes priority over the
                // start-at-track-0 request; both requests are used up after one connection.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the stored modes, which may differ from what the service reported
            // before the connection.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Cache bookkeeping goes to the shared "audio_cache.dat" file, and this activity's own
            // cache file is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio519835_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheReference = null;
        }
    };
	
    /**
     * Display rotation when the activity was created.
     */
    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra on a fresh launch; -1 means none, and it is reset
     * to -1 once used.
     */
    private int autoPlayTrack = -1;

    // -- Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
	    }
    });
	
	// -- Update progress on the current playing song
	private Runnable progressRunnable = new Runnable() {
		public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
		}
	};

    @Override
    public void onItemClick(int position) {
        // Negative positions do not refer to a row, so nothing plays.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
		// Each entry uses its group id as the action and its item id as the track index. The
		// track-info entry is added only for an existing item, and the ringtone entry only on
		// devices with telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
	            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
	        } else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
		        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
	        if (notificationMenuEnabled) {
	            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmMenuEnabled) {
	            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareMenuEnabled) {
	            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
	        }
		}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio519835_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
    protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by showWriteSettingsDialog. If the
        // permission is granted on return and a request is waiting, it continues with the
        // storage-permission step; otherwise the waiting request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	// -- Interface method for View.OnClickListener --
	public void onClick(View view) {
		if (view != null) {
            Intent intent;
			int id = view.getId();
			if (id == R.id.play) {
                // Play hands the current playlist to the service and asks it to start at the
                // playlist's current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this list; otherwise
                // they move the selection in the local list and redraw it, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
                }
            }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the track index set in onCreateContextMenu; the group id selects
		// the action.
		int pos = menuItem.getItemId();
		// An item id of -1 carries no track index, so the item goes to the superclass.
		if (pos != -1) {
			switch (menuItem.getGroupId()) {
				// Groups 1 to 3 set ringtone, notification or alarm sound. With write-settings
				// access the storage-permission step runs at once; without it a dialog leads to
				// the system settings screen. Either way the selection counts as handled.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, pos);
						} else {
							showWriteSettingsDialog(1, pos);
						}
						return true;
					}
					break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, pos);
                        } else {
                            showWriteSettingsDialog(2, pos);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, pos);
                        } else {
                            showWriteSettingsDialog(3, pos);
                        }
                        return true;
                    }
                    break;
                // Share sends the item's now-playing text as plain text; a missing playlist or
                // item only shows a toast.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(pos);
                            if (item != null) {
                                String playingText = buildNowPlayingText(item);
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        return true;
                    }
                    break;
                // Downloads the track and plays it afterwards. The PLAY intent for this index is
                // wrapped in a PendingIntent together with a pending load intent for the playlist
                // file, so the service can reload the list and start playback once the download
                // ends. Non-downloadable items and live streams do nothing.
                case 11: {
                    if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (! audioItem.trackType.isLive()) {
								int requestCode = IdGenerator.next();
                                // This local variable hides the field; the field is read once
                                // here.
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
								Intent autoPlay = new Intent("com.melbetor.ringtones_2019.audio.action.PLAY", null, this, AudioService.class);
                                autoPlay.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", pos);
                                autoPlay.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
								    autoPlay.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_ID", playlist.id);
								}
								autoPlay.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_MANAGER_PREFIX", Audio519835_PlaylistManager.getActionPrefix());
								if (title != null && ! title.isEmpty()) {
								    autoPlay.putExtra("com.melbetor.ringtones_2019.extra.TITLE", title);
								}
								Intent loadIntent = Audio519835_PlaylistManager.createLoadIntent(this, "Audio519835_playlist.json");
								autoPlay.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);
                                if (pendingIntent != null) {
                                    // The bound cache service takes the request directly;
                                    // otherwise a DOWNLOAD intent starts the cache service with
                                    // the same autoplay intent attached.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.url, false, true, pendingIntent);
                                    } else {
										Intent downloadIntent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", audioItem.url);
										downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                } else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
                            }
                        }
                    }
                    break;
                }
                // Plain download without autoplay, by the same two routes as group 11.
                case 12: {
                    if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (! audioItem.trackType.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.url);
                                } else {
									Intent downloadIntent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", false);
									startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it the entry does
                // nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                // Both groups play the chosen track.
                case 14:
                case 15: {
                    playTrackAt(pos);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause and stop (group 17) act only when the chosen row is the track the service
                // is playing from this list; any other row falls through as handled without
                // effect.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(pos)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								Intent intent3 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent3);
								return true;
							}
                        }
                    }
                    break;
                }
				case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(pos)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent3);
								return true;
							}
                        }
                    }
                    break;
                }
				// Rewind: the playing track of this list seeks to 0 and its cached progress
				// resets. Any other row, or a row of another list, only resets cached progress,
				// which needs the bound cache service. The list redraws only when something
				// changed.
				case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(pos)) {
                    			audioService.startPosition = 0;
                    			audioService.setAutoResume(false);
	                        	audioService.seekTo(0);
		    					if (audioCacheService != null) {
			    					audioCacheService.setProgress2(playlist.getUri(pos), 0);
			    				}
                                updated = true;
                            } else if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(pos), 0);
								updated = true;
							}
                        } else {
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(pos), 0);
								updated = true;
							}
						}
						if (updated) {
		                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
		                        adapter.notifyDataSetChanged();
							}
							return true;
						}
                    }
                    break;
                }
				// Deletes the cached file through the bound service or a DELETE start intent.
				case 19: {
                    if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.url);
							} else {
								Intent downloadIntent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", audioItem.url);
                                startService(downloadIntent);
							}
							return true;
						}
					}
                    break;
				}
                // Stores the item and opens the progress dialog (id 3); onPrepareDialog then
                // starts the lookup that fills the track-info dialog.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
							audioItem.trackType.isLive();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(menuItem);
			}
			// Cases in groups 1 to 19 that break, such as a disabled action or a row that is not
			// playing, still report the selection as handled.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	// -- Framework method for Activity --
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// Needed before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio519835_activity_title);

        // The control bar comes from a ViewStub; a View.NO_ID inflated id leaves the inflated view
        // with the id from its own layout.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View contentView = musicControlsViewStub.inflate();
            if (contentView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // The transport buttons, shuffle and repeat all share this activity's onClick, which tells
        // them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imgbtn = (ImageButton) findViewById(R.id.prev);
        if (imgbtn != null) {
            imgbtn.setOnClickListener(this);
        }
		
		imgbtn = (ImageButton) findViewById(R.id.next);
		if (imgbtn != null) {
			imgbtn.setOnClickListener(this);
		}

        imgbtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgbtn != null) {
            imgbtn.setOnClickListener(this);
        }

        imgbtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgbtn != null) {
            imgbtn.setOnClickListener(this);
        }
		
		// The recycler view must be in the layout; later code calls it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

		// True when the track-info dialog was showing or a lookup was waiting; it then asks the
		// manager for the saved playlist with an age limit of 0 instead of one day.
		boolean gettingTrackInfo = false;
        if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			// Keys match those written in onSaveInstanceState, so a recreated activity reopens the
			// dialog with the same text and scroll offset.
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			// The title is restored at once, before the service connects.
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
        boolean fromExternal = false;
		if (intent != null) {
            // Autoplay requests come only from the launching intent on a fresh start, never after
            // recreation.
            autoPlayTrack = (savedState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromExternal = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a launch from a notification sets fromNotification, so playback already
        // running is not replaced by track 0.
        autoPlayPending = (savedState == null) && (! fromExternal);
		// There are three start paths. With the manager idle and expandable resources, the
		// playlist loads through the manager. With the manager idle and fixed resources, one is
		// built here at once. While the manager is loading or expanding, the activity waits for it
		// and shows the spinner only if an expansion is running.
		if (! Audio519835_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio519835_track_types, R.array.Audio519835_track_files);
			if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 24 × 60 × 60000 = 86,400,000 ms; while track info is shown or
                // pending, 0 is passed instead.
                long ageLimit = (! showingTrackInfo && ! gettingTrackInfo) ? (24 * 60 * 60000) : 0;
				refreshPlaylist(ageLimit);
			} else {
				// Fixed resources are turned into a playlist right here, with a fixed id, the
				// stored modes and this class as owner, and then shown.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio519835/playlist_959208_828914_519835";
				expander = expander.fromResources(this, R.array.Audio519835_track_files, R.array.Audio519835_track_titles, R.array.Audio519835_track_descriptions, R.array.Audio519835_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
		    // While the manager is busy, expandability is computed again only on a fresh start,
		    // since after recreation it came from the saved state.
		    if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio519835_track_types, R.array.Audio519835_track_files);
                needRefreshAction = playlistExpandable;
            }
			if (Audio519835_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	    // The display may be missing, in which case lastRotation stays -1.
	    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1); // -1 use normal tint color
    }
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog and id 3 the progress dialog of the lookup. Both OK and
        // cancel on dialog 2 clear showingTrackInfo, so a recreated activity does not reopen it.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    		@Override
                    		public final void onClick(DialogInterface dialog, int witch) {
								showingTrackInfo = false;
							}
						})
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
						.create();

			case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the lookup and forgets the item, and removeDialog makes the
                // next showDialog(3) build a new dialog. When no task is set, cancelling leaves
                // the state alone.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and the brackets when all
     * three are empty, and appends the URL when the item allows sharing it. For example title
     * "Song", no album, artist "Bob", year "2001" gives "Song (Bob, 2001)". Without a title the
     * URL alone is used, and the text is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
		StringBuilder playingBuilder = new StringBuilder();
		if (item != null && item.title != null && item.title.length() > 0) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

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
				} else if (hasArtist) {
					title += artist;
					if (hasYear) {
						title += ", " + year;
					}
				} else if (hasYear) {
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
			playingBuilder.append(title);
		} else if (item != null && item.url != null && item.url.length() > 0) {
			playingBuilder.append(item.url);
		}
		return getString(R.string.listening_to, playingBuilder.toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share entry always shows in the action bar with its icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		// The refresh entry stays only when a refresh action is needed; a spinner requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshMenu();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is loaded again once delayed ad loading is allowed.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
    protected void onDestroy() {
		// The lookup is cancelled so it cannot post to a destroyed activity; the service was
		// already unbound in onStop.
		if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
		pendingItem = null;
		audioService = null;
        super.onDestroy();
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position, then asks the manager to rebuild the playlist from the
            // resources, which also starts the refresh spinner.
            case R.id.refresh: {
                savePlaylistState();
				expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Shuffle and repeat entries leave result false, so the item also goes to the
            // superclass and its answer is returned; repeat entries do this only without a
            // playlist.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            // Prefers the service's now-playing text when a track is prepared, skipping the
            // no_track placeholder, and adds the URL if the item allows it. Otherwise it uses the
            // playlist's current item, and it falls back to the app name when both give nothing.
            case R.id.share: {
				String playingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
						playingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.shouldShareUrl()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
						playingText += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
					playingText = buildNowPlayingText(item2);
                }
				if (playingText.length() == 0) {
					playingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                result = false;
                break;
        }
        if (! result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
        retainingConfig = false;
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the track-info dialog from the trackInfo fields. The title falls back to
		// track_has_no_title, and each other section hides its heading, rule and text when its
		// value is empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String tmp = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(tmp);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
	                        // Scrolling is posted so it runs after the dialog has laid out the
	                        // description.
	                        scrollView.post(new Runnable() {
	                            @Override
	                            public final void run() {
	                                scrollView.scrollTo(0, trackInfoScrollY);
	                            }
	                        });
	                    }
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
            final AudioItem item = pendingItem;
			if (item != null) {
				if (item.trackType.isLive()) {
					if (isNewBadHtml(item.url)) {
						pendingItem = item;
						Audio519835$16 l = new Audio519835$16(this, item);
						StreamMetadataTask task = new StreamMetadataTask(l);
						pendingTask = task;
						task.execute(new String[]{item.url});
                    } else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;
					Audio519835$17 l = new Audio519835$17(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(l);
						pendingTask = task;
						try {
							String uriPath = item.url;
							String assetFolder = (playlist != null) ? playlist.folder : null;
							String path;
							// Asset paths are relative to the playlist folder; for example folder
							// "audio" and URL "a.mp3" open "audio/a.mp3", and an empty or missing
							// folder uses the URL as it is.
							if (assetFolder == null || "".equals(assetFolder)) {
	                    		path = uriPath;
							} else {
	                    		path = assetFolder + "/" + uriPath;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio519835$18(this, item));
                            }
						}
					} else {
						MetadataTask task = new MetadataTask(l);
						pendingTask = task;
						task.execute(new String[]{item.url});
					}
				}
            } else {
                // With no pending item, a runnable built with this activity is posted.
                if (handler != null) {
                    handler.post(new Audio519835$19(this));
                }
            }
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the stored shuffle and repeat modes; any repeat
		// mode other than ONE_TRACK and ALL_TRACKS ticks "off".
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(selectedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneIntent(pendingRingtoneType, 1);
                }
                break;
            case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneIntent(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneIntent(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
	}
	
	@Override
    protected void onRestart() {
		super.onRestart();
		// For expandable lists, a previously expanded list is expanded again and a saved one is
		// reloaded if it is younger than one day; other states change nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio519835_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long ageLimit = 24 * 60 * 60000;
				refreshPlaylist(ageLimit);
			}
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (pendingItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
    }

    // -- Framework method for Activity --
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // -- bind to service --
        if (! serviceBound && ! serviceStarting) {
            serviceStarting = true;
            Intent bindIntent = new Intent("com.melbetor.ringtones_2019.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // -- create broadcast receiver --
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // -- create broadcast receiver --
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melbetor.ringtones_2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // -- create broadcast receiver --
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.Audio519835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519835.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Run before the connection exists, this shows the idle state with no_track until
        // onServiceConnected binds again.
        bindPlaybackControls();
    }

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are written out when the activity stops, unless the manager is
		// still saving or expanding, which writes the file itself.
		if (playlistExpandable) {
            // Expandable lists are written out on stop unless the manager is still saving or
            // expanding, which writes the file itself.
            if (! Audio519835_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
		}

		if (cacheTask != null) {
		    cacheTask.cancel(true);
		    cacheTask = null;
        }

        // -- release service --
        if (serviceBound || serviceStarting) {
            // Unbinds when connected or still connecting. Both flags reset so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // -- unregister broadcast receiver --
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // -- unregister broadcast receiver --
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // -- unregister broadcast receiver --
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Leaves the time label visible, since blinking can stop in its hidden phase.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // -- drop references to controls so they are looked up again on the next start --
        trackTitleView = null;
        seekBar = null;
		// The spinner is dropped; onRestart starts a new load or expansion when one is needed.
		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
		// A swatch of -1 means there is no colour, and the control bar background is left as it
		// is.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
        applyThemeColors(tintColor);
	}

	@Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // -- Instance methods --
    private void applyThemeColors(int tintColor) {
        // With -1 the normal tint is the toolbar theme's primary colour, and it keeps its earlier
        // value when the theme cannot be resolved. The active tint is the theme's secondary
        // colour, with normalTint as fallback.
        if (tintColor == -1) { // -1 use normal tint color
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                normalTint = tintColor;
            }
        } else {
            normalTint = tintColor;
        }
        activeTint = normalTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), normalTint);
        }

        // Play, pause, previous, next and the time labels get the normal tint; shuffle and repeat
        // get the active tint.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }
    }

    /**
     * Looks the seek bar up again and does nothing if it is missing. While the service plays this
     * list, the bar is enabled, sized to the track and moved to the current position, and the
     * title is written if the view was dropped or shows the placeholder. Otherwise everything
     * resets to the idle no_track state.
     */
    private void bindPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String text = "";
                    // A position of -1 means the service has none, so the bar goes to 0 and the
                    // label reads "0:00"; the total time gets the same treatment.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    pos = audioService.getDuration();
                    text = "";
                    if (pos != -1) {
                        text = TimeFormatter.format(pos);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);
                    // Progress updates start one second later, and only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // -- add a listener for updating the current position of the service to a position dragged to by the user
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service, and only while this list plays;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
        }
    }

    /**
     * Before Android M no special permission is needed to write system settings, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Gives "audio_event": the lower-cased "Audio" with "_event" added.
     */
    private static String buildEventName() {
        String className = "Audio";
        String eventName = className.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Publishes a playlist carrying this activity's id, modes and owner as the manager's current
     * list, then asks the manager to expand the four resource arrays into it and save the result
     * to Audio519835_playlist.json. The spinner starts now or as soon as the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519835.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio519835_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio519835/playlist_959208_828914_519835";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio519835_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519835_track_files);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519835_track_titles);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519835_track_descriptions);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519835_track_types);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519835_playlist.json");
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Shared preference file that holds the shuffle and repeat modes; the list position is stored
     * in the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.melbetor.ringtones_2019.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF; valueOf throws for a stored name that is not a
     * RepeatMode. The playlist, the service and OFF are asked in turn only when no preferences
     * object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Removes the spinner and also cancels any spinner waiting for the menu.
     */
    private void hideRefreshMenu() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * False for null; otherwise true when the value differs from lastBadHtml, so for example a
     * null lastBadHtml and any URL give true.
     */
    private boolean isNewBadHtml(String htmlData) {
        if (htmlData != null) {
            if (! htmlData.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False whenever the service or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && playlist != null) {
            return (playlist.isSamePlaylist(audioService.getPlaylist()));
		}
        return false;
    }

    /**
     * Selects the index in the playlist, then checks the adapter's item at that index. With an
     * item and a service, the playlist goes to the service and a play intent for the index is
     * started. Dropping trackTitleView makes the next bind rewrite the title.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // Without a connection the same play intent is also used to bind; onServiceConnected
            // then binds the controls, so this path returns here.
            if (! serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            bindPlaybackControls();
        }
    }

    /**
     * Creates the adapter once, with this activity as its three listeners, and later only swaps
     * the playlist into it. It then scrolls to the position saved by savePlaylistState.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio519835);
			recyclerView.setAdapter(adapter);
        } else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int recentIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
	            layoutManager.scrollToPosition(recentIndex);
			}
        }
		// Uses the same autoplay rule as onServiceConnected, and the requests are consumed here if
		// the service is already connected. shouldAutoPlay is true when the service holds this
		// same list, so a service paused on this list is left alone.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean shouldAutoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! shouldAutoPlay)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean shouldAutoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! shouldAutoPlay)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
    }

	/**
	 * Asks the manager to load the saved playlist file with the given age limit; the manager
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void refreshPlaylist(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.melbetor.ringtones_2019.Audio519835.PlaylistManager.action.LOAD", null, this, Audio519835_PlaylistManager.class);
		loadIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519835_playlist.json");
		loadIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

    /**
     * type is a RingtoneManager value, 1, 2 or 4. External storage must be mounted, live streams
     * are refused, and a ringtone needs telephony; otherwise SetRingtoneService receives the item,
     * the playlist folder and the type. Each failure shows a toast.
     */
    private void sendRingtoneIntent(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
					if (audioItem.trackType.isLive()) {
						String placeholder = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, placeholder, Toast.LENGTH_LONG).show();
					} else if (! hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent tmpIntent = new Intent(this, SetRingtoneService.class);
						tmpIntent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM", audioItem);
						tmpIntent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						tmpIntent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", type);
						startService(tmpIntent);
					}
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String placeholder = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, placeholder, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager values throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The manager saves whatever list it holds as current, so this playlist is published before
     * the SAVE intent starts.
     */
    private void savePlaylist() {
		Intent saveIntent = new Intent("com.melbetor.ringtones_2019.Audio519835.PlaylistManager.action.SAVE", null, this, Audio519835_PlaylistManager.class);
		saveIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519835_playlist.json");
		Audio519835_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's state name and current index. commit writes synchronously before returning.
     */
    private void savePlaylistState() {
        int firstPos = -1;
        if (layoutManager != null) {
            firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1) {
                firstPos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The label is looked up lazily and kept; a missing view makes the call do nothing.
     */
    private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist, updates the icon and stores the name in
	 * preferences; a null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
		updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
	}

    /**
     * type is the menu type 1 to 3 and it also serves as the permission request code. Without
     * storage permission, a rationale dialog or the system request follows, and
     * onRequestPermissionsResult continues. With it, the ringtone is sent at once and the waiting
     * request is cleared.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingRingtoneType = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String requestString = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored request type as the request code, which may have
                                // changed while the dialog was open.
                                ActivityCompat.requestPermissions(Audio519835.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(requestString, lis, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    sendRingtoneIntent(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    sendRingtoneIntent(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    sendRingtoneIntent(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

	/**
	 * statusText changes even when the title view is missing, so later placeholder checks follow
	 * what was asked for.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }		
	}
	
	/**
	 * SHUFFLE reshuffles this playlist, and the service's list gets the same mode. Choosing
	 * SEQUENTIAL does not reorder either list. The new mode is then stored and toasted like the
	 * repeat mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		}
        if (pl != null) {
			pl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service's playlist is reshuffled only when hasSameOrder reports a
					// different order, so a list already matching this one is not shuffled a
					// second time.
					if (! pl.hasSameOrder(playlist)) {
						pl.shuffle();
					}
				} else {
					pl.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
	}

    /**
     * Both buttons share one listener, which tells them apart by the button argument; back or an
     * outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String permissionDescription, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListner) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(permissionDescription)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListner)
                .create().show();
    }

	/**
	 * Clears the lookup state at once, then on the handler closes the progress dialog, fills the
	 * trackInfo fields and opens dialog 2. With stream metadata, the title becomes item title, two
	 * line breaks and the stream title; for example "Radio" and "Song" give "Radio", a blank line,
	 * then "Song". The station lines then list the online status, listeners, peak, maximum and
	 * bitrate.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
	    pendingItem = null;
	    pendingTask = null;
	    if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
					removeDialog(3);
					String shoutcast = "";
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String PLines = System.getProperty("line.separator");
						String s = metadata.getStreamTitle();
						if (s.length() > 0) {
							s = item.title + PLines + PLines + s;
							trackInfoTitle = s;
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero status shows the online text, and 0 shows the offline text.
						if (metadata.status != 0) {
							s = getString(R.string.metadata_status_online);
						} else {
							s = getString(R.string.metadata_status_offline);
						}
						String b = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)});
						shoutcast = s + PLines + b + PLines + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + PLines + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + PLines + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                    }
					trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so those sections are hidden
                    // in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
					trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
					isNewBadHtml(item.url);
                }
            });
        }
	}

	/**
	 * The track-info helpers call these three in place of the show method's own steps: the
	 * lookup task is forgotten, dialog 2 opens scrolled to the top, and no item waits any more.
	 */
	void clearTrackInfo() {
		// Forgets the lookup task without cancelling it.
		pendingTask = null;
	}

	/**
	 * Only resets the saved scroll offset; the dialog scrolls to it the next time it is prepared.
	 */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Forgets the waiting item, so a recreated activity does not restart its lookup.
	 */
	void prepareTrackInfoDialog() {
		pendingItem = null;
	}

	/**
	 * Does nothing until the time label has been looked up.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    // -- Hands a freshly loaded playlist to the service, keeping the track it is playing selected
    private void syncServicePlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist runningPlaylist = audioService.getPlaylist();
            if (runningPlaylist != null) {
                // Playlist.prepareComparison() is called on each sync before the running list is
                // compared.
                Playlist.prepareComparison();
                // If the running playlist does not already match, it must still be the same
                // playlist (isSamePlaylist); otherwise the service is left untouched.
                if (! runningPlaylist.matches(playlist)) {
                    if (! runningPlaylist.isSamePlaylist(pl)) {
                        return;
                    }
                    // If the running list has no current index, or its item there is not what the
                    // service plays, the service's current item is looked up in pl, first as an
                    // item and then by URL. For example a track at index 3 of the old list that is
                    // at 5 in the new one selects 5; a track not found leaves pl's index
                    // unchanged.
                    int playingIndex = runningPlaylist.getCurrentIndex();
                    if (playingIndex == -1 || ! AudioItem.areSame(runningPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playingIndex = pl.indexOf(item);
                            if (playingIndex == -1) {
                                playingIndex = pl.indexOf(item.url);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (pl.isValidIndex(playingIndex)) {
                        pl.setCurrentIndex(playingIndex);
                    }
                }
                // The new list takes over the service's playback state, and the service receives
                // it even when it had no playlist before.
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

	/**
	 * The pause button shows only when asked for and the service is playing this list; otherwise
	 * the play button shows, and exactly one of the two is visible.
	 */
	private void updatePlayButtons(boolean aShowPause) {
		boolean showPause;
		if (aShowPause && isPlayingCurrentPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}
		if (playButton == null) {
		    playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null) {
            if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Shows a spinner in the refresh entry if the menu exists; otherwise it records the request
     * for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        boolean startLater;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * OFF shows the repeat icon in the active tint, ONE_TRACK shows the repeat-one icon, and
     * ALL_TRACKS shows the repeat icon, both ending in the normal tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = activeTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = normalTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = normalTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the active tint; SHUFFLE keeps the current image and
     * only applies the normal tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = activeTint;
                    break;
                case SHUFFLE:
                    tint = normalTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package under request code 50; onActivityResult picks up from there. Declining or cancelling
     * clears the request.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        String requestString = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melbetor.ringtones_2019"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(requestString, lis, cancelListener);
    }
}
