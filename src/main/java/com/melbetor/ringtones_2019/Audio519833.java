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
 * The same instance serves as click listener for the controller buttons and, through
 * updateAdapter, as the item-click and context-menu listener of the PlaylistAdapter, so row taps
 * and row menus both arrive at methods of this class.
 */
public class Audio519833 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener
{
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static final String MY_RESOURCE_SET = "Audio519833";

    /**
     * Name of the SharedPreferences file that getPrefs opens, which holds PLAYLIST_MODE and
     * REPEAT_MODE; the list scroll row and playback snapshot written by savePosition go to
     * getPreferences instead, a separate per-activity file.
     */
    private static final String ACTIVITY_ID = "com.melbetor.ringtones_2019.AudioActivity";
    /**
     * getEventName lowercases this and appends "_event", giving "audio_event";
     * getActivityTypeForAnalytics returns it unchanged.
     */
    private static final String ACTIVITY_TITLE = "Audio";
    /**
     * Concatenation gives "Audio519833_playlist.json"; each load, save and expand request built in
     * this class and the reload intent from createLoadIntent name this same file, so they all read
     * and write one saved playlist.
     */
    private static final String PLAYLIST_FILENAME = MY_RESOURCE_SET + "_playlist.json";
    /**
     * Concatenation gives "Audio519833_cache.dat"; cacheConnection asks the cache service to merge
     * this file once it connects.
     */
    private static final String CACHE_FILENAME = MY_RESOURCE_SET + "_cache.dat";
    /**
     * Id given to both playlist builders in this class, the one in onCreate and the one in
     * expandPlaylist, so lists from either path carry the same id.
     */
    private static final String ALL_SHOWS_PLAYLIST_ID = "Audio519833/playlist_959208_828914_519833";

    /**
     * Extra key for the playlist index to start; put on the play intents from playTrack and the
     * Play button and on the autoplay intent queued with a download.
     */
    private static final String EXTRA_TRACK_INDEX = "com.melbetor.ringtones_2019.extra.TRACK_INDEX";
    /**
     * Extra key for the player type; every intent built in this class puts 0 under it.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.melbetor.ringtones_2019.extra.PLAYER_TYPE";

    /**
     * Context-menu group ids for the sound and share actions. The group id picks the action in
     * onContextItemSelected while the item id carries the track position; requestSetRingtone also
     * reuses 1, 2 and 3 as permission request codes, which onRequestPermissionsResult maps back to
     * a sound type.
     */
    private static final int MENU_EDIT_RINGTONE = 1;
    private static final int MENU_EDIT_NOTIFICATION_SOUND = 2;
    private static final int MENU_EDIT_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_SHOW_TRACK_INFO = 6;

    /**
     * Group ids for the cache actions; onContextItemSelected handles each with the track position
     * taken from the item id, the same scheme as the entries above.
     */
    private static final int MENU_CACHE_AND_PLAY_FILE = 11;
    private static final int MENU_CACHE_FILE = 12;
    private static final int MENU_CANCEL_CACHE_FILE = 13;
    private static final int MENU_PLAY_CACHED_FILE = 14;
    private static final int MENU_PLAY_CACHED_FILE_ALT = 15;
    private static final int MENU_PAUSE_CACHED_FILE = 16;
    private static final int MENU_STOP_CACHED_FILE = 17;
    private static final int MENU_LOCATE_IN_CACHE = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;

