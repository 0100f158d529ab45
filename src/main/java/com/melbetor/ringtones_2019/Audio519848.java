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
import android.text.format.DateUtils;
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
 * Implements the button click listener and both PlaylistAdapter callbacks, so refreshList can pass
 * this activity as the item-click and context-menu listener when it builds the adapter.
 */
public class Audio519848 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * One ParentChecker shared by every instance; isParentReachable asks it whether the parent is
     * reachable under the key "material".
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * True while the track-info dialog (id 2) should be on screen. It is saved in
     * onSaveInstanceState, cleared by that dialog's OK and cancel handlers, and set again by
     * showTrackInfo so the dialog can be shown repeatedly.
     */
    boolean showingTrackInfo;
    private boolean cacheBound;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and restored from the saved state on recreation.
     */
    private boolean needRefresh;
    /**
     * progressWhenReady records that a refresh spinner was requested before the refresh menu item
     * existed, so onCreateOptionsMenu can start it later. retainingConfig is set when a
     * non-configuration instance is handed over and cleared again in onPause.
     */
    private boolean retainingConfig, progressWhenReady;
    /**
     * The refresh action found in onCreateOptionsMenu, or null when the menu has none.
     * startRefreshAnimation swaps a ProgressBar into it and stopRefreshAnimation removes the
     * ProgressBar.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    /**
     * The playlist this screen shows. It can be a different object from
     * audioService.getPlaylist(); several paths replace one with the other when isSamePlaylist
     * says they describe the same list, so both then share one current index and mode.
     */
    private Playlist playlist;
    private CacheSession serviceHolder;
    /**
     * Taken from the binder in playerConnection and dropped in onDestroy. Most controls check it
     * for null and do nothing without it.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * 0xFFFFFFFF is the int -1, so the check in onCreate replaces this value with
     * AppInfo.getAppNameResId(this) before either share path passes it to AppInfo.getAppName.
     */
    int fallbackColor = 0xFFFFFFFF;
    /**
     * Background colour last received in onToolbarSwatchReady and applied to the music_controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Ringtone request type waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm,
     * or -1 when none. It travels with pendingTrackIndex and doubles as the permission request
     * code, and every dialog, permission and settings result path clears both fields to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the track whose sound is being set while a permission is pending, or
     * -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * The seek bar and time labels are looked up lazily. onStop clears seekBar, so later calls
     * have to find it again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    /**
     * Cancelled and dropped in onStop; doInBackground checks isCancelled between tracks.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    private View trackInfoView;
    /**
     * Vertical scroll of the details text in dialog 2. It is saved with the instance state and
     * re-applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle. Several checks compare it with the no_track string to tell
     * whether a real title is showing.
     */
    private String statusText;
    /**
     * The trackInfo* strings hold the values dialog 2 displays. showTrackInfo fills them,
     * onSaveInstanceState saves them, onCreate restores them, and onPrepareDialog hides any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Switches for the four context-menu actions: ringtone, notification, alarm and share. All
     * start true here, and each is checked both when the menu is built and when an item is chosen.
     */
    private boolean contextRingtoneEnabled = true, contextNotificationEnabled = true,
            contextAlarmEnabled = true, contextShareEnabled = true;
    private boolean playlistExpandable;
    /**
     * startFromBeginning is true on a fresh launch that did not come from a notification. It makes
     * the first reconciliation with the service play track 0 once and is then cleared.
     */
    private boolean shareMenuEnabled = true, startFromBeginning;
    /**
     * Track whose details are being fetched for dialog 3. It is saved under "GettingTrackInfo" so
     * a recreated activity still counts the fetch as in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * A single Toast is reused, so a quick series of mode changes replaces the shown text instead
     * of queueing messages.
     */
    private Toast toast = null;
    /**
     * primaryColor tints the play, pause, prev and next buttons, the title and the time texts, and
     * any active mode indicator. secondaryColor tints inactive indicators. onCreate calls
     * applyThemeColors, which sets both.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;
    /**
     * serviceStartRequested stops onStart from issuing a second bindService while one is pending.
     * onStop unbinds when either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Phase of the blinking current-time label; the blinker flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted by showTrackInfo and the track-info fallbacks
     * run on the activity's main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and nulls the field, so registrations never pile up.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Obtained at the start of onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * The metadata task now running for dialog 3. Cancelling dialog 3 or destroying the activity
     * cancels it, and showTrackInfo and clearTrackInfo drop it.
     */
    TrackInfoTask pendingTask;
    /**
     * Live-stream URL that isNewHtml compares against. When the URL equals it, onPrepareDialog
     * skips the network fetch. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh launch, or -1. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the key "material".
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Receives the player service binding requested in onStart or playTrack. Order matters here:
     * the UI is refreshed first, then the two playlists are reconciled, then any pending auto-play
     * starts, and finally the shuffle and repeat indicators are redrawn from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceRef yields an AudioService, or the
            // cast throws ClassCastException. The null checks below allow for serviceRef returning
            // null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                // A paused service on this playlist restarts the blinking time label, matching
                // what AudioServiceReceiver does on a Paused broadcast.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState s = audioService.getState();
                    if (s == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // When the service already holds a non-empty list that isSamePlaylist matches, this
            // screen adopts the service's object so both share the current index and playback
            // state.
            if (playlist != null && audioService != null) {
                Playlist lastPlaying = audioService.getPlaylist();
                if (lastPlaying != null && lastPlaying.size() != 0) {
                    if (playlist.isSamePlaylist(lastPlaying)) {
                        playlist = lastPlaying;
                        // Every hand-over resets startPosition to 0 and turns auto-play off, so the
                        // binding starts without retries carried over from earlier playback.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter gets the adopted object too, so the rows reflect the
                        // service's selection.
                        final PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(lastPlaying);
                        }
                    }
                } else {
                    // The service holds no list or an empty one, so it takes this screen's
                    // playlist with a zero start position and auto-resume off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play only starts when it would not interrupt anything. For example, a
                // service paused on another playlist gives true, while a service playing any list
                // gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A pending auto-play index is consumed even when canAutoPlay is false, and it
                // wins over startFromBeginning, which is cleared in both branches.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    if (canAutoPlay) playTrack(0);
                    startFromBeginning = false;
                }
            }

            // Both indicators are drawn from the stored preferences, which are read each time
            // instead of from the just-adopted playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is reset. audioService keeps its last reference until onDestroy or the
            // next binding.
            serviceBound = false;
        }
    };

    /**
     * Holds the cache service binding. On connect it selects "audio_cache.dat" as the current
     * cache file before merging "Audio519848_cache.dat" into it, and on disconnect it clears the
     * bound flag and serviceHolder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio519848_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible. start() is called on
     * pause, and showTitleBlink and onStop call stop() and leave the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only when a service exists, this screen has a playlist, and that playlist
     * isSamePlaylist with the service's. The receivers and prev/next use this to act only on
     * broadcasts and controls that concern this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist lastPlaying = audioService.getPlaylist();
            result = playlist.isSamePlaylist(lastPlaying);
        }
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        final String title = getString(R.string.Audio519848_activity_title);
        return title;
    }

    /**
     * The playlist is handed over through a static setter on the manager before startService, and
     * the SAVE intent carries only the target file name, so the static must be set first.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.melbetor.ringtones_2019.Audio519848.PlaylistManager.action.SAVE", null, this,
                Audio519848_PlaylistManager.class);
        i.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519848_playlist.json");
        Audio519848_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * A null URL counts as not new. Any other string is new unless it equals lastBadHtml, so the
     * same live URL is fetched once and then shown without metadata.
     */
    private boolean isNewHtml(String s) {
        boolean result = false;
        if (s != null) {
            result = !s.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * Builds "audio_event" from the lower-cased activity type.
     */
    private static String getEventName() {
        final String result = "Audio".toLowerCase() + "_" + "event";
        return result;
    }

    /**
     * With a title, any non-empty album, artist and year follow in parentheses, in that order and
     * comma-separated. For example, title "Song", album "", artist "Band", year "" gives "Song
     * (Band)". The URL is appended after a space when shouldShareUrl is true. Without a title,
     * only a non-empty URL is used, and the result is always wrapped by the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            final String trackTitle = item.title;
            final String album, artist, year;
            final boolean fba, fbar, fbf;
            if (trackTitle != null && trackTitle.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                fba = (album != null) && (album.length() > 0);
                fbar = (artist != null) && (artist.length() > 0);
                fbf = (year != null) && (year.length() > 0);
                if (fba || fbar || fbf) {
                    StringBuilder line = new StringBuilder(trackTitle);
                    line.append(" (");
                    if (fba) {
                        line.append(album);
                        if (fbar) {
                            line.append(", ").append(artist);
                        }
                        if (fbf) {
                            line.append(", ").append(year);
                        }
                    } else if (fbar) {
                        line.append(artist);
                        if (fbf) {
                            line.append(", ").append(year);
                        }
                    } else if (fbf) {
                        line.append(year);
                    }
                    line.append(")");
                    nowPlaying = line.toString();
                } else {
                    nowPlaying = trackTitle;
                }
                if (item.shouldShareUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                final String itemLocation = item.url;
                if (itemLocation != null && itemLocation.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Entry point for setting a sound once write-settings access is confirmed. It records the
     * request and then either shows a rationale dialog, asks for storage permission directly, or,
     * if permission is already held, starts the service at once and clears the pending values.
     */
    private void startSetRingtoneWithPermission(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat
                .checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    // The positive button asks for the permission using pendingPermissionRequest
                    // as the request code, so onRequestPermissionsResult can map the answer back
                    // to a ringtone type. The negative button falls through to the default, which
                    // forgets the request.
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            ActivityCompat.requestPermissions(Audio519848.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                // Dismissing the rationale dialog forgets the pending request as well.
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                final String confirmMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(confirmMessage, dialogListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // permission has been granted
            switch (requestType) {
            // Request types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
            // types; any other value starts nothing.
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The LOAD intent names the playlist file and the maximum cache age the manager may accept.
     * onCreate passes 0 while track details are showing and one day otherwise, and onRestart
     * passes one day.
     */
    private void startPlaylistLoad(long maxCacheAgeInMillisecs) {
        final Intent i = new Intent("com.melbetor.ringtones_2019.Audio519848.PlaylistManager.action.LOAD", null,
                this, Audio519848_PlaylistManager.class);
        i.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519848_playlist.json");
        i.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeInMillisecs);
        startService(i);
    }

    /**
     * Binds the current playlist to the list. It then restores the scroll position saved by
     * savePlaybackState, and if the service is already bound it consumes any pending auto-play the
     * same way onServiceConnected does.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        final PlaylistAdapter adapter;
        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
        if (rvAdapter == null) {
            // The first call creates the adapter with this activity as context and both listeners;
            // later calls only swap the playlist into the existing adapter.
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio519848);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)rvAdapter;
            adapter.setPlaylist(playlist);
        }

        boolean shouldStartPlaying = false;
        // Activity-private preferences written by savePlaybackState; with no saved value the list
        // scrolls to position 0.
        final SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without both a playlist and a bound service, any pending auto-play is left for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as canAutoPlay: play when the service is stopped, or when it is paused
                // on a different list.
                if (!audioService.isStopped()) {
                    if (audioService.isPaused() && !isSamePlaylist) {
                        shouldStartPlaying = true;
                    }
                } else {
                    shouldStartPlaying = true;
                }
                if (shouldStartPlaying) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startFromBeginning) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (!audioService.isStopped()) {
                    if (audioService.isPaused() && !isSamePlaylist) {
                        shouldStartPlaying = true;
                    }
                } else {
                    shouldStartPlaying = true;
                }
                if (shouldStartPlaying) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending in this branch, so startFromBeginning is already false and
                // nothing needs resetting.
                return;
            }
            startFromBeginning = false;
        }
    }

    /**
     * A color of -1 takes the primary colour from the toolbar theme; any other value is used as
     * given. secondaryColor is then derived from the theme and primaryColor, or equals
     * primaryColor when the theme attribute does not resolve. Each control is tinted only if it
     * exists in the layout.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            // If the toolbar theme attribute resolves to 0, primaryColor keeps its earlier value.
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId),
                    primaryColor);
        }
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTxt = (TextView)findViewById(R.id.track_title);
        if (titleTxt != null) {
            titleTxt.setTextColor(primaryColor);
        }
        TextView currentTxt = (TextView)findViewById(R.id.time_current);
        if (currentTxt != null) {
            currentTxt.setTextColor(primaryColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTxt = (TextView)findViewById(R.id.time_total);
        if (totalTxt != null) {
            totalTxt.setTextColor(primaryColor);
        }
    }

    /**
     * Preferences file shared by name with the activity-wide key
     * "com.melbetor.ringtones_2019.AudioActivity". It holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPreferences4() {
        final SharedPreferences result = getSharedPreferences("com.melbetor.ringtones_2019.AudioActivity", Context.MODE_PRIVATE);
        return result;
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf throws
     * IllegalArgumentException on an unknown stored name. If no preferences object is returned,
     * the playlist's mode is used, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            final String modeDefault = Playlist.RepeatMode.OFF.name();
            final String modeName = prefs.getString("REPEAT_MODE", modeDefault);
            result = Playlist.RepeatMode.valueOf(modeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode under "PLAYLIST_MODE", defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            final String modeDefault = Playlist.ShuffleMode.SEQUENTIAL.name();
            final String modeName = prefs.getString("PLAYLIST_MODE", modeDefault);
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * SEQUENTIAL draws the shuffle icon in secondaryColor and SHUFFLE tints it with primaryColor
     * without changing the icon. A Java switch on a null mode would throw, and the mode getters
     * shown here do not return null.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = secondaryColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, stores it, and
     * optionally shows a toast. Switching to SHUFFLE reorders a list.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String whenEnabled) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist lastPlaying = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (lastPlaying != null) {
            lastPlaying.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // When both fields hold the same object, it was shuffled above and hasSameOrder is
                // true, so it is not shuffled a second time. A separate service list is reshuffled
                // only if its order differs.
                if ((playlist == null) || (!lastPlaying.hasSameOrder(playlist))) {
                    lastPlaying.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        final SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value right away.
                prefsEdit.commit();
            }
        }

        if ((whenEnabled != null) && (whenEnabled.length() > 0)) {
            showToast(whenEnabled);
        }
    }

    /**
     * OFF uses the plain repeat icon in secondaryColor, ONE_TRACK uses the repeat-one icon in
     * primaryColor, and ALL_TRACKS uses the plain icon in primaryColor. The SRC_IN filter applied
     * after the switch sets the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = secondaryColor;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor = ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(accentColor);
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to this playlist, redraws the indicator, stores the mode
     * synchronously, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String whenEnabled) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);
        final SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", newMode.name());
                prefsEdit.commit();
            }
        }

        if ((whenEnabled != null) && (whenEnabled.length() > 0)) {
            showToast(whenEnabled);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String confirmMessage,
                           DialogInterface.OnClickListener onClickListener,
                           DialogInterface.OnCancelListener onCancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPlay = true;
        if (playing && isPlayingCurrentPlaylist()) {
            showingPlay = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Records the request and asks the user to open the system write-settings screen for this
     * package. onActivityResult with request code 50 picks up the recorded values on return.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;
        final DialogInterface.OnClickListener dialogListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melbetor.ringtones_2019"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        final String confirmMessage =
                getString(R.string.write_settings_permission_request);
        showConfirmDialog(confirmMessage, dialogListener, cancelListener);
    }

    /**
     * Code 50 is the write-settings screen. If writing is now allowed and a request is still
     * recorded, the flow continues to the storage-permission step; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Returning from the write settings screen
            case 50:
                if (canWriteSettings()) {
                    int requestType = pendingPermissionRequest;
                    int trackIndex = pendingTrackIndex;
                    if (requestType != -1 && trackIndex != -1) {
                        startSetRingtoneWithPermission(requestType, trackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track
     * selected in it. It returns early, leaving the service untouched, when the service's list
     * neither matches this screen's list nor isSamePlaylist with the new one. With no service
     * list, the new list is handed over directly.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist lastPlaying = audioService.getPlaylist();
            if (lastPlaying != null) {
                // Called before matches, which is used right after.
                Playlist.prepareComparison();
                if (!lastPlaying.matches(playlist)) {
                    if (!lastPlaying.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = lastPlaying.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(lastPlaying.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows show the right play or
                // pause status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Checks in order that external storage is mounted, that the index names an item, that the
     * item is not live, and that a ringtone request has telephony. Each failure shows a long toast
     * and stops. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String status = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, status, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                final boolean isLiveStream = item.trackType.isLive();
                if (isLiveStream) {
                    String status = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, status, Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(Audio519848.this, SetRingtoneService.class);
                intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * with no playlist. Prev and next go through the service only when it is on this list;
     * otherwise they just move the local selection and redraw. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", trackIndex);
                // Player type 0 is sent on every play intent built in this activity.
                intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When another list is playing, moving the selection here does not disturb that
            // playback.
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored. Otherwise the clicked row becomes the current track and
     * plays.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the playlist position, which onContextItemSelected reads back. The
     * ringtone entry also needs telephony, and the details entry needs a non-null item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (contextRingtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as the playlist
     * position. An item id of -1 and unknown groups go to the superclass, and every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                // playlist.getItem is called with the position without an isValidIndex check.
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.trackType.isLive();
                    pendingTrackItem = selected;
                    // Showing dialog 3 triggers onPrepareDialog(3), which starts the metadata
                    // fetch for pendingTrackItem.
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (contextRingtoneEnabled) {
                    // Sound requests first need write-settings access (always granted below API
                    // 23), then storage permission. The group ids 1–3 double as the request types.
                    if (canWriteSettings()) {
                        startSetRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String shareText = buildNowPlayingText(selected);
                            // Text comes from buildNowPlayingText; the app-name message is the
                            // fallback when that text is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, fallbackColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download and play when done
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntents whose intents differ only in extras would otherwise match
                        // an earlier one and carry its extras.
                        final int requestCode = IdGenerator.next();
                        // Case 11 downloads the track and plays it afterwards. The PLAY intent
                        // carries the index, playlist id, manager action prefix, optional title,
                        // and a PendingIntent that reloads the playlist file, so the service can
                        // rebuild the list if this screen is gone.
                        final Playlist currentPlaylist = playlist;
                        final String title = selected.title;
                        final Intent playIntent = new Intent("com.melbetor.ringtones_2019.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio519848_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melbetor.ringtones_2019.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio519848_PlaylistManager.createLoadIntent(this,
                                "Audio519848_playlist.json");
                        playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the PendingIntent directly; otherwise
                            // the same request goes to AudioCacheService as a DOWNLOAD intent with
                            // AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.download(selected.url, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", selected.url);
                                downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    // Live and non-downloadable items are skipped silently.
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selected.url);
                        } else {
                            final Intent downloadIntent = new Intent(
                                    "com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", selected.url);
                            downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop (16 and 17) act only when the service is on this list and the
                // chosen row is its current track. They reset the start position and auto-resume
                // before sending the action.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the current track the player seeks to 0 and the stored progress resets.
                    // For any other track only the stored progress resets, which needs the cache
                    // service. The list redraws only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(selected.url);
                        } else {
                            final Intent deleteIntent = new Intent(
                                    "com.melbetor.ringtones_2019.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", selected.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Share is forced into the action bar with its icon, or removed when disabled. Refresh stays
     * only when needRefresh is set and then picks up a spinner requested earlier. The superclass
     * finishes the menu with addToMenu false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        final boolean addToMenu = false;
        return super.onCreateOptionsMenu(inflater, menu, addToMenu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the running metadata task keeps it from calling back into a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll state and re-runs expansion. The shuffle items and repeat items
     * with no playlist leave handled false, so the superclass also sees them. The method returns
     * true when either this code or the superclass handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String sharePlayingText = "";
                // Share text comes, in order of preference, from the service's now-playing text
                // while it is prepared (ignoring the no_track text), then from the selected track,
                // then from the app name.
                if (audioService != null && audioService.isPrepared()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))) {
                        sharePlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.shouldShareUrl()) {
                        if (sharePlayingText.length() > 0) {
                            sharePlayingText += " ";
                        }
                        sharePlayingText += item2.url;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    final AudioItem selectedItem = playlist.getCurrentItem();
                    sharePlayingText = buildNowPlayingText(selectedItem);
                }
                if (sharePlayingText.length() == 0) {
                    sharePlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, fallbackColor));
                }
                final Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharePlayingText);
                startActivity(shareIntent);
            }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll and playback state are stored on every pause so refreshList can restore them.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For id 2, the saved trackInfo* strings fill the details view, and each section's heading,
     * line and text are hidden when its value is empty. For id 3, the metadata fetch for
     * pendingTrackItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // trackInfoView exists only after onCreateDialog(2) has inflated it.
            boolean haveTrackInfo = showingTrackInfo && trackInfoView != null;
            if (haveTrackInfo) {
                final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View heading = trackInfoView.findViewById(R.id.artist_heading);
                final View line = trackInfoView.findViewById(R.id.artist_line);
                final TextView tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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
                final View heading2 = trackInfoView.findViewById(R.id.album_heading);
                final View line2 = trackInfoView.findViewById(R.id.album_line);
                final TextView tv2 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackInfoAlbum);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
                final View heading3 = trackInfoView.findViewById(R.id.year_heading);
                final View line3 = trackInfoView.findViewById(R.id.year_line);
                final TextView tv3 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading3 != null) {
                        heading3.setVisibility(View.VISIBLE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.VISIBLE);
                    }
                    if (tv3 != null) {
                        tv3.setText(trackInfoYear);
                        tv3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading3 != null) {
                        heading3.setVisibility(View.GONE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.GONE);
                    }
                    if (tv3 != null) {
                        tv3.setVisibility(View.GONE);
                    }
                }
                final View heading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView tv4 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading4 != null) {
                        heading4.setVisibility(View.VISIBLE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.VISIBLE);
                    }
                    if (tv4 != null) {
                        tv4.setText(trackInfoShoutcast);
                        tv4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading4 != null) {
                        heading4.setVisibility(View.GONE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.GONE);
                    }
                    if (tv4 != null) {
                        tv4.setVisibility(View.GONE);
                    }
                }
                final View heading6 = trackInfoView.findViewById(R.id.description_heading);
                final View line6 = trackInfoView.findViewById(R.id.description_line);
                final TextView tv6 = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading6 != null) {
                        heading6.setVisibility(View.VISIBLE);
                    }
                    if (line6 != null) {
                        line6.setVisibility(View.VISIBLE);
                    }
                    if (tv6 != null) {
                        tv6.setText(trackInfoDescription);
                        tv6.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The saved scroll is applied in a post so the text has been laid out;
                            // scrolling before layout would have no height to scroll.
                            sv.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading6 != null) {
                        heading6.setVisibility(View.GONE);
                    }
                    if (line6 != null) {
                        line6.setVisibility(View.GONE);
                    }
                    if (tv6 != null) {
                        tv6.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.trackType.isLive()) {
                    String url = trackItem.url;
                    // Live items are fetched only when their URL differs from lastBadHtml; a
                    // repeated URL shows the dialog right away with TrackMetadata.empty().
                    if (isNewHtml(url)) {
                        pendingTrackItem = trackItem;
                        final RemoteTrackInfoCallback callback = new RemoteTrackInfoCallback(this, trackItem);
                        // Live streams use StreamMetadataTask, bundled assets use AssetInfoTask and
                        // other tracks use MetadataTask.
                        final StreamMetadataTask task = new StreamMetadataTask(callback);
                        pendingTask = task;
                        String[] args = {url};
                        task.execute(args);
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    // Non-live items use the Audio519848$17 callback built with this activity and
                    // the item.
                    final Audio519848$17 callback = new Audio519848$17(this, trackItem);
                    if (trackItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            // Assets sit under the playlist folder when one is set; for example,
                            // folder "tones" and URL "a.mp3" open "tones/a.mp3".
                            String filename = trackItem.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + '/' + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            AssetFileDescriptor[] args = new AssetFileDescriptor[1];
                            args[0] = afd;
                            task.execute(args);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, trackItem));
                            }
                        }
                    } else {
                        final MetadataTask task = new MetadataTask(callback);
                        pendingTask = task;
                        String[] args = {trackItem.url};
                        task.execute(args);
                    }
                }
            } else if (handler != null) {
                // With no pending item, an Audio519848$19 built with this activity is posted.
                handler.post(new Audio519848$19(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1–3 match the request types used when asking. An empty result array means the request
     * was cancelled. The pending request is cleared on every path, including unrelated codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
                break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
                break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, the ads are reset and the manager's stored status decides the
     * next step: EXPANDED expands again, SAVED reloads with a one-day age limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio519848_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads. The scroll offset is read from the live
     * view only while dialog 2 is showing, otherwise the last stored value is kept in the field
     * but not saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once per start with the START action and BIND_AUTO_CREATE, which
     * creates the service if needed. It then registers the three local receivers and refreshes the
     * controls. localBroadcast is set in onCreate, which always runs before onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!serviceStartRequested)
            {
                serviceStartRequested = true;

                final Intent startIntent = new Intent("com.melbetor.ringtones_2019.audio.action.START",
                        null, this, AudioService.class);
                startIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melbetor.ringtones_2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.melbetor.ringtones_2019.Audio519848.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519848.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519848.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task, unbinds, unregisters the receivers and stops the blink with the time
     * left visible. The cached title and seek bar views are dropped so the next start looks them
     * up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio519848_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStartRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background alone; the text colour always goes
     * through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Id 2 inflates the details view into trackInfoView, which onPrepareDialog fills; its buttons
     * clear showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // builds a fresh one.
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
            default: return super.onCreateDialog(id);
        }
    }

    /**
     * Puts an empty playlist shell with this screen's id, modes and owner into the manager's
     * static slot, then asks the manager to fill it from the four track string arrays and save the
     * result. It also starts the refresh spinner, which the PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast stops.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519848.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio519848_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio519848/playlist_959208_828914_519848";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio519848_PlaylistManager.setCurrentPlaylist(builder.build());

        final int trackResIds = R.array.Audio519848_track_files;
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID", trackResIds);
        final int titleResIds = R.array.Audio519848_track_titles;
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID", titleResIds);
        final int descResIds = R.array.Audio519848_track_descriptions;
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descResIds);
        final int typeResIds = R.array.Audio519848_track_types;
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeResIds);
        final String filename = "Audio519848_playlist.json";
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Order matters: localBroadcast must exist before onStart, the controls stub must be inflated
     * before buttons are wired and tinted, and the list must be set up before refreshList. Saved
     * state is restored before the playlist is loaded or built, because it decides the load's age
     * limit.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        boolean hasSavedInstanceState = (savedInstanceState != null);
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio519848_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID keeps the id declared in the music_controls
            // layout.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            // If inflation yields no view, the stub is hidden.
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; there is no null check before it is configured.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // Enhances performance
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        final int trackTypesResId = R.array.Audio519848_track_types;

        // This check is true on a new instance because 0xFFFFFFFF equals -1.
        if (fallbackColor == -1)
        {
            fallbackColor = AppInfo.getAppNameResId(this);
        }

        boolean showingTrackInfoValue = false;

        if (hasSavedInstanceState) {
            showingTrackInfoValue = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoValue;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as showing details, so the playlist load below uses a zero
            // age limit.
            if (pendingTrackItem != null) {
                showingTrackInfoValue = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        }

        final Intent intent = getIntent();
        boolean bundledFromNotification = false;
        if (intent != null) {
            // A recreated activity ignores "AutoPlayTrack". For example, a fresh launch with the
            // extra set to 2 plays track 2 once the playlist and the service are both ready.
            autoPlayTrackIndex = hasSavedInstanceState ? -1 : intent.getIntExtra("AutoPlayTrack", -1);
            bundledFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = !hasSavedInstanceState && !bundledFromNotification;

        // If the manager is idle, the playlist is either loaded from its file or, when not
        // expandable, built from resources here and shown at once. If the manager is busy, its
        // broadcast will deliver the list, so only the flags are set and the spinner resumes while
        // it expands.
        if (!Audio519848_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    trackTypesResId,
                    R.array.Audio519848_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad((showingTrackInfoValue || showingTrackInfo) ?
                        0 : DateUtils.DAY_IN_MILLIS);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio519848/playlist_959208_828914_519848";
                final Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
                        R.array.Audio519848_track_files,
                        R.array.Audio519848_track_titles,
                        R.array.Audio519848_track_descriptions,
                        R.array.Audio519848_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (!hasSavedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        trackTypesResId,
                        R.array.Audio519848_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio519848_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Applies the service's local broadcasts to the controls, ignoring all of them while the
     * service is on a different playlist. STATE_CHANGED also redraws the list afterwards.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean isRelevantTrack = isPlayingCurrentPlaylist();

            if (!isRelevantTrack)
            {
                return;
            }

            if ("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.melbetor.ringtones_2019.extra.STATE");
                intent.getIntExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                // Preparing shows the pause button, stops the blink and resets position and time
                // to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);

                    // In case we just transitioned from Stopped to Preparing
                    // without a NowPlayingTextChanged message being sent.
                    showTitleBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                break;
                case Playing:
                {
                    // refreshPlaybackUi re-reads duration and position and starts the one-second
                    // position updater.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    showTitleBlink();
                }
                break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                break;
                case Stopped:
                    if (seekBar == null) {
                        // onStop drops the seek bar reference, so it is looked up again here.
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    showTitleBlink();

                    // In case we just transitioned from Playing to Stopped
                    // without a NowPlayingTextChanged message being sent.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                       setTrackTitle("");
                    }

                    break;
                default: //Do nothing.
                break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are skipped until refreshPlaybackUi or a Stopped state has
                // found the seek bar.
                if (seekBar != null) {
                    final int position =
                            intent.getIntExtra("com.melbetor.ringtones_2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String currentText = TimeFormatter.format(position);
                    setCurrentTime(currentText);
                }
            }
            else if ("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.melbetor.ringtones_2019.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text arriving while the service is stopped
                // and a title is showing clears the title instead.
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    //In case we have just stopped during seek, just clear the title.
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.melbetor.ringtones_2019.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.melbetor.ringtones_2019.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.melbetor.ringtones_2019.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Takes playlist results from the manager. LOADED and EXPANDED install the new list, reapply
     * the stored modes, sync it with the service and redraw. LOADED also saves the list, and
     * NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;

            if ("com.melbetor.ringtones_2019.Audio519848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before this screen's playlist is replaced: true when the service has
                // no list or its list matches the old one, and false without a service.
                boolean isSamePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio519848_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving after a load keeps the stored file in step with the modes just
                    // applied.
                    savePlaylist();

                    // When the service had been on the old copy, it is switched to the new object.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState s = audioService.getState();
                        if (s == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.melbetor.ringtones_2019.Audio519848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.melbetor.ringtones_2019.Audio519848.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSamePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio519848_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expansion ends the spinner whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.melbetor.ringtones_2019.Audio519848.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.melbetor.ringtones_2019.Audio519848.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String newStatusName = intent.getStringExtra(
                        "com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS");
                if (newStatusName != null) {
                    // Enum.valueOf throws on an unknown status; only ERROR_EXPANDING stops the
                    // spinner.
                    PlaylistStatus newStatus = PlaylistStatus.valueOf(newStatusName);
                    switch (newStatus) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist track's cache record with the files on disk and with the service's
     * playback state, and reports whether any record changed so onPostExecute can redraw the list.
     * activity must be set before execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio519848 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentPlaylistPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, every item is compared with AudioItem.empty(),
                    // so none counts as the one playing.
                    final AudioItem currentAudioItem = currentPlaylistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each track, so onStop stops the loop at
                        // the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String trackUrl = item.url;
                            final boolean isPlayingThisItem = item.isSameAs(currentAudioItem);
                            if (activity.cacheService.isInCache(trackUrl))
                            {
                                final CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                                // A cached flag is cleared when caching is disabled or the named
                                // file is missing.
                                if (cacheItem.cached)
                                {
                                    boolean flagRemoved = !(cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (flagRemoved)
                                    {
                                        activity.cacheService.setItemFlag(trackUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        //Set it back to flag, the file is still there
                                        activity.cacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        //There is no point in keeping a downloaded state
                                        //if there is no file.
                                        activity.cacheService.setItemState(trackUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks start
                                // downloading.
                                if (autoDownload &&
                                        cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!currentPlaylistPlaying || !isPlayingThisItem))
                                {
                                    activity.cacheService.setItemState(trackUrl,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (!currentPlaylistPlaying || !isPlayingThisItem)
                            {
                                continue;
                            }

                            // The playing track's state becomes STREAMING or PLAYING while it
                            // plays, or PAUSED while paused; in any other state it is left
                            // unchanged.
                            CacheItem.CacheState newState = CacheItem.CacheState.NONE;

                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else
                            {
                                continue;
                            }

                            activity.cacheService.setItemState(trackUrl, newState);
                            changed = true;
                        }
                    }
                } else {
                    // With no service, only the file checks above run.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String trackUrl = item.url;
                            if (activity.cacheService.isInCache(trackUrl)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                                if (cacheItem.cached) {
                                    boolean flagRemoved = !(cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (flagRemoved) {
                                        activity.cacheService.setItemFlag(trackUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        //Set it back to flag, the file exists
                                        activity.cacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        //There is no point in keeping a downloaded state
                                        //if there is no file.
                                        activity.cacheService.setItemState(trackUrl,
                                                CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object tracksInfo)
        {
            Boolean changed = (Boolean)tracksInfo;

            // The list redraws only if the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the first fully visible row (a result of -1 becomes 0), plus the playlist's state and
     * current index, to the activity preferences. commit writes synchronously, so refreshList
     * reads the new "listIndex" right away.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showTitleBlink()
    {
        // Stops blinking and leaves the current time visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below API 23 there is no separate write-settings permission, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a null manager
        // counts as having it.
        boolean noTelephony = (manager != null) &&
                (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        return (!noTelephony);
    }

    /**
     * Called by the fetch callbacks. The pending task and item are cleared at once, and the dialog
     * work is posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final Runnable showNow = new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    String rawMetadata = "";
                    // metadata is compared by reference with TrackMetadata.empty(). A non-empty
                    // song title is added below the item title after a blank line. A status
                    // of 0 reads as offline and any other value as online.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String sep = System.getProperty("line.separator");
                        // For example, item title "Radio" with stream title "Song" gives "Radio",
                        // a blank line, then "Song".
                        trackInfoTitle = (metadata.getStreamTitle().length() > 0) ?
                                (item.title + sep + sep + metadata.getStreamTitle()) :
                                item.title;
                        rawMetadata = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        rawMetadata += sep + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                                sep + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) +
                                sep + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) +
                                sep + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = rawMetadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    //Allow repeat display:
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.url);
                }
            };
            handler.post(showNow);
        }
    }

    /**
     * The track-info helpers call this once the fetch has ended: the task is no longer pending.
     */
    void clearTrackInfo() {
        pendingTask = null;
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
        pendingTrackItem = null;
    }

    /**
     * statusText is updated even when the title view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(final String value)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(final String value)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String result = getString(resId);
        return result;
    }

    /**
     * The current index is set before the service takes the playlist, so the service sees the new
     * selection. Nothing plays without an adapter item at that index and a service. The title view
     * is re-looked up afterwards, and if the service is not bound yet this binds with the play
     * intent.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem)adapter.getItem(trackIndex) :
                null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceStartRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * With the service on this list, sets the max, progress, title, times and seek listener from
     * the service, and schedules the position updater while it plays. Otherwise it disables the
     * bar, resets to zero, shows no_track and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                boolean playing = audioService.isPrepared();
                if (playing) {
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when no real title is showing or the view is not
                    // cached yet, so a newer broadcast title is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    // Set the current time text to the current position
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeText;
                    // A position or duration of -1 shows as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);

                    String totalTimeText;
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);

                    // Check if it is playing
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    // If we aren't playing just set the seeker to 0
                    seekBar.setProgress(0);
                }

                // A user drag seeks only while the service is on this list, but the time label
                // always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            final String currentText = TimeFormatter.format(progress);
                            setCurrentTime(currentText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTitleBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the position every 1000 ms and reschedules itself only while the service is playing.
     * It stops once playback ends or onStop clears seekBar.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created in onCreate and used by refreshList to restore the scroll and by savePlaybackState
     * to read it.
     */
    protected LinearLayoutManager layoutManager;
}
