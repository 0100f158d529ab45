/*
 * Runs a playlist screen for audio tracks: it builds or loads the playlist, binds to AudioService,
 * and mirrors playback in a seek bar, time labels, play and pause buttons, and shuffle and repeat
 * indicators. The playlist comes from resource arrays in onCreate or from
 * Audio519851_PlaylistManager, whose results arrive as local broadcasts at
 * PlaylistManagerReceiver, while playback changes arrive at AudioServiceReceiver. The handlers
 * share the playlist and audioService fields, and autoplay fires from whichever of
 * onServiceConnected or refreshPlaylistView finds both ready. onStart binds and registers
 * receivers and onStop releases them, and setting a ringtone passes through permission round trips
 * kept in the pending fields.
 */
package com.melbetor.ringtones_2019;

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
import android.content.res.AssetManager;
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

/**
 * The activity itself is the click listener for the control buttons, and the playlist adapter
 * reports row taps and context-menu requests back to it, so a tapped row ends up in onItemClick
 * and a long-pressed row in onCreateContextMenu and then onContextItemSelected.
 */
public class Audio519851 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent named
     * "material" can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background pass that reconciles the cache service's record for each playlist URL with the
     * files actually on disk and with what the player is doing right now. doInBackground returns a
     * Boolean telling whether any entry was changed, and onPostExecute redraws the list only in
     * that case, so a pass that finds everything consistent costs no redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every read in the task goes through this reference and doInBackground dereferences it
         * without a check, so it has to be set before execute is called.
         */
        Audio519851 activity;

        @Override
        protected final Object doInBackground(Object[] paramsx) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Both a playlist and a bound cache service are needed; with either missing nothing is
            // touched and the result stays false.
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once before the loop, so every entry in one pass is
                // judged against the same values even if the user toggles them meanwhile.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a bound player the pass also marks the live state of the service's current
                // track; the else branch below only reconciles cache flags against files.
                if (activity.audioService != null) {
                    // When the service holds a different playlist the comparison item is an empty
                    // one, so no row of this playlist is treated as the current track.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on every iteration, so the cancel issued from onStop
                    // ends a long pass at the next item instead of running to the end.
                    for (int counter = 0; counter < count && !isCancelled(); counter++) {
                        AudioItem audioItem = activity.playlist.getItem(counter);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameAs(item);
                            // URLs the cache service has never recorded are skipped entirely; only
                            // known entries are reconciled.
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cItem = activity.cacheService.getItem(uri);
                                // A cached flag survives only while caching is enabled and the
                                // file is still present; for example, turning caching off clears
                                // the flag on the next pass even though the file remains.
                                if (cItem.cached) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // This state drives two follow-ups: starting queued downloads and
                                // demoting stale playing markers.
                                CacheItem.CacheState cacheState = cItem.state;
                                // Queued entries are downloaded only with auto-download on, and
                                // only when the item is downloadable and not a live stream, since
                                // a live stream has no finite file to fetch.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                                        activity.cacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING depending on how
                            // the service plays it, or PAUSED; a stopped service leaves the
                            // entry's state as it was and reports no change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player there is no current track to mark, so only the flag
                    // reconciliation runs; the continue statements skip entries that already agree
                    // with the disk so they do not set the change flag.
                    int count = activity.playlist.size();
                    for (int counter = 0; counter < count && !isCancelled(); counter++) {
                        AudioItem audioItem = activity.playlist.getItem(counter);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cItem = activity.cacheService.getItem(uri);
                                if (cItem.cached) {
                                    if (cachingEnabled && activity.cachedFileExists(cItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it
            // again.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            boolean changed = ((Boolean) obj).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Playlist playlist;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId and the share
     * paths pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * The action chosen from the context menu (group 1, 2 or 3) while permissions are being
     * requested; -1 means no request is outstanding. It survives the round trip to the settings
     * screen or permission prompt and is reset to -1 once the request is answered or declined.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position the pending action applies to; set and cleared together with
     * pendingRingtoneType, and -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    private int toolbarColor;

    /**
     * Track whose info is being fetched for the progress dialog; it is parcelled into the saved
     * state so a fetch interrupted by recreation can start again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared before the info dialog is shown.
     */
    TrackInfoTask pendingTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the main controls; keeps this initial value until applyThemeColors resolves a theme
     * or swatch color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their resting state; applyThemeColors derives
     * it from primaryColor and the toolbar theme.
     */
    private int secondaryColor = -536870913;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is requested, so onStart does not bind twice while a connection
     * is still on its way and onStop still unbinds a bind that never connected.
     */
    private boolean serviceStartRequested = false;

    /**
     * These five switches start true and are never reassigned in this class; they gate which
     * context-menu entries appear and which selections are acted on, and whether the share action
     * stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggles the current-time label on every tick while playback is paused; started from
     * onServiceConnected, the Paused state broadcast and a loaded playlist, and stopped by
     * startBlinking and onStop.
     */
    private BlinkTimer blinker;
    /**
     * Whether the next blink tick shows the label; flipped after each tick so consecutive ticks
     * alternate between visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display taken in onCreate; stays -1 when no display is available.
     */
    private int displayRotation = -1;

    /**
     * Track index named by the launching intent's AutoPlayTrack extra, read only on a fresh
     * launch; -1 means none. Consumed once by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from the notification, asking that track 0 start
     * once both playlist and service are ready.
     */
    private boolean autoPlayPending;

    /**
     * Content view of the track-info dialog; inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is up; saved across recreation so the dialog content can be
     * refilled and its scroll offset recorded.
     */
    boolean showingTrackInfo;

    /**
     * Compared with a track URL by isNewBadPageHtml before a live-stream metadata fetch; restored
     * from and saved to instance state under the key "LastBad7Html".
     */
    volatile String lastBadPageHtml;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing, and saved
     * so the title can be shown again right after recreation.
     */
    private String statusText;
    /**
     * Vertical scroll offset of the track-info dialog, taken from its scroll view when the state
     * is saved and restored with a post once the dialog is laid out.
     */
    int trackInfoScrollY;

    /**
     * Whether the options menu keeps its refresh item; true for playlists that can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Held so the refresh spinner can be attached to and removed from the action bar item; null
     * when the menu has not been built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh started before the menu existed, so onCreateOptionsMenu can start the
     * spinner once the item is available; also saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * Set when the activity is about to be recreated for a configuration change and cleared again
     * in onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether the track list is built by the playlist manager rather than directly from resources;
     * decides between the load/expand path and the synchronous build in onCreate, and whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    private AudioCacheService cacheService;

    private CacheSession cacheLoader;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Connection for AudioService. On connect it takes the service from the binder, brings the
     * controls up to date, reconciles which playlist the service plays, and performs any autoplay
     * still waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance; taking it lets the activity
            // call the service directly instead of only sending intents.
            Audio519851.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio519851.this.serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls already reflect the
            // service's state even when the playlist is not ready yet.
            Audio519851.this.updatePlaybackUi();
            // A service that is paused on this playlist restarts the blinking time label, since
            // the activity may have been stopped while the track was paused.
            if (Audio519851.this.audioService != null && Audio519851.this.isPlayingCurrentPlaylist()
                    && Audio519851.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio519851.this.blinker != null) {
                    Audio519851.this.blinker.start();
                }
            }
            if (Audio519851.this.playlist != null && Audio519851.this.audioService != null) {
                Playlist servicePlaylist = Audio519851.this.audioService.getPlaylist();
                // A non-empty service playlist with the same identity replaces the local one, so
                // activity and service share one object and one current index; an empty or missing
                // one receives the local playlist instead. A non-empty service playlist for
                // another list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio519851.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio519851.this.playlist = servicePlaylist;
                        Audio519851.this.audioService.startPosition = 0;
                        Audio519851.this.audioService.setAutoResume(false);
                        // Assumes onCreate has already set up the list view; the adapter may still
                        // be absent if the playlist has not been shown yet.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio519851.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio519851.this.audioService.setPlaylist(Audio519851.this.playlist);
                    Audio519851.this.audioService.startPosition = 0;
                    Audio519851.this.audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack from the launching intent takes priority. The plain
                // first-launch autoplay starts track 0. Either one runs only once, and neither
                // while the service is playing, or paused on this same playlist.
                boolean playlistsMatch = Audio519851.this.playlist.isSamePlaylist(Audio519851.this.audioService.getPlaylist());
                // && binds tighter than ||, so this is "stopped, or paused on a different
                // playlist". For example, a service paused on this very playlist gives false, and
                // autoplay then leaves the paused track alone instead of starting another one.
                boolean canAutoPlay = Audio519851.this.audioService.isStopped() || Audio519851.this.audioService.isPaused() && !playlistsMatch;
                if (Audio519851.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio519851.this.playTrackAt(Audio519851.this.autoPlayTrack);
                    }
                    // Both autoplay markers are cleared whether or not playback started, so a
                    // later reconnect after onStop and onStart cannot trigger the launch autoplay
                    // again.
                    Audio519851.this.autoPlayTrack = -1;
                    Audio519851.this.autoPlayPending = false;
                } else if (Audio519851.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Audio519851.this.playTrackAt(0);
                    }
                    Audio519851.this.autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the saved preferences, which may differ from what the
            // service's playlist carried.
            Audio519851.this.updateShuffleIndicator(Audio519851.this.getPlaybackOrder());
            Audio519851.this.updateRepeatIndicator(Audio519851.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            Audio519851.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it selects the cache file the service works
     * with and then merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio519851.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio519851.this.cacheBound = true;
            // The common cache file is selected first, so the following merge has a target to
            // merge into.
            Audio519851.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio519851.this.cacheService.mergeCache("Audio519851_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio519851.this.cacheBound = false;
            // Dropping the loader on disconnect makes a later connection start without a leftover
            // loader.
            Audio519851.this.cacheLoader = null;
        }
    };

    /**
     * Updates the seek bar and current-time label once a second while the service plays. It
     * reschedules itself only when isPlaying is still true, so pausing or stopping ends the cycle
     * and updatePlaybackUi has to post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio519851.this.audioService != null) {
                if (Audio519851.this.seekBar != null) {
                    int pos = Audio519851.this.audioService.getCurrentPosition();
                    // -1 means the service reports no position yet; the label then shows "0:00"
                    // instead of a formatted time.
                    if (pos != -1) {
                        Audio519851.this.seekBar.setProgress(pos);
                        Audio519851.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        Audio519851.this.seekBar.setProgress(pos);
                        Audio519851.this.setCurrentTimeText("0:00");
                    }
                    if (Audio519851.this.audioService.isPlaying()) {
                        // Posting on the seek bar ties the callback to that view's message queue;
                        // after onStop the seekBar field is null, so the next run does nothing and
                        // does not reschedule.
                        Audio519851.this.seekBar.postDelayed(Audio519851.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The blinker is created here because its callback needs this instance; the callback does
     * nothing until currentTimeView has been looked up by setCurrentTimeText.
     */
    public Audio519851() {
        blinker = new BlinkTimer(new Runnable() {
            public final void run() {
                if (Audio519851.this.currentTimeView != null) {
                    TextView textView;
                    if (Audio519851.this.blinkVisible) {
                        textView = currentTimeView;
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView = currentTimeView;
                        textView.setVisibility(View.INVISIBLE);
                    }
                    Audio519851.this.blinkVisible = !Audio519851.this.blinkVisible;
                }
            }
        });
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound to the list, are ignored
        // instead of reaching playTrackAt.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        buildAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a cellular radio; notification
            // and alarm sounds need no phone.
            if (this.ringtoneEnabled && this.hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio519851_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent screen named "material" can be reached from this
     * activity.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. The
     * result code is ignored and the permission is checked again directly; when granted, the
     * pending action moves on to the storage-permission step, otherwise the pending request is
     * dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must still be set; they are -1 when the request was cleared
                // in the meantime.
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageAndSet(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop are sent to AudioService as
     * intents; previous and next go to the service only while it plays this playlist, otherwise
     * they just move the local selection; the shuffle and repeat indicators cycle their modes.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands the local playlist to the service first, so pressing play
                    // after viewing another screen switches the service to this list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The current index of the local playlist is played; with no playlist, track 0
                    // is requested.
                    int track = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", track);
                    intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffled, so a tap always returns to
                // sequential from it.
                if (this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // naming the new mode each time.
                Playlist.RepeatMode repeat = this.getRepeatMode();
                switch (repeat) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the track position. Groups 1 to 3
     * start the ringtone, notification or alarm flow, 4 shares, 6 fetches track info, and 11 to 19
     * drive downloading, playback and deletion; handled groups return true and unknown groups go
     * to the superclass.
     */
    public boolean onContextItemSelected(MenuItem parent) {
        // The item id is the track position set in onCreateContextMenu. An id of -1 is passed
        // straight to the superclass.
        int pos = parent.getItemId();
        if (pos != -1) {
            int id = parent.getGroupId();
            AudioItem item;
            int service;
            Intent intent;
            switch (id) {
                // Without write-settings permission the settings screen is opened first and the
                // storage step follows in onActivityResult; with it the storage step runs at once.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageAndSet(1, pos);
                        } else {
                            this.requestWriteSettingsAndSet(1, pos);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageAndSet(2, pos);
                        } else {
                            this.requestWriteSettingsAndSet(2, pos);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageAndSet(3, pos);
                        } else {
                            this.requestWriteSettingsAndSet(3, pos);
                        }
                    }
                    break;
                case 4:
                    // The share text comes from buildListeningText; when the playlist or the item
                    // is missing, a toast is shown instead and no share intent is started.
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        String msg;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(pos);
                            if (audioItem != null) {
                                msg = this.buildListeningText(audioItem);
                                if (msg.length() == 0) {
                                    msg = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", msg);
                            } else {
                                service = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, service, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            service = R.string.error_no_playlist;
                            Toast.makeText(this, service, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Track info only remembers the item and shows the progress dialog; the fetch
                    // itself is started from onPrepareDialog when dialog 3 is prepared.
                    if (this.playlist != null) {
                        item = this.playlist.getItem(pos);
                        if (item != null) {
                            item.trackType.isLive();
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play track
                    if (playlist != null) {
                        item = playlist.getItem(pos);
                        // Only downloadable items that are not live streams can be downloaded;
                        // other items fall through to break and the selection still counts as
                        // handled.
                        if (item != null && item.isDownloadable() && !item.trackType.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator so a
                            // new one is not matched with an earlier equal intent and reused.
                            int userRequestId = IdGenerator.next();

                            Playlist pl = playlist;

                            // This play intent is what the cache service fires once the download
                            // finishes; it names the track index, the playlist id and the manager
                            // prefix so playback can start even if this activity has gone.
                            Intent toBeContinued = new Intent("com.melbetor.ringtones_2019.audio.action.PLAY", null, this,
                                    AudioService.class);
                            toBeContinued.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", pos);
                            toBeContinued.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                toBeContinued.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_ID", pl.id);
                            }
                            toBeContinued.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio519851_PlaylistManager.getActionPrefix());

                            String cTitle = item.title;
                            if (cTitle != null && !cTitle.isEmpty()) {
                                toBeContinued.putExtra("com.melbetor.ringtones_2019.extra.TITLE", cTitle);
                            }

                            // A second PendingIntent lets the receiver ask the playlist manager to
                            // load this screen's saved playlist file before playing.
                            Intent playlistManagerIntent = Audio519851_PlaylistManager.createLoadIntent(this,
                                    "Audio519851_playlist.json");
                            toBeContinued.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            playlistManagerIntent, 0));

                            PendingIntent toBeContinuedPI = PendingIntent.getService(this, userRequestId,
                                    toBeContinued, 0);

                            if (toBeContinuedPI != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the service is started with a DOWNLOAD intent carrying
                                // the same autoplay PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(item.url, false, true, toBeContinuedPI);
                                } else {
                                    Intent intent1 = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent1.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", item.url);
                                    intent1.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", true);
                                    intent1.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT", toBeContinuedPI);

                                    this.startService(intent1);
                                }
                            } else {
                                // No PendingIntent could be created, so nothing is downloaded and
                                // the user is told the service could not be started.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            buildAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download track
                    if (playlist != null) {
                        item = this.playlist.getItem(pos);
                        if (item != null && item.isDownloadable() && !item.trackType.isLive()) {
                            // Same direct-or-intent choice as above, but with autoplay off, so the
                            // file is only stored.
                            if (cacheService != null) {
                                cacheService.downloadFile(item.url);
                            } else {
                                Intent intent1 = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", item.url);
                                intent1.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", false);
                                this.startService(intent1);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it the selection is
                        // accepted but nothing is sent.
                        if (cacheService != null) {
                            item = this.playlist.getItem(pos);
                            if (item != null) {
                                cacheService.cancelDownload(item.url);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play Now
                    this.playTrackAt(pos);
                    buildAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (this.audioService != null && this.playlist != null) {
                        // Pause, stop and restart act only when the service holds this playlist
                        // and the chosen row is its current track; any other row is ignored.
                        boolean isThisTheCurrentTrack = this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(pos);
                        if (isThisTheCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(
                                    this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (this.audioService != null && this.playlist != null) {
                        boolean isThisTheCurrentTrack = this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(pos);
                        if (isThisTheCurrentTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            intent = new Intent(
                                    this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Restart
                    if (this.audioService != null && this.playlist != null) {
                        boolean isThisTheCurrentTrack = this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(pos);
                        boolean handled = false;
                        // For the current track the player seeks to the start and the saved
                        // progress is reset; for another row only the saved progress in the cache
                        // is reset. The list is redrawn only when one of these happened.
                        if (isThisTheCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            handled = true;
                            if (cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(pos), 0);
                            }
                        } else if (cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(pos), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete Track
                    if (playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(pos);
                        if (audioItem != null) {
                            // Deletion goes to the bound cache service, or to a started service
                            // with a DELETE intent when not bound.
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.url);
                            } else {
                                Intent intent1 = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", audioItem.url);
                                startService(intent1);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(parent);
            }
            return true;
        }
        return super.onContextItemSelected(parent);
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, decides on autoplay,
     * and then either asks the playlist manager to load or expand the playlist or builds it
     * directly from resource arrays.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio519851_activity_title);
        // Inflate the playback controls
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // The controls are inflated from a stub; with NO_ID the inflated root keeps the id from
        // its own layout, and a failed inflation hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already known, since updatePlayPauseButtons may have
        // cached them.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton toggle = (ImageButton) this.findViewById(R.id.prev);
        if (toggle != null) {
            toggle.setOnClickListener(this);
        }

        toggle = (ImageButton) this.findViewById(R.id.next);
        if (toggle != null) {
            toggle.setOnClickListener(this);
        }

        toggle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (toggle != null) {
            toggle.setOnClickListener(this);
        }

        toggle = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (toggle != null) {
            toggle.setOnClickListener(this);
        }

        // The list view is used without a null check here and in many handlers, so the layout must
        // contain it.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAppNameResId(this);
        }

        // restoring becomes true when a track-info fetch was under way, so it can be restarted and
        // the playlist file is not treated as stale.
        boolean restoring = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoring = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startNow = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh launch; after recreation the index
            // stays -1 so a rotation does not start the track again.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startNow = intent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 is auto-played only on a fresh launch that did not come from the notification,
        // where playback is presumably already in hand.
        if (savedInstanceState != null || startNow) {
            this.autoPlayPending = false;
        } else {
            this.autoPlayPending = true;
        }

        // When the manager is already loading or expanding, no new load is requested; on a fresh
        // launch only the expandable flags are computed, and the spinner runs if an expansion is
        // in progress.
        if (Audio519851_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio519851_track_types, R.array.Audio519851_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio519851_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio519851_track_types,
                    R.array.Audio519851_track_files);
            if (this.playlistExpandable) {
                // The saved playlist file may be up to 24 hours old (86,400,000 ms); when
                // recreated with the track-info dialog showing or a fetch under way, 0 is passed
                // instead.
                long maxAge = !this.showingTrackInfo && !restoring ? 86400000 : 0;
                this.needRefreshAction = true;
                this.requestPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with a
                // fixed id and the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio519851/playlist_959208_828914_519851";
                expander = expander.fromResources(this,
                        R.array.Audio519851_track_files,
                        R.array.Audio519851_track_titles,
                        R.array.Audio519851_track_descriptions,
                        R.array.Audio519851_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch color.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown while info is
     * fetched; other ids go to the superclass. Their content is filled in onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(Audio519851.this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Audio519851.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(Audio519851.this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so the dialog is not reshown
                                // after the next recreation.
                                Audio519851.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Audio519851.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
                        if (Audio519851.this.pendingTask != null) {
                            Audio519851.this.pendingTask.cancel(true);
                            Audio519851.this.pendingTask = null;
                            Audio519851.this.pendingItem = null;
                            Audio519851.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Keeps the share item and pins it to the action bar (show-as-action value 2 means always), or
     * removes it. The refresh item is kept only for expandable playlists, and a refresh that began
     * before the menu existed gets its spinner now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the references to the pending item and the service.
     */
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds a text from what is playing, refresh re-expands the playlist, stop stops the
     * service, and the submenu entries set shuffle or repeat mode. Items left unhandled go to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String urlToShare;
        Intent chooser;
        switch (item.getItemId()) {
            case R.id.share:
                urlToShare = "";
                // A prepared service supplies the share text: the listening_to string filled with
                // the now-playing title, followed by a space and the item URL when the item allows
                // sharing it. A placeholder "no track" title is not used.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        urlToShare = this.getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (urlToShare.length() > 0) {
                            urlToShare = urlToShare + " ";
                        }

                        urlToShare = urlToShare + audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    urlToShare = this.buildListeningText(this.playlist.getCurrentItem());
                }

                // With nothing else available, the text names the app.
                if (urlToShare.length() == 0) {
                    urlToShare = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                }

                chooser = new Intent("android.intent.action.SEND");
                chooser.setType("text/plain");
                chooser.putExtra("android.intent.extra.TEXT", urlToShare);
                this.startActivity(chooser);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before expanding, so the
                // rebuilt list can return to the same spot.
                this.savePlaybackState();
                this.expandPlaylist();
                buildAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives the item
            // and its result is returned.
            case R.id.shuffle_mode_on:
                this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are handled only while a playlist exists; without one they fall
                // through to the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    protected void onPause() {
        super.onPause();
        // Saves the list position and current track whenever the screen leaves the foreground.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2 each section (title, artist, album, year, extra stream info, description) is
     * filled from the trackInfo fields, and a section whose value is empty has its heading,
     * divider and text hidden. For dialog 3 the fetch matching the pending item's kind is started.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView itv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (itv != null) {
                    // An empty or missing title is replaced by the "track has no title" text, so
                    // the title line is never blank.
                    String text = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    itv.setText(text);
                }

                View itv1 = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView ation = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (itv1 != null) {
                        itv1.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (ation != null) {
                        ation.setText(this.trackInfoArtist);
                        ation.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (itv1 != null) {
                        itv1.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (ation != null) {
                        ation.setVisibility(View.GONE);
                    }
                }

                itv1 = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                ation = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (itv1 != null) {
                        itv1.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (ation != null) {
                        ation.setText(this.trackInfoAlbum);
                        ation.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (itv1 != null) {
                        itv1.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (ation != null) {
                        ation.setVisibility(View.GONE);
                    }
                }

                itv1 = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                ation = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (itv1 != null) {
                        itv1.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (ation != null) {
                        ation.setText(this.trackInfoYear);
                        ation.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (itv1 != null) {
                        itv1.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (ation != null) {
                        ation.setVisibility(View.GONE);
                    }
                }

                itv1 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                ation = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (itv1 != null) {
                        itv1.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (ation != null) {
                        ation.setText(this.trackInfoShoutcast);
                        ation.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (itv1 != null) {
                        itv1.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (ation != null) {
                        ation.setVisibility(View.GONE);
                    }
                }

                itv1 = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                ation = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (itv1 != null) {
                        itv1.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (ation != null) {
                        ation.setText(this.trackInfoDescription);
                        ation.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrolling before layout would have no content to move.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio519851.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (itv1 != null) {
                        itv1.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (ation != null) {
                        ation.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // No pending item means there is nothing to fetch for this progress dialog; a runnable
            // is posted to the handler instead.
            if (this.pendingItem != null) {
                boolean streaming = this.pendingItem.trackType.isLive();
                if (streaming) {
                    AudioItem item = this.pendingItem;
                    // A live stream is fetched only when its URL differs from lastBadPageHtml; for
                    // a matching URL the dialog is shown at once with empty metadata.
                    if (this.isNewBadPageHtml(item.url)) {
                        this.pendingItem = item;
                        Audio519851$16 listener = new Audio519851$16(this, item);
                        this.pendingTask = new StreamMetadataTask(listener);
                        StreamMetadataTask task2 = (StreamMetadataTask) this.pendingTask;
                        task2.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    AudioItem item = this.pendingItem;
                    this.pendingItem = item;
                    Audio519851$17 listener = new Audio519851$17(this, item);
                    // Items shipped as assets are read through a file descriptor from the asset
                    // manager; other items are fetched by URL.
                    if (item.isAsset()) {
                        this.pendingTask = new AssetInfoTask(listener);
                        AssetInfoTask task1 = (AssetInfoTask) this.pendingTask;

                        try {
                            AssetManager manager = this.getAssets();
                            String filename = item.url;
                            // The asset path is folder plus "/" plus the item's url; for example
                            // folder "tones" and url "a.mp3" give "tones/a.mp3", while a missing
                            // or empty folder leaves just "a.mp3".
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            String path;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + filename;
                            } else {
                                path = filename;
                            }
                            AssetFileDescriptor afd = manager.openFd(path);
                            task1.execute(afd);
                        } catch (IOException ex) {
                            // When the asset cannot be opened the fetch state is cleared and a
                            // runnable with the item is posted to the handler.
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio519851$18(this, item));
                            }
                        }
                    } else {
                        this.pendingTask = new MetadataTask(listener);
                        MetadataTask task = (MetadataTask) this.pendingTask;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio519851$19(this));
            }
        }
    }

    /**
     * Before the menu is shown, ticks the submenu entry for the current shuffle mode and the one
     * for the current repeat mode, both read from the saved preferences.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubMenu;
        MenuItem shuffleCurrentMenuItem;
        if (shuffleMenuItem != null) {
            shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode order = this.getPlaybackOrder();
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleCurrentMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleCurrentMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleCurrentMenuItem != null) {
                    shuffleCurrentMenuItem.setChecked(true);
                }
            }
        }

        // The shuffle variables are reused for the repeat submenu; OFF is the default check when
        // the mode matches no case.
        shuffleMenuItem = menu.findItem(R.id.repeat_mode);
        if (shuffleMenuItem != null) {
            shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int shuffleCurrentMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        shuffleCurrentMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        shuffleCurrentMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        shuffleCurrentMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                shuffleCurrentMenuItem = shuffleSubMenu.findItem(shuffleCurrentMenuItemId);
                if (shuffleCurrentMenuItem != null) {
                    shuffleCurrentMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups that requestStorageAndSet passed as codes; a grant
     * (result 0) maps them to types 1, 2 and 4 for setTrackAs. An empty result array counts as
     * refused, and the pending request is cleared in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAs(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAs(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAs(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists on return to the screen, the ad state is reset and the manager's
     * status decides: an expanded playlist is expanded again, a saved one is reloaded if under 24
     * hours old, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio519851_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change before delegating.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state restored in onCreate. The pending item is saved only
     * while a fetch is under way, and the scroll offset only while the info dialog is up, so
     * otherwise onCreate reads the default 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadPageHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View v;
        if (this.showingTrackInfo && this.trackInfoView != null) {
            v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds AudioService, and registers the three local receivers, each
     * only when not already registered, then draws the controls for whatever state is known so
     * far.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel with the bind intent.
            Intent intent = new Intent("com.melbetor.ringtones_2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
            // process reach them.
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio519851.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melbetor.ringtones_2019.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio519851.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.Audio519851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519851.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519851.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio519851.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Before the service connects this shows the idle state; onServiceConnected redraws once
        // the service is known.
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds and unregisters everything registered in onStart, and resets view
     * references so the next onStart looks them up again.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio519851_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding also when only a request is outstanding releases a bind that never reached
        // onServiceConnected.
        if (this.serviceBound || this.serviceStartRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached title and seek bar are dropped so updatePlaybackUi and the title setter look
        // them up afresh after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        // Blinking restarts from onServiceConnected when the service is bound again.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(secondaryColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one item: the title, then the non-empty artist, album and year in
     * parentheses, then the URL when the item allows sharing it, all inside the listening_to
     * string. For example title "Song", artist "Ann", album "Best" give "Song (Ann, Best)"; a
     * title with only a year gives "Song (" plus the year plus ")".
     */
    private String buildListeningText(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String audio519851 = audioItem.title;
            if (audio519851 != null && audio519851.length() > 0) {
                StringBuilder text;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showArtist || showAlbum || showYear) {
                    audio519851 = audio519851 + " (";
                    if (showArtist) {
                        audio519851 = audio519851 + artist;
                        if (showAlbum) {
                            audio519851 = audio519851 + ", " + album;
                        }

                        if (showYear) {
                            text = new StringBuilder();
                            text.append(audio519851);
                            audio519851 = ", ";
                            audio519851 = text.append(audio519851).append(year).toString();
                        }
                    } else if (showAlbum) {
                        audio519851 = audio519851 + album;
                        if (showYear) {
                            text = new StringBuilder();
                            text.append(audio519851);
                            audio519851 = ", ";
                            audio519851 = text.append(audio519851).append(year).toString();
                        }
                    } else if (showYear) {
                        text = new StringBuilder();
                        // With only a year there is no leading separator, so the year follows the
                        // opening parenthesis directly.
                        audio519851 = text.append(audio519851).append(year).toString();
                    }

                    audio519851 = audio519851 + ")";
                }

                if (audioItem.shouldShareUrl()) {
                    if (audio519851.length() > 0) {
                        audio519851 = audio519851 + " ";
                    }

                    audio519851 = audio519851 + audioItem.url;
                }

                s = audio519851;
            } else {
                audio519851 = audioItem.url;
                if (audio519851 != null && audio519851.length() > 0) {
                    s = audioItem.url;
                }
            }
        }

        return this.getString(R.string.listening_to, s);
    }

    /**
     * Second permission step of setting a track as a sound. Without storage permission it asks,
     * first through an explanation dialog when the system says one is due, and uses the ringtone
     * type as the request code; with permission it calls setTrackAs at once, mapping type 3 to 4.
     */
    private void requestStorageAndSet(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String msg = this.getString(R.string.file_save_permission_request);
                // OK requests the permission and the result arrives in onRequestPermissionsResult;
                // any other button, or cancelling the dialog, drops the pending request.
                this.showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio519851.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio519851.this.pendingRingtoneType);
                                break;
                            default:
                                Audio519851.this.pendingRingtoneType = -1;
                                Audio519851.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio519851.this.pendingRingtoneType = -1;
                        Audio519851.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    this.setTrackAs(trackIndex, 1);
                    break;
                case 2:
                    this.setTrackAs(trackIndex, 2);
                    break;
                case 3:
                    this.setTrackAs(trackIndex, 4);
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver; a not-loaded answer leads to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Ask the Audio519851_PlaylistManager to load the JSON file
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519851.PlaylistManager.action.LOAD",
                null,
                this,
                Audio519851_PlaylistManager.class);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519851_playlist.json");
        // Maximum age of the saved playlist file
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the trackInfo fields the info dialog shows. With real metadata the title gains the
     * stream title after a blank line and the extra stream section lists online status, listeners,
     * peaks, maximum and bitrate; otherwise only the item title is used. Artist, album and year
     * are always emptied, so those sections stay hidden.
     */
    private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
        // The comparison with TrackMetadata.empty() is by reference, so only that exact instance
        // counts as no metadata.
        if (null != metadata && metadata != TrackMetadata.empty()) {
            String LS = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + LS + LS + metadata.getStreamTitle() : item.title;
            // A non-zero status reads as online and zero as offline.
            String status = this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            this.trackInfoShoutcast =
                    status + LS +
                            (this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)) + LS +
                            (this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)) + LS +
                            (this.getString(R.string.metadata_max_listeners, metadata.maxListeners)) + LS +
                            (this.getString(R.string.metadata_bitrate, metadata.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch finishes; the fetch state is cleared at once and the dialog work is
     * posted to the main-thread handler, which removes the progress dialog, fills the fields,
     * resets the scroll and shows the info dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio519851.this.removeDialog(3);
                    Audio519851.this.applyTrackMetadata(item, metadata);
                    Audio519851.this.trackInfoScrollY = 0;
                    Audio519851.this.showingTrackInfo = true;
                    Audio519851.this.showDialog(2);
                    Audio519851.this.isNewBadPageHtml(item.url);
                }
            });
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise checks the file
     * at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadPageHtml; a null URL always gives false.
     */
    private boolean isNewBadPageHtml(String url) {
        return url != null && !url.equals(this.lastBadPageHtml);
    }

    /**
     * The three steps the track-info helpers take around filling the fields. Together the first
     * and last leave the fetch state as showTrackInfoDialog leaves it.
     */
    void clearTrackInfo() {
        this.pendingTask = null;
    }

    void refreshTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        this.pendingItem = null;
    }

    /**
     * The same click listener serves OK and Cancel, so it must tell them apart by the which
     * argument; BUTTON_POSITIVE is OK and anything else is treated as a refusal.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * First permission step: records the pending action, explains why, and on OK opens the system
     * screen where this app may be allowed to change settings. The result returns to
     * onActivityResult under code 50; refusing or cancelling clears the pending values.
     */
    private void requestWriteSettingsAndSet(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        String msg = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melbetor.ringtones_2019"));
                        Audio519851.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio519851.this.pendingRingtoneType = -1;
                        Audio519851.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio519851.this.pendingRingtoneType = -1;
                Audio519851.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Always yields "audio_event".
     */
    private static String buildAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts the types passed to setTrackAs (1, 2 and 4) and throws IllegalArgumentException for
     * any other value, such as the menu group 3.
     */
    private String getRingtoneTypeName(int type) {
        int res = -1;
        switch (type) {
            case 1:
                res = R.string.ringtone;
                break;
            case 2:
                res = R.string.notification_sound;
                break;
            case 4:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Resolves the primary and secondary tints and applies them: play, pause, previous, next and
     * the time and title texts take the primary color, and the shuffle and repeat indicators take
     * the secondary one as their resting color.
     */
    private void applyThemeColors(int darkVibrantColor) {
        // -1 means no swatch color; the toolbar theme's primary color is used instead, and when
        // that theme attribute cannot be resolved primaryColor keeps its previous value.
        if (darkVibrantColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                darkVibrantColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.primaryColor = darkVibrantColor;
            }
        } else {
            this.primaryColor = darkVibrantColor;
        }

        // The secondary color starts as the primary and is replaced by the theme's secondary color
        // when the theme can be resolved.
        this.secondaryColor = this.primaryColor;
        int t = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (t != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, t), this.primaryColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for a ringtone, that the device has a phone; the first
     * failing check shows its toast. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the type.
     */
    private void setTrackAs(int toTrackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(toTrackIndex)) {
                    item = this.playlist.getItem(toTrackIndex);
                }

                if (item != null) {
                    if (item.trackType.isLive()) {
                        String msg = this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!this.hasCellularPhone() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is reused, so rapid taps replace the text instead of queuing several toasts; null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }

    /**
     * Selects the track in the local playlist, hands the playlist to the service and sends a play
     * intent with the index. The item is read through the adapter, so with no adapter or no item
     * at that index nothing is played.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);
                // Forgetting the title view makes the next updatePlaybackUi take the title from
                // the service, since a null view is one of its refresh conditions.
                this.trackTitleView = null;
                if (this.serviceBound) {
                    this.updatePlaybackUi();
                } else {
                    this.serviceStartRequested = true;

                    // When not yet bound, the play intent doubles as the bind intent and the UI is
                    // redrawn from onServiceConnected.
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    /**
     * The text is recorded in statusText even when the title view cannot be found, so it is still
     * saved and restored.
     */
    private void setTrackTitleText(String s) {
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
     * playlist built without tracks but with this screen's id, modes and owner is handed over
     * first; the spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519851.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio519851_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio519851/playlist_959208_828914_519851";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio519851_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio519851_track_files);
        intent.putExtra(
                "com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio519851_track_titles);
        intent.putExtra(
                "com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio519851_track_descriptions);
        intent.putExtra(
                "com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio519851_track_types);
        intent.putExtra(
                "com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME",
                "Audio519851_playlist.json");
        intent.putExtra(
                "com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or gives the existing adapter the current playlist,
     * scrolls to the saved position, and performs any autoplay still pending once both playlist
     * and service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio519851));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                // "listIndex" is the first fully visible row saved by savePlaybackState; 0 when
                // nothing was saved.
                int pos = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(pos);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                // The explicit track takes priority over plain autoplay, and either runs at most
                // once; canAutoPlay logic matches onServiceConnected, so whichever of the two runs
                // second starts playback.
                if (this.autoPlayTrack >= 0) {
                    boolean playlistsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistsMatch) {
                        this.playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayPending) {
                        return;
                    }
                    boolean playlistsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistsMatch) {
                        this.playTrackAt(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file shared by every activity instance, unlike getPreferences, which is
     * tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.melbetor.ringtones_2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the order on the local playlist, shuffling it when SHUFFLE is chosen, then on the
     * service's playlist, redraws the indicator, stores the mode under "PLAYLIST_MODE" and shows
     * the toast text if any.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist serviceList = null;

        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder says it is not the local
                // playlist, so the same list is not shuffled twice.
                boolean isSameList = false;
                if (this.playlist != null) {
                    isSameList = serviceList.hasSameOrder(this.playlist);
                }
                if (!isSameList) {
                    serviceList.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(order);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Shuffle on tints the indicator with the primary color; sequential resets the icon and uses
     * the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode order) {
        ImageButton imageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Returns the stored "PLAYLIST_MODE", defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException for a stored name that is not a mode. The playlist and service
     * fallbacks are used only when no preferences object is available.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            String playlistModeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(playlistModeString);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's playback state and current index, in this activity's preferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is passed to the manager through its static current-playlist slot, so that slot
     * must be set before the SAVE intent starts.
     */
    private void savePlaylist() {
        // Ask the Audio519851_PlaylistManager to save the JSON file
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519851.PlaylistManager.action.SAVE",
                null,
                this,
                Audio519851_PlaylistManager.class);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519851_playlist.json");
        Audio519851_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (this.audioService != null && this.playlist != null) {
            result = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

        }
        return result;
    }

    /**
     * Below Android 6.0 (API 23) the permission to write system settings needs no runtime grant,
     * so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean canEdit = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canEdit = Settings.System.canWrite(this);
        }

        return canEdit;
    }

    /**
     * A device without a telephony manager is treated as having a phone; otherwise any phone type
     * other than none counts.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present the spinner replaces its icon now; otherwise the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * The spinner is removed and any remembered request is dropped, so a later menu build does not
     * start it again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            // Blinking stops and the time label stays visible.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play and pause are shown alternately: pause is visible only when playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean current = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (current) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (current) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Redraws the controls from the service. With the service on this playlist the seek bar is
     * enabled and, once prepared, shows duration, position and times and starts the once-a-second
     * updater; otherwise everything returns to the idle state with the "no track" title.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // The seek bar maximum is the track duration, so progress uses the same units
                    // as getCurrentPosition.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or it is the "no track" text, so a status or error message set by
                    // the receiver is kept.
                    if (this.trackTitleView == null
                            || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getCurrentPosition();
                    String s;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        s = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        s = "0:00";
                    }

                    this.setCurrentTimeText(s);
                    int d = this.audioService.getDuration();
                    if (d != -1) {
                        s = TimeFormatter.format(d);
                    } else {
                        s = "0:00";
                    }

                    this.setTotalTimeText(s);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and only while the service plays this playlist; the
                    // time label follows the drag either way.
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio519851.this.audioService != null) {
                            if (Audio519851.this.isPlayingCurrentPlaylist()) {
                                Audio519851.this.audioService.seekTo(progress);
                            }
                            Audio519851.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default; valueOf throws IllegalArgumentException for an
     * unknown stored name. The fallbacks apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {

            String repeatModeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Unlike shuffle, repeat is set through the service directly and then on the local playlist,
     * before the indicator is redrawn and the mode stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the plain icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Brings a newly loaded playlist in line with the service before handing it over. Callers pass
     * the playlist field itself, so the argument and this.playlist are the same object here.
     */
    private void adoptPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist adopterPlaylist = this.audioService.getPlaylist();
            if (adopterPlaylist != null) {
                Playlist.prepareComparison();
                // A service playlist with a different identity makes the method return without
                // handing anything to the service.
                if (!adopterPlaylist.matches(this.playlist)) {
                    if (!adopterPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // When the service's own playlist still points at the service's current item,
                    // that index is kept; otherwise the current item is searched in the new
                    // playlist, first as an item and then by URL.
                    int index = adopterPlaylist.getCurrentIndex();
                    boolean canSkipSync = false;
                    if (index != -1) {
                        AudioItem item1 = adopterPlaylist.getItem(index);
                        AudioItem item2 = this.audioService.getCurrentItem();
                        canSkipSync = AudioItem.areSame(item1, item2);
                    }
                    if (!canSkipSync) {
                        AudioItem item2 = this.audioService.getCurrentItem();
                        if (item2 != null) {
                            index = playlist.indexOf(item2);
                            if (index == -1) {
                                index = playlist.indexOf(item2.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1 when the track
                    // was not found, leaves its current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = this.audioService.getState();
            }
            // With no playlist on the service the new one is handed over directly.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's broadcasts. A loaded or expanded playlist replaces the local one,
     * takes the saved modes and is adopted by the service; a missing file triggers an expansion; a
     * save needs nothing; and an error stops the spinner only when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSameList = true;
            if ("com.melbetor.ringtones_2019.Audio519851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The list counts as different when there is no service, or when the service holds
                // another non-null playlist; that also keeps the setPlaylist call below from
                // running without a service.
                if (Audio519851.this.audioService == null
                        || Audio519851.this.audioService.getPlaylist() != null
                        && !Audio519851.this.audioService.getPlaylist().isSamePlaylist(Audio519851.this.playlist)) {
                    isSameList = false;
                }
                Playlist.RepeatMode repeatMode = Audio519851.this.getRepeatMode();
                Playlist.ShuffleMode playbackOrder = Audio519851.this.getPlaybackOrder();
                Playlist newPlaylist = Audio519851_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio519851.this.playlist = newPlaylist;
                    Audio519851.this.playlist.repeatMode = repeatMode;
                    Audio519851.this.playlist.shuffleMode = playbackOrder;
                    Audio519851.this.adoptPlaylist(Audio519851.this.playlist);
                    Audio519851.this.refreshPlaylistView();
                    Audio519851.this.updateShuffleIndicator(Audio519851.this.getPlaybackOrder());
                    Audio519851.this.updateRepeatIndicator(Audio519851.this.getRepeatMode());
                    // The loaded list is saved again so the file reflects the modes just applied.
                    Audio519851.this.savePlaylist();
                    if (isSameList) {
                        Audio519851.this.audioService.setPlaylist(Audio519851.this.playlist);
                        Audio519851.this.audioService.startPosition = 0;
                    }
                    Audio519851.this.updatePlaybackUi();
                    if (Audio519851.this.audioService != null && Audio519851.this.isPlayingCurrentPlaylist()
                            && Audio519851.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio519851.this.blinker != null) {
                            Audio519851.this.blinker.start();
                        }
                    }
                }
            } else if ("com.melbetor.ringtones_2019.Audio519851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                Audio519851.this.expandPlaylist();
            } else if ("com.melbetor.ringtones_2019.Audio519851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio519851.this.audioService == null
                        || Audio519851.this.audioService.getPlaylist() != null
                        && !Audio519851.this.audioService.getPlaylist().isSamePlaylist(Audio519851.this.playlist)) {
                    isSameList = false;
                }
                Playlist.RepeatMode repeatMode = Audio519851.this.getRepeatMode();
                Playlist.ShuffleMode playbackOrder = Audio519851.this.getPlaybackOrder();
                Playlist newPlaylist = Audio519851_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio519851.this.playlist = newPlaylist;
                    Audio519851.this.playlist.repeatMode = repeatMode;
                    Audio519851.this.playlist.shuffleMode = playbackOrder;
                    Audio519851.this.adoptPlaylist(Audio519851.this.playlist);
                    Audio519851.this.refreshPlaylistView();
                    Audio519851.this.updateShuffleIndicator(Audio519851.this.getPlaybackOrder());
                    Audio519851.this.updateRepeatIndicator(Audio519851.this.getRepeatMode());
                    // No save here; expandPlaylist already asked the manager to save after
                    // expanding.
                    if (isSameList) {
                        Audio519851.this.audioService.setPlaylist(Audio519851.this.playlist);
                        Audio519851.this.audioService.startPosition = 0;
                    }
                }
                Audio519851.this.stopRefreshAnimation();
            } else if (!"com.melbetor.ringtones_2019.Audio519851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.melbetor.ringtones_2019.Audio519851.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws for a status name that is not a PlaylistStatus value.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Audio519851.this.stopRefreshAnimation();
                        }
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melbetor.ringtones_2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update
     * buttons, blinking and the title and redraw the list; position changes move the seek bar;
     * now-playing text updates the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio519851.this.isPlayingCurrentPlaylist()) {
                if ("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.melbetor.ringtones_2019.extra.STATE");
                    intent.getIntExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                    // The state name must be a PlaybackState value, otherwise valueOf throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        case Playing:
                            // A full redraw restarts the once-a-second progress updater, which
                            // stops itself whenever playback pauses.
                            Audio519851.this.updatePlaybackUi();
                            Audio519851.this.updatePlayPauseButtons(true);
                            Audio519851.this.startBlinking();
                            break;
                        case Paused:
                            Audio519851.this.updatePlayPauseButtons(false);
                            if (Audio519851.this.blinker != null) {
                                Audio519851.this.blinker.start();
                            }
                            break;
                        case Stopped:
                            if (Audio519851.this.seekBar == null) {
                                Audio519851.this.seekBar = (SeekBar) Audio519851.this.findViewById(R.id.seekbar);
                            }
                            if (Audio519851.this.seekBar != null) {
                                Audio519851.this.seekBar.setProgress(0);
                            }
                            Audio519851.this.setCurrentTimeText("0:00");
                            Audio519851.this.updatePlayPauseButtons(false);
                            Audio519851.this.startBlinking();
                            // After a stop the title is blanked, unless it already shows the "no
                            // track" text.
                            if (Audio519851.this.statusText != null
                                    && !Audio519851.this.statusText.equals(Audio519851.this.getString(R.string.no_track))) {
                                Audio519851.this.setTrackTitleText("");
                            }
                            break;
                        case Preparing:
                            // Preparing already shows the pause button and a zeroed position, so
                            // the controls react before the track can actually play.
                            if (Audio519851.this.audioService != null) {
                                Audio519851.this.setTrackTitleText(Audio519851.this.audioService.getNowPlayingText());
                            }
                            Audio519851.this.updatePlayPauseButtons(true);
                            Audio519851.this.startBlinking();
                            if (Audio519851.this.seekBar != null) {
                                Audio519851.this.seekBar.setProgress(0);
                            }
                            Audio519851.this.setCurrentTimeText("0:00");
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio519851.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio519851.this.seekBar != null) {
                        int pos = intent.getIntExtra("com.melbetor.ringtones_2019.extra.SEEK_POSITION", 0);
                        Audio519851.this.seekBar.setProgress(pos);
                        Audio519851.this.setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String audio519851 = intent.getStringExtra("com.melbetor.ringtones_2019.extra.NOW_PLAYING_TEXT");
                    // An empty text shows "no track", and a text that arrives while the service is
                    // stopped blanks the title instead, unless it already shows "no track".
                    if (audio519851 == null || audio519851.length() == 0) {
                        audio519851 = Audio519851.this.getString(R.string.no_track);
                    } else if (Audio519851.this.audioService != null
                            && Audio519851.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio519851.this.statusText != null
                            && !Audio519851.this.statusText.equals(Audio519851.this.getString(R.string.no_track))) {
                        audio519851 = "";
                    }

                    Audio519851.this.setTrackTitleText(audio519851);
                } else if (!"com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.melbetor.ringtones_2019.broadcast.ERROR".equals(action)) {
                        String audio519851 = intent.getStringExtra("com.melbetor.ringtones_2019.extra.ERROR_MESSAGE");
                        if (audio519851 != null) {
                            Audio519851.this.setTrackTitleText(audio519851);
                        }
                    }
                }
            }
        }
    }
}
