/*
 * Shows a playlist screen whose playback runs in AudioService. The service is bound in onStart and
 * unbound in onStop. It receives every play, pause, stop, next and previous request as a started
 * Intent, and its local broadcasts drive the seek bar, times, title and buttons through
 * AudioServiceReceiver. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio519838_PlaylistManager, whose broadcasts make
 * PlaylistManagerReceiver adopt and sync the new list. Row context menus offer track info,
 * sharing, and setting a track as ringtone, notification or alarm, gated by write-settings and
 * storage-permission checks that replay a stored pending request.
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener that PlaylistAdapter receives in updatePlaylistView. Playback state lives in the bound
 * AudioService. The activity keeps its own playlist object and hands it to the service whenever it
 * starts a track or a newly loaded list arrives.
 */
public class Audio519838 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The list shown in the RecyclerView. When the bound service already plays a list that
     * isSamePlaylist reports as equal, onServiceConnected replaces this field with the service's
     * own object, so index and state changes are seen by both sides.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart. The intents built in this class put a
     * literal 0 in the PLAYER_TYPE extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set-as request waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1
     * none. It is also the request code given to requestPermissions, and is cleared together with
     * pendingTrackIndex.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track the pending set-as request applies to, or -1. It is read back in
     * onActivityResult and onRequestPermissionsResult.
     */
    private int pendingTrackIndex = -1;
    private AudioCacheService audioCacheService;
    private Toast toast = null;
    /**
     * Tint for play, pause, prev and next and the colour of the title and time text.
     * applyThemeColors overwrites this starting value only when it finds a toolbar theme or is
     * given a colour other than -1.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyThemeColors derives it
     * from the toolbar theme, or copies primaryColor when no theme resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * True from onServiceConnected until onStop or a disconnect. It decides in playTrackAt whether
     * a fresh bind is needed.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. Together with serviceBound, it stops onStart from
     * binding twice and makes onStop unbind a bind that has not connected yet.
     */
    private boolean serviceBinding = false;
    private int toolbarColor;
    private boolean enableRingtone = true;
    private boolean enableNotificationSound = true;
    private boolean enableAlarmSound = true;
    private boolean enableShare = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Current phase of the paused-time blink. The blink runnable shows or hides time_current from
     * it and then flips it.
     */
    private boolean titleBlinkOn = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSession cacheSession;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     * Track-info results use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate. It is -1 when no default display was returned.
     */
    private int lastRotation = -1;
    /**
     * -1 means not yet set. onCreate fills it from AppInfo.getAppNameResId, and the share paths
     * pass it to AppInfo.getAppName for the fallback share text.
     */
    int accentColor = -1;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved only while that dialog is showing and
     * restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The five strings below hold the content of track-info dialog 2. applyTrackInfo writes them,
     * and they round-trip through the saved-state bundle so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for progress dialog 3. A non-null value marks the fetch as
     * pending, and showTrackInfo, onDestroy and the progress-dialog cancel clear it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that isNewBadHtml compares against. A live item with this URL skips the stream metadata
     * fetch and shows empty metadata. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu, kept so its action view can be swapped for a spinner. It
     * is null when the menu has no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the menu existed. onCreateOptionsMenu starts it once
     * refreshMenuItem is known, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. Only expandable playlists set it.
     */
    private boolean needRefreshAction;

    /**
     * True while track-info dialog 2 is up. Its OK button and its cancel clear it, and it is saved
     * so onCreate can pass a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * Track index requested through the AutoPlayTrack extra on a fresh launch, or -1. It is
     * consumed once, in onServiceConnected or updatePlaylistView, whichever first finds both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Play the first track once both playlist and service exist. Only a fresh launch that did not
     * come from the notification sets it.
     */
    private boolean autoPlayOnStart;
    /**
     * Whether the list comes from Audio519838_PlaylistManager rather than straight from resource
     * arrays. It gates the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Handles the AudioService binding. On connect it links the screen's playlist with the
     * service's and runs any pending auto-play, because playTrackAt needs the service reference.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds the service through a reference whose get() may return null. The
            // steps below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // onStop stops the blinker, so the blink restarts here when the service is paused on
            // this screen's list.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no list, or an empty one, it takes this one. If it has the
                // same list, the activity adopts the service's object and gives it to the adapter.
                // A different list is left playing untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending auto-play runs only once a service is bound, because playTrackAt needs
                // audioService. An explicit track from the intent wins over the start-of-list
                // auto-play. Both flags are cleared so a rebind does not play again.
                // As in updatePlaylistView, playback starts only if the service is stopped, or
                // paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 2 while the service is stopped,
                // playTrackAt(2) runs. If the service is paused on this same list instead, nothing
                // plays, but the request is still dropped.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. Until it connects, audioCacheService is null, and the
     * context-menu and cache paths fall back to starting the cache service with DOWNLOAD or DELETE
     * intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Run in this order on every connect: the shared cache file is selected first, then
            // this screen's own cache file is merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio519838_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Dropping the session along with the flag. audioCacheService itself is not cleared
            // here.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Toggles time_current between visible and invisible to flash the time while paused.
     * stopTitleBlink restores visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Seek bar ticker. It updates progress and time_current once a second and re-posts itself only
     * while the service reports playing. onStop nulls seekBar, which ends the loop at the next
     * tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null && seekBar != null) {
                position = audioService.getCurrentPosition();
                // A position of -1 shows "0:00" and passes -1 to setProgress, which SeekBar clamps
                // to its minimum.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio519838_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the "material" key whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the controls, wires listeners, restores saved state and then picks the playlist
     * source. The source is either a manager load already under way, a manager load started here
     * for expandable lists, or a list built directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio519838_activity_title);
        // With NO_ID the inflated root keeps the id given in its own layout instead of taking the
        // stub's id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // inflate returns the new root. A null result hides the stub so no empty control bar
            // is laid out.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons are looked up once only to attach this listener.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler. playTrackAt, updateControls, the receivers and
        // several menu cases call getAdapter on this view without a null check.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // Only set when still -1, so a value assigned before onCreate is kept.
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAppNameResId(this);
        }
        // true while the track info dialog is showing or its data is still being fetched
        boolean trackInfoPending = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // Track info counts as pending when the dialog was showing or a fetch item was saved.
            // A pending dialog makes the playlist load below use a max age of 0.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // A restored status goes straight into the title view, before any service
                // broadcast arrives.
                setTrackTitle(statusText);
            }
            // Restores a spinner request so onCreateOptionsMenu can start it.
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read only on a fresh start. After recreation it is -1, so a rotation
            // does not replay the track.
            this.autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true; a launch with fromNotification
        // true, or any recreation, gives false.
        this.autoPlayOnStart = bundle == null && !fromNotification;
        // A manager load already in flight will answer by broadcast. Only a fresh start recomputes
        // expandability here, and a spinner shows if the manager is expanding.
        if (Audio519838_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio519838_track_types,
                        R.array.Audio519838_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio519838_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio519838_track_types,
                    R.array.Audio519838_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Asks the manager for the saved list with a max age of 86,400,000 ms, which is 24
                // hours. With the info dialog up or its fetch pending, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built at once from the four resource arrays. They use
                // the same id that expandPlaylist gives its template and carry the saved shuffle
                // and repeat modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio519838/playlist_959208_828914_519838";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio519838_track_files,
                        R.array.Audio519838_track_titles,
                        R.array.Audio519838_track_descriptions,
                        R.array.Audio519838_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getSavedShuffleMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                // Creates the adapter and restores scroll. Auto-play waits for onServiceConnected,
                // because the service is bound only later, in onStart.
                updatePlaylistView();
            }
        }
        // Hardware volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColors to take colours from the toolbar theme. onToolbarSwatchReady
        // later calls it again with a real colour.
        applyThemeColors(-1);
    }

    /**
     * Writes the keys that onCreate reads back. The item being fetched is stored only when
     * present, so onCreate gets null for it otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing. Otherwise the key is
        // left out and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        // A spinner request that was never started is saved under "StartProgressWhenActionReady".
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // The last text given to setTrackTitle. onCreate puts it back into the title view before
        // the service reconnects.
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Binds the playback service and registers the three local receivers. Each receiver is
     * registered only while its field is null, and onStop unregisters it and nulls the field, so
     * each start registers once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Skipped while a bind is connected or still in flight. BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.melbetor.ringtones_2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Service state, now-playing text, position, track change and error broadcasts, all
            // handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melbetor.ringtones_2019.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            // Results of SetRingtoneService, which startSetRingtoneService starts.
            IntentFilter setRingtoneFilter = new IntentFilter("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.melbetor.ringtones_2019.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Load, save, expand and error results of Audio519838_PlaylistManager, which
            // PlaylistManagerReceiver handles.
            IntentFilter playlistManagerFilter = new IntentFilter("com.melbetor.ringtones_2019.Audio519838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.melbetor.ringtones_2019.Audio519838.PlaylistManager.broadcast" +
                    ".PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.melbetor.ringtones_2019.Audio519838.PlaylistManager.broadcast" +
                    ".PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.melbetor.ringtones_2019.Audio519838.PlaylistManager.broadcast" +
                    ".PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.melbetor.ringtones_2019.Audio519838.PlaylistManager.broadcast" +
                    ".ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Runs before the service connects, so controls normally show the idle state here.
        // onServiceConnected calls it again with the service.
        updateControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the list scroll position, current track and playback state each time the screen
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves expandable lists unless the manager is already saving. Non-expandable lists are
        // rebuilt from resources on every onCreate.
        if (this.playlistExpandable && !Audio519838_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        // Cancelling allows interruption. onPostExecute will not run for a cancelled task, so no
        // adapter refresh follows.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds even if the bind has not connected, so a later onStart binds afresh.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped. updateControls and setTrackTitle look them up again, and a
        // null seekBar stops the progress runnable at its next tick.
        this.trackTitleView = null;
        this.seekBar = null;
        // Blinking restarts from onServiceConnected after the next start if still paused.
        this.titleBlinker.stop();
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // Also clears refreshSpinning, so the spinner does not come back on its own when the menu
        // is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the content ad in the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * For expandable lists, the manager's last status decides what happens on return: EXPANDED
     * runs a new expansion, SAVED reloads the file with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus readStatus = Audio519838_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancels the info fetch and drops the task, the item and the service reference before the
        // activity goes away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the options menu. Share appears as an action only when showShareAction is set. The
     * refresh item exists only for expandable lists and is remembered so startRefreshAnimation can
     * put a spinner in it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that refreshMenuItem is set.
            if (this.refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Marks the submenu entries that match the saved modes. Example: with PLAYLIST_MODE saved as
     * SHUFFLE and REPEAT_MODE as ONE_TRACK, shuffle_mode_on and repeat_mode_single are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                findItem = subMenu.findItem(
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu repeatSubMenu = findItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId;
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                switch (savedRepeatMode) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                findItem = repeatSubMenu.findItem(repeatItemId);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items run setShuffleMode but leave handled false, so the base class also receives
     * them. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the prepared service's now-playing text plus the item URL when
            // shouldShareUrl allows it, else from describeTrack for the list's current item, else
            // from the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (text.length() > 0) {
                            // Example: now-playing text "Rain" with a shareable item gives the
                            // listening_to text for "Rain", one space, then the item's url.
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                // Without a bound service the item still counts as handled and nothing is sent.
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves state first, then asks the manager to rebuild the list. expandPlaylist starts
            // the spinner, and PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The item id is the playlist index that onCreateContextMenu passed as itemId, and the group
     * id picks the action. Cases 14 and 15 break out to the lines after the switch, and so does
     * case 11 once its download has been requested.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            AudioItem audioItem;
            Intent intent;
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 are the set-as actions. Without write-settings permission the
                // request is stored and the settings screen is offered first; a disabled action is
                // still reported as handled.
                case 1:
                    if (this.enableRingtone) {
                        if (canWriteSettings()) {
                            requestSetAs(1, itemId);
                            return true;
                        }
                        requestWriteSettings(1, itemId);
                        return true;
                    }
                    return true;
                case 2:
                    if (this.enableNotificationSound) {
                        if (canWriteSettings()) {
                            requestSetAs(2, itemId);
                            return true;
                        }
                        requestWriteSettings(2, itemId);
                        return true;
                    }
                    return true;
                case 3:
                    if (this.enableAlarmSound) {
                        if (canWriteSettings()) {
                            requestSetAs(3, itemId);
                            return true;
                        }
                        requestWriteSettings(3, itemId);
                        return true;
                    }
                    return true;
                // Shares the chosen row rather than the current track. A missing playlist or item
                // shows an error toast instead.
                case 4:
                    if (this.enableShare) {
                        intent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this
                                            .accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                // Remembers the item and opens progress dialog 3. onPrepareDialog then starts the
                // fetch that fills dialog 2.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.trackType.isLive();
                            this.gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Downloads the item and then plays it. The service is started through a
                // PendingIntent that the cache service fires once the download completes. Live
                // streams and items that are not downloadable are ignored.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            // A fresh request code per PendingIntent keeps the system from reusing
                            // an earlier PendingIntent with an equal Intent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.melbetor.ringtones_2019.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio519838_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.melbetor.ringtones_2019.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that starts the manager
                            // loading Audio519838_playlist.json.
                            Intent loadIntent = Audio519838_PlaylistManager.buildLoadIntent(this,
                                    "Audio519838_playlist.json");
                            playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent attached.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.url, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            break;
                        }
                    }
                    return true;
                // Download without playing, the same way as case 11 but with AUTOPLAY false and no
                // play intent.
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.url);
                                return true;
                            }
                            intent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrackAt(itemId);
                    break;
                // Pause and stop, in cases 16 and 17, act only when the chosen row is the current
                // track of the list the service is playing.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist
                            .isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist
                            .isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;
                // Resets the row's progress to 0. On the service's current track it also seeks to
                // 0. Stored progress is reset only through a bound cache service, and rows are
                // redrawn when anything changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Deletes the cached file, directly through a bound cache service or with a DELETE
                // intent.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteFile(audioItem.url);
                                return true;
                            }
                            intent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", audioItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // only reached after playback was started from the menu
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the row menu only for a valid index and uses the index as the item id. Groups 1 to 4
     * and 6 are added here. The ringtone entry also needs phone hardware, and track info needs a
     * non-null item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        AudioItem audioItem;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.enableRingtone && hasPhoneHardware()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.enableNotificationSound) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.enableAlarmSound) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.enableShare) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dialog 2 shows track info in a view that is kept in trackInfoView so onPrepareDialog can
     * fill it. Dialog 3 is the progress dialog shown while the info is fetched. Other ids go to
     * the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the fetch. removeDialog makes the next showDialog(3)
                        // build a fresh dialog, so onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return dialog == null ? super.onCreateDialog(id) : dialog;
    }

    /**
     * For dialog 2 it fills or hides each section. For dialog 3 it starts the fetch that matches
     * the item, and every successful path ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title falls back to the track_has_no_title text.
                        titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section is hidden together with its heading and divider when
                    // its text is null or empty. The same pattern repeats for album, year,
                    // shoutcast and description.
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(this.trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(this.trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(this.trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView detailView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setText(this.trackInfoShoutcast);
                            detailView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    detailView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    // With no description the method returns here, so the saved scroll offset is
                    // restored only when a description is shown.
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                        return;
                    }
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(this.trackInfoDescription);
                        detailView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                return;
            }
            case 3: {
                final AudioItem trackItem = this.gettingTrackInfoItem;
                if (trackItem != null) {
                    // Live streams use StreamMetadataTask unless their URL equals lastBadHtml. In
                    // that case dialog 2 opens at once with empty metadata.
                    if (trackItem.trackType.isLive()) {
                        if (isNewBadHtml(trackItem.url)) {
                            this.gettingTrackInfoItem = trackItem;
                            Audio519838$16 streamListener = new Audio519838$16(this, trackItem);
                            StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.url});
                            return;
                        }
                        showTrackInfo(trackItem, TrackMetadata.empty());
                        return;
                    }
                    this.gettingTrackInfoItem = trackItem;
                    Audio519838$17 fileListener = new Audio519838$17(this, trackItem);
                    // Assets are read through an AssetFileDescriptor. Remote and other files go to
                    // MetadataTask with the URL.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = trackItem.url;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // Example: folder "sounds" and url "a.mp3" open "sounds/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws for assets stored compressed. That lands in the catch,
                            // which clears the fetch state and posts Audio519838$18.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio519838$18(this, trackItem));
                            }
                            return;
                        }
                    }
                    MetadataTask remoteTask = new MetadataTask(fileListener);
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{trackItem.url});
                    return;
                }
                if (this.handler != null) {
                    // Without an item no fetch starts, and Audio519838$19 is posted instead.
                    this.handler.post(new Audio519838$19(this));
                }
                return;
            }
            default:
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from the system write-settings screen opened by requestWriteSettings.
        // The outcome is judged by canWriteSettings, not by resultCode. If permission is now
        // granted and a pair is pending, the request is replayed.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestType == -1 || this.pendingTrackIndex == -1)) {
                    requestSetAs(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the set-as type from requestSetAs. Alarm (3) maps to
        // RingtoneManager.TYPE_ALARM. The pending pair is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                // An empty grantResults, which is what an interrupted request returns, counts as a
                // denial here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation. onPause resets the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's list to the service, even if the service was playing another list,
     * and starts the current index, or 0 with no list. Prev and next go through the service only
     * while it plays this list. Otherwise only the local cursor moves, the rows redraw and nothing
     * plays.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                switch (savedRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Example: with lastBadHtml null, any non-null URL returns true. A null URL always returns
     * false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Fills the track-info fields. Real metadata adds the stream title after two line separators
     * and builds a five-line server block: status, which reads online when status is non-zero,
     * listeners, peak, max and bitrate. Metadata that is the TrackMetadata.empty() instance, or
     * null, leaves the plain title and an empty block.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        String shoutcastText;
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String property = System.getProperty("line.separator");
            this.trackInfoTitle = trackMetadata.getStreamTitle().length() > 0
                    ? audioItem.title + property + property + trackMetadata.getStreamTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackMetadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackMetadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackMetadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackMetadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always emptied, so onPrepareDialog hides those sections. The
        // description comes from the playlist item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state at once on the calling thread. The dialog switch is posted to the
     * handler: the progress dialog is removed first, the fields are filled, scroll is reset to the
     * top, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(audioItem, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * The track-info helpers call these three in place of the show method's own steps: the
     * fetch task is forgotten, dialog 2 opens scrolled to the top, and no item waits any more.
     */
    void clearTrackInfo() {
        this.trackInfoTask = null;
    }

    void refreshTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        this.gettingTrackInfoItem = null;
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // -1 means no primary colour. Otherwise it colours the inflated control bar.
        if (primary != -1) {
            this.toolbarColor = primary;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The secondary swatch becomes the text and icon colour. -1 falls back to the toolbar
        // theme.
        applyThemeColors(secondary);
    }

    /**
     * Resolves the two tints and applies them. Play, pause, prev, next and the title and time text
     * get primaryColor; shuffle and repeat get secondaryColor.
     */
    private void applyThemeColors(int textColor) {
        TextView textView;
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            this.primaryColor = textColor;
        }
        // secondaryColor starts as primaryColor and is replaced only when the toolbar theme
        // attribute resolves.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * The positive button opens the system write-settings screen for this package with request
     * code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        // Stores the pending request so it can be replayed after the settings screen returns.
        // Negative, any other button, or cancel clears the pending pair.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melbetor.ringtones_2019"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists only from Android M. Earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pair first, so a permission result can find the track. Without storage permission
     * it either shows a rationale dialog or requests the permission directly, with the set-as type
     * as request code, and onRequestPermissionsResult finishes the work. With permission it starts
     * the service at once and clears the pair.
     */
    private void requestSetAs(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio519838.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // Menu type 3 (alarm) becomes RingtoneManager.TYPE_ALARM. TYPE_RINGTONE, TYPE_NOTIFICATION
        // and TYPE_ALARM are the only types getSetAsLabel accepts.
        switch (requestType) {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Reuses a single Toast, so a new message replaces the shown text instead of queueing behind
     * it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * PHONE_TYPE_NONE is reported by devices without a telephony radio.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone hardware.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, then appends a space and the
     * URL when shouldShareUrl allows. Example: title "Rain" with only album "Nature" gives "Rain
     * (Nature)". Without a title the URL alone is used. The result is always formatted into
     * listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = audioItem.shouldShareUrl()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void startSetRingtoneService(int index, int ringtoneType) {
        // Checks run in this order: external storage mounted, playlist present, valid index, not a
        // live stream, and for ringtones (TYPE_RINGTONE) phone hardware. Each failure shows its
        // own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type. Its RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any other value throws
     * IllegalArgumentException.
     */
    private String getSetAsLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * These three setters look up their view once and cache it. onStop drops trackTitleView so it
     * is found again after restart.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Recorded even when no view exists. The saved state and the no_track comparisons
        // elsewhere read statusText.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The index is set on the local list first, and the item is read through the adapter, so
     * nothing plays without an adapter or a service. The service then gets this list, a zero start
     * position and auto-resume off before the play intent.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // When not yet bound, the play intent itself is used to bind, and onServiceConnected
            // refreshes the controls; otherwise they refresh now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Asks the manager to load Audio519838_playlist.json no older than maxAgeMillis.
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519838.PlaylistManager.action.LOAD", null, this, Audio519838_PlaylistManager.class);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519838_playlist.json");
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Places a template playlist, carrying the shared id, the saved modes and the owner class, in
     * the manager's static slot. It then sends the four resource array ids with
     * SAVE_AFTER_EXPANDING set, and PLAYLIST_EXPANDED later brings the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio519838_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio519838/playlist_959208_828914_519838";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio519838_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519838_track_files);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519838_track_titles);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519838_track_descriptions);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519838_track_types);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519838_playlist.json");
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Private preferences that hold the REPEAT_MODE and PLAYLIST_MODE names written by
     * setRepeatMode and setShuffleMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.melbetor.ringtones_2019.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            // valueOf never returns null, so the fallbacks below run only when no preferences
            // object was returned. A stored name that is not a RepeatMode constant makes valueOf
            // throw.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            // Same pattern for shuffle. The default SEQUENTIAL applies when PLAYLIST_MODE was
            // never written.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private boolean isPlayingPlaylist() {
        // True when the bound service holds this screen's list by isSamePlaylist, whether or not
        // audio is playing.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Writes to the activity's own preferences, not the audio preferences file. updatePlaylistView
     * reads listIndex back to restore scroll. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // NO_POSITION means no row is fully visible, so the scroll position is stored as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // Stored only when a playlist exists, so listIndex may be written alone.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both icons follow the saved preferences, not the playlist's fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both finally tinted primaryColor with SRC_IN.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it primaryColor. SEQUENTIAL resets the
     * drawable and uses secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service plays this list. Otherwise play shows, so exactly one
        // of the two is visible when both views exist.
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the seek bar anew on each call. With the service on this list it enables the bar;
     * when prepared it also sets max to the duration, syncs position and times, and schedules the
     * ticker while playing. Otherwise everything returns to idle: disabled bar, "0:00" times,
     * no_track title, and blinking stopped.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached or the current
                    // status is missing or no_track, so an error message or a broadcast title
                    // stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags count. The position text follows the thumb, but the
                        // service seeks only while it plays this list.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // Rows are redrawn so their per-track state indicators reset.
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as context and as both listeners,
     * and afterwards swaps the playlist in. It restores the saved scroll row, then runs pending
     * auto-play if a service is already bound; otherwise onServiceConnected handles it.
     */
    private void updatePlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio519838));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Example: service paused on another list gives playTrackAt. Service paused on
                // this list, or playing, leaves playback alone, and the request is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayOnStart) {
                    return;
                }
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Puts an indeterminate ProgressBar in the refresh item's action view. When the item does not
     * exist yet, only refreshSpinning is set for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean spinning;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
            spinning = false;
        } else {
            // no menu item yet, start once the options menu is created
            spinning = true;
        }
        this.refreshSpinning = spinning;
    }

    /**
     * Restores the refresh icon and cancels any spinner request waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Passes the list through the manager's static current-playlist slot, the same slot the LOADED
     * and EXPANDED handlers read back, and then starts SAVE to Audio519838_playlist.json.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519838.PlaylistManager.action.SAVE", null, this,
                Audio519838_PlaylistManager.class);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519838_playlist.json");
        Audio519838_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the local list, reshuffling on SHUFFLE. The service's list is reshuffled
     * only when its order differs from the local list or there is no local list. Choosing
     * SEQUENTIAL only sets the mode and reorders nothing here. The mode is then saved and the icon
     * updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local list, updates the icon and saves REPEAT_MODE.
     * Either side may be absent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the blinker and
     * leaves the time visible.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the bar and time text to zero, looking up the seek bar if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty name and a file at the path the service
     * gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the position of the track it is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service's list differs from the
        // old local list but is the same list as the new one, the current index carries over. The
        // service's own index is kept when its item is still the one playing. Otherwise the
        // playing item is looked up in the new list by object, then by URL.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs ahead of the matches and isSamePlaylist comparisons below, so keep it before
                // them.
                Playlist.prepareComparison();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: service index 3 still points at its current item, so the new list's
                    // index becomes 3. If that item has moved, indexOf finds its new position. A
                    // result of -1 leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list in every case where the
                // service had a list.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Runs whenever a service is bound, even if it had no playlist. startPosition goes
            // back to 0 each time a list is handed over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * from the worker thread through it.
         */
        Audio519838 owner;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = this.owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.owner.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean isCurrentPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in as the current
                    // item.
                    AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.owner.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                                        this.owner.audioCacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service. Any other service state skips the row without a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playingState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.audioCacheService.setItemState(uri, playingState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the flag and file reconciliation runs. Playing
                    // marks and queued downloads are left alone.
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (this.owner.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService audioCacheService = this.owner.audioCacheService;
            }
            // The change flag goes back to the UI thread for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled
            // meanwhile.
            if (!isCancelled() && changed && this.owner.playlistView != null) {
                RecyclerView.Adapter adapter = this.owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's list. State changes update
     * buttons, title, progress and blinking, and then redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.melbetor.ringtones_2019.extra.STATE");
                intent.getIntExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the now-playing text and the pause button and resets
                    // progress before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title empties unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls also reschedules the progress ticker, which stops itself
                        // when playback stops.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED".equals(action)) {
                // Position is pushed by the service, in the same units as the seek bar's max,
                // which is the duration.
                if (seekBar != null) {
                    int intExtra = intent.getIntExtra("com.melbetor.ringtones_2019.extra" +
                            ".SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setCurrentTimeText(TimeFormatter.format(intExtra));
                }
            } else if ("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals
                    (action)) {
                String nowPlayingText = intent.getStringExtra("com.melbetor.ringtones_2019.extra" +
                        ".NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped with a real title showing, the
                // title is cleared instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED".equals(action)
                    && "com.melbetor.ringtones_2019.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.melbetor.ringtones_2019" +
                        ".extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the manager's results. LOADED and EXPANDED adopt its current playlist, NOT_LOADED
     * starts an expansion, and ERROR stops the spinner for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attachToService = true;
            String action = intent.getAction();
            if ("com.melbetor.ringtones_2019.Audio519838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals
                    (action)) {
                // Decided against the list held before replacement. The new list is handed to the
                // service only when the service already held that list or none, and never without
                // a service.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attachToService = false;
                }
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist currentPlaylist = Audio519838_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The loaded list takes the saved modes, is synced into the service and shown,
                    // and is saved back to file before the controls refresh.
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    savePlaylistToFile();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.melbetor.ringtones_2019.Audio519838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.melbetor.ringtones_2019.Audio519838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, but the file is not saved here, because expandPlaylist
                // asked the manager to save after expanding. The spinner stops whether or not a
                // list arrived.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attachToService = false;
                }
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist currentPlaylist = Audio519838_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.melbetor.ringtones_2019.Audio519838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.melbetor.ringtones_2019.Audio519838.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager" +
                            ".extra.STATUS");
                    if (stringExtra != null) {
                        switch (PlaylistStatus.valueOf(stringExtra)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                return;
                            // Only a failed expansion affects the screen, by stopping the spinner.
                            // Load and save errors change nothing.
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET".equals
                    (action)) {
            } else if ("com.melbetor.ringtones_2019.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
