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

import com.melbetor.ringtones_2019.Playlist.PlaylistExpander;
import com.melbetor.ringtones_2019.Playlist.PlaylistSource;
import com.melbetor.ringtones_2019.Playlist.RepeatMode;
import com.melbetor.ringtones_2019.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio519849 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog. The info id
     * shows the filled metadata dialog, and the progress id shows an indeterminate spinner whose
     * preparation starts the async query.
     */
    private static final int DIALOG_ID_INFO = 2;
    private static final int DIALOG_ID_PROGRESS = 3;

    /**
     * These three codes serve twice: as the request code given to
     * ActivityCompat.requestPermissions, and as pendingRequestType, which later selects the
     * RingtoneManager type. onRequestPermissionsResult and requestRingtonePermission both map 1, 2
     * and 3 to ringtone, notification and alarm.
     */
    private static final int ANDROID_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int ANDROID_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int ANDROID_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult.
     * onActivityResult recognises the return by this code and continues the pending sound request
     * from there.
     */
    private static final int ANDROID_WRITE_SETTINGS = 50;

    /**
     * Intent extra holding a track index to auto-play. onCreate reads it only when there is no
     * saved state.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * One file name serves load, save and expand requests and the service's reload intent, so a
     * playlist saved by one path can be read back by another.
     */
    private static final String PLAYLIST_FILENAME = "Audio519849_playlist.json";

    private static boolean enabled = true;

    // ---------- Class (Static / Constant) ----------
    //

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The checker is static, so one instance answers for every instance of this activity, always
     * with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // ---------- Controller (Activity) ----------
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        // The base class reports this title string and the fixed type "Audio" for analytics.
        return getString(R.string.Audio519849_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // ========== Fields ==========

    // ---------- Model ----------

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist on screen. onServiceConnected may replace it with the service's own instance so
     * both share the current index and modes, and the playlist-manager callbacks replace it with
     * each loaded or expanded list. Null until one of those paths supplies it.
     */
    private Playlist playlist;
    /**
     * refreshControls finds the seek bar again on every call and onStop sets it to null, so no
     * reference is kept across a stop.
     */
    private SeekBar seekBar;
    /**
     * The time, title and button views are looked up lazily by their setters and cached here. Only
     * the title and seek bar are dropped on stop.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // ---------- Controller ----------
    //

    int defaultColor = -1;

    // Pending request for setting a track as a system sound
    //
    private int pendingRequestType = -1;
    /**
     * Both stay -1 when nothing is pending. They are set together by the two request helpers and
     * reset together on cancel, denial or completion, because the later permission and settings
     * callbacks do not carry the track index themselves.
     */
    private int pendingTrackIndex = -1;

    /**
     * One toast is reused by showToast, so rapid mode changes replace the visible message instead
     * of queueing a new toast each time.
     */
    private Toast toast = null;

    /**
     * Both start as the same translucent white until applyThemeColors resolves them. The shuffle
     * and repeat indicators take inactiveColor when off and activeColor when on.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last swatch color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    // ---------- Services ----------
    //

    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. Together with serviceBound it keeps
     * onStart from binding twice while a connection is still on its way, and lets onStop unbind
     * even before onServiceConnected arrives.
     */
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy. Every use
     * checks it, since it is null until the first connection.
     */
    private AudioService audioService;

    // ---------- Cache service ----------

    private boolean cacheServiceBound;
    /**
     * While this is null, the cache actions in the context menu send explicit intents to
     * AudioCacheService instead of calling it directly. Cancelling a download has no such
     * fallback.
     */
    private AudioCacheService audioCacheService;
    private CacheSession connectedCache;

    // ---------- Broadcast receivers ----------
    //

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null exactly while registered. onStart creates and registers one only
     * when it is null, and onStop unregisters it and nulls it, so repeated start and stop pairs
     * never register twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    // ---------- CacheSyncTask ----------

    private CacheSyncTask cacheSyncTask;

    // ---------- Context menu options ----------

    private boolean showRingtoneOption = true;
    /**
     * Together with showRingtoneOption, these flags decide which entries onCreateContextMenu adds
     * and whether onContextItemSelected acts on them.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share action to the toolbar and removing
     * it.
     */
    private boolean showShareMenuItem = true;

    // ---------- UI ----------
    //

    protected RecyclerView recyclerView;
    /**
     * Also read by savePlaybackState for the first fully visible row, and by refreshPlaylistView
     * to scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;

    // ---------- Track info ----------
    //

    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved in onSaveInstanceState and
     * reapplied in onPrepareDialog, so a long description keeps its place across recreation.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the info dialog. onPrepareDialog hides the heading, divider line and text
     * of any that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitleText, kept even when the view is missing. It is saved
     * across recreation, and callers compare it with the no_track string to tell a placeholder
     * title from a real one.
     */
    private String statusText;
    /**
     * Item whose info is being fetched. Non-null means a query is wanted or running. It is saved
     * as a Parcelable so the progress dialog can start the query again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, held so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask currentTrackTask;

    // Remember last bad HTML so we don't keep retrying
    //
    volatile String lastBadHtml;

    /**
     * True while the info dialog is up. Its OK and cancel handlers clear it, and
     * onSaveInstanceState saves it. When true in onCreate, the saved playlist is loaded with a
     * maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    // ---------- Playlist manager ----------
    //

    private boolean playlistExpandable;
    /**
     * Set when a refresh spinner is wanted before the options menu exists. onCreateOptionsMenu
     * then shows the spinner. It is saved under the key StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item. Only expandable playlists set it.
     */
    private boolean needRefreshAction;

    /**
     * Null while the menu is not created or the refresh item was removed. updateRefreshItem and
     * hideRefreshItem swap its action view between a ProgressBar and nothing.
     */
    private MenuItem refreshItem;

    // ---------- Progress info ----------
    //

    // Toggles the current time display while blinking
    //
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick first shows or hides the time according to blinkVisible, then flips the
            // flag. startStatusBlink runs the ticks while playback is paused.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starting false makes the first tick hide the time and the second show it. For example, ticks
     * 1, 2 and 3 give invisible, visible, invisible.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler made with no looper binds to the thread that builds the activity, the main thread.
     * Runnables posted from the track-info path therefore touch views safely.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Polls the service about once a second. Each run copies the current position to the seek bar
     * and time label. refreshControls posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service reports no position. The bar is still given -1, which
                // SeekBar clamps to its minimum of 0, and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Reposting only while playing makes the loop end by itself on pause or stop. The
                // next refreshControls call restarts it.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // ---------- Configuration ----------
    //

    private boolean configurationChanging;

    // Display rotation at creation
    //
    private int displayRotation = -1;

    // Auto-play current track when our service becomes available
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    // ========== Listeners and callbacks ==========

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef. audioService can still be null
            // after this line, which is why the steps below check it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Controls are redrawn first, from whatever the service is already doing, before any
            // playlist is handed over.
            refreshControls();

            // A service already paused on this list gets the blinking time back, which onStop had
            // turned off.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startStatusBlink();
                }
            }

            // If the currently playing playlist has no tracks, give it the
            // playlist being viewed.
            //
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // A service with no tracks is given the list on screen. A service holding a
                // matching list is not replaced: its instance is adopted instead, so the activity,
                // the adapter and the service share one object.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(playingPlaylist)) {
                    // Use the service playlist so that its state stays shared
                    //
                    playlist = playingPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter is switched as well. Otherwise it would keep reading the old
                    // instance, whose current index no longer moves with the service.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // Autoplay pending?
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // autoPlayTrack names an index, and autoPlayPending asks for track 0. For example,
                // autoPlayTrack 3 with the service stopped plays track 3. Both flags are cleared
                // even when nothing could play, so auto-play is attempted once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Refresh indicators
            //
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here. audioService keeps its last value until onDestroy
            // or the next connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Connecting selects the shared cache file as current, then merges this activity's own
            // cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeCache("Audio519849_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service reference is left as is. Only the bound flag and connectedCache are
            // cleared.
            cacheServiceBound = false;
            connectedCache = null;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. Its result code is ignored, and
        // canWriteSettings is asked directly whether access was granted.
        if (requestCode == ANDROID_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // With access now granted, the flow moves on to the storage permission step for
                // the same sound type and track.
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // Access still missing: the pending request is dropped, so a later permission
                // result cannot act on it.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ---------- ContextMenuListener ----------
    //

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry carries the action in its group id and the list position in its item id.
        // onContextItemSelected decodes both, so these group numbers must match its switch cases.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the info dialog. It is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone radio. setAsSystemSound
        // repeats this check before starting the service.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base class reads the parent activity class names from this resource array.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);

        return parentClassNames;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int groupId = item.getGroupId();
        final int position = item.getItemId();

        // Entries whose item id is -1 carry no position and are left to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Any case that does not return directly falls to break and then returns true at the end.
        // An entry whose option flag is off, or whose item was missing, is therefore still
        // reported as handled.
        switch (groupId) {
            case 1: // ringtone
            {
                if (showRingtoneOption) {
                    // Settings write access comes first. With it, the storage permission step runs
                    // at once. Without it, the user is sent to the system settings screen and
                    // onActivityResult picks the flow up again.
                    if (canWriteSettings()) {
                        requestRingtonePermission(ANDROID_PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(ANDROID_PERMISSION_REQUEST_RINGTONE, position);
                    }
                    return true;
                }
            }
            break;

            case 2: // notification
            {
                if (showNotificationOption) {
                    // Same two-step flow as the ringtone entry, with the notification code stored
                    // as the pending type.
                    if (canWriteSettings()) {
                        requestRingtonePermission(ANDROID_PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(ANDROID_PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                    return true;
                }
            }
            break;

            case 3: // alarm
            {
                if (showAlarmOption) {
                    // Same two-step flow, with the alarm code stored as the pending type.
                    if (canWriteSettings()) {
                        requestRingtonePermission(ANDROID_PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(ANDROID_PERMISSION_REQUEST_ALARM, position);
                    }
                    return true;
                }
            }
            break;

            case 4: // share
            {
                if (showShareOption) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Share selected track
                            //
                            String shareText = describeItem(selectedItem);
                            if (shareText.length() == 0) {
                                String appName = AppInfo.getAppName(this, defaultColor);
                                shareText = getString(R.string.listening_to, appName);
                            }

                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // When no item was found a toast was already shown and intent stays null. The
                    // case then falls to break and still returns true.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
            }
            break;

            case 6: // track info
            {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.trackType.isLive();

                        // Show the progress dialog, which then gets the track info
                        //
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_ID_PROGRESS);
                    }
                }
                // Returns true even when there was no playlist or item, so the entry counts as
                // handled.
                return true;
            }

            case 11: // download and play
            {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            if (!selectedItem.trackType.isLive()) {
                                // A fresh id keeps this PendingIntent apart from ones made earlier
                                // for other tracks. PendingIntents that differ only in extras and
                                // share a request code would be matched, and with flags 0 the old
                                // extras would be kept.
                                int requestCode = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                String title = selectedItem.title;

                                // AFTER downloading, send the track to the play queue
                                Intent intent = new Intent("com.melbetor.ringtones_2019.audio.action.PLAY", null, this,
                                        AudioService.class);

                                // Track index and player type
                                intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", position);
                                // Player type 0 is the same value the other play and start
                                // requests in this activity send.
                                intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);

                                // Playlist to get the item from
                                if (playlist != null) {
                                    // The owner class name is what the service receives as the
                                    // playlist id.
                                    intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_ID", playlist.ownerClassName);
                                }

                                // Playlist manager prefix
                                //
                                String keyPrefix = Audio519849_PlaylistManager.getKeyPrefix();
                                // The prefix tells the service which playlist manager keys to use
                                // for this list.
                                intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_MANAGER_PREFIX", keyPrefix);

                                // Title
                                //
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.melbetor.ringtones_2019.extra.TITLE", title);
                                }

                                // Create intent for AudioService to use
                                // to reload the current playlist
                                //
                                Intent loadIntent = Audio519849_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                // The reload intent gets its own fresh request code as well,
                                // separate from the autoplay PendingIntent built below.
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (autoplayIntent != null) {
                                    // With the cache service bound, the download is requested
                                    // directly. Otherwise the same request goes out as a DOWNLOAD
                                    // intent, which starts the service and carries the autoplay
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.url, false, true, autoplayIntent);
                                    } else {
                                        Intent serviceIntent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", selectedItem.url);
                                        serviceIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(serviceIntent);
                                    }

                                    // Compute the analytics event key and category
                                    //
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                                // Returns true whether or not the download could be started.
                                return true;
                            }
                        }
                    }
                }
            }
            break;

            case 12: // download only
            {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Items that are not downloadable, and live streams, are skipped and fall
                        // through to break.
                        if (selectedItem.isDownloadable()) {
                            if (!selectedItem.trackType.isLive()) {
                                // Direct call when bound, otherwise a DOWNLOAD intent with
                                // autoplay off.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selectedItem.url);
                                } else {
                                    Intent intent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                }
            }
            break;

            case 13: // cancel download
            {
                // Cancelling needs the bound cache service. Unlike download and delete, there is
                // no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                        return true;
                    }
                }
            }
            break;

            case 19: // delete
            {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Delete goes to the bound service directly, or by a DELETE intent when it
                        // is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.url);
                        } else {
                            // No service connection
                            //
                            Intent intent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                        return true;
                    }
                }
            }
            break;

            // Both play entries take the same path as a tap on the row.
            case 14: // play
            case 15: // play current
            {
                // Play
                //
                playTrackAt(position);

                // Compute the analytics event key and category
                //
                getEventKey();
                getActivityTitleForAnalytics();

                return true;
            }

            case 16: // pause
            {
                // Pause current track (position should match current)
                //
                if (audioService != null) {
                    boolean isCurrent = false;

                    // Pause and stop act only on the row that is the current track of the list the
                    // service is playing. Any other row falls to break, and the method still
                    // returns true.
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        isCurrent = true;
                    }

                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The pause is sent as an intent to the service's own class, the same way
                        // the control bar pause button does it.
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
            }
            break;

            case 17: // stop
            {
                // Stop current track (position should match current)
                //
                if (audioService != null) {
                    boolean isCurrent = false;

                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        isCurrent = true;
                    }

                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Stop is likewise sent as an intent to the service class.
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
            }
            break;

            case 18: // reset
            {
                // Reset track progress
                //
                if (audioService != null && playlist != null) {
                    boolean isCurrent = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        isCurrent = true;
                    }

                    // adjusted records whether anything was reset. With neither a current match
                    // nor a cache service, nothing changes and the case falls to break.
                    boolean adjusted = false;
                    // The current track is rewound in the player and its stored progress zeroed.
                    // Any other row only has its stored progress zeroed in the cache.
                    if (isCurrent) {
                        // Reset service and cache
                        //
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            String trackUri = playlist.getUri(position);
                            audioCacheService.setProgress2(trackUri, 0);
                        }

                        adjusted = true;
                    } else if (audioCacheService != null) {
                        // Reset only the cache
                        //
                        String trackUri = playlist.getUri(position);
                        audioCacheService.setProgress2(trackUri, 0);
                        adjusted = true;
                    }

                    if (adjusted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // The rows are redrawn so the reset progress shows at once.
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // All done
        //
        return true;
    }


    // ---------- OnItemClickListener ----------
    //

    @Override
    public void onItemClick(int position) {
        // A negative position has no row, so nothing plays.
        if (position < 0) {
            return;
        }

        // Play
        //
        playTrackAt(position);

        // Compute the analytics event key and category
        //
        getEventKey();
        getActivityTitleForAnalytics();
    }

    // ---------- View.OnClickListener ----------
    //

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play first gives the list on screen to the service, then resumes from its current index,
        // or 0 when there is no playlist. Play therefore always targets this list, even if the
        // service held another.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Compute the analytics event key and category
                //
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, the step is sent to the service. Otherwise
            // only the highlighted index moves and the rows redraw, without starting playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next mirrors prev: the service advances when it plays this list, otherwise the
            // playlist advances with a manual reason and the rows redraw.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two modes. Any mode other than SEQUENTIAL counts as on and
            // switches back to SEQUENTIAL.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat modes
            //
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }


    // ---------- Activity overrides ----------
    //

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Load toolbar title
        //
        setToolbarTitle(R.string.Audio519849_activity_title);

        // Inflate music controls
        //
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            musicControlsStub.setInflatedId(View.NO_ID);
            // A failed inflation leaves the stub hidden instead of an empty gap.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play button
        //
        if (playButton == null) {
            // The buttons may already be cached from an earlier lookup, so they are fetched only
            // while null.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        //
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev button
        //
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Next button
        //
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle status button
        //
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Repeat status button
        //
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Setup recycler
        //

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // A vertical linear layout, which savePlaybackState later asks for the first fully visible
        // row.
        recyclerView.setLayoutManager(layoutManager);

        // Value used when sharing with no track text
        //
        if (defaultColor == -1) {
            // Holds the id returned by AppInfo.getAppNameResId. The share paths pass it to
            // AppInfo.getAppName, and -1 marks it as not yet set.
            defaultColor = AppInfo.getAppNameResId(this);
        }

        // Track info
        //
        boolean gettingTrackInfo;
        // Restores what onSaveInstanceState stored under the same keys. Any key renamed there must
        // be renamed here too.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // gettingTrackInfo becomes true when the info dialog was showing or a query was still
            // pending. Either case passes a maximum age of 0 to loadPlaylist below.
            gettingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The last title or status text is shown again right away, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Auto-play pending?
        //
        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // The extra counts only on a fresh start. A recreated activity uses -1, so rotation
            // does not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;

            // Started from the notification?
            //
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play the first track on a fresh start
        //
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Playlist manager or resource playlist
        //
        if (!Audio519849_PlaylistManager.isLoading(this)) {
            // If the manager is not already loading, an expandable list is loaded from the saved
            // file and a plain one is built straight from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio519849_track_types,
                    R.array.Audio519849_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load if less than 1 day old unless track info is involved
                //
                long maxAgeMillisecs = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                // The list arrives later. PLAYLIST_LOADED sets it, and PLAYLIST_NOT_LOADED starts
                // an expansion. Until then playlist stays null.
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Create and initialize playlist
                //
                PlaylistExpander builder = new PlaylistExpander(this);
                // The same id and owner class name as in expandPlaylist, so both builds count as
                // the same playlist.
                builder.id = "Audio519849/playlist_959208_828914_519849";
                builder = builder.fromResources(this,
                        R.array.Audio519849_track_files,
                        R.array.Audio519849_track_titles,
                        R.array.Audio519849_track_descriptions,
                        R.array.Audio519849_track_types);

                builder.source = PlaylistSource.AUTOMATIC;
                // Modes come from preferences, so a rebuilt list keeps the user's choices.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                // audioService is still null here because binding happens in onStart. The
                // auto-play step in refreshPlaylistView therefore leaves it to onServiceConnected.
                playlist = builder.build();

                // Load data array into recycler
                //
                refreshPlaylistView();
            }
        } else {
            // If no saved state, check if playlist is expandable
            //
            if (savedInstanceState == null) {
                // While the manager is busy, only the menu flags are set and the list arrives by
                // broadcast. With saved state, those flags were already restored above.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio519849_track_types,
                        R.array.Audio519849_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If already expanding, show the "refresh" action
            //
            if (Audio519849_PlaylistManager.isExpanding(this)) {
                // An expansion already running shows its spinner now, or once the menu is created.
                updateRefreshItem();
            }
        }

        // Volume keys control the music stream
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content ad goes into the layout placed for it. onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, layout);

        // Remember the display rotation
        //
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is kept for later comparison.
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme
        //
        int resColor = -1;
        // -1 makes applyThemeColors take the toolbar theme's primary color. onToolbarSwatchReady
        // later recolors the controls with the swatch.
        applyThemeColors(resColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_INFO: {
                // The view is kept in trackInfoView because managed dialogs are created once and
                // prepared on every show, and onPrepareDialog fills this view each time.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // saved and reopened as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_ID_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only when a task is running. removeDialog discards the
                        // dialog, so the next showDialog creates and prepares a new one.
                        if (currentTrackTask != null) {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;

                            pendingTrackItem = null;

                            removeDialog(DIALOG_ID_PROGRESS);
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

        // The share item is either pinned to the toolbar with its own icon or removed from the
        // menu.
        if (showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    int actionBarStyle = MenuItem.SHOW_AS_ACTION_ALWAYS;

                    item.setShowAsAction(actionBarStyle);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show refresh action only if the playlist can be expanded
        //
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that refreshItem is known.
            if (refreshPending) {
                updateRefreshItem();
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

        // Re-runs the content ad load once the base class signals a delayed load.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Any running info query is cancelled and pending state dropped. Unbinding is left to
        // onStop.
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // Share
                //
                Intent intent = null;

                String shareText = "";

                int currentTrackIndex = -1;
                // A prepared service supplies the now-playing text, unless it is empty or the
                // no-track placeholder. The current item's URL is added when the item allows
                // sharing it. For example, text S and a shareable URL U give listening_to(S), a
                // space, then U.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText;

                    // Share nowPlayingText
                    //
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    // URI if tagged shareable
                    //
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.shouldShareUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += selectedItem.url;
                    }
                } else if (playlist != null) {
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }

                // Empty text falls back to the listening_to message with the app name.
                if (shareText.length() == 0) {
                    String appName = AppInfo.getAppName(this, defaultColor);
                    shareText = getString(R.string.listening_to, appName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                consumed = true;
                break;
            }

            // The shuffle entries leave consumed false, so after the mode changes the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on: // on
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off: // off
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off: // off
                // The repeat entries need a playlist. Without one nothing changes and the item
                // goes on to the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single: // single
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all: // all
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track: // go to current track
                // This entry only shows the no-current-track message.
                consumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                // A stop is sent only when a service reference exists, but the entry is consumed
                // either way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            case R.id.refresh:
                // Expand playlist
                //
                savePlaybackState();
                expandPlaylist();

                // Compute the analytics event key and category
                //
                getEventKey();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
        }

        // Unhandled items go to the base class. false is returned only when it does not handle
        // them either.
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            // Unrecognized menu option
            //
            return false;
        }

        // Return true if the menu item was consumed to stop further
        // processing.
        //
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause covers leaving by navigation and by rotation alike.
        savePlaybackState();

        // Cleared on each pause. onRetainCustomNonConfigurationInstance sets it later during a
        // configuration change, so it is true only from then until the next pause.
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_INFO) {
            // Each section is shown only when its string is non-empty. The title alone falls back
            // to a placeholder instead of hiding.
            if (showingTrackInfo && trackInfoView != null) {
                // Display information
                //
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist heading, divider and text are shown or hidden together. Album, year,
                // stream status and description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Need to scroll after it's been displayed
                        //
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // post defers the scroll until after the pending layout. Scrolled
                            // earlier, the offset would be limited by content that is not measured
                            // yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_PROGRESS) {
            // A pending item starts an async query chosen by kind: stream metadata for live items,
            // asset info for assets, plain metadata otherwise. Every outcome ends in
            // the info dialog.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;

                // Live items take the stream-metadata path. Others are queried as an asset or by
                // URL below.
                if (item.trackType.isLive()) {
                    // Query the stream metadata unless it gave bad data before
                    //
                    if (isNewBadHtml(item.url)) {
                        pendingTrackItem = item;

                        Audio519849$16 callback = new Audio519849$16(this, item);

                        // Get metadata async
                        //
                        StreamMetadataTask successTask = new StreamMetadataTask(callback);

                        // Held in currentTrackTask so the progress dialog's cancel handler can
                        // stop it.
                        currentTrackTask = successTask;
                        successTask.execute(new String[]{item.url});
                        return;
                    }

                    // Show info dialog with no data
                    //
                    showTrackInfoDialog(item, TrackMetadata.empty());
                    return;
                }

                pendingTrackItem = item;

                // Callback that shows the track info
                //
                Audio519849$17 callback = new Audio519849$17(this, item);

                // Assets are opened through the AssetManager, under the playlist's folder when it
                // has one. For example, folder tones and url a.mp3 open tones/a.mp3.
                if (item.isAsset()) {
                    // Get metadata from asset async
                    //
                    AssetInfoTask successTask = new AssetInfoTask(callback);

                    currentTrackTask = successTask;

                    try {
                        String track = item.url;

                        // Does playlist define subdirectory?
                        //
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            track = folder + "/" + item.url;
                        }

                        AssetFileDescriptor fd = getAssets().openFd(track);
                        successTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        e.printStackTrace();

                        // A failed open clears the query state before posting, so the dialog's
                        // cancel handler finds no task.
                        currentTrackTask = null;
                        pendingTrackItem = null;

                        // Show query failure
                        //
                        if (mainHandler != null) {
                            mainHandler.post(new Audio519849$18(this, item));
                        }
                    }
                } else {
                    // Get metadata async
                    //
                    MetadataTask successTask = new MetadataTask(callback);

                    // Other items are queried by URL, again through the task field so they can be
                    // cancelled.
                    currentTrackTask = successTask;
                    successTask.execute(new String[]{item.url});
                }

                return;
            }

            // Without a pending item no query starts, and a runnable is posted to the main thread
            // instead.
            if (mainHandler != null) {
                mainHandler.post(new Audio519849$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem pm;
        SubMenu psm;

        // Update shuffle mode radio buttons
        //
        int shuffleId = R.id.shuffle_mode_off;

        // Each time the menu opens, the radio item matching the stored shuffle mode is checked,
        // and then the one matching the repeat mode.
        pm = menu.findItem(R.id.shuffle_mode);
        if (pm != null) {
            psm = pm.getSubMenu();
            if (psm != null) {
                ShuffleMode shuffleMode = getShuffleMode();

                shuffleId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                pm = psm.findItem(shuffleId);
                if (pm != null) {
                    pm.setChecked(true);
                }
            }
        }

        // Update repeat mode radio buttons
        //
        shuffleId = R.id.repeat_mode_off;

        pm = menu.findItem(R.id.repeat_mode);
        if (pm != null) {
            psm = pm.getSubMenu();
            if (psm != null) {
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                    // default placed before OFF makes any unexpected mode check the off item.
                    default:
                    case OFF:
                        shuffleId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        shuffleId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        shuffleId = R.id.repeat_mode_all;
                        break;
                }

                pm = psm.findItem(shuffleId);
                if (pm != null) {
                    pm.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type chosen in the context menu, so each case sets the
        // matching RingtoneManager type for the remembered track.
        switch (requestCode) {
            case ANDROID_PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case ANDROID_PERMISSION_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ANDROID_PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // handed to the base class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react to the manager's status when the activity comes back.
        if (!playlistExpandable) {
            return;
        }

        AdManager.reset();

        // Check playlist manager status
        //
        PlaylistStatus status = Audio519849_PlaylistManager.readStatus(this);

        // If playlist was just expanded, load in the expanded playlist
        //
        if (status == PlaylistStatus.EXPANDED) {
            // EXPANDED starts expandPlaylist, and SAVED reloads the saved file if it is under a
            // day old. Any other status changes nothing.
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            // Reload playlist if it is less than 1 day old
            //
            long maxAgeMillisecs = 86400000L;
            loadPlaylist(maxAgeMillisecs);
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
        // Reached only during a configuration change, after onPause has cleared the flag.
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            // Saved as a Parcelable, so onCreate can restore it and the progress dialog can start
            // the query again.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // The keys written here must match the ones onCreate reads, including LastBad7Html.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows. Otherwise the key is
        // omitted and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let onCreate rebuild the refresh item state without asking the manager
        // again.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start the audio service and bind to it
        //
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.melbetor.ringtones_2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for audio service broadcasts
        //
        if (audioServiceReceiver == null) {
            // The receivers use LocalBroadcastManager, so only broadcasts sent inside this process
            // reach them.
            IntentFilter intentFilter = new IntentFilter("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED");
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
            // Results of SetRingtoneService come back on these two actions.
            IntentFilter intentFilter = new IntentFilter("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melbetor.ringtones_2019.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listen for playlist manager broadcasts
        //
        if (playlistManagerReceiver == null) {
            // Each playlist manager result maps to a handler in PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update controls
        //
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless a save is already running.
        if (playlistExpandable) {
            // Save playlist if not in the middle of saving
            //
            if (!Audio519849_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops the background loop at its next isCancelled check and prevents the
        // redraw in onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service
        //
        if (serviceBound || serviceBindRequested) {
            // Just unbind, not stop service
            //
            unbindService(audioServiceConnection);

            // Both flags are cleared, so the next onStart binds again.
            serviceBound = false;
            serviceBindRequested = false;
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

        // The blinker stops and the time is made visible, so it is not left hidden mid-blink.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The title and seek bar are found again on their next use.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshPending, so a stale spinner request is not replayed when the menu is
        // next built.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyColor) {
        // -1 means no swatch color: the bar keeps its background, but the controls are still
        // recolored with the body color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Apply color to player controls
            //
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchBodyColor);
    }

    /**
     * Empty, and super is not called.
     */
    @Override
    protected void onUserLeaveHint() {
        // Let user leave unchanged
        //
    }

    /**
     * Builds share text. For example, title T with artist A, no album and year Y gives T (A, Y),
     * plus a space and the URL if the item allows it. A title-less item uses just its URL. The
     * result is always wrapped in the listening_to string, even when empty.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Append artist, album and year
                //
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Add the URI if the item allows showing it
                //
                if (item.shouldShareUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                description = title;
            } else {
                // Missing title, fall back to the URI
                //
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    description = item.url;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a system sound. It records the request, then sets the sound at once
     * when storage write access is already granted. Otherwise it asks for access with the sound
     * code as request code, so onRequestPermissionsResult can finish the job.
     */
    private void requestRingtonePermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Check if the storage write permission is already granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted
            switch (pendingRequestType) {
                default:
                    break;
                case ANDROID_PERMISSION_REQUEST_RINGTONE:
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ANDROID_PERMISSION_REQUEST_NOTIFICATION:
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ANDROID_PERMISSION_REQUEST_ALARM:
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here after a direct set. The asynchronous paths clear them in the dialog or
            // permission callbacks instead.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            return;
        }
        String permissionText;

        // Permission is missing and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(Audio519849.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user if the permission
            // was not granted and the user would benefit from additional context
            permissionText = getString(R.string.file_save_permission_request);

            Audio519849.this.showPermissionDialog(permissionText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Only the positive button requests the permission. The negative
                                // button reaches this same listener through the default case and
                                // drops the request.
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Request the Storage permission
                                    //
                                    ActivityCompat.requestPermissions(
                                            Audio519849.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                }
                                break;

                                default: {
                                    // Cancel
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            return;
        } else {
            // Request the Write permission directly
            //
            ActivityCompat.requestPermissions(
                    Audio519849.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
        }
    }

    /**
     * Explains the need, then sends the user to the system screen that grants settings writes.
     * onActivityResult continues with the stored type and index.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the system screen for this permission
                                //
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the screen on this app's own entry.
                                intent.setData(Uri.parse("package:com.melbetor.ringtones_2019"));
                                startActivityForResult(intent, ANDROID_WRITE_SETTINGS);
                            }
                            break;

                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager to read the saved file if it is younger than the given age. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.action.LOAD", null, this,
                Audio519849_PlaylistManager.class);

        // Local file name of the saved playlist
        //
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Only load if playlist is not older than this
        //
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        // And start the request
        //
        startService(intent);
    }

    /**
     * Runs when a query finishes or is skipped. It clears the query state at once, then on the
     * main thread closes the progress dialog, fills the info fields and opens the info dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        currentTrackTask = null;
        pendingTrackItem = null;

        // Show query results
        //
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove progress overlay
                    //
                    removeDialog(DIALOG_ID_PROGRESS);

                    String shoutcastText = "";

                    String newline = System.getProperty("line.separator");

                    // A null or empty() result leaves only the item title. A real result adds the
                    // stream title two lines below it and a status block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle += newline;
                            trackInfoTitle += newline;
                            trackInfoTitle += metadata.getStreamTitle();
                        }

                        // Show stream info
                        //
                        shoutcastText = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += newline;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newline;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newline;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newline;
                        shoutcastText += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always blanked, so onPrepareDialog hides those
                    // sections for these queries. The description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    // Set before showDialog so that onPrepareDialog fills the view.
                    showingTrackInfo = true;

                    // Show info dialog
                    //
                    showDialog(DIALOG_ID_INFO);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    private void showPermissionDialog(final String permissionText,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument. Back or
        // an outside tap goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(Audio519849.this)
                .setMessage(permissionText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text == null || text.length() == 0) {
            return;
        }

        // Reuse a single toast
        //
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void updatePlayPauseButtons(boolean showPauseButton) {
        // The pause button shows only when asked for and the service is playing this list.
        // Otherwise the play button shows, so exactly one of the two is visible when both exist.
        boolean showAsPaused = showPauseButton && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showAsPaused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showAsPaused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For example, with lastBadHtml equal to U, the URL U gives false, any other non-null URL
     * gives true, and null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The three steps the track-info helpers take around filling the fields. Together the first
     * and last leave the query state as showTrackInfoDialog leaves it.
     */
    void clearTrackInfo() {
        currentTrackTask = null;
    }

    void refreshTrackInfoViews() {
        // A new description starts at the top instead of the last saved offset.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        pendingTrackItem = null;
    }

    /**
     * Asks the cache service for the local path of the given key and checks that the file exists.
     * Returns false without the service or for an empty key.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * The playlist's index is set first, so the row is highlighted even if nothing plays. The item
     * is read from the adapter, and playback starts only when a service reference exists.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // A position the adapter has no item for ends here, after the index has already changed.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The list on screen replaces the service's list, so the index in the intent refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio519849.this,
                    audioService.getClass());
            intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", position);

            startService(intent);

            // Look up the title view again
            //
            trackTitleView = null;

            // Bind to the service if not bound yet
            //
            if (!serviceBound) {
                // A service reference can outlive its binding, for example after onStop. Binding
                // is then requested again with the same play intent, and onServiceConnected
                // refreshes the controls.
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * The view is looked up on first use and cached. Without it the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used here are valid. Any other value throws.
     */
    private String getSoundTypeLabel(int type) {
        int resId = -1;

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

    private void setTrackTitleText(String text) {
        // statusText is stored even when the view is missing, so the text is still saved and
        // restored.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Checks everything before handing the work to SetRingtoneService: external storage must be
     * mounted, the index valid, the item not live, and a ringtone needs a phone radio. Each
     * failure shows a toast, naming the sound type where the message allows it.
     */
    private void setAsSystemSound(int trackIndex, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can't be used as system sounds
        //
        if (item.trackType.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist folder and the sound type are sent. Results come back as
        // RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    // ---------- Colors and indicators ----------
    //

    private void applyThemeColors(int color) {
        // -1 takes the active color from the toolbar theme
        //
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the toolbar theme attribute cannot be resolved, activeColor keeps its previous
            // value.
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // The inactive color defaults to the active one and is replaced by the theme's secondary
        // color when the theme resolves.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
        }

        // Transport buttons, title and times take the active color. Shuffle and repeat start in
        // the inactive color until the indicator updates set them by mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        int color;
        // SEQUENTIAL resets the icon and uses the inactive color. SHUFFLE keeps the current icon
        // and only takes the active color.
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Switching to SHUFFLE reshuffles the view's list. The service's list is reshuffled only when
     * hasSameOrder reports a different order, so a shared instance is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Keep the service playlist in the same mode
        //
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }

        int color;
        // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both in the active
        // color. OFF uses the plain icon in the inactive color.
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service, the view's list and the stored preference are updated, in that order, so all
     * three agree on the mode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE, which getRepeatMode reads back.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // ---------- Listeners ----------
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melbetor.ringtones_2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore receiver updates unless our main playlist is the one
            // associated with the currently playing service
            //
            if (!isPlayingPlaylist()) {
                return;
            }

            // Each action goes to its handler. TRACK_CHANGED needs nothing here because the
            // following state and text broadcasts update the controls.
            if ("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED".equals(action)) {
                onStateChanged(context, intent);

                // Rows are redrawn on every state change so the current row's play state shows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED".equals(action)) {
                onPositionChanged(context, intent);
            } else if ("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                onNowPlayingTextChanged(context, intent);
            } else if ("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.melbetor.ringtones_2019.broadcast.ERROR".equals(action)) {
                onError(context, intent);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The loaded list replaces the one on screen. When nothing was loaded, a fresh
                // expansion is started instead.
                onPlaylistLoaded(context, intent);
            } else if ("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after a successful save
            } else if ("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                onPlaylistExpanded(context, intent);
            } else if ("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.broadcast.ERROR".equals(action)) {
                onPlaylistError(intent);
            }
        }
    }

    // ---------- AudioServiceReceiver callbacks ----------
    //

    private void onStateChanged(Context context, Intent intent) {
        String stateStr = intent.getStringExtra("com.melbetor.ringtones_2019.extra.STATE");
        intent.getIntExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);

        // valueOf throws if the extra is null or not a state name, so the service must always send
        // a valid state.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        // Preparing and Playing show the pause button and stop the blink. Stopped shows play and
        // clears the progress. Paused shows play and starts the blinking time.
        switch (state) {
            case Preparing:
                // Show current track
                //
                if (audioService != null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                // Show pause button
                //
                updatePlayPauseButtons(true);

                stopStatusBlink();

                // Reset seek bar position
                //
                if (seekBar != null) {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText("0:00");
                break;

            case Stopped:
                // Reset progress
                //
                resetProgress();

                // Show play (not pause) button
                //
                updatePlayPauseButtons(false);

                stopStatusBlink();

                // Clear status text unless it is "No current track"
                //
                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText("");
                }
                break;

            case Playing:
                refreshControls();

                // Show pause button
                //
                updatePlayPauseButtons(true);

                stopStatusBlink();
                break;

            case Paused:
                // Show play button
                //
                updatePlayPauseButtons(false);

                startStatusBlink();
                break;

            default:
                break;
        }
    }

    private void onNowPlayingTextChanged(Context context, Intent intent) {
        String text = intent.getStringExtra("com.melbetor.ringtones_2019.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track string. While the service is stopped, new text blanks
        // the title unless the title currently shows the no-track string, in which case the new
        // text appears.
        if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            // Clear current status message when item is stopped
            //
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                text = "";
            }
        }

        setTrackTitleText(text);
    }

    private void onPositionChanged(Context context, Intent intent) {
        // Update seekbar
        //
        if (seekBar != null) {
            // A missing extra reads as position 0.
            int position = intent.getIntExtra("com.melbetor.ringtones_2019.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);

            // Update current time text
            //
            setCurrentTimeText(TimeFormatter.format(position));
        }
    }

    private void onError(Context context, Intent intent) {
        String errorMsg = intent.getStringExtra("com.melbetor.ringtones_2019.extra.ERROR_MESSAGE");
        // Errors are shown in the title line and stay there until the next text update.
        if (errorMsg != null) {
            setTrackTitleText(errorMsg);
        }
    }

    // ---------- State saving / Preferences ----------
    //

    private SharedPreferences getPrefs() {
        // A named file shared by every activity that uses this name, unlike getPreferences, which
        // savePlaybackState uses per activity class.
        SharedPreferences prefs = getSharedPreferences("com.melbetor.ringtones_2019.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With nothing stored the default is SEQUENTIAL. A stored name that is not a
            // ShuffleMode makes valueOf throw.
            String modeStr = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeStr);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With nothing stored the default is OFF. A stored name that is not a RepeatMode makes
            // valueOf throw.
            String modeStr = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeStr);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // Stores the first fully visible row, or 0 if none is fully visible, for
        // refreshPlaylistView to scroll back to. The playback state and current index are stored
        // with it.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    // ---------- Query ----------
    //

    private boolean isPlayingPlaylist() {
        // The gate for applying service broadcasts, enabling the seek bar and sending prev and
        // next to the service.
        return (audioService != null && playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 no separate grant is needed to write system settings. From 23 on, it is a
        // per-app grant the user gives in system settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE says there
        // is none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    // ---------- Refresh ----------
    //

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Create adapter for recycler
        //
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio519849));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to item position
        //
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaybackState, or the top when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play this track
        //
        if (playlist != null && audioService != null) {
            // The same auto-play rule as onServiceConnected, applied when the list arrives after
            // the service is already bound.
            if (autoPlayTrack >= 0) {
                boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Java binds && tighter than ||, so this reads isStopped() || (isPaused() &&
                // !serviceIsSamePlaylist). A stopped service always gets the auto-play track. A
                // paused service gets it only when it is paused on a different playlist. A playing
                // service is never interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !serviceIsSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !serviceIsSamePlaylist) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private void refreshControls() {
        // Always finds the seek bar again, since onStop sets it to null. With the service playing
        // this list, it sets max, title, times and listener. Otherwise everything returns to the
        // no-track state.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                // Enable seekbar updates
                //
                seekBar.setEnabled(true);

                // Update current track progress
                //
                if (audioService.isPrepared()) {
                    // Set duration
                    //
                    seekBar.setMax(audioService.getDuration());

                    // Update track title unless we're showing status
                    //
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Update current position
                    //
                    String text;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    // Update total time
                    //
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    text = duration != -1  ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(text);

                    // kick off progress updates if playing
                    //
                    if (audioService.isPlaying()) {
                        // Posts the first tick of progressUpdater, which keeps itself going while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Idle (no track playing)
                    //
                    seekBar.setProgress(0);
                }

                // Add change position listener
                //
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // If change was initiated by the user
                        //
                        if (fromUser) {
                            if (audioService != null) {
                                // Skip to user requested position
                                //
                                if (isPlayingPlaylist()) {
                                    // The label follows the drag even when the service is on
                                    // another list, but the seek happens only for this one.
                                    audioService.seekTo(progress);
                                }

                                // Update current time ("0:00")
                                //
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No action needed
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No action needed
                    }
                });

                // Set pause button if active
                //
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable seekbar updates and reset to 0/0
                //
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Set play button and clear time
                //
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopStatusBlink();

                // Update the recycler
                //
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn so no row still appears as playing.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            // Finds the bar again if onStop cleared it.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.action.SAVE", null, this,
                Audio519849_PlaylistManager.class);

        // Local file name where the playlist will be saved
        //
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // And start the request
        //
        Audio519849_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startStatusBlink() {
        if (progressBlinker != null) {
            // The blinker toggles the time every tick until stopStatusBlink.
            progressBlinker.start();
        }
    }

    private void stopStatusBlink() {
        if (progressBlinker == null || currentTimeView == null) {
            return;
        }

        // The view is forced visible after stopping, so it never stays hidden from a blink.
        progressBlinker.stop();

        currentTimeView.setVisibility(View.VISIBLE);
    }

    // ------------------------------

    private void expandPlaylist() {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio519849_PlaylistManager.class);

        // Expand this playlist
        //
        PlaylistExpander builder = new PlaylistExpander(this);
        // This id and ownerClassName must equal those used in onCreate. Otherwise isSamePlaylist() would
        // no longer link the expanded playlist to the view and the service.
        builder.id = "Audio519849/playlist_959208_828914_519849";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio519849_PlaylistManager.setCurrentPlaylist(builder.build());

        // The resources IDs of the string arrays used to build this playlist.
        //
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519849_track_files);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519849_track_titles);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519849_track_descriptions);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519849_track_types);

        // Local file name where the playlist will be saved
        //
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Ask playlist manager to save the playlist when it's done
        //
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The intent was built with the application context, so the request does not hold this
        // activity.
        startService(intent);

        // Show refresh indicator
        //
        updateRefreshItem();
    }

    private void updateRefreshItem() {
        if (refreshItem != null) {
            // A ProgressBar as the action view shows a spinner in place of the refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            refreshPending = false;
        } else {
            // Menu not created yet; start when it is
            //
            refreshPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            // Clearing the action view brings back the normal refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    // ---------- PlaylistManagerReceiver callbacks ----------
    //

    // Hands the new playlist to the service, keeping the position of the
    // playing track when the service plays a matching playlist
    //
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepareComparison();

            // If the service list already matches the one on screen, its index is kept. If it is a
            // different playlist altogether, the service keeps it and nothing is handed over.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // Find position matching playing item
                //
                int actualIndex = servicePlaylist.getCurrentIndex();
                // The service's current index is trusted only if its item is the one playing.
                // Otherwise the playing item is looked up in the new list, first as an item, then
                // by URL.
                if (actualIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(actualIndex), audioService.getCurrentItem())) {
                    AudioItem playableItem = audioService.getCurrentItem();
                    if (playableItem != null) {
                        actualIndex = newPlaylist.indexOf(playableItem);
                        if (actualIndex == -1) {
                            actualIndex = newPlaylist.indexOf(playableItem.url);
                        }
                    } else {
                        actualIndex = -1;
                    }
                }

                // An index that was not found (-1) leaves the new list's index unchanged.
                if (newPlaylist.isValidIndex(actualIndex)) {
                    newPlaylist.setCurrentIndex(actualIndex);
                }
            }

            // Get service player state
            //
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    private void onPlaylistExpanded(Context context, Intent intent) {
        // Check if audio service is playing same list
        //
        boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist));

        // Keep current state
        //
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        // Update view
        //
        Playlist expandedPlaylist = Audio519849_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
            playlist = expandedPlaylist;
            // The stored modes overwrite whatever the expanded list carried.
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            updateServicePlaylist(playlist);

            refreshPlaylistView();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

            // A service that was on this list, or on none, gets the new instance directly, even
            // after updateServicePlaylist.
            if (samePlaylist) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }

        hideRefreshItem();
    }

    private void onPlaylistLoaded(Context context, Intent intent) {
        // Check if audio service is playing same list
        //
        boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist));

        // Keep current state
        //
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        // Update view
        //
        Playlist loadedPlaylist = Audio519849_PlaylistManager.getCurrentPlaylist();
        // Handled like an expansion, except the list is saved back at once and the controls and
        // blink are refreshed afterwards.
        if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            updateServicePlaylist(playlist);

            refreshPlaylistView();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

            // Save newly updated playlist
            //
            savePlaylist();

            // Update service playlist
            //
            if (samePlaylist) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }

            // Update the player controls
            //
            refreshControls();

            // A service already paused on this list gets the blinking time back.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
            }
        }
    }

    private void onPlaylistError(Intent intent) {
        String status = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS");
        if (status != null) {
            // valueOf throws for a status name PlaylistStatus does not have. Only ERROR_EXPANDING
            // stops the spinner.
            switch (PlaylistStatus.valueOf(status)) {
                case ERROR_EXPANDING:
                    hideRefreshItem();
                    break;
                default:
                    break;
            }
        }
    }

    // ---------- Cache state sync ----------
    //

    // Brings the cache state of each track in line with the cached files
    // and the playback state of the service
    //
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reaches the playlist and both services
         * through it.
         */
        Audio519849 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // doInBackground runs on a worker thread. onPostExecute redraws the list on the UI
            // thread only when something changed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // storageReadable takes CacheSettings.isCacheEnabled. When it is false, every
                // cached flag is cleared and DOWNLOADED entries drop to NONE.
                boolean storageReadable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrent only matters together with playingThisPlaylist below, so tracks of
                    // another list are never given a playback state.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.url;
                        boolean isCurrent = track.isSameAs(currentItem);
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A flagged track whose file is missing or unreadable loses its flag.
                            // A DOWNLOADED track without the flag gets it back if the file exists,
                            // or drops to NONE.
                            if (cacheItem.cached) {
                                if (!(storageReadable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // state comes from the item read before the updates above, so a reset
                            // to NONE in this pass is not seen here.
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, QUEUED tracks start downloading, unless they
                            // are live or not downloadable.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.trackType.isLive()) {
                                    activity.audioCacheService.downloadFile(track.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent)) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track gets STREAMING, PLAYING or PAUSED from the service. A
                        // service that is neither playing nor paused leaves the track untouched.
                        if (playingThisPlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemState(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the service, only the cached flag and the DOWNLOADED state are
                    // reconciled, by the same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.url;
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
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
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, even if it changed cache entries before stopping.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
