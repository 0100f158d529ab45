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
 * The screen is its own listener for the player buttons, for row taps and for row context menus;
 * PlaylistAdapter calls onItemClick and onCreateContextMenu with a row position, and that position
 * is the track index used throughout.
 */
public class Audio519837 extends AndromoActivity implements View.OnClickListener
                                                                , PlaylistAdapter.OnItemClickListener
                                                                , PlaylistAdapter.ContextMenuListener
{
    /**
     * Passed as the mayInterruptIfRunning argument when cancelling the cache sync task and stored
     * into retainingInstance, so both see true.
     */
    private static final boolean defaultFlag = true;

    /**
     * Tint for the play, pause, previous and next icons, the title and both time labels, and the
     * shuffle and repeat indicators when a mode is on; applyThemeColors sets it from the theme or
     * from the toolbar swatch.
     */
    private int accentColor;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from the theme, with accentColor as the fallback.
     */
    private int secondaryColor;
    /**
     * Background of the music controls bar, set only when onToolbarSwatchReady receives a dark
     * swatch other than -1.
     */
    private int toolbarColor;

    /**
     * The bound player, taken from the binder in AudioServiceConnection; null before the first
     * connection and after onDestroy, so every use first checks it or goes through
     * isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and cleared in onStop, so a non-null value means it
     * is currently registered with the local broadcast manager.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * during the wait does not bind again; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBindRequested;
    /**
     * One connection object per activity instance, because unbindService must receive the same
     * ServiceConnection that bindService was given.
     */
    private ServiceConnection playerConnection;

    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    /**
     * When null, the download, enqueue and delete actions fall back to starting AudioCacheService
     * with an intent, while cancel does nothing and replay only resets the player.
     */
    private AudioCacheService audioCacheService;
    private CacheSession cacheServiceRef;

    /**
     * Cancelled and cleared in onStop; while it runs it reads this activity's playlist and
     * services from a background thread.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Like the other receivers, registered once in onStart and cleared in onStop, so the null
     * check there prevents double registration.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists yet; it is saved
     * with the instance state and compared with the no_track string to decide whether a new title
     * may replace it.
     */
    private String statusText;

    /**
     * The four context-menu flags and the share-button flag are all set true by the constructor;
     * onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu read them.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareButtonEnabled;

    /**
     * True only for a fresh create that did not come from a notification; the first of
     * refreshPlaylistView or onServiceConnected to find both a playlist and a service may play
     * track 0 and then clears it.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state; -1 means none, and it is reset to -1 once used so it plays at most once.
     */
    private int autoPlayTrackIndex;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while the user is away on the
     * write-settings screen or the permission prompt; -1 means nothing pending.
     */
    private int pendingPermissionType;

    /**
     * Track index that goes with pendingPermissionType; both are set together and both reset to -1
     * on every cancel, denial or completion.
     */
    private int pendingTrackIndex;

    /**
     * Reused by showToast so a quick series of shuffle or repeat toggles replaces the shown text
     * instead of queuing one toast per tap.
     */
    private Toast toast;

    private BlinkTimer blinkHelper;
    /**
     * Flipped by each blink tick; starting false, the first tick hides the current time and sets
     * it true, the second shows it again.
     */
    private boolean timeVisible;

    private int displayRotation;

    /**
     * Created with the activity on the thread that constructs it, and used to move track-info
     * results from the fetch tasks onto that thread before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the options menu has not been built or refresh was
     * removed from it; updateRefreshItem and hideRefreshItem only touch it when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the menu exists, so onCreateOptionsMenu can
     * put the spinner on once refreshMenuItem is found; saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * True when the playlist must be loaded or expanded through the playlist manager rather than
     * built directly from resources; it also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false.
     */
    private boolean refreshNeeded;

    /**
     * Replaced whole by the manager's shared playlist after a load or expand, and by the service's
     * own playlist object in onServiceConnected when both describe the same list.
     */
    private Playlist playlist;

    private LocalBroadcastManager localBroadcastManager;

    private boolean retainingInstance;

    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate resolves the app name resource; used to build the fallback share text.
     */
    int appId;

    /**
     * True while the track-info dialog is meant to be on screen; saved and restored so the dialog
     * contents can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info description, read from the live view in
     * onSaveInstanceState and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * The six track-info strings are filled by showTrackInfo and saved and restored one by one;
     * onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; non-null from the context-menu choice until
     * showTrackInfo or a cancel clears it, and when restored from saved state it makes onCreate
     * treat track info as showing.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * The running fetch behind the progress dialog, kept so a cancel of that dialog or onDestroy
     * can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is read while fetch callbacks may run on other threads; a live item
     * whose URL equals it skips the stream fetch and shows empty metadata.
     */
    volatile String lastBadHtml;

    /**
     * Sets every flag and index before onCreate runs; -1 marks an unset app id, permission
     * request, pending track, autoplay index and display rotation.
     */
    public Audio519837()
    {
        super();

        appId = -1;
        audioService = null;

        serviceBound = false;
        serviceBindRequested = false;

        cacheBound = false;
        cacheServiceRef = null;

        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareButtonEnabled = true;
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        autoPlayTrackIndex = -1;

        playerMode = PlayerType.STREAM;

        toast = null;

        timeVisible = false;

        autoPlayFirstTrack = false;

        displayRotation = -1;

        accentColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;

        // Both connections are built here once, so the bind in onStart or playTrack and the unbind
        // in onStop use the same objects.
        playerConnection = new AudioServiceConnection();
        cacheConnection = new AudioCacheServiceConnection();

        // toggles the current time display while playback is paused
        blinkHelper = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // The timer can tick before the time view has been looked up, so nothing happens
                // until setCurrentTimeText has cached it.
                if(currentTimeView != null)
                {
                    if(timeVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    // The flip comes after applying the current value, so visibility alternates
                    // hidden, shown, hidden on successive ticks.
                    timeVisible = !timeVisible;
                }
            }
        });
    }

    /**
     * Supplies the base class with the class names listed in a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker, passing this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A dark swatch of -1 leaves toolbarColor and the controls bar as they were; primaryColor goes
     * to applyThemeColors, where -1 means read the color from the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatchDark, int primaryColor)
    {
        if (primarySwatchDark != -1)
        {
            toolbarColor = primarySwatchDark;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio519837_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Lower-casing the literal gives "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * An empty body, so the base class's version of this hook is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stopping the timer alone could leave the time hidden if it stopped on a hidden tick, so the
     * view is forced visible afterwards.
     */
    private void stopBlinking()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First gate for setting a sound when the app may not write system settings: the request is
     * remembered, the user is asked, and OK opens the system write-settings screen whose return is
     * handled in onActivityResult under request code 50, which then continues with
     * setTrackWithPermission. Cancel, any other button or dismissing the dialog clears both
     * pending fields.
     */
    private void requestWriteSettingsPermission(int requestId, int menuItemIndex)
    {
        pendingPermissionType = requestId;
        pendingTrackIndex = menuItemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's own package so the settings screen opens
                        // on its entry.
                        intent.setData(Uri.parse("package:com.melbetor.ringtones_2019"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second gate: storage write permission. Without it, either a rationale dialog leads to the
     * system request or the request is made at once, with requestId doubling as the permission
     * request code so onRequestPermissionsResult can map it back. With it, the sound is set now
     * and the pending fields are cleared.
     */
    private void setTrackWithPermission(int requestId, int menuItemIndex)
    {
        pendingPermissionType = requestId;
        pendingTrackIndex = menuItemIndex;
        // A result other than 0, the value of PackageManager.PERMISSION_GRANTED, means the
        // permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Inside the listener the method argument is out of reach, so the
                                // field set above supplies the same request code.
                                ActivityCompat.requestPermissions(Audio519837.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestId);
        }
        else
        {
            // Request ids map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4); for example an alarm request on track
            // 5 calls setAudioAs(5, 4). Other ids do nothing here.
            switch (requestId)
            {
                case 1:
                    setAudioAs(menuItemIndex, 1);
                    break;
                case 2:
                    setAudioAs(menuItemIndex, 2);
                    break;
                case 3:
                    setAudioAs(menuItemIndex, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks storage, playlist, index, live stream and telephony in that order, showing a toast
     * and stopping at the first failure, and otherwise starts SetRingtoneService with the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setAudioAs(int index, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, such as removed or
        // shared, ends here.
        if(!"mounted".equals(externalStorageState))
        {
            // getRingtoneTypeName throws for any type other than 1, 2 or 4, and every caller in
            // this class passes one of those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                    getRingtoneTypeName(ringtoneType)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        Playlist currentPlaylist = playlist;
        if(currentPlaylist != null)
        {
            AudioItem audioItem;
            // An index outside the playlist is treated like a missing item and ends in the
            // could-not-get-item toast.
            if(currentPlaylist.isValidIndex(index))
                audioItem = currentPlaylist.getItem(index);
            else
                audioItem = null;
            if(audioItem != null)
            {
                // Live tracks are refused for every sound type.
                if(audioItem.trackType.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(ringtoneType)
                    }), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony; notification and alarm sounds are
                // allowed on devices without a phone.
                if(!hasPhone() && ringtoneType == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. The two calls after
     * playTrack only compute names and change no state.
     */
    @Override
    public void onItemClick(int position)
    {
        if(position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action, which is how
     * onContextItemSelected recovers both. An invalid position or missing playlist leaves the menu
     * empty; a null item still gets the sound and share entries under a generic header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        AudioItem audioItem = null;
        if(playlist == null || !playlist.isValidIndex(position))
            return;
        audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also requires a phone, matching the check in setAudioAs.
        if(ringtoneMenuEnabled && hasPhone())
            menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        if(notificationMenuEnabled)
            menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        if(alarmMenuEnabled)
            menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        if(shareMenuEnabled)
            menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id and uses the item id as the track index; an id of -1 goes to the
     * base class. Groups 1 to 3 go straight to the storage-permission step when settings can be
     * written and to the write-settings request otherwise, reusing the group number as the request
     * id. Unknown groups fall back to the base class; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent;

        int itemId = menuItem.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);
        switch(menuItem.getGroupId())
        {
            case RINGTONE_GROUP:
                if(ringtoneMenuEnabled)
                    if(canWriteSettings())
                        setTrackWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                break;
            case NOTIFICATION_GROUP:
                if(notificationMenuEnabled)
                    if(canWriteSettings())
                        setTrackWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                break;
            case ALARM_GROUP:
                if(alarmMenuEnabled)
                    if(canWriteSettings())
                        setTrackWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                break;
            // Builds share text for the row's track; getNowPlayingText wraps it in the
            // listening_to format, and the app-name wording is the fallback only if that comes
            // back null or empty.
            case SHARE_GROUP:
                if(shareMenuEnabled)
                {
                    intent = null;
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                        {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            String displayName;
                            if(nowPlayingText != null && nowPlayingText.length() != 0)
                                displayName = nowPlayingText;
                            else
                                displayName = getString(R.string.listening_to, new Object[] {
                                        AppInfo.getAppName(this, appId)
                                });
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", displayName);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                    {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            // Both play groups start the same track the same way.
            case PLAY_GROUP:
            case PLAY_TO_END_GROUP:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pausing or stopping is sent only when the service holds this playlist and the row is
            // its current track; start position and auto-resume are reset first so the service
            // does not resume at an old offset.
            case PAUSE_GROUP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                break;
            case STOP_GROUP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                break;
            // Rewinds the row's track: if it is the one playing, the player seeks to 0 and any
            // cached progress is reset; for another track only the cached progress is reset, which
            // needs the cache service. The list is redrawn only when one of those happened.
            case REPLAY_GROUP:
            {
                if (audioService != null && playlist != null)
                {
                    boolean streamableFile = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        streamableFile = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            streamableFile = true;
                        }
                    }
                    if(streamableFile && recyclerView.getAdapter() != null)
                        recyclerView.getAdapter().notifyDataSetChanged();
                    break;
                }
                break;
            }
            // Downloads the track and plays it when done: the play intent for AudioService carries
            // the track index, playlist id, manager prefix, title and a nested PendingIntent that
            // reloads the playlist JSON, and each PendingIntent takes a fresh request code from
            // IdGenerator so it does not match and reuse an earlier one.
            case DOWNLOAD_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive())
                    {
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.melbetor.ringtones_2019.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_MANAGER_PREFIX", Audio519837_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.melbetor.ringtones_2019.extra.TITLE", title);
                        Intent loadIntent = Audio519837_PlaylistManager.buildLoadIntent(this, "Audio519837_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestCode, loadIntent, 0));
                        PendingIntent playIntent2 = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends the handler with a toast and returns true, so
                        // the menu still counts the choice as handled.
                        if (playIntent2 == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is asked for directly;
                        // otherwise the same URL and autoplay intent go by intent to start the
                        // service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.url, false, true, playIntent2);
                        }
                        else
                        {
                            intent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", true);
                            intent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT", playIntent2);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Queues a plain download with autoplay off, through the bound service or by intent;
            // live and non-downloadable tracks are skipped without a message.
            case ENQUEUE_DOWNLOAD_GROUP :
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.url);
                        }
                        else
                        {
                            intent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Needs the bound cache service; there is no intent fallback for cancelling.
            case CANCEL_DOWNLOAD_GROUP:
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.url);
                }
                break;
            case DELETE_FILE_GROUP:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(audioItem.url);
                        }
                        else
                        {
                            intent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            // Records the item and opens dialog 3; onPrepareDialog for that dialog starts the
            // actual fetch from gettingTrackInfoItem.
            case TRACK_INFO_MENU_GROUP:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null)
                    {
                        audioItem.trackType.isLive();
                        gettingTrackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    private SharedPreferences getPrefs()
    {
        // This named file holds the shuffle and repeat settings. The list scroll position lives in
        // the separate getPreferences file.
        SharedPreferences prefs = getSharedPreferences("com.melbetor.ringtones_2019.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * From API 23 writing system settings needs a user grant; older releases need none, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing telephony manager counts as
     * having a phone, so the ringtone choice stays offered.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager != null && telephonyManager.getPhoneType() == 0)
            return false;
        else
            return true;
    }

    /**
     * Inflates the controls, wires buttons and the list, restores saved state, then obtains the
     * playlist one of three ways: build it now from resources, ask the manager to load the saved
     * JSON, or wait for a load already in progress. Playback wiring happens later, when onStart
     * binds the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio519837_activity_title);
        // The stub is only present on the first inflate; afterwards the lookup returns null and
        // the block is skipped.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout file instead of taking
            // one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if(view == null)
                viewStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        boolean wasShowingTrackInfo = false;

        // The list view is used without a null check, so the audio_main layout has to provide it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appId == -1)
            appId = AppInfo.getAppNameResId(this);

        // Saved values are restored before the playlist is requested so the maxAge choice below
        // can see whether track info was showing.
        if(savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress at save time counts as showing track info.
            if(gettingTrackInfoItem != null)
                wasShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Writes the restored title into the view and statusText together.
            if(statusText != null)
                setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null)
        {
            // The AutoPlayTrack extra is honoured only when there is no saved state, so a rotation
            // does not start the track again.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the home screen sets it true, while a launch with
        // fromNotification true or any recreation sets it false.
        autoPlayFirstTrack = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from the saved JSON with an
        // 86400000 ms (24 hour) age limit, or with 0 when track info was showing; otherwise the
        // playlist is built here from four parallel resource arrays with the fixed id, the saved
        // shuffle and repeat modes, and this class as owner.
        if(!Audio519837_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio519837_track_types, R.array.Audio519837_track_files);
            if(playlistExpandable)
            {
                refreshNeeded = true;
                long maxAge = PLAYLIST_MAX_AGE;
                if(showingTrackInfo || wasShowingTrackInfo)
                    maxAge = 0L;
                loadPlaylistWithMaxAge(maxAge);
            } else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio519837/playlist_959208_828914_519837";
                Playlist.PlaylistExpander retVal = playlistExpander.fromResources(this, R.array.Audio519837_track_files, R.array.Audio519837_track_titles, R.array.Audio519837_track_descriptions, R.array.Audio519837_track_types);
                retVal.source = Playlist.PlaylistSource.AUTOMATIC;
                retVal.shuffleMode = getShuffleModeSetting();
                retVal.repeatMode = getRepeatModeSetting();
                retVal.ownerClassName = getClass().getName();
                playlist = retVal.build();
                refreshPlaylistView();
            }
        } else
        {
            // A load is already running, so no new request is sent; on a fresh create the flags
            // are computed here, on recreation the restored values stand, and a running expand
            // shows the spinner or marks it pending.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio519837_track_types, R.array.Audio519837_track_files);
                refreshNeeded = playlistExpandable;
            }
            if(Audio519837_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors read the accent from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * A delayed ad load refills the same content-ad container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen; its result code is not used, so
     * canWriteSettings is checked again. If the grant is now present and a request is pending, the
     * flow resumes at the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingTrackIndex != -1)
                    setTrackWithPermission(pendingPermissionType, pendingTrackIndex);
            } else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager service to load the JSON file; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent loadIntent = new Intent("com.melbetor.ringtones_2019.Audio519837.PlaylistManager.action.LOAD", null, this, Audio519837_PlaylistManager.class);
        loadIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519837_playlist.json");
        loadIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Syncs the controls with the player: when the service holds this playlist, the seek bar is
     * enabled and, once prepared, gets the duration as maximum, the current position, both time
     * labels and a title if none is shown, plus a running progress updater while playing.
     * Otherwise every control returns to the idle state with the no_track title and the list is
     * redrawn.
     */
    private void bindPlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // An existing title, such as an error message, is kept; it is replaced only
                    // when the view has not been looked up, nothing was shown yet, or the no_track
                    // text is showing. playTrack clears trackTitleView to force this rewrite.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means the position is unknown and is shown as 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    boolean playing = audioService.isPlaying();
                    // Starts the once-a-second updater; it keeps reposting itself only while the
                    // player reports playing.
                    if(playing)
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is the one playing;
                        // otherwise the drag just moves the time label.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
    }

    /**
     * Creates the list adapter or gives the existing one the new playlist, scrolls to the saved
     * first row, and then, once a service is bound, applies autoplay: an explicit index wins over
     * playing track 0, and either plays only if the player is stopped or paused on a different
     * playlist. Without a service this is left to onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio519837));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The saved row comes from savePlaylistPosition, defaulting to 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            int currentIndex = preferences.getInt(LIST_INDEX_KEY, 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(currentIndex);
        }
        if(playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else {
                // Returning here leaves autoPlayFirstTrack false and skips the reset below, which
                // would change nothing.
                if (!autoPlayFirstTrack)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            // Clears the flag after any attempt, so track 0 is offered at most once even if the
            // player was busy.
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Looks the view up on first use and caches it; onStop does not clear this one, unlike the
     * title view.
     */
    private void setCurrentTimeText(String curTimeStr)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(curTimeStr);
    }

    private void setTotalTimeText(String totalTimeStr)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(totalTimeStr);
    }

    /**
     * Makes trackIndex current, reads the row's item from the adapter, and when both it and the
     * service exist hands the playlist to the service and sends PLAY with the index; nothing is
     * sent while the service is not connected.
     */
    private void playTrack(int trackIndex)
    {
        Playlist currentPlaylist = playlist;
        if(currentPlaylist != null)
            currentPlaylist.setCurrentIndex(trackIndex);
        // The item is read through the adapter, so before the adapter exists nothing plays even
        // though the playlist's current index has moved.
        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(listAdapter != null)
            audioItem = (AudioItem)listAdapter.getItem(trackIndex);
        if(audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Forgetting the title view makes the next bindPlayerControls set the new track's
            // title instead of keeping the old one.
            trackTitleView = null;
            // If the binding was lost, binding again lets onServiceConnected refresh the controls;
            // otherwise they are refreshed now.
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else
            {
                bindPlayerControls();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any value other than 1, 2 or 4 throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        switch(type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Builds "title (artist, album, genre)" with empty parts left out, adds the URL when the item
     * asks for it to be shared, and falls back to the URL alone when there is no title. Example:
     * title "Song", artist "A", no album, genre "Pop" gives "Song (A, Pop)". A null item
     * contributes an empty string. The result is always the listening_to format around the built
     * text.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        boolean haveArtist;
        boolean haveAlbum;
        boolean haveGenre;
        String nowPlayingStr = "";
        String trackTitle;
        if(audioItem != null)
        {
            String trackArtist = null;
            String trackAlbum = null;
            String trackGenre = null;
            trackTitle = audioItem.title;
            if(trackTitle != null && trackTitle.length() > 0)
            {
                trackArtist = audioItem.artist;
                trackAlbum = audioItem.album;
                trackGenre = audioItem.genre;
                if(trackArtist != null && trackArtist.length() > 0)
                    haveArtist = true;
                else
                    haveArtist = false;
                if(trackAlbum != null && trackAlbum.length() > 0)
                    haveAlbum = true;
                else
                    haveAlbum = false;
                if(trackGenre != null && trackGenre.length() > 0)
                    haveGenre = true;
                else
                    haveGenre = false;
                boolean shouldDisplayExtra = false;
                // The bracket is added only when at least one of artist, album or genre is
                // non-empty, so a bare title gets no empty brackets.
                if(haveArtist || haveAlbum || haveGenre)
                    shouldDisplayExtra = true;
                if(shouldDisplayExtra)
                {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append(trackTitle);
                    buffer.append(" (");

                    if(haveArtist)
                    {
                        buffer.append(trackArtist);
                        if(haveAlbum)
                        {
                            String comma = ", ";
                            buffer.append(comma);
                            buffer.append(trackAlbum);
                        }
                        if(haveGenre)
                        {
                            String comma = ", ";
                            buffer.append(comma);
                            buffer.append(trackGenre);
                        }
                    } else if(haveAlbum)
                    {
                        buffer.append(trackAlbum);
                        if(haveGenre)
                        {
                            String comma = ", ";
                            buffer.append(comma);
                            buffer.append(trackGenre);
                        }
                    } else
                    if(haveGenre)
                        buffer.append(trackGenre);
                    buffer.append(")");
                    trackTitle = buffer.toString();
                }
                nowPlayingStr = trackTitle;
                // A space separates title and URL; the length check keeps a leading space out when
                // the title part is empty.
                if(audioItem.shouldShareUrl())
                {
                    if(nowPlayingStr.length() > 0)
                    {
                        String space = " ";
                        nowPlayingStr = nowPlayingStr + space;
                    }
                    String urlStr = audioItem.url;
                    nowPlayingStr = nowPlayingStr + urlStr;
                }
            } else
            {
                String urlStr = audioItem.url;
                if(urlStr != null && urlStr.length() > 0)
                    nowPlayingStr = audioItem.url;
            }
        }

        Object arr[] = new Object[1];
        String displayText = nowPlayingStr;
        arr[0] = displayText;
        return getString(R.string.listening_to, arr);
    }

    /**
     * Null or empty messages are ignored; otherwise the one toast is created on first use and then
     * retitled and shown again.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Ignores every player broadcast unless this screen's playlist is the one the service holds.
     * STATE_CHANGED updates buttons, seek bar, title and blink per state and redraws the list;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * its message as the title; TRACK_CHANGED does nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.melbetor.ringtones_2019.extra.STATE");
                intent.getIntExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateStr);
                switch(currentState)
                {
                    // A full bindPlayerControls also sets the new duration and starts the progress
                    // updater.
                    case Playing:
                        bindPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The blink marks a paused track by flashing the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkHelper != null)
                            blinkHelper.start();
                        break;
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows no_track.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // The pause button shows while preparing, as it does while playing, and the
                    // position restarts at 0:00.
                    case Preparing:
                        if(audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The list rows reflect the state, so every state change redraws them.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                if("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The seek bar is only moved once bindPlayerControls has looked it up.
                    if(seekBar != null)
                    {
                        int newPosition = intent.getIntExtra("com.melbetor.ringtones_2019.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                } else
                    if("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        // An empty text shows no_track; a non-empty text is blanked while the
                        // player is stopped and something other than no_track is showing, matching
                        // the Stopped case above.
                        String titleText = intent.getStringExtra("com.melbetor.ringtones_2019.extra.NOW_PLAYING_TEXT");
                        if(titleText == null || titleText.length() == 0)
                            titleText = getString(R.string.no_track);
                        else
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            titleText = "";
                        setTrackTitle(titleText);
                    } else
                        if(!"com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED".equals(action) && "com.melbetor.ringtones_2019.broadcast.ERROR".equals(action))
                        {
                            String message = intent.getStringExtra("com.melbetor.ringtones_2019.extra.ERROR_MESSAGE");
                            if(message != null)
                                setTrackTitle(message);
                        }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the manager's shared
     * playlist with the saved modes, pass it to the player and redraw; LOADED also saves it and
     * refreshes controls, EXPANDED hides the spinner. NOT_LOADED starts an expand, SAVED is
     * ignored, and ERROR hides the spinner only for an expand error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playingSharedPlaylist = true;
            if("com.melbetor.ringtones_2019.Audio519837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced: false when no service
                // exists or the service holds a different non-null playlist, true when its
                // playlist is null or the same list.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playingSharedPlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist sharedPlaylist = Audio519837_PlaylistManager.getSharedPlaylist();
                if(sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Assigning the field first matters, because syncServicePlaylist compares the
                    // service's playlist with this field as well as with its argument.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // Writes the loaded playlist back to the JSON file through the manager.
                    savePlaylist();
                    // Sets the playlist on the service again even if syncServicePlaylist already
                    // did, keeping the start position at 0.
                    if(playingSharedPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    bindPlayerControls();
                    if(audioService != null && isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState currentState = audioService.getState();
                        if(currentState == AudioService.PlaybackState.Paused)
                        {
                            if(blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
            } else
                if("com.melbetor.ringtones_2019.Audio519837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    // No saved file was usable, so the playlist is rebuilt from resources by the
                    // manager.
                    expandPlaylist();
                } else
                    if("com.melbetor.ringtones_2019.Audio519837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Same rule as in the loaded case; no save follows here because the expand
                        // request asked the manager to save after expanding.
                        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                            playingSharedPlaylist = false;
                        Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                        Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                        Playlist sharedPlaylist = Audio519837_PlaylistManager.getSharedPlaylist();
                        if (sharedPlaylist != null) {
                            playlist = sharedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshPlaylistView();
                            updateShuffleIndicator(getShuffleModeSetting());
                            updateRepeatIndicator(getRepeatModeSetting());
                            if (playingSharedPlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        hideRefreshItem();
                    }
                    else
                        if(!"com.melbetor.ringtones_2019.Audio519837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                && "com.melbetor.ringtones_2019.Audio519837.PlaylistManager.broadcast.ERROR".equals(action))
                        {
                            String stateStr = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS");
                            if(stateStr != null)
                            {
                                // valueOf throws if the status extra names no PlaylistStatus; a
                                // null status skips the switch.
                                switch(PlaylistStatus.valueOf(stateStr))
                                {
                                    case ERROR_SAVING:
                                    case ERROR_LOADING:
                                        break;
                                    case ERROR_EXPANDING:
                                        hideRefreshItem();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
        }
    }

    // hands a freshly loaded playlist to the service, keeping the position of the track it is playing
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. Both callers assign the field before
        // calling, so playlist and newPlaylist are the same object here.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // Called before matches, which compares playlists.
                Playlist.prepareComparison();
                // When the service's playlist already matches, only the playback state is copied;
                // otherwise the new playlist must be the same list by identity, or it is not
                // handed over at all.
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // player holds; otherwise that item is searched in the new playlist by item
                    // and then by URL, giving -1 when not found.
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if(currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                        } else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new playlist's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // Carries the player's state over so the list can show the right row state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The argument says whether the player is playing; it counts only when this playlist is the
     * one playing. Exactly one of the play and pause buttons is left visible, pause when playing.
     */
    private void updatePlayPauseButtons(boolean updateUI)
    {
        boolean playing;

        if(updateUI && isPlayingThisPlaylist())
            playing = true;
        else
            playing = false;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * statusText is set even when no title view is found, so it is still saved and restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * True only with a service, a local playlist and the service holding the same list by
     * isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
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
            if(!"com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.melbetor.ringtones_2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * With -1 the accent comes from the toolbar theme attribute, and when that attribute is
     * missing the previous accentColor is kept; any other value is the accent itself. The
     * secondary color starts as the accent and is replaced by the theme's secondary color when the
     * attribute resolves, then every control is tinted.
     */
    private void applyThemeColors(int currentThemeId)
    {
        if(currentThemeId == -1)
        {
            int attributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(attributeId != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, attributeId));
            }
        } else
        {
            accentColor = currentThemeId;
        }
        secondaryColor = accentColor;
        int secondaryId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(secondaryId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, secondaryId), accentColor);
        }
        ImageView iv1 = (ImageView)findViewById(R.id.play);
        if(iv1 != null)
            iv1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView iv2 = (ImageView)findViewById(R.id.pause);
        if(iv2 != null)
            iv2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView tv1 = (TextView)findViewById(R.id.track_title);
        if(tv1 != null)
            tv1.setTextColor(accentColor);
        TextView tv2 = (TextView)findViewById(R.id.time_current);
        if(tv2 != null)
            tv2.setTextColor(accentColor);
        ImageView iv3 = (ImageView)findViewById(R.id.prev);
        if(iv3 != null)
            iv3.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView iv4 = (ImageView)findViewById(R.id.next);
        if(iv4 != null)
            iv4.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView iv5 = (ImageView)findViewById(R.id.indicator_shuffle);
        if(iv5 != null)
            iv5.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView iv6 = (ImageView)findViewById(R.id.indicator_repeat);
        if(iv6 != null)
            iv6.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv3 = (TextView)findViewById(R.id.time_total);
        if(tv3 != null)
            tv3.setTextColor(accentColor);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set; the other modes also reset
     * the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            switch(shuffleMode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            switch(repeatMode)
            {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The following call replaces this filter, so the accent tint is what shows.
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this screen's playlist and the service's, shuffling each only when turning
     * shuffle on; the service's list is not shuffled again when it already has the same order as
     * this one, as when both are the same object. The choice is saved at once with commit, and the
     * message, if any, is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist localPlaylist = null;
        Playlist currentPlaylist = playlist;
        if(currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        if(audioService != null)
            localPlaylist = audioService.getPlaylist();
        if(localPlaylist != null)
        {
            localPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !localPlaylist.hasSameOrder(currentPlaylist)))
                localPlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service is told through its setter, while the local playlist field is assigned
        // directly.
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        Playlist currentPlaylist = playlist;
        if(currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reads the saved name, defaulting to OFF; valueOf throws if the stored text names no mode.
     * The fallbacks to the playlist or service apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModeSetting()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String repeatModeStr = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if(repeatMode == null)
        {
            Playlist currentPlaylist = playlist;
            if(currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            } else
            {
                if(audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatModeSetting, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleModeSetting()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String shuffleModeStr = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if(shuffleMode == null)
        {
            Playlist currentPlaylist = playlist;
            if(currentPlaylist != null)
            {
                shuffleMode = currentPlaylist.shuffleMode;
            } else
            {
                if(audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index.
     */
    private void savePlaylistPosition()
    {
        if(layoutManager != null)
        {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(currentPosition == RecyclerView.NO_POSITION)
                currentPosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, currentPosition);
                    Playlist currentPlaylist = playlist;
                    if(currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        int currentIndex = currentPlaylist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts an empty playlist carrying the fixed id, modes and owner into the manager's shared
     * slot, then asks the manager to fill it from the four resource arrays and save it to the JSON
     * file; the reply is PLAYLIST_EXPANDED or ERROR. The spinner shows now or as soon as the menu
     * exists.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.melbetor.ringtones_2019.Audio519837.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio519837_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio519837/playlist_959208_828914_519837";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleModeSetting();
        playlistExpander.repeatMode = getRepeatModeSetting();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio519837_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519837_track_files);
        expandIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519837_track_titles);
        expandIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519837_track_descriptions);
        expandIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519837_track_types);
        expandIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519837_playlist.json");
        expandIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshItem();
    }

    /**
     * The manager saves whatever sits in its shared slot, so this screen's playlist is put there
     * before the SAVE request is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519837.PlaylistManager.action.SAVE", null, this, Audio519837_PlaylistManager.class);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519837_playlist.json");
        Audio519837_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saving the scroll position on every pause lets refreshPlaylistView restore it after any
     * return.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status rebuilds from
     * resources, a SAVED status reloads the file with the 24 hour limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio519837_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if(playlistStatus == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(PLAYLIST_MAX_AGE);
        }
    }

    /**
     * False for a null text as well as for one equal to lastBadHtml.
     */
    private boolean isDifferentFromLastHtml(String htmlText)
    {
        if(htmlText != null && !htmlText.equals(lastBadHtml))
            return true;
        else
            return false;
    }

    /**
     * The cache service maps the stored name to a full path; false without a bound service or with
     * an empty name.
     */
    private boolean isCachedFileAvailable(String filePath)
    {
        return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Clears the task and pending item at once on the calling thread, then on the handler's thread
     * closes the progress dialog, fills the track-info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    String trackInfo;

                    // The empty metadata value, compared by reference, or a null result gives only
                    // the item title and no stream section.
                    if(result != null && result != TrackMetadata.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        // A non-empty stream title is appended below the item title after a blank
                        // line.
                        if(result.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + result.getStreamTitle();
                        else
                            trackInfoTitle = item.title;
                        // One line each for online status (non-zero status is online), current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfo = new StringBuilder()
                                .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(separator)
                                .append(getString(R.string.metadata_current_listeners, new Object[] {Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}))
                                .append(separator)
                                .append(getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(result.peakListeners)}))
                                .append(separator)
                                .append(getString(R.string.metadata_max_listeners, new Object[] {Integer.valueOf(result.maxListeners)}))
                                .append(separator)
                                .append(getString(R.string.metadata_bitrate, new Object[] {Integer.valueOf(result.bitrate)}))
                                .toString();
                    } else
                    {
                        trackInfoTitle = item.title;
                        trackInfo = "";
                    }
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * The track-info helpers call these three in place of the show method's own steps: the
     * fetch task is forgotten, dialog 2 opens scrolled to the top, and no item waits any more.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
    }

    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
        gettingTrackInfoItem = null;
    }

    /**
     * Dialog 2 is the track-info alert built around an inflated view whose OK or cancel clear
     * showingTrackInfo; dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        switch(dialogId)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState read
                // its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, positiveListener).setOnCancelListener(cancelListener).create();
                break;
            }
            case GET_TRACK_INFO_DIALOG_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String progressText = getString(R.string.getting_track_info);
                progressDialog.setMessage(progressText);
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling with no task running leaves the pending item and the dialog
                        // as they are.
                        if(trackInfoTask != null)
                        {
                            boolean mayInterruptIfRunning = true;
                            trackInfoTask.cancel(mayInterruptIfRunning);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, fills the five sections from the saved strings, hiding heading, rule and text
     * of each empty one, and restores the description scroll. For dialog 3, starts the fetch that
     * fits the pending item: stream metadata for a live URL, asset info for a packaged file, or
     * URL metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if(dialogId == TRACK_INFO_DIALOG_ID)
        {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    // An empty or null title falls back to the no-title string.
                    String title = getString(R.string.track_has_no_title);
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Posted so the scroll runs after the text has been laid out and the
                            // scroll view has content to move through.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        {
            if(dialogId == GET_TRACK_INFO_DIALOG_ID)
            {
                // The pending item is read once into a local so the tasks and runnables below keep
                // the same item.
                final AudioItem item = gettingTrackInfoItem;
                if(item != null)
                {
                    if(item.trackType.isLive())
                    {
                        // A live URL equal to lastBadHtml skips the network fetch and shows empty
                        // stream metadata at once.
                        if(isDifferentFromLastHtml(item.url))
                        {
                            gettingTrackInfoItem = item;
                            StreamMetadataTask.Callback callback = new Audio519837$16(this, item);
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {
                                    item.url
                            });
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    gettingTrackInfoItem = item;
                    TrackInfoCallback callback = new Audio519837$17(this, item);
                    // Asset items are opened from the app's assets and read by AssetInfoTask; the
                    // progress dialog stays until its callback answers.
                    if(item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder, when present and non-empty, prefixes the file
                            // name: folder "tones" and URL "a.mp3" give "tones/a.mp3", no folder
                            // gives "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(assetPath)
                            });
                            return;
                        }
                        catch(IOException exception)
                        {
                            exception.printStackTrace();
                            // An asset that cannot be opened closes the progress dialog and
                            // shows the item's own title and description.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if(handler != null)
                                handler.post(new Audio519837$18(this, item));
                            return;
                        }
                    }
                    // Any other non-live item has its metadata read from its URL.
                    MetadataTask urlTask = new MetadataTask(callback);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[] {
                            item.url
                    });
                } else
                if(handler != null)
                    handler.post(new Audio519837$19(this));
            }
        }
    }

    /**
     * Binds the player if no bind is pending, registers the player, ringtone and playlist-manager
     * receivers once each, and syncs the controls; until the connection arrives they show the idle
     * state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // Used only for bindService, not startService, so it reaches the service's bind path
            // rather than its start-command handling.
            Intent playIntent = new Intent("com.melbetor.ringtones_2019.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melbetor.ringtones_2019.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.Audio519837.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519837.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // The connection arrives later, so on a first start this shows idle controls until
        // onServiceConnected calls it again.
        bindPlayerControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds, unregisters the three receivers and stops the blink with the time left
     * visible.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable)
        {
            if(!Audio519837_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        if(cacheSyncTask != null)
        {
            boolean flag = defaultFlag;
            cacheSyncTask.cancel(flag);
            cacheSyncTask = null;
        }
        // Unbinding also when only a request was made covers a bind whose connection never
        // arrived.
        if(serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if(blinkHelper != null)
            blinkHelper.stop();
        if(currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        // The cached title and seek bar are dropped so the next start looks them up again; the
        // progress updater then stops at its next tick when it finds no seek bar.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = defaultFlag;
        Object retain = super.onRetainCustomNonConfigurationInstance();
        return retain;
    }

    /**
     * Stops any running track-info fetch and drops the item and service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            boolean flag = true;
            trackInfoTask.cancel(flag);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key written here is read back in onCreate; the description scroll is taken from the
     * live view and saved only while track info is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        AudioItem trackInfoItem = gettingTrackInfoItem;
        if(trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Shows share as an always-visible action when enabled, keeps refresh only when refreshNeeded,
     * and applies a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareButtonEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressStartPending)
                updateRefreshItem();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean flag = false;
        boolean result = super.onCreateOptionsMenu(inflater, menu, flag);
        return result;
    }

    /**
     * Shows an indeterminate progress bar in place of the refresh icon; without the menu item it
     * only records the request for onCreateOptionsMenu.
     */
    private void updateRefreshItem()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressStartPending = false;
        } else
        {
            progressStartPending = true;
        }
    }

    /**
     * Removes the spinner if shown; either way the pending request is dropped.
     */
    private void hideRefreshItem()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
            progressStartPending = false;
        } else
        {
            progressStartPending = false;
        }
    }

    /**
     * Share builds its own text; refresh saves the position and expands again; shuffle, repeat and
     * stop apply the chosen mode or action; the go-to-current item only shows a toast. The shuffle
     * cases leave handled false, so the base class also receives them, and repeat choices are
     * ignored without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode repeatMode;

        int itemId = item.getItemId();
        boolean handled = false;
        switch(itemId)
        {
            case R.id.share:
            {
                String nowPlayingText;
                nowPlayingText = "";
                String playerTitle;
                // Before the player is prepared, the text comes from the playlist's current item;
                // afterwards from the player's own now-playing text, wrapped in listening_to
                // unless it is empty or no_track, with the item URL appended when it should be
                // shared.
                if(audioService == null || !audioService.isPrepared())
                {
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                } else
                {
                    playerTitle = audioService.getNowPlayingText();
                    if(playerTitle != null && playerTitle.length() > 0 && !playerTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, new Object[] {
                                playerTitle
                        });
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.shouldShareUrl())
                    {
                        if(nowPlayingText.length() > 0)
                        {
                            String space = " ";
                            nowPlayingText = nowPlayingText + space;
                        }
                        String finalText = nowPlayingText;
                        String urlStr = currentItem.url;
                        nowPlayingText = finalText + urlStr;
                    }
                }
                String finalText;
                // Nothing to describe yields the app-name wording instead of an empty share.
                if(nowPlayingText.length() == 0)
                {
                    finalText = getString(R.string.listening_to, new Object[] {
                            AppInfo.getAppName(this, appId)
                    });
                } else
                {
                    finalText = nowPlayingText;
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                String shareMimeType = "text/plain";
                shareIntent.setType(shareMimeType);
                String shareKey = "android.intent.extra.TEXT";
                shareIntent.putExtra(shareKey, finalText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The position is saved first so the redrawn list can return to it.
            case R.id.refresh:
            {
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if(audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        if(!handled)
            if(super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        else
            return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.ShuffleMode shuffleMode;
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if(shuffleModeSubMenu != null)
            {
                shuffleMode = getShuffleModeSetting();
                // SEQUENTIAL checks the off item; any other mode checks the on item.
                int radioButtonId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem radioButtonItem = shuffleModeSubMenu.findItem(radioButtonId);
                if(radioButtonItem != null)
                    radioButtonItem.setChecked(true);
            }
        }
        shuffleModeItem = menu.findItem(R.id.repeat_mode);
        if(shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int radioButtonId;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        radioButtonId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        radioButtonId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        radioButtonId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem radioButtonItem = subMenu.findItem(radioButtonId);
                if(radioButtonItem != null)
                    radioButtonItem.setChecked(true);
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Request codes 1, 2 and 3 come from setTrackWithPermission and map to RingtoneManager types
     * 1, 2 and 4. A grant is a first result of 0; an empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0)
                    setAudioAs(pendingTrackIndex, 1);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0)
                    setAudioAs(pendingTrackIndex, 2);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0)
                    setAudioAs(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handled by the base
        // class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Play sends the playlist's current index to the service; pause and stop go straight to it;
     * previous and next go to the service only when it plays this playlist and otherwise just move
     * the local cursor and redraw rows. The shuffle indicator toggles the mode, and the repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int vId = v.getId();
            switch(vId)
            {
                case R.id.play:
                    if(audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // When the playlist has no current track the index can be -1; without a
                        // playlist it stays 0.
                        int currentTrackIndex = 0;
                        if(playlist != null)
                            currentTrackIndex = playlist.getCurrentIndex();
                        playIntent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", currentTrackIndex);
                        playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if(audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if(isPlayingThisPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            if (recyclerView.getAdapter() != null)
                                recyclerView.getAdapter().notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if(isPlayingThisPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            if (recyclerView.getAdapter() != null)
                                recyclerView.getAdapter().notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                    switch(repeatMode)
                    {
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                    }
                    break;
            }

        }
    }

    /**
     * Reposts itself every 1000 ms while the player is playing; it stops after a tick that finds
     * no service, no seek bar or a player that is not playing, and bindPlayerControls starts it
     * again.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {

            if(audioService == null)
                return;
            if(seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    String timeDisplay = TimeFormatter.format(position);
                    setCurrentTimeText(timeDisplay);
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                boolean playing = audioService.isPlaying();
                if(playing)
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Key in the activity's own preferences, separate from the named file used for the modes.
     */
    private final static String LIST_INDEX_KEY = "listIndex";
    /**
     * Shuffle and repeat names are stored in the named file from getPrefs.
     */
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Maximum playlist age in milliseconds: 86400000 ms is 24 hours.
     */
    private final static long PLAYLIST_MAX_AGE = 86400000L;
    /**
     * Dialog ids: 3 is the progress dialog and 2, below, the track-info dialog.
     */
    private final static int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Groups 1 to 3 also serve as the permission request codes and the pendingPermissionType
     * values.
     */
    private final static int RINGTONE_GROUP = 1;
    private final static int NOTIFICATION_GROUP = 2;
    private final static int ALARM_GROUP = 3;
    private final static int SHARE_GROUP = 4;
    private final static int TRACK_INFO_MENU_GROUP = 6;
    private final static int DOWNLOAD_GROUP = 11;
    private final static int ENQUEUE_DOWNLOAD_GROUP = 12;
    private final static int CANCEL_DOWNLOAD_GROUP = 13;
    private final static int PLAY_GROUP = 14;
    private final static int PLAY_TO_END_GROUP = 15;
    private final static int PAUSE_GROUP = 16;
    private final static int STOP_GROUP = 17;
    private final static int REPLAY_GROUP = 18;
    private final static int DELETE_FILE_GROUP = 19;

    private final static int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Reconciles the cache service's entry for each track with the files on disk, the cache
     * settings and the player's state on a background thread, reporting whether any entry changed
     * so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The screen whose playlist and services the task reads and changes.
         */
        Audio519837 activity;
        
        CacheSyncTask(Audio519837 audio519837)
        {
            super();
            activity=audio519837;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void[] objectArr)
        {
            boolean needRefresh = false;
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                boolean pinEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null)
                {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playlistIsPlaying)
                        currentTrack = activity.audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // Each loop checks isCancelled so a cancel in onStop ends the scan early.
                    for(int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem audioItem = (AudioItem)activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            String audioUrl = audioItem.url;
                            // Compared against AudioItem.empty() when this playlist is not
                            // playing, so no track is taken as current then.
                            boolean currentTrackMatch = audioItem.isSameAs(currentTrack);
                            if(activity.audioCacheService.isInCache(audioUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone; a downloaded entry that is not pinned is pinned when
                                // caching is on and its file exists, and otherwise reset to NONE.
                                if(cacheItem.cached)
                                {
                                    if(!(pinEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(audioUrl, false);
                                        needRefresh = true;
                                    }
                                } else
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(pinEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(audioUrl, true);
                                    else
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.NONE);
                                    needRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto download is on
                                // and the track is downloadable and not live.
                                if(downloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioItem.isDownloadable() && !audioItem.trackType.isLive())
                                        activity.audioCacheService.downloadFile(audioItem.url);
                                } else
                                if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A playing or streaming mark on any track other than the
                                    // current one of this playlist is reset to STOPPED.
                                    boolean cacheStateMismatch = !playlistIsPlaying || !currentTrackMatch;
                                    if(cacheStateMismatch)
                                    {
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped player leaves it unchanged.
                            if(playlistIsPlaying && currentTrackMatch)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.PLAYING);
                                    needRefresh = true;
                                } else
                                if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a player only the pin and download-state checks run, since there is
                    // no play state to mirror.
                    int playlistSize = activity.playlist.size();
                    for(int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem audioItem = (AudioItem)activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            String audioUrl = audioItem.url;
                            if(activity.audioCacheService.isInCache(audioUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                                if(cacheItem.cached)
                                {
                                    if(!(pinEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(audioUrl, false);
                                        needRefresh = true;
                                    }
                                } else
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(pinEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(audioUrl, true);
                                    else
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.NONE);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needRefresh);
        }

        /**
         * Skips the redraw for a cancelled task or when nothing changed.
         */
        @Override
        protected void onPostExecute(Boolean needRefresh)
        {
            if(!isCancelled() && needRefresh.booleanValue())
            {
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Completes the bind: stores the service, refreshes the controls, starts the blink if paused,
     * and reconciles playlists, giving the service this screen's list when it has none and
     * adopting the service's object when both are the same list, so both refer to one object. Any
     * autoplay still pending is then applied, followed by the mode indicators.
     */
    final class AudioServiceConnection implements ServiceConnection
    {
        AudioServiceConnection()
        {
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service; a null result leaves the checks below
            // to skip the playlist work.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            bindPlayerControls();
            if(audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState currentState = audioService.getState();
                if(currentState == AudioService.PlaybackState.Paused)
                {
                    if(blinkHelper != null)
                        blinkHelper.start();
                }
            }
            if(playlist != null && audioService != null)
            {
                Playlist otherPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one.
                if(otherPlaylist == null || otherPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else
                if(playlist.isSamePlaylist(otherPlaylist))
                {
                    playlist = otherPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(listAdapter != null)
                    {
                        Playlist audioPlaylist = otherPlaylist;
                        listAdapter.setPlaylist(audioPlaylist);
                    }
                }
                // Autoplay never takes over playback that is running, as in refreshPlaylistView.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(otherPlaylist));
                // Both autoplay markers are cleared here whether or not playback started, so
                // autoplay is tried only once.
                if(autoPlayTrackIndex >= 0)
                {
                    if(mayAutoPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirstTrack = false;
                } else
                {
                    if(autoPlayFirstTrack)
                    {
                        if(mayAutoPlay)
                            playTrack(0);
                        autoPlayFirstTrack = false;
                    }
                }
            }
            Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            updateRepeatIndicator(repeatMode);
        }

        /**
         * Only the flag is cleared; audioService keeps its last reference and serviceBindRequested
         * stays set, so onStop still unbinds.
         */
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    }

    /**
     * On connection stores the cache service, points it at the shared cache file and merges this
     * screen's own cache file into it; on disconnection clears the flag and cacheServiceRef while
     * audioCacheService keeps its last value.
     */
    final class AudioCacheServiceConnection implements ServiceConnection
    {
        AudioCacheServiceConnection()
        {
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            String cacheFileName = "audio_cache.dat";
            audioCacheService.setCurrentFile(cacheFileName);
            String saveFileName = "Audio519837_cache.dat";
            audioCacheService.mergeCache(saveFileName);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheServiceRef = null;
        }
    }
}