    /**
     * Ids of the two managed dialogs, built in onCreateDialog and filled on each show in
     * onPrepareDialog; the info dialog shows results, the progress dialog starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks it before
     * resuming a pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Instance variables
    ///////////////////////////////////////////////////////////////////////////////////////////////
    int themeColor = -1;

    /**
     * Background colour received in onToolbarSwatchReady, also painted onto the music controller
     * layout.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; saved in
     * onSaveInstanceState, and compared with the no_track string to decide whether the title may
     * be replaced by now-playing text or cleared on stop.
     */
    private String statusText;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ContextMenu stuff
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private int pendingRingtoneType = -1;
    /**
     * With pendingRingtoneType, remembers which sound action and track wait for a permission. Both
     * go back to -1 once the request is carried out, refused or cancelled, and onActivityResult
     * resumes only when neither is -1.
     */
    private int pendingTrackIndex = -1;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Audio Service
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it still holds
     * the last service after onServiceDisconnected or onStop; serviceBound tells whether the
     * binding is live.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Single Toast reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * -1 ^ (1 << 29) clears bit 29 of an all-ones int, giving 0xDFFFFFFF. applyToolbarColor
     * overwrites it unless it receives -1 and the toolbar theme attribute resolves to 0.
     */
    private int activeColor = -1 ^ (1 << 29);
    /**
     * Starts at the same value; applyToolbarColor first copies activeColor into it and then
     * replaces it with the theme's secondary colour when the toolbar theme resolves.
     */
    private int inactiveColor = -1 ^ (1 << 29);
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack rebinds when
     * it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called and cleared only in onStop. Together with serviceBound it
     * keeps onStart from binding twice and tells onStop to call unbindService even if the
     * connection has not completed yet.
     */
    private boolean serviceBinding = false;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // SetRingtoneService
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Feature switches read by onCreateContextMenu and onContextItemSelected; nothing in this
     * class assigns them other than this initial true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed
     * from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick, so the
     * elapsed time alternates between hidden and shown.
     */
    private boolean blinkVisible = false;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Audio Cache Service
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. When it is null, the download and delete actions start
     * AudioCacheService with an intent instead, while cancel and locate skip the cache step.
     */
    private AudioCacheService cacheService;
    /**
     * Cleared together with the bound flag when the cache service disconnects.
     */
    private CacheSession cacheSession;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // PlaylistManager
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers register and unregister through it, so they only
     * receive broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcast;
    private static boolean sRetainEnabled = true;
    /**
     * Static and shared by every instance; isParentReachable delegates to it with the string
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Cancelled and cleared in onStop; the task checks isCancelled between items and before
     * redrawing, so a stop ends the scan without touching the list.
     */
    private PlaylistCacheTask cacheTask;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Views
    ///////////////////////////////////////////////////////////////////////////////////////////////
    protected RecyclerView recycler;
    /**
     * Vertical list layout created in onCreate; savePosition reads the first fully visible row
     * from it and updateAdapter scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu, or null before the menu exists or when
     * needRefresh removed the action; the spinner helpers check it before swapping the action
     * view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
     * spinner once the item is found. Saved and restored across recreation.
     */
    private boolean refreshPending;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh action only
     * while it is set.
     */
    private boolean needRefresh;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Music Controller stuff
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeCurrent; the blink runnable toggles its visibility, and stopBlinking
     * and onStop force it visible again.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    /**
     * Found lazily by setTrackTitle; playTrack and onStop null it so the next call looks it up
     * afresh, and refreshPlayerUi treats null as a reason to load the now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Play and pause share one slot: updatePlayPauseButtons makes one visible and the other gone,
     * depending on whether this playlist is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Track info
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in the info dialog; onSaveInstanceState reads it
     * from the scroll view, onPrepareDialog scrolls back to it, and new track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's fields: showTrackInfo fills them, onSaveInstanceState and onCreate carry
     * them across recreation, and onPrepareDialog hides each section whose value is null or empty.
     */
    String trackTitle;
    /**
     * showTrackInfo sets artist, album and year to empty strings, so their sections stay hidden
     * unless restored state holds a value.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Listener and bitrate summary built from stream metadata, one item per line, or empty when no
     * metadata came back.
     */
    String trackShoutcast;
    /**
     * Taken from the item itself rather than from fetched metadata, so every track can show its
     * description.
     */
    String trackDescription;
    /**
     * Track whose info is being fetched. The context menu sets it before showing the progress
     * dialog, onSaveInstanceState keeps it as a Parcelable so onPrepareDialog restarts the fetch
     * after recreation, and it is cleared when the info arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog and onDestroy can stop it;
     * showTrackInfo forgets it once the result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Url for which stream metadata is not fetched; isNewHtml compares against it. Declared
     * volatile, so a write on one thread is visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be showing; its OK button and cancel clear it, and it is
     * saved so the dialog content is rebuilt after recreation.
     */
    boolean showingTrackInfo;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Instance variables
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not started from a notification. Whichever of onServiceConnected and
     * updateAdapter first sees both a playlist and a connected service may start track 0, and then
     * clears it.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in every onPause.
     */
    private boolean retaining;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Playlist
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private Playlist playlist;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Handler to defer execution of some things in the UI thread
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, taken only on a fresh start; -1
     * means none. It is cleared after the first attempt to play it, whether or not playback
     * actually starts.
     */
    private int autoPlayTrack = -1;


    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Audio service methods
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private ServiceConnection serviceConnection = new ServiceConnection()
            {
                // Runs when the AudioService binding completes. It takes the service from the
                // binder, refreshes the controller, then reconciles the two playlists: an empty
                // service list is replaced by this activity's, a matching one replaces the
                // activity's copy so both share one object, and a different one is left alone and
                // keeps playing.
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    // The cast requires the binder to be a ServiceBinder; any other binder type
                    // throws ClassCastException here.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    // refreshPlayerUi reads position, duration and state from the service, so
                    // audioService has to be set before this call.
                    refreshPlayerUi();

                    // blink the elapsed time if the current track is paused
                    if (null != audioService && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }

                    // restore the playlist if it was lost
                    if (null != playlist && null != audioService)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if ((null == servicePlaylist) || servicePlaylist.size() == 0)
                        {
                            // Empty service list: hand this playlist over, then reset
                            // startPosition to 0 and turn auto-resume off, the same calls
                            // playTrack makes before a play request.
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                        }
                        else if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            // adopt the service copy of the playlist
                            playlist = servicePlaylist;
                            // The service copy is adopted here so position and state changes made
                            // by the service show up in this activity's list.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            // Point the adapter at the same object, so row states follow the list
                            // the service advances.
                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (null != adapter)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        // A track index from the notification intent takes priority over
                        // auto-playing the first track. Both flags are cleared so a later
                        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                        // reconnect does not start playback again.
                        if (autoPlayTrack >= 0) // from notification
                        {
                            if (canAutoPlay) playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayFirst = false;
                        }
                        else if (autoPlayFirst)
                        {
                            if (canAutoPlay) playTrack(0);
                            autoPlayFirst = false;
                        }
                    }
                    // The indicators are refreshed from the stored preferences whether or not a
                    // playlist was reconciled above.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                // Only the bound flag is cleared here; audioService keeps its last reference, and
                // playTrack rebinds when it next sees serviceBound false.
                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    serviceBound = false;
                }
            };


    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Cache service methods
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private ServiceConnection cacheConnection = new ServiceConnection()
            {
                // Once the cache service connects, it is pointed at "audio_cache.dat" and then
                // told to merge this activity's CACHE_FILENAME, in that order.
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.mergeCache(CACHE_FILENAME);
                }

                // Both the bound flag and the session are reset; cacheService keeps its last
                // reference.
                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    cacheBound = false;
                    cacheSession = null;
                }
            };


    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Blink Timer
    // Makes the elapsed player time blink while paused
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable()
            {
                // Each tick applies blinkVisible and then flips it, so successive ticks alternate
                // between hidden and shown; nothing happens until timeCurrent has been found.
                @Override
                public void run()
                {
                    if (null != timeCurrent)
                    {
                        timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });


    /**
     * Updates the seek bar and the elapsed time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable()
            {
                // Reposts itself every 1000 ms only while the service reports playing, so the loop
                // ends by itself on pause or stop; refreshPlayerUi starts it again, including on
                // each Playing broadcast.
                @Override
                public void run()
                {
                    if (null != audioService && null != seekBar)
                    {
                        int position = audioService.getCurrentPosition();
                        // -1 means the service has no position yet; the seek bar clamps the -1 to
                        // its minimum and the label shows 0:00.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setTimeCurrent(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setTimeCurrent("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            };

    /**
     * Settings consulted by AndromoActivity: the toolbar is on, the window colour is not handled
     * here, and this is not a detail screen.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of the screens that may act as parent, read from the activity_000_classes array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Row tap from the adapter. Negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored; any other position goes to playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. Each entry uses its action as the group id and the track
     * position as the item id, which onContextItemSelected reads back; an invalid position or
     * missing playlist leaves the menu empty, and a null item gets a generic header and no info
     * entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (null != playlist && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (null != item)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio; hasPhoneService answers true when no
            // TelephonyManager is available.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(MENU_EDIT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(MENU_EDIT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(MENU_EDIT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track position from the item id and the action from the group id, as set by
     * onCreateContextMenu. An item id of -1 is not a track entry and goes to the superclass, and
     * so do unknown groups; every known group ends in true, even when its checks fail and it
     * breaks to the final return.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info is handled before the switch: the item is remembered in pendingItem and the
        // progress dialog is shown, and onPrepareDialog for that dialog then starts the right
        // fetch.
        if (groupId == MENU_SHOW_TRACK_INFO)
        {
            if (null != playlist)
            {
                AudioItem ai = playlist.getItem(position);
                if (null != ai)
                {
                    ai.trackType.isLive();
                    pendingItem = ai;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId)
        {
            // The three sound actions share one flow: with write-settings access they go straight
            // to requestSetRingtone, otherwise requestWriteSettingsPermission sends the user to
            // the system screen first and onActivityResult resumes the same request.
            case MENU_EDIT_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetRingtone(MENU_EDIT_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_EDIT_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case MENU_EDIT_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetRingtone(MENU_EDIT_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_EDIT_NOTIFICATION_SOUND, position);
                    }
                    return true;
                }
                break;
            case MENU_EDIT_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetRingtone(MENU_EDIT_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_EDIT_ALARM_SOUND, position);
                    }
                    return true;
                }
                break;
            // Shares a plain-text description of the chosen track built by describeItem, falling
            // back to the app-name text if the description is empty; without a playlist or item
            // only a toast is shown and the case breaks to the final return true.
            case MENU_SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null)
                        {
                            String s = describeItem(ai);
                            if (s.length() == 0)
                            {
                                s = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Queues a download that starts playback when it finishes. The cache service gets a
            // PendingIntent carrying the play action, track index, player type 0, playlist id,
            // manager prefix, optional title and a second PendingIntent that reloads the playlist
            // file. Live or non-downloadable items fall through without action.
            case MENU_CACHE_AND_PLAY_FILE:
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.trackType.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator; with the
                        // same request code and an equal intent, getService with flags 0 would
                        // return the existing PendingIntent with its old extras.
                        final int requestCode = IdGenerator.next();
                        // This local shadows the playlist field for the rest of the block; it
                        // refers to the same object, already checked for null above.
                        final Playlist playlist = this.playlist;
                        final String title = ai.title;
                        final Intent autoPlayIntent = new Intent("com.melbetor.ringtones_2019.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        autoPlayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (playlist != null)
                        {
                            autoPlayIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_MANAGER_PREFIX", Audio519833_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty())
                        {
                            autoPlayIntent.putExtra("com.melbetor.ringtones_2019.extra.TITLE", title);
                        }
                        Intent reloadPlaylistIntent = Audio519833_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), reloadPlaylistIntent, 0));
                        PendingIntent autoPlayPI =
                                PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (null != autoPlayPI)
                        {
                            // With the cache service connected the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent, which also
                            // starts the service.
                            if (cacheService != null)
                            {
                                cacheService.download(ai.url, false, true, autoPlayPI);
                            }
                            else
                            {
                                Intent queueIntent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", ai.url);
                                queueIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", true);
                                queueIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT", autoPlayPI);
                                startService(queueIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Plain download without autoplay, with the same fallback to a DOWNLOAD intent, this
            // time with AUTOPLAY false; live or non-downloadable items fall through.
            case MENU_CACHE_FILE:
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.trackType.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(ai.url);
                            return true;
                        }
                        Intent queueIntent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", ai.url);
                        queueIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", false);
                        startService(queueIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs a connected cache service; there is no intent fallback, so without
            // one the case just breaks to return true.
            case MENU_CANCEL_CACHE_FILE:
                if (playlist != null && cacheService != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null)
                    {
                        cacheService.cancelDownload(ai.url);
                        return true;
                    }
                }
                break;
            // Both play entries behave like a row tap, including the analytics getters.
            case MENU_PLAY_CACHED_FILE:
            case MENU_PLAY_CACHED_FILE_ALT:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; otherwise they break to return true without effect.
            case MENU_PAUSE_CACHED_FILE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case MENU_STOP_CACHED_FILE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Resets the stored cache progress of the track to 0; when it is the current track of
            // the playing list, playback also seeks to 0. The rows are redrawn only if one of
            // these steps ran.
            case MENU_LOCATE_IN_CACHE:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy directly, or through a DELETE intent when the cache service
            // is not connected.
            case MENU_DELETE_FROM_CACHE:
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(ai.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", ai.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the share text: the title, then album, year and shoutcast joined by commas in
     * parentheses, then the url when the item allows sharing it. With no title the url alone is
     * used, and with neither an empty string goes into the listening_to format. Example: title
     * "Song", album "Best", no year, shoutcast "Radio" gives "Song (Best, Radio)" inside that
     * format.
     */
    private String describeItem(AudioItem ai)
    {
        String title = "";
        if (ai != null && ai.title != null && ai.title.length() > 0)
        {
            title = ai.title;
            String album = ai.album;
            String year = ai.year;
            String shoutcast = ai.shoutcast;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
            // Parentheses are added only when at least one extra field is non-empty, so a bare
            // title stays without them.
            if (hasAlbum || hasYear || hasShoutcast)
            {
                String s = title + " (";
                if (hasAlbum)
                {
                    s += album;
                    if (hasYear)
                    {
                        s += ", " + year;
                    }
                    if (hasShoutcast)
                    {
                        s += ", " + shoutcast;
                    }
                }
                else if (hasYear)
                {
                    s += year;
                    if (hasShoutcast)
                    {
                        s += ", " + shoutcast;
                    }
                }
                else if (hasShoutcast)
                {
                    s += shoutcast;
                }
                s += ")";
                title = s;
            }
            // The url follows after a space whenever shouldShareUrl is true, whether or not
            // parentheses were added.
            if (ai.shouldShareUrl())
            {
                if (title.length() > 0)
                {
                    title += " ";
                }
                title += ai.url;
            }
        }
        else if (ai != null && ai.url != null && ai.url.length() > 0)
        {
            title = ai.url;
        }
        // Every path, including a null item, ends by passing the text through the listening_to
        // format string.
        title = getString(R.string.listening_to, title);
        return title;
    }


    /**
     * Sets the sound once external-storage write permission is held; otherwise it asks for it,
     * passing the menu action id (1, 2 or 3) as the request code so onRequestPermissionsResult
     * knows which sound type to set. When Android reports that a rationale is due, a confirm
     * dialog comes first. The pending fields are stored up front and reset on each exit except
     * while a request is outstanding.
     */
    private void requestSetRingtone(int requestType, int position)
    {
        pendingRingtoneType = requestType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRingtoneType, which holds the
                                        // requestType stored at the top of this method.
                                        ActivityCompat.requestPermissions(Audio519833.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other choice drop the
                                        // pending request, as a cancel does.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestType)
            {
                // Each menu action maps to its RingtoneManager type; any other requestType sets
                // nothing but still clears the pending fields.
                case MENU_EDIT_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_EDIT_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_EDIT_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given maximum age in
     * milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts, the latter by expanding the playlist from resources.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519833.PlaylistManager.action.LOAD", null, this, Audio519833_PlaylistManager.class);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the fetched track info. The task and pending item are forgotten at once, and the
     * dialog work is posted to handler, which was created with the activity on the UI thread, so
     * it runs there whatever thread calls this. It closes the progress dialog, fills the fields
     * and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;
        if (null != handler)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // Null, or the very instance TrackMetadata.empty() returns, means no stream
                    // data: the item's own title is used and the shoutcast section stays empty.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackTitle = item.title;
                        shoutcast = "";
                    }
                    else
                    {
                        String EOL = System.getProperty("line.separator");
                        // A stream title is placed after the item title with a blank line between,
                        // for example item "Radio" and stream title "Song" give "Radio", an empty
                        // line, then "Song".
                        trackTitle = metadata.getStreamTitle().length() > 0 ? item.title + EOL + EOL + metadata.getStreamTitle() : item.title;
                        // Five lines: online or offline from status, where any nonzero value
                        // counts as online, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + EOL +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + EOL +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + EOL +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: active colour for SHUFFLE, inactive otherwise. The drawable is
     * reset only for the non-shuffle cases, so SHUFFLE keeps whatever image the button already
     * has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != indicator)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and the service playlist, stores it under
     * PLAYLIST_MODE and optionally shows a toast. For SHUFFLE the service list is shuffled only
     * when there is no activity list or its order differs from the activity's, so a list shared by
     * both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (null != playlist)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (null != audioService)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (null == playlist || servicePlaylist.hasSameOrder(playlist) == false)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getPrefs();
        if (null != sp)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (null != ed)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference before returning, and getShuffleMode reads this key
                // first, so menus and indicators see the new mode at once.
                ed.commit();
            }
        }
        if (null != message && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable and every other mode the plain repeat drawable; OFF
     * and unknown modes are tinted with the inactive colour, both repeating modes with the active
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != indicator)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity playlist, updates the indicator and stores
     * it under REPEAT_MODE, which getRepeatMode reads first; a null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (null != audioService)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getPrefs();
        if (null != sp)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (null != ed)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (null != message && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OK and Cancel both go to the one click listener, which tells them apart by its which
     * argument; the cancel listener covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                                                  .setMessage(message)
                                                  .setPositiveButton(android.R.string.ok, clickListener)
                                                  .setNegativeButton(android.R.string.cancel, clickListener)
                                                  .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Pause shows only when playing and the service holds this playlist; a service playing another
     * playlist still leaves Play visible. Missing buttons are looked up first and skipped if
     * absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingCurrent();
        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return true if the cache service knows the given cached file and it exists on disk
     */
    private boolean isCachedFilePresent(String path)
    {
        // A null or empty name returns false without asking the service for a path.
        return null != cacheService && null != path && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null url or one equal to lastBadHtml, true otherwise; onPrepareDialog uses it to
     * decide whether stream metadata is fetched at all.
     */
    private boolean isNewHtml(String html)
    {
        boolean newHtml = true;
        if (html == null || html.equals(lastBadHtml))
        {
            newHtml = false;
        }
        return newHtml;
    }

    /**
     * The three steps the track-info helpers take around filling the fields. Together the first
     * and last leave the fetch state as showTrackInfo leaves it.
     */
    void clearTrackInfo()
    {
        infoTask = null;
    }

    /**
     * Only the scroll offset is reset here; the views themselves are filled by onPrepareDialog
     * when the dialog shows.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
        pendingItem = null;
    }

    /**
     * Stores the pending request, then asks through a confirm dialog. OK opens the system
     * write-settings screen for this app's package with REQUEST_WRITE_SETTINGS, and
     * onActivityResult picks the stored request up again; Cancel or dismissal clears it.
     */
    private void requestWriteSettingsPermission(int requestType, int position)
    {
        pendingRingtoneType = requestType;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melbetor.ringtones_2019"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the loaded playlist to AudioService, keeping the track it is currently on.
     */
    private void syncServicePlaylist(Playlist pl)
    {
        if (null != audioService && null != pl)
        {
            // Without a service list there is nothing to reconcile, and pl is simply handed over
            // below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist)
            {
                // Playlist.prepareComparison runs before the current-track lookup below.
                Playlist.prepareComparison();

                // When the service list does not match the activity's playlist, the new list is
                // accepted only if it is the same playlist, and its current index is carried over
                // from what the service is playing.
                if (!servicePlaylist.matches(playlist))
                {
                    // A different playlist leaves the service untouched: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(pl))
                    {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's own index is unset or no longer points at the item it
                    // plays, that item is looked up in the new list, first as an item and then by
                    // url; a result of -1 fails isValidIndex and keeps pl's own index.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem ai = audioService.getCurrentItem();
                        if (null != ai)
                        {
                            currentIndex = pl.indexOf(ai);
                            if (currentIndex == -1)
                            {
                                currentIndex = pl.indexOf(ai.url);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (pl.isValidIndex(currentIndex))
                    {
                        pl.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied from the service whenever it had a list, matched or
                // not.
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text; the shared Toast is created once and then only has its text
     * replaced before each show.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Sets the color of the music controller icons and texts.
     *
     * @param color (-1 = toolbar theme text color)
     */
    private void applyToolbarColor(int color)
    {
        // With -1 the toolbar theme's primary colour becomes the active colour; if the theme
        // attribute does not resolve, activeColor keeps its previous value.
        if (color == -1)
        {
            // use the default toolbar text color
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, id));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        // The inactive colour defaults to the active one and is then replaced by the theme's
        // secondary colour, derived from activeColor.
        inactiveColor = activeColor;

        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, id), activeColor);
        }

        // Play, pause, prev, next and the three text labels take the active colour; shuffle and
        // repeat start inactive until updateShuffleIndicator and updateRepeatIndicator tint them
        // for their mode.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (null != view)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (null != view)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (null != tv)
        {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (null != tv)
        {
            tv.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (null != view)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (null != view)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != view)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != view)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (null != tv)
        {
            tv.setTextColor(activeColor);
        }
    }


    /**
     * Calls SetRingtoneService to set the selected track as a ringtone, notification or alarm sound.
     *
     * @param position the 0-based position of the track in the playlist.
     */
    private void setRingtone(int position, int type)
    {
        // Refuses with a toast when external storage is not mounted, the track is a live stream,
        // or a ringtone is asked for on a device without a phone radio; otherwise
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        // SetRingtoneReceiver listens for the service's RINGTONE_SET and ERROR broadcasts.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            // getTypeLabel names the sound type in the message; it throws for any value other than
            // the three RingtoneManager types.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (null != playlist)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);
            }
            if (null != item)
            {
                if (item.trackType.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * @param total the formatted total time of the track--e.g. 8:21.
     */
    private void setTimeTotal(String total)
    {
        if (null == timeTotal)
        {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (null != timeTotal)
        {
            timeTotal.setText(total);
        }
    }

    /**
     * Calls AudioService to play the specified track.
     *
     * @param trackIndex the 0-based index of the track to be played.
     */
    private void playTrack(int trackIndex)
    {
        // The current index moves first and the item is then read back from the adapter; with no
        // adapter, no item or no service nothing plays, though the index has already changed.
        if (null != playlist)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem ai = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (null != adapter)
        {
            ai = (AudioItem) adapter.getItem(trackIndex);
        }
        if (null != ai)
        {
            if (null != audioService)
            {
                // The service always receives this activity's playlist before the play intent, so
                // the index in the intent refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                // startService keeps the service running on its own, so playback continues after
                // unbindService in onStop.
                startService(intent);

                // Forces the next setTrackTitle to look the title view up again.
                trackTitleView = null;

                // When the binding was lost, the same play intent is used to rebind; otherwise the
                // controller is refreshed right away.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * @param time formatted time of the player position--e.g. 9:03
     */
    private void setTimeCurrent(String time)
    {
        if (timeCurrent == null)
        {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null)
        {
            timeCurrent.setText(time);
        }
    }

    /**
     * Returns "audio_event", built from ACTIVITY_TITLE.
     */
    private static String getEventName()
    {
        return (ACTIVITY_TITLE.toLowerCase() + "_event");
    }

    /**
     * Maps a RingtoneManager type to its label string; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getTypeLabel(int type)
    {
        int rid = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                rid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                rid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(rid);
    }

    /**
     * Sets the text of the status indicator in the music controller.
     *
     * @param text
     */
    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view cannot be found, so saved state and later
        // comparisons with no_track see the intended text.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. The
     * expander's playlist is set as the manager's current playlist first, carrying the stored
     * shuffle and repeat modes; the intent then passes the four array ids and asks for a save
     * afterwards, and the spinner starts. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stop it
     * again.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519833.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio519833_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = ALL_SHOWS_PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio519833_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519833_track_files);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519833_track_titles);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519833_track_descriptions);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519833_track_types);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the PlaylistAdapter on the first call and later only swaps its playlist, then
     * scrolls to the row savePosition stored (0 if none) and tries any pending autoplay. The
     * autoplay part needs both a playlist and a service, so when the service is not connected yet
     * onServiceConnected handles it instead.
     */
    private void updateAdapter()
    {
        // Without the list view nothing is done, not even the autoplay check.
        if (recycler == null) return;
        if (recycler.getAdapter() == null)
        {
            PlaylistAdapter sa = new PlaylistAdapter(this,
                    this, this, this.playlist, R.layout.audio_list_row_audio519833);
            recycler.setAdapter(sa);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (null != adapter)
            {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null)
        {
            int listIndex = sp.getInt("listIndex", 0);
            if (null != layoutManager)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // auto-select the current track if possible
        if (null != playlist && null != audioService)
        {
            // A notification track takes priority over first-track autoplay; after this branch
            // autoPlayFirst is cleared as well.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The track is started only when the service is stopped, or is paused on a
                // different playlist, so playback already under way is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirst)
                {
                    // No first-track autoplay is pending, so there is nothing more to do.
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Private to this app; the file name is ACTIVITY_ID.
        return getSharedPreferences(ACTIVITY_ID, MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when absent. valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode and never returns null, so the fallbacks below
     * run only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            String name = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when absent; as in getRepeatMode, an unknown
     * stored name throws and the fallbacks below run only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // restore the shuffle mode to the last mode user had selected
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            String name = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * playback state and current index, in the activity's own preferences; updateAdapter scrolls
     * back to listIndex.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) pos = 0;
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (null != sp)
            {
                SharedPreferences.Editor ed = sp.edit();
                if (null != ed)
                {
                    ed.putInt("listIndex", pos);
                    if (null != playlist)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * @return true if the AudioService playlist is this activity's playlist
     */
    private boolean isPlayingCurrent()
    {
        return (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 (API 23) modifying system settings needs no runtime grant, so true is
     * returned there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True unless the TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager also
     * counts as true.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm)
        {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Puts a ProgressBar in place of the refresh action; before the menu exists it only records
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            refreshPending = false;
        }
        else
        {
            // start it once the menu item exists
            refreshPending = true;
        }
    }

    /**
     * Restores the action's icon when the item exists and drops any deferred spinner request in
     * every case.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Redraws the controller from the service. With no service, or a service on another playlist,
     * it resets to the idle state, stops blinking and redraws the rows; otherwise it enables
     * seeking, fills duration, position and now-playing text once prepared, restarts the progress
     * loop while playing and installs the seek listener.
     */
    private void refreshPlayerUi()
    {
        // Looked up afresh on every call since onStop clears the field; without a seek bar, for
        // instance when the controller stub did not inflate, nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (null == audioService || isPlayingCurrent() == false)
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (null != adapter)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        else
        {
            seekBar.setEnabled(true);
        }
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());
            // The now-playing text replaces the title only when nothing useful is shown yet, so
            // text set by broadcasts, including error messages, is kept.
            if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                String s = TimeFormatter.format(position);
                setTimeCurrent(s);
            }
            else
            {
                seekBar.setProgress(0);
                setTimeCurrent("0:00");
            }
            int duration = audioService.getDuration();
            // -1 means the duration is unknown; the label then shows 0:00, though the bar's
            // maximum was already set from the same call above.
            if (duration != -1)
            {
                String s = TimeFormatter.format(duration);
                setTimeTotal(s);
            }
            else
            {
                setTimeTotal("0:00");
            }

            if (audioService.isPlaying())
            {
                // Each call while playing posts another progressUpdater run one second later.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags seek: the service moves only when it holds this playlist, but
                // the time label follows the drag either way.
                if (fromUser && null != audioService)
                {
                    if (isPlayingCurrent())
                    {
                        audioService.seekTo(progress);
                    }
                    String s = TimeFormatter.format(progress);
                    setTimeCurrent(s);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        // The buttons are set last, after the early returns, from the service's current playing
        // state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void startBlinking()
    {
        // BlinkTimer drives the blink runnable defined in the fields above.
        if (null != blinker)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Stops only when timeCurrent is known, then forces it visible so it is not left hidden in
        // the middle of a blink.
        if (null != blinker && null != timeCurrent)
        {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaylist()
    {
        // The intent names only the file, so the playlist must be set as the manager's current
        // playlist before the service is started, as the next two lines do.
        Intent saveIntent = new Intent("com.melbetor.ringtones_2019.Audio519833.PlaylistManager.action.SAVE", null, this, Audio519833_PlaylistManager.class);
        saveIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio519833_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is pending it
     * continues with the storage-permission step in requestSetRingtone, otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    requestSetRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Controller buttons. Play re-sends this activity's playlist with its current index (0 without
     * a playlist); prev and next go to the service when it holds this playlist, otherwise they
     * only move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (null != audioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (null != audioService)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (null != audioService)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrent())
                    {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (null != adapter)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrent())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (null != adapter)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Shuffle toggles between the two modes; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else // SHUFFLE
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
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
                    break;
            }
        }
    }

    /**
     * Inflates the controller stub, wires its buttons and the list, restores track-info and menu
     * state, then obtains a playlist. If the manager is idle it either requests a load of the
     * saved expandable playlist or builds one straight from the resource arrays; if the manager is
     * busy it only sets the flags and resumes the spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio519833_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (null == stub.inflate())
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (null != button)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (null != button)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != button)
        {
            button.setOnClickListener(this);
        }
        // The layout from setContentView must contain R.id.recycler; it is used here without a
        // null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // themeColor starts at -1, so this runs on every creation; the stored value is what the
        // share actions pass to AppInfo.getAppName.
        if (themeColor == -1)
        {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // true if track info was being shown or fetched before the restart
        boolean hadTrackInfo;
        if (null != savedInstanceState)
        {
            // Restores the dialog flag, the skipped stream url and any track whose info was being
            // fetched; a pending fetch also counts as having had track info.
            hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hadTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem)
            {
                hadTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText)
            {
                // A saved title is shown at once, before the service is bound and can supply its
                // own text.
                setTrackTitle(statusText);
            }
            // The spinner and refresh flags come back from the saved state, so the refresh action
            // and a running spinner survive recreation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            hadTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (null != intent)
        {
            // A notification track is taken only on a fresh start; after recreation it is -1, so a
            // recreated screen does not start that track again.
            autoPlayTrack = null == savedInstanceState ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // First-track autoplay applies only to a fresh start that did not come from a
        // notification.
        autoPlayFirst = null == savedInstanceState && !fromNotification;
        // When the manager is not already loading, this decides whether the playlist comes through
        // the manager or straight from resources.
        if (!Audio519833_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio519833_track_types,
                    R.array.Audio519833_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The maximum age is 86400000 ms, 24 hours, normally, and 0 when track info was
                // showing or being fetched before the restart.
                requestPlaylistLoad(!showingTrackInfo && !hadTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built in place from the four resource arrays and
                // shown at once, without the manager or its broadcasts.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = ALL_SHOWS_PLAYLIST_ID;
                // fromResources returns the expander used from here on, and the remaining settings
                // are applied to it before build.
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Audio519833_track_files,
                        R.array.Audio519833_track_titles,
                        R.array.Audio519833_track_descriptions,
                        R.array.Audio519833_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                updateAdapter();
            }
        }
        else
        {
            // While the manager is busy the flags are recomputed only on a fresh start; after
            // recreation they came from the saved state.
            if (null == savedInstanceState)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio519833_track_types,
                        R.array.Audio519833_track_files);
            }
            // Resumes the spinner if an expansion is already running.
            if (Audio519833_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
        {
            displayRotation = display.getRotation();
        }
        // Initial colours from the toolbar theme; onToolbarSwatchReady may apply others later.
        applyToolbarColor(-1);
    }

    /**
     * Builds each managed dialog once; their contents are filled by onPrepareDialog every time
     * they are shown. The info dialog's OK and cancel clear showingTrackInfo; cancelling the
     * progress dialog stops the running fetch and removes the dialog so it is built afresh next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no running task the dialog is only cancelled and stays cached, and
                        // pendingItem is kept.
                        if (null != infoTask)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the list menu, keeps share as an always-shown action with its icon when
     * shareMenuEnabled, and keeps refresh only when needRefresh, starting a deferred spinner
     * there. Ends in the superclass's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // When the refresh action is removed refreshItem is nulled, so later spinner requests only
        // set refreshPending.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad again after the superclass's delayed-load step.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task and drops the service reference; unbinding already happens
     * in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (null != infoTask)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle entries return false after applying their mode, so the superclass sees them too;
     * the repeat entries act only with a playlist and otherwise also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before the playlist is rebuilt, so updateAdapter can
                // return to it once PLAYLIST_EXPANDED arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Shares the service's now-playing text, unless it is the no_track placeholder, plus
            // the url when the item allows it; without a prepared service it describes the
            // playlist's current item, and empty results fall back to the app-name text.
            case R.id.share:
            {
                String s = "";
                if (null != audioService && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (null != ai && ai.shouldShareUrl())
                    {
                        if (s.length() > 0)
                        {
                            s = s + " ";
                        }
                        s = s + ai.url;
                    }
                }
                else if (null != playlist && playlist.getCurrentIndex() != -1)
                {
                    s = describeItem(playlist.getCurrentItem());
                }
                String text = s.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : s;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (null != audioService)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the scroll row on every pause and clears the retaining flag.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retaining = false;
    }

    /**
     * For the info dialog, fills the title and shows artist, album, year, shoutcast and
     * description each with its heading and divider only when non-empty, then restores the
     * description scroll. For the progress dialog, starts the fetch that suits pendingItem: stream
     * metadata for live tracks, asset info for bundled files, generic metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && null != trackInfoView)
            {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != title)
                {
                    // An empty or null title shows the track_has_no_title text instead.
                    title.setText(null != trackTitle && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (null != trackArtist && trackArtist.length() > 0)
                {
                    if (null != artistHeading)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != artistHeading)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != artistText)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackAlbum && trackAlbum.length() > 0)
                {
                    if (null != albumHeading)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != albumHeading)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != albumText)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackYear && trackYear.length() > 0)
                {
                    if (null != yearHeading)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != yearText)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != yearHeading)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != yearText)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackShoutcast && trackShoutcast.length() > 0)
                {
                    if (null != shoutcastHeading)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastText)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != shoutcastHeading)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != shoutcastText)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackDescription && trackDescription.length() > 0)
                {
                    if (null != descriptionHeading)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionText)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description section restores the saved scroll offset, posted so
                        // it runs after layout.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView)
                        {
                            // restore the scroll position once the view is laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (null != descriptionHeading)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != descriptionText)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Runs each time the progress dialog is shown, including after recreation with a
            // restored pendingItem.
            AudioItem item = this.pendingItem;
            if (null != item)
            {
                // Live streams fetch stream info with StreamMetadataTask unless their url equals
                // lastBadHtml; then empty metadata is shown at once and nothing is fetched.
                if (item.trackType.isLive())
                {
                    if (isNewHtml(item.url))
                    {
                        this.pendingItem = item;
                        Audio519833$16 callback = new Audio519833$16(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    // A live track whose url equals lastBadHtml gets empty metadata at once, so
                    // the info dialog still opens.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                Audio519833$17 callback = new Audio519833$17(this, item);
                // Bundled tracks are opened as an AssetFileDescriptor: the path is folder/url when
                // the playlist has a non-empty folder, else the url alone. Example: folder
                // "sounds" and url "a.mp3" give "sounds/a.mp3".
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try
                    {
                        String url = item.url;
                        String folder = (null != playlist) ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (null != handler)
                        {
                            handler.post(new Audio519833$18(this, item));
                        }
                        return;
                    }
                }
                MetadataTask task = new MetadataTask(callback);
                infoTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // With no pending item, a runnable is posted to handler instead of starting a fetch.
            if (null != handler)
            {
                handler.post(new Audio519833$19(this));
            }
        }
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat submenu entries that match the
     * stored modes; unknown repeat modes check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (null != subMenu)
            {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (null != checked)
                {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (null != subMenu)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(itemId);
                if (null != checked)
                {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu action ids passed by requestSetRingtone; on a grant the stored
     * track gets the matching sound type. The pending fields are cleared afterwards for every
     * request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_EDIT_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_EDIT_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_EDIT_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, an EXPANDED manager status leads to a new expansion and a SAVED
     * status to a reload with the 86400000 ms age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio519833_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that state is being retained across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending fetch item, the skipped stream url, the dialog
     * flag and fields, the scroll offset read live from the dialog, the refresh flags, the
     * expandable flag and the status text. The key strings must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (null != pendingItem)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService with a START intent unless a binding exists or is
     * pending, registers each of the three local receivers once, then refreshes the controller.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.melbetor.ringtones_2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (null == audioReceiver)
        {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver)
            {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        if (null == ringtoneReceiver)
        {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melbetor.ringtones_2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (null == playlistReceiver)
        {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.Audio519833.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519833.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519833.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache
     * scan, unbinds, unregisters the receivers, stops blinking with the time left visible, and
     * drops the cached views and the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio519833_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (null != cacheTask)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            // unbindService also runs while a bind is still pending, since bindService already
            // registered the connection.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (null != audioReceiver)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (null != ringtoneReceiver)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (null != blinker)
        {
            blinker.stop();
        }
        if (null != timeCurrent)
        {
            timeCurrent.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means none and leaves the controller's colour unchanged; the text colour
     * is always passed on, and -1 there makes applyToolbarColor use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Background pass over the playlist that brings cache records in line with files on disk and
     * with the player. Pinned items whose file is missing or caching is off are unpinned, finished
     * downloads are pinned or reset, queued items download when auto-download is on, and the
     * current track gets PLAYING, STREAMING or PAUSED while other rows leave those states. The
     * result says whether rows need redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Must be assigned before execute; doInBackground dereferences it without a check.
         */
        Audio519833 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean needUpdate = false;
            if (null != activity.playlist && null != activity.cacheService)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isPlayingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead;
                    // isCurrent only counts together with isPlayingCurrent below.
                    AudioItem currentItem = (isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // scan between items.
                    for (int i = 0; i < count && isCancelled() == false; ++i)
                    {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null)
                        {
                            continue;
                        }
                        String url = ai.url;
                        boolean isCurrent = ai.isSameAs(currentItem);
                        if (activity.cacheService.isInCache(url))
                        {
                            CacheItem item = activity.cacheService.getItem(url);
                            if (item.cached)
                            {
                                // unpin items that are no longer actually cached
                                if (!(cacheEnabled && activity.isCachedFilePresent(item.fileName)))
                                {
                                    activity.cacheService.setItemFlag(url, false);
                                    needUpdate = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download is pinned when its file is present and
                                // caching is on; otherwise its state goes back to NONE.
                                if (cacheEnabled && activity.isCachedFilePresent(item.fileName))
                                {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }
                            // The state comes from the CacheItem fetched at the start of this
                            // pass, before the updates above.
                            CacheItem.CacheState state = item.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (ai.isDownloadable() && ai.trackType.isLive() == false)
                                {
                                    activity.cacheService.downloadFile(ai.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingCurrent || !isCurrent))
                            {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }
                        // The current track's state follows the service: PLAYING or STREAMING
                        // while playing, PAUSED when paused; when neither, the record is left as
                        // it is.
                        if (isPlayingCurrent && isCurrent)
                        {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    playState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemState(url, playState);
                            needUpdate = true;
                        }
                    }
                }
                else
                {
                    // Without a service only pinning and finished downloads are reconciled; play
                    // states and auto-download are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && isCancelled() == false; ++i)
                    {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null)
                        {
                            continue;
                        }
                        String url = ai.url;
                        if (activity.cacheService.isInCache(url))
                        {
                            CacheItem item = activity.cacheService.getItem(url);
                            if (item.cached)
                            {
                                if (cacheEnabled && activity.isCachedFilePresent(item.fileName))
                                {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(url, false);
                            }
                            else
                            {
                                if (item.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFilePresent(item.fileName))
                                {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            needUpdate = true;
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask returns Object.
            return new Boolean(needUpdate);
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean needUpdate = (Boolean) result;

            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (isCancelled() == false && needUpdate && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Broadcast receiver for audio service messages
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts are ignored while the service holds another playlist. STATE_CHANGED sets
         * buttons, blinking and time label for the new state and redraws the rows;
         * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its
         * message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrent())
            {
                // ignore
                return;
            }

            if ("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.melbetor.ringtones_2019.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing already shows Pause, so the button changes before playback
                    // actually begins.
                    case Preparing:
                        if (null != audioService)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // reset UI
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop a real title is blanked, while the no_track text is kept.
                        if (null != statusText && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole controller, which also restarts the progress
                        // loop.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // start blinking the current time display
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else if ("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED".equals(action))
            {
                if (null != seekBar)
                {
                    int pos = intent.getIntExtra("com.melbetor.ringtones_2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String s = TimeFormatter.format(pos);
                    setTimeCurrent(s);
                }
                return;
            }
            else if ("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.melbetor.ringtones_2019.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked only when the
                // service is stopped and the label holds something other than no_track.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // if the stream has stopped, the now playing info is no longer relevant and should be cleared
                    if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (null != statusText && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
                return;
            }
            else if ("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.melbetor.ringtones_2019.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.melbetor.ringtones_2019.extra.ERROR_MESSAGE");
                if (null != msg)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }


    @Override
    protected void setContentView()
    {
        // onCreate expects this layout to contain the controller stub, the list and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio519833_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TITLE;
    }


    /**
     * Adopts a loaded or expanded playlist from the manager: the stored modes are applied, the
     * service list is synced, and the adapter and indicators are updated. PLAYLIST_NOT_LOADED
     * falls back to expanding from resources, and ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.melbetor.ringtones_2019.Audio519833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Taken before playlist is replaced: true when the service has no list or holds
                // the old one, in which case the new list is handed to it below even if
                // syncServicePlaylist returned early.
                boolean wasPlaying = null != audioService &&
                             (null == audioService.getPlaylist() ||
                              (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio519833_PlaylistManager.getCurrentPlaylist();
                if (null != pl)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again at once; the expand request already asked the
                    // manager to save after expanding.
                    savePlaylist();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // A load can arrive after the service connected, so the controller and the
                    // paused blink are refreshed here too.
                    refreshPlayerUi();

                    // start blinking the current time display if paused
                    if (null != audioService && isPlayingCurrent() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.melbetor.ringtones_2019.Audio519833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.melbetor.ringtones_2019.Audio519833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying = null != audioService &&
                                     (null == audioService.getPlaylist() ||
                                      (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio519833_PlaylistManager.getCurrentPlaylist();
                if (null != pl)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist was obtained.
                stopRefreshAnimation();
            }
            else if ("com.melbetor.ringtones_2019.Audio519833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.melbetor.ringtones_2019.Audio519833.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS");
                if (null != statusName)
                {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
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


    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Broadcast receiver for cache service messages
    /////////////////////////////////////////////////////////////////////////////////////////////////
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
            String action = intent.getAction();
            // Both actions are matched, and neither branch changes anything in this activity.
            if ("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.melbetor.ringtones_2019.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

}
