/*
 * Lists a fixed set of audio tracks, plays them through a bound AudioService, and lets the user
 * set a track as ringtone, notification or alarm sound, share it, or view its metadata. The
 * playlist is built straight from resource arrays or, when expandable, by
 * Audio519843_PlaylistManager, which loads a cached JSON file or expands the list and answers by
 * local broadcast to PlaylistManagerReceiver. onStart binds the player and registers the
 * receivers; onStop saves, unbinds and unregisters them. The playlist field is shared by the list
 * adapter, the service and these callbacks, and shuffle and repeat modes persist in a private
 * preferences file. Setting a sound passes write-settings and storage-permission checks before
 * SetRingtoneService is started.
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

/**
 * The activity is at once the click listener for the player buttons and the item-click and
 * context-menu listener for the playlist rows, which is why refreshPlaylistView passes this three
 * times to the PlaylistAdapter.
 */
public class Audio519843 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances of the screen; isParentReachable asks it, with the "material" key,
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Null until playerConnection connects and again after onDestroy; onStop unbinds but keeps the
     * reference, so most uses check isPlayingThisPlaylist or null before calling it.
     */
    private AudioService audioService = null;
    /**
     * Set by cacheConnection; CacheSyncTask and the cache context-menu actions call it directly
     * when present, and otherwise fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background reconciliation pass does not keep running
     * after the screen is hidden.
     */
    private Audio519843.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; its scroll view supplies trackInfoScrollY when state is saved.
     */
    private View trackInfoView;
    /**
     * Values shown by the track-info dialog; fillTrackInfo sets the strings, and
     * onSaveInstanceState and onCreate carry all of them across recreation of the activity.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; it must be set before
     * showDialog(DIALOG_TRACKINFO_PROGRESS) so onPrepareDialog knows what to fetch, and it is
     * parcelled into saved state while a fetch is under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * URL that isDifferentFromLastError compares against; when a live stream's URL equals it,
     * onPrepareDialog skips the network request and shows empty metadata instead. Saved and
     * restored with the instance state.
     */
    volatile String lastErrorPage;
    /**
     * True when the playlist is produced by Audio519843_PlaylistManager rather than read straight
     * from resources; it decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that was not opened from a notification; the first of
     * playerConnection and refreshPlaylistView that finds both service and playlist present may
     * start track 0, then clears it.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only while needRefreshAction is true; while it is null,
     * startRefreshAnimation cannot show the spinner and records the wish in progressWhenReady
     * instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu starts it; it survives recreation through saved state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; its OK button and cancel clear it, and it is saved
     * so onCreate knows a dialog is being restored and can choose the playlist max age
     * accordingly.
     */
    boolean showingTrackInfo;

    /**
     * Request codes equal the menu types 1, 2 and 3 that requestStoragePermission passed, and each
     * is converted to the ringtone type setRingtone expects: 1 to 1, 2 to 2, 3 to 4. The pending
     * track index is read before the fields are reset at the end, so a grant acts on the stored
     * track while a denial simply drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Audio519843.PERMISSIONS_REQUEST_RINGTONE: {
                // The request to write to external storage was granted
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case Audio519843.PERMISSIONS_REQUEST_NOTIFICATION: {
                // The request to write to external storage was granted
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case Audio519843.PERMISSIONS_REQUEST_ALARM: {
                // The request to write to external storage was granted
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                // Any other request code is handed to the parent class unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Runs for every code, including those handed to the parent, so any waiting ringtone
        // request is forgotten after any permission answer.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * -1 in both fields means no ringtone request is waiting; otherwise they hold the menu type (1
     * to 3) and track index across the asynchronous settings screen and permission dialogs.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Also used as request codes for requestPermissions; they are menu types, not ringtone types,
     * so ALARM is 3 here while the alarm ringtone type passed to setRingtone is 4.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;

    /**
     * Only the write-settings screen, opened with code 50, is handled here. The result code is not
     * consulted; canWriteSettings is checked again instead, since the user may come back without
     * granting. When granted and a request is waiting, the chain continues with the storage
     * permission step; otherwise the waiting request is dropped. The parent sees every result as
     * well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Audio519843.PERMISSIONS_REQUEST_SYSTEM_WINDOW) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound, reached once writing system settings is allowed. Type and
     * index are stored first because a permission answer arrives later in
     * onRequestPermissionsResult. If storage permission is already held, setRingtone runs at once
     * and the pending fields are cleared; if a rationale should be shown, showPermissionDialog
     * explains and its OK button issues the request; otherwise the request is issued directly with
     * type as its code.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (PackageManager.PERMISSION_GRANTED
                != ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field as request code; it equals type unless
                                // another request replaced it while the explanation was showing.
                                ActivityCompat.requestPermissions(Audio519843.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            // Cancel, and any button other than OK, drops the waiting request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Dismissing the explanation without pressing a button also drops the
                        // waiting request.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We already have the permissions we need. Go ahead and set the ringtone
            switch (type) {
                // Converts the menu type to the ringtone type in the same way as
                // onRequestPermissionsResult: 1 stays 1, 2 stays 2, and 3 becomes 4.
                case PERMISSIONS_REQUEST_RINGTONE: {
                    setRingtone(trackIndex, 1);
                    break;
                }
                case PERMISSIONS_REQUEST_NOTIFICATION: {
                    setRingtone(trackIndex, 2);
                    break;
                }
                case PERMISSIONS_REQUEST_ALARM: {
                    setRingtone(trackIndex, 4);
                    break;
                }
                // Unknown types start nothing, but the pending fields are still cleared below.
                default: {
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Completion path for a metadata fetch. The pending fields are cleared at once, so cancelling
     * the progress dialog afterwards no longer cancels or removes anything; the dialog work is
     * posted to handler so it runs on the main thread even when called from a task callback. It
     * also serves as the shortcut for a stream whose last request failed.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than only dismissed, so the activity
                    // builds a new one the next time it is requested.
                    removeDialog(DIALOG_TRACKINFO_PROGRESS);
                    fillTrackInfo(item, metadata);
                    // A fresh result always opens at the top; only a dialog restored from saved
                    // state uses a stored scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastError(item.url);
                }
            });
        }
    }

    /**
     * The track-info helpers call these three in place of the show method's own steps: the
     * fetch task is forgotten, dialog 2 opens scrolled to the top, and no item waits any more.
     */
    void clearTrackInfo() {
        pendingTrackTask = null;
    }

    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        pendingTrackItem = null;
    }

    /**
     * Builds the dialog strings from the item and optional stream metadata. With usable metadata
     * the title becomes the item title, an empty line, then the stream title: "Radio" and "Song"
     * give Radio, a blank line, Song. The status line picks online when status is nonzero and is
     * followed by listener, peak, maximum and bitrate lines. Without metadata only the item title
     * is used and the stream section is blank. Artist, album and year are blanked, so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // Identity comparison with the shared empty instance, which onPrepareDialog passes to
        // showTrackInfo when a stream is not queried.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int statusResource;
            if (metadata.status != 0) {
                statusResource =
                        R.string.metadata_status_online;
            } else {
                statusResource =
                        R.string.metadata_status_offline;
            }
            shoutcast =
                    getString(statusResource)
                            + sep
                            + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners)
                            + sep
                            + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)
                            + sep
                            + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)
                            + sep
                            + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL restores the plain icon and tints it with the inactive indicatorColor; SHUFFLE
     * keeps the current drawable and tints it primaryColor. The default branch tints and returns
     * on its own, so the shared tint at the end runs only for the two named modes.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in indicatorColor, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in primaryColor. In the ALL_TRACKS branch the theme colour filter is
     * replaced by the SRC_IN tint applied after the switch, so primaryColor decides the final
     * look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView b = (ImageView) findViewById(R.id.indicator_repeat);
        if (b != null) {
            int color;
            switch (mode) {
                case OFF: {
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                }
                case ONE_TRACK: {
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default: {
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the mode name from the PREFS_NAME file, defaulting to SEQUENTIAL. Because getString
     * returns either the stored name or the default and valueOf maps it to a constant, mode stays
     * null only when getPrefs returns null; only then does it fall back to the local playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PARAM_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same scheme as getSavedShuffleMode with OFF as the default; the stored text is what
     * setRepeatMode wrote with mode.name().
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    PARAM_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Applies the mode to the local playlist and to the service's playlist, which can be the same
     * object after playerConnection adopted the service's list. Switching to SHUFFLE reshuffles
     * the local list at once. Afterwards the icon is redrawn, the name is persisted so
     * getSavedShuffleMode returns it, and a non-empty message is toasted; the options menu passes
     * null to stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist2 = null;
        if (audioService != null) {
            playlist2 = audioService.getPlaylist();
        }
        if (playlist2 != null) {
            playlist2.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or
                // hasSameOrder reports a different order.
                boolean otherList = playlist != null
                        ? !playlist2.hasSameOrder(playlist)
                        : true;
                if (otherList) {
                    playlist2.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the new mode is stored before the toast appears
                // and before any later read.
                editor.putString(PARAM_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Repeat reaches the service through its setter and the local playlist through its field, then
     * the icon and preferences; unlike shuffle, nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PARAM_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace the shown text instead of queueing a new
     * toast each time; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of setting a sound when the app may not yet write system settings. It stores type
     * and index, explains why, and on OK opens the system write-settings page for this package
     * with request code 50, which returns the user to onActivityResult; cancel or dismissal drops
     * the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry rather than the general list.
                                intent.setData(Uri.parse("package:com.melbetor.ringtones_2019"));
                                startActivityForResult(intent, Audio519843.PERMISSIONS_REQUEST_SYSTEM_WINDOW);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
        });
    }

    /** Ringtone types: 1 ringtone, 2 notification sound, 4 alarm sound. */
    private void setRingtone(int trackIndex, int type) {
        // Checked first: with no mounted external storage nothing else is tried, and the message
        // names the requested type through getRingtoneTypeName.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live items are refused before the telephony check, again naming the
                    // requested type.
                    if (item.trackType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasPhoneService() && type == 1) {
                        // Reached only for a plain ringtone (type 1) on a device without
                        // telephony; notification and alarm sounds are still allowed there.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // The copy and registration of the sound are left to SetRingtoneService,
                        // which receives the item, the playlist's folder and the ringtone type as
                        // extras; its results come back as local broadcasts to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Asks Audio519843_PlaylistManager to rebuild the playlist from the four track resource
     * arrays. A PlaylistExpander carrying id, source, saved modes and owner class is built here
     * and set as the manager's current playlist before the service is started, together with the
     * output file name and the save-after-expanding flag. The answer comes back as
     * PLAYLIST_EXPANDED or ERROR, both of which stop the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.melbetor.ringtones_2019.Audio519843.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio519843_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id that onCreate gives a playlist built directly from resources.
        expander.id = "Audio519843/playlist_" + "959208_828914_519843";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio519843_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio519843_track_files);
        intent.putExtra(
                "com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio519843_track_titles);
        intent.putExtra(
                "com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio519843_track_descriptions);
        intent.putExtra(
                "com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio519843_track_types);
        intent.putExtra(
                "com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME",
                "Audio519843_playlist.json");
        intent.putExtra(
                "com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the cached JSON playlist, passing maxAge in milliseconds; onRestart
     * passes 86400000 (24 hours), and onCreate passes that or 0 when a track-info dialog is being
     * restored. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent(
                "com.melbetor.ringtones_2019.Audio519843.PlaylistManager.action.LOAD",
                null,
                this,
                Audio519843_PlaylistManager.class);
        intent.putExtra(
                "com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME",
                "Audio519843_playlist.json");
        intent.putExtra(
                "com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; onReceive only inspects the
     * action and changes no state of the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melbetor.ringtones_2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED both swap in the manager's current
     * playlist, put the saved repeat and shuffle modes over whatever it carries, sync the service
     * and redraw; LOADED also saves the list and refreshes the playback controls, EXPANDED stops
     * the spinner. NOT_LOADED falls back to expanding, and an ERROR while expanding stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melbetor.ringtones_2019.Audio519843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded
                boolean updateService = true;
                // Decided before playlist is replaced: the service gets the new list below only if
                // it is bound and has no list or is playing the old local one, so a service busy
                // with another screen's list is left alone.
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                // Saved modes are read before the swap and override whatever the new list carries,
                // keeping the user's choice.
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                Playlist newerPlaylist = Audio519843_PlaylistManager.getCurrentPlaylist();
                if (newerPlaylist != null) {
                    playlist = newerPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Sends the loaded list back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // if we are playing and paused, start blinking
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState()
                                    == AudioService.PlaybackState.Paused) {
                        // Paused playback of this list makes the elapsed time blink, matching the
                        // Paused case in AudioServiceReceiver.
                        startBlinking();
                    }
                }
            } else if ("com.melbetor.ringtones_2019.Audio519843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no cached playlist file, run expander to create playlist
                expandPlaylist();
            } else if ("com.melbetor.ringtones_2019.Audio519843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded
                boolean updateService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                Playlist newerPlaylist = Audio519843_PlaylistManager.getCurrentPlaylist();
                if (newerPlaylist != null) {
                    playlist = newerPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped even when the manager had no playlist to hand over, so the spinner from
                // expandPlaylist always ends on this broadcast.
                stopRefreshAnimation();
            } else if ("com.melbetor.ringtones_2019.Audio519843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved to the cache
            } else if ("com.melbetor.ringtones_2019.Audio519843.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        // Only an expansion failure has a visible effect; load and save errors are
                        // ignored here.
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player's local broadcasts onto the controls. Every broadcast is ignored while
     * the service is unbound or playing another playlist, so this screen does not show another
     * list's progress or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.melbetor.ringtones_2019.extra.STATE");
                intent.getIntExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: show the service's title, switch to the pause button and restart
                    // the displayed time from zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped: clear progress and switch back to the play button; the title is
                    // blanked unless no_track is already shown.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing: updatePlaybackUi also sizes the seek bar and restarts the
                    // once-a-second progress updates.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused: show the play button and blink the elapsed time until playback
                    // changes again.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows reflect the playback state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melbetor.ringtones_2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text becomes no_track. Non-empty text arriving while the service is stopped is
            // blanked unless no_track is showing; for example, stopped with "Song" displayed, a
            // new "Song 2" shows as an empty title.
            if ("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melbetor.ringtones_2019.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is registered but changes nothing here; only ERROR puts its message
            // into the title line, where updatePlaybackUi leaves it in place.
            if (!"com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED".equals(action)
                    && "com.melbetor.ringtones_2019.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.melbetor.ringtones_2019.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True unless telephony reports PHONE_TYPE_NONE; a missing TelephonyManager counts as having
     * phone service. Used to hide and refuse the plain ringtone option on devices without
     * telephony.
     */
    private boolean hasPhoneService() {
        boolean has = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }
        return has;
    }

    // Menu group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry uses the track index as its item id and its action as group id, which
        // onContextItemSelected decodes. Nothing is added for a missing playlist or invalid index;
        // the track-info entry needs a non-null item, and the ringtone entry also needs telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(
                            6,
                            index, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled
                        && hasPhoneService()) {
                    menu.add(
                            1,
                            index, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(
                            2,
                            index, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(
                            3,
                            index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(
                            4,
                            index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Decodes entries by group: the item id is the track index. Groups 1 to 3 start the permission
     * chain, write-settings first and then storage, ending in setRingtone. Group 6 shows track
     * info. Groups 11 to 19 download, cancel, play, pause, stop, reset or delete a single track. A
     * case that breaks out of the switch still returns true below; only unknown groups reach the
     * parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean done = false;
                switch (groupId) {
                    case 1: {
                        if (ringtoneMenuEnabled) {
                            // Writing system settings must be allowed before storage permission is
                            // asked for; otherwise the settings page is offered first.
                            if (canWriteSettings()) {
                                requestStoragePermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                AudioItem listenItem = playlist.getItem(index);
                                if (listenItem != null) {
                                    // Same text the share option builds for a playlist item; when
                                    // it is empty the app name is used instead.
                                    String listeningText = getListeningText(listenItem);
                                    if (listeningText.length() == 0) {
                                        listeningText = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, fallbackTextId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    case 11: {
                        // Download to the cache and play when done
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(index);
                            if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.trackType.isLive()) {
                                // A fresh request id keeps this PendingIntent distinct from those
                                // made for other tracks, since PendingIntent returns an existing
                                // one for an equal intent and request code.
                                int requestId = IdGenerator.next();
                                Playlist cacheImportList = playlist;
                                String cacheImportTitle = cacheItem.title;
                                Intent playerIntent = new Intent(
                                        "com.melbetor.ringtones_2019.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playerIntent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", index);
                                playerIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                                if (cacheImportList != null) {
                                    playerIntent.putExtra(
                                            "com.melbetor.ringtones_2019.extra.PLAYLIST_ID",
                                            cacheImportList.id);
                                }
                                playerIntent.putExtra(
                                        "com.melbetor.ringtones_2019.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio519843_PlaylistManager.getNamePrefix());
                                if (cacheImportTitle != null && !cacheImportTitle.isEmpty()) {
                                    playerIntent.putExtra(
                                            "com.melbetor.ringtones_2019.extra.TITLE",
                                            cacheImportTitle);
                                }
                                // Besides the track, the player receives a PendingIntent that asks
                                // the manager to load this screen's playlist file.
                                Intent loadIntent = Audio519843_PlaylistManager.createLoadIntent(this,
                                        "Audio519843_playlist.json");
                                playerIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // The play intent is wrapped so the cache can start playback when
                                // the download ends; it goes either to the bound cache service or,
                                // while unbound, into a DOWNLOAD intent with AUTOPLAY set.
                                PendingIntent autoplayIntent = PendingIntent.getService(
                                        this,
                                        requestId,
                                        playerIntent,
                                        0);
                                if (autoplayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(cacheItem.url, false, true, autoplayIntent);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD"
                                                , null
                                                , getApplicationContext()
                                                , AudioCacheService.class
                                        );
                                        cacheIntent.putExtra(
                                                "com.melbetor.ringtones_2019.extra.FROM_URI"
                                                , cacheItem.url);
                                        cacheIntent.putExtra(
                                                "com.melbetor.ringtones_2019.extra.AUTOPLAY"
                                                , true
                                        );
                                        cacheIntent.putExtra(
                                                "com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT"
                                                , autoplayIntent
                                        );
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                // Reached only when PendingIntent.getService returned null; the
                                // item still counts as handled.
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                                return true;
                            }
                        }
                        break;
                    }
                    case 12: {
                        // Download to the cache
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(index);
                            if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.trackType.isLive()) {
                                // The bound cache service is used first; the intent route below is
                                // taken only while it is unbound, and both report the item as
                                // handled.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(cacheItem.url);
                                    return true;
                                }
                                intent = new Intent(
                                        "com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD"
                                        , null
                                        , getApplicationContext()
                                        , AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.melbetor.ringtones_2019.extra.FROM_URI"
                                        , cacheItem.url);
                                intent.putExtra(
                                        "com.melbetor.ringtones_2019.extra.AUTOPLAY"
                                        , false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancelling needs the bound cache service; without it the case breaks and
                        // the item is still reported as handled.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem cancelItem = playlist.getItem(index);
                            if (cancelItem != null) {
                                audioCacheService.cancelDownload(cancelItem.url);
                                return true;
                            }
                        }
                        break;
                    }
                    // Both groups simply play the track, as a row tap does.
                    case 14:
                    case 15: {
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    case 16: {
                        // Pause and stop act only on the track the service is currently on for
                        // this same playlist, and turn autoresume off before the action is sent.
                        if (audioService != null
                                && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(
                                    audioService.getPauseAction()
                                    , null
                                    , this
                                    , audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    }
                    case 17: {
                        if (audioService != null
                                && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(
                                    audioService.getStopAction()
                                    , null
                                    , this
                                    , audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    }
                    case 18: {
                        // Reset the play position to zero
                        if (audioService != null && playlist != null) {
                            // For the current track of the service's list, the player seeks to 0
                            // and the cache's stored progress for its URI is zeroed; for any other
                            // track only the stored progress is zeroed, which needs the cache
                            // service. The list is then redrawn to show the new position.
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(index), 0);
                                }
                                done = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                                done = true;
                            }
                            if (done) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        // Deletes the cached file for the track, through the bound service when
                        // present and otherwise through a DELETE intent.
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(index);
                            if (cacheItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFile(cacheItem.url);
                                    return true;
                                }
                                intent = new Intent(
                                        "com.melbetor.ringtones_2019.AudioCache.action.DELETE"
                                        , null
                                        , getApplicationContext()
                                        , AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.melbetor.ringtones_2019.extra.FROM_URI"
                                        , cacheItem.url);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            } else if (playlist != null) {
                // Group 6: pendingTrackItem tells onPrepareDialog which item to fetch, so it is
                // set before the progress dialog is requested.
                AudioItem metadataItem = playlist.getItem(index);
                if (metadataItem != null) {
                    metadataItem.trackType.isLive();
                    pendingTrackItem = metadataItem;
                    showDialog(DIALOG_TRACKINFO_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist, the files on
     * disk and the player's state, then redraws the list if anything changed. It reads activity
     * fields from the worker thread and is cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it immediately.
         */
        Audio519843 activity;

        /**
         * @return true if the list should be updated.
         */
        @Override
        protected final Object doInBackground(Object[] arg0) {
            Playlist syncPlaylist = activity.playlist;
            boolean dirty = false;
            if (syncPlaylist != null
                    && activity.audioCacheService != null) {
                // Read once, so the whole pass uses one pair of settings.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean useQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, thisPlaylist is false, which keeps the
                    // live-state step below from marking any item.
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (thisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A record marked cached loses its flag when its file is missing
                                // or caching is disabled.
                                if (cacheItem.cached) {
                                    // If file in cache does not exist, remove it from the cache
                                    if (!(useCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If file in cache exists, mark it as available
                                    if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    // Either way the record changed, so the list needs a redraw.
                                    dirty = true;
                                }
                                // Queued items are started only with auto-download on and only if
                                // downloadable and not live; a record still PLAYING or STREAMING
                                // for a track that is no longer current is reset to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (useQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // Outside the cache check, so the current track is marked even without
                            // a prior record: STREAMING or PLAYING while playing, PAUSED while
                            // paused; a stopped service marks nothing.
                            if (thisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(
                                                itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(
                                            itemUri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the cached flag is reconciled; playback states are
                    // left unchanged.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.url;
                            if (activity.audioCacheService.isInCache(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    // If file in cache does not exist, remove it from the cache
                                    if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // If file in cache exists, mark it as available
                                    if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed for AsyncTask's Object result; onPostExecute casts it back.
            return new Boolean(dirty);
        }

        /**
         * Nothing extra to undo on cancel; onPostExecute checks isCancelled itself.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn after cancellation or when the pass changed no record.
            Boolean dirty = (Boolean)result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the service is bound and its playlist counts as the same list as the local
     * one; it gates the controls, the broadcasts and the play and pause buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Makes playlist the manager's current playlist and asks it to write that list to the JSON
     * file; the manager answers with PLAYLIST_SAVED or ERROR. Called from onStop for expandable
     * lists and after a successful load.
     */
    private void savePlaylist() {
        final String s = "Audio519843_playlist.json";
        Intent intent = new Intent(
                "com.melbetor.ringtones_2019.Audio519843.PlaylistManager.action.SAVE",
                null,
                this,
                Audio519843_PlaylistManager.class);
        intent.putExtra(
                "com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME",
                s);
        Audio519843_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the player without losing the current track.
     * If the service is playing a different list (isSamePlaylist fails), it is left alone. Otherwise the
     * service's current index is carried over, or found again in the new list by item and then by
     * URI, and the player state is copied across. A service with no playlist simply receives the
     * new one. At both call sites `playlist` has just been set to newPlaylist, so the matches
     * check compares the service's list with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareComparison();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // Example: the service's index 2 no longer holds its current item, so that
                    // item is searched in the new list, first as an object and then by URL; if
                    // found at 5, index 5 is set, and if both searches give -1 the new list's
                    // index is left unchanged.
                    if (index == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Local playlist shown in the list; it may be replaced by the manager's result or by the
     * service's own list in playerConnection, after which activity, adapter and service share one
     * object.
     */
    private Playlist playlist;

    /**
     * Keys in the PREFS_NAME file; the values are enum constant names.
     */
    private static final String PARAM_REPEAT_MODE = "REPEAT_MODE";
    private static final String PARAM_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Ids of the activity-managed dialogs, built in onCreateDialog and filled on each showing in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACKINFO_PROGRESS = 3;

    /**
     * Bundle keys used by onSaveInstanceState and onCreate; the HAVE key stores the pending item
     * itself rather than a flag.
     */
    private static final String SAVED_STATE_PENDING_INFO_HAVE = "GettingTrackInfo";
    private static final String SAVED_STATE_PENDING_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_PENDING_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_PENDING_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_PENDING_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_PENDING_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_PENDING_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_PENDING_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_REFRESH = "NeedRefreshAction";
    private static final String SAVED_STATE_JSON = "PlaylistIsExpandable";
    private static final String SAVED_LAST_ERROR_HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATUS_TEXT_KEY = "StatusText";

    /**
     * Launch extras: a track index to play on a fresh start, and a flag that suppresses starting
     * track 0 when the screen is opened from a notification.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * -1 until onCreate looks up the app name resource; share texts use that name as a fallback.
     */
    int fallbackTextId = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;

    /**
     * Starting values, replaced when applyToolbarTheme resolves theme colours; primaryColor tints
     * active controls and indicatorColor the inactive shuffle and repeat icons.
     */
    private int primaryColor = -536870913;
    private int indicatorColor = -536870913;

    /**
     * Parent screen class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Analytics title and type of this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio519843_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Supplies the audio_main layout; onCreate uses the recycler from it without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs once the AudioService bind from onStart or playTrack completes. It refreshes the
     * controls, then reconciles lists: a non-empty service list that is the same playlist replaces
     * the local one, so adapter, activity and service share one object, while an empty or missing
     * service list receives the local one. Finally it applies any pending autoplay, but only if
     * the service is stopped or paused on another list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null
                        && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Example: launched with AutoPlayTrack 3 while the service is paused on another
                // screen's list, playTrack(3) runs; if it is paused on this list, nothing starts
                // and the request is still cleared.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service, selects its current data file and merges this screen's own cache
     * file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio519843_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    private SeekBar seekBar;

    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Stops the timer and forces the time visible, since the blink may stop in its invisible
     * phase; both steps are skipped while no time view is cached.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible, tracking the phase in
     * blinkState.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !blinkState;
                }
            }
        });

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Icons follow the saved modes rather than the playlist's fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Redraws the controls from the service. When it plays this list, the seek bar is enabled and,
     * once prepared, sized to the duration with position and times filled in; a -1 position or
     * duration shows 0:00. While playing it schedules progressRunnable after 1000 ms, which then
     * keeps itself going. In every other case the controls show an idle state with no_track and
     * the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown text only when no title view is
                    // cached yet or the text is null or no_track, so a title set by an error
                    // broadcast stays visible.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String current = null;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        current = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTime(current);
                    int dur = audioService.getDuration();
                    String total = null;
                    if (dur != -1) {
                        total = TimeFormatter.format(dur);
                    } else {
                        total = "0:00";
                    }
                    setTotalTime(total);
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; only user drags seek, and only while this
                // list is playing, but the time label follows the thumb for any user drag while
                // the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int po, boolean fu) {
                        if (fu && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(po);
                            }
                            setCurrentTime(TimeFormatter.format(po));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause; pause appears only when value is true and this list is
     * playing, so another list's playback leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean value) {
        boolean playing = value && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * color -1 means take the primary colour from the toolbar theme; if no theme is found,
     * primaryColor keeps its previous value. indicatorColor is derived by getSecondaryColor from
     * the theme and primaryColor, or equals primaryColor without a theme. Then play, pause, prev,
     * next, the title and both times get primaryColor, and shuffle and repeat get indicatorColor.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeRes));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        indicatorColor = primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeRes), primaryColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int screenRotation = -1;

    private boolean blinkState = false;

    /**
     * -1 means no track was requested; set from the launch intent only on a fresh start and reset
     * once an autoplay decision is made.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Switches for the share action and the context-menu entries; onContextItemSelected checks the
     * entry switches again before acting.
     */
    private boolean shareButtonEnabled = true;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * bg -1 leaves the controls background alone; text goes to applyToolbarTheme, where -1 also
     * means resolve the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int text) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout llcl = (LinearLayout)findViewById(R.id.music_controls);
            if (llcl != null) {
                llcl.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(text);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private int toolbarColor;

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * recycler and layout manager exist before any playlist can be shown. Saved state restores the
     * track-info data and status text, and autoplay is read from the intent only on a fresh start.
     * If the manager is idle, an expandable list is loaded from file and any other list is built
     * directly from resources; if it is busy, no new request is sent and only the spinner is
     * restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio519843_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackTextId == -1) {
            fallbackTextId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastErrorPage = savedInstanceState.getString(SAVED_LAST_ERROR_HTML);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(SAVED_STATE_PENDING_INFO_HAVE);
            // A saved pending item also counts as restoring track info, which selects the max age
            // passed to loadPlaylistFromFile below.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_PENDING_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_PENDING_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_PENDING_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_PENDING_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_PENDING_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_PENDING_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_PENDING_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_JSON);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        } else {
            fromNotification = false;
        }
        // Example: opened from a notification, or recreated after rotation, autoPlayPending is
        // false and no track starts by itself.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!Audio519843_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio519843_track_types,
                    R.array.Audio519843_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed while the track-info dialog is open or
                // being restored.
                loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio519843/playlist_" + "959208_828914_519843";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio519843_track_files,
                        R.array.Audio519843_track_titles,
                        R.array.Audio519843_track_descriptions,
                        R.array.Audio519843_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // When recreated while the manager works, these flags were already restored from saved
            // state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio519843_track_types,
                        R.array.Audio519843_track_files);
            }
            if (Audio519843_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            screenRotation = defaultDisplay.getRotation();
        }
        // -1 resolves the colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Binds to AudioService unless already bound or binding, then registers the three local
     * receivers; the null checks keep a receiver from being registered twice, and onStop nulls
     * them again. updatePlaybackUi runs at once with whatever service reference is held, and again
     * when playerConnection connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to Audio Service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.melbetor.ringtones_2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra(
                    "com.melbetor.ringtones_2019.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melbetor.ringtones_2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.Audio519843.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519843.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melbetor.ringtones_2019.Audio519843.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds, unregisters all receivers and stops the blink
     * with the time left visible. Clearing seekBar also ends the progress loop, which returns when
     * it finds seekBar null; trackTitleView is cleared so it is looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // save played time
        if (playlistExpandable) {
            if (!Audio519843_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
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
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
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
     * Puts a ProgressBar in place of the refresh item; while the menu is not built yet it only
     * sets progressWhenReady, and onCreateOptionsMenu calls back here once the item exists.
     */
    private void startRefreshAnimation() {
        boolean setProgress = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        } else {
            // The menu item is not ready yet; start once it is created
            setProgress = true;
        }
        progressWhenReady = setProgress;
    }

    /**
     * Also clears progressWhenReady, so a spinner requested earlier is not started later by
     * onCreateOptionsMenu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Only ringtone types 1, 2 and 4 are accepted; any other value throws
     * IllegalArgumentException, so menu type 3 must already be converted to 4.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Cancels a metadata fetch that is still running and drops the service reference before the
     * parent tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dispatches the control bar by view id: play, pause and stop send actions to the service;
     * prev and next go to the service or the local list; shuffle and repeat change the saved
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent = null;
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local list to the service first, so playing from the bar
                    // switches the service to this screen's list; the index sent is the local
                    // current one, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(
                            audioService.getPlayAction()
                            , null
                            , this
                            , audioService.getClass());
                    intent.putExtra(
                            "com.melbetor.ringtones_2019.extra.TRACK_INDEX"
                            , playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.melbetor.ringtones_2019.extra.PLAYER_TYPE"
                            , 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getPauseAction()
                            , null
                            , this
                            , audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction()
                            , null
                            , this
                            , audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With another list playing, prev and next only move the local selection and
                // redraw the rows.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(
                            audioService.getPrevAction()
                            , null
                            , this
                            , audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(
                            audioService.getNextAction()
                            , null
                            , this
                            , audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each step with a toast.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE
                            , getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL
                            , getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK
                                , getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS
                                , getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF
                                , getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Negative positions, such as -1, are ignored.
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
     * Scroll position and playback index are stored on every pause, and retainingConfig is reset.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }

    private boolean retainingConfig;

    /**
     * Writes to the activity's own preferences, separate from the PREFS_NAME file: the first fully
     * visible row (0 when the manager reports -1), plus the list's playback state and current
     * index. refreshPlaylistView reads listIndex back to restore the scroll.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int oldPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (oldPos == -1) {
                oldPos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", oldPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText is stored even when no view is found, so the text still reaches saved state.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void setTotalTime(String message) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    /** The last track title text that was set. */
    private String statusText;
    private TextView trackTitleView;

    /**
     * Writing system settings needs explicit user consent only from API 23; earlier versions
     * report true.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        int sdk_version = Build.VERSION.SDK_INT;
        if (sdk_version >= 23) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Returning to a stopped screen re-syncs an expandable list: re-expand when the manager's
     * status is EXPANDED, reload the file with a 24-hour max age when SAVED, and nothing
     * otherwise. Ads are reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus ps = Audio519843_PlaylistManager.getStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    /**
     * Sets the local current index and looks the item up through the adapter; with both item and
     * service present it gives the service this list and sends a play intent for that index.
     * trackTitleView is cleared so the title view is fetched again. When not bound, the same
     * intent also binds the service; otherwise the controls refresh at once. recyclerView must
     * exist, as it is used without a check.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(
                        audioService.getPlayAction()
                        , null
                        , this
                        , audioService.getClass());
                intent.putExtra(
                        "com.melbetor.ringtones_2019.extra.TRACK_INDEX"
                        , index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved listIndex. With both list and service present it settles autoplay by the same
     * rules as playerConnection, so whichever of the two becomes ready last starts playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio519843)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null
                && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing is decided while no autoplay is pending; autoPlayPending is cleared
                // below only after a decision.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
     * fields, hiding heading, divider and text when a value is null or empty, and an empty title
     * shows track_has_no_title. For the progress dialog it starts the fetch for pendingTrackItem:
     * stream metadata for live items, asset info or file metadata otherwise, keeping the task in
     * pendingTrackTask so cancel can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo
                    && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View b = trackInfoView.findViewById(R.id.artist_heading);
                View c = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (b != null) {
                        b.setVisibility(View.VISIBLE);
                    }
                    if (c != null) {
                        c.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (b != null) {
                        b.setVisibility(View.GONE);
                    }
                    if (c != null) {
                        c.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                b = trackInfoView.findViewById(R.id.album_heading);
                c = trackInfoView.findViewById(R.id.album_line);
                TextView f = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (b != null) {
                        b.setVisibility(View.VISIBLE);
                    }
                    if (c != null) {
                        c.setVisibility(View.VISIBLE);
                    }
                    if (f != null) {
                        f.setText(trackInfoAlbum);
                        f.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (b != null) {
                        b.setVisibility(View.GONE);
                    }
                    if (c != null) {
                        c.setVisibility(View.GONE);
                    }
                    if (f != null) {
                        f.setVisibility(View.GONE);
                    }
                }
                b = trackInfoView.findViewById(R.id.year_heading);
                c = trackInfoView.findViewById(R.id.year_line);
                f = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (b != null) {
                        b.setVisibility(View.VISIBLE);
                    }
                    if (c != null) {
                        c.setVisibility(View.VISIBLE);
                    }
                    if (f != null) {
                        f.setText(trackInfoYear);
                        f.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (b != null) {
                        b.setVisibility(View.GONE);
                    }
                    if (c != null) {
                        c.setVisibility(View.GONE);
                    }
                    if (f != null) {
                        f.setVisibility(View.GONE);
                    }
                }
                b = trackInfoView.findViewById(R.id.shoutcast_heading);
                c = trackInfoView.findViewById(R.id.shoutcast_line);
                f = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (b != null) {
                        b.setVisibility(View.VISIBLE);
                    }
                    if (c != null) {
                        c.setVisibility(View.VISIBLE);
                    }
                    if (f != null) {
                        f.setText(trackInfoShoutcast);
                        f.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (b != null) {
                        b.setVisibility(View.GONE);
                    }
                    if (c != null) {
                        c.setVisibility(View.GONE);
                    }
                    if (f != null) {
                        f.setVisibility(View.GONE);
                    }
                }
                b = trackInfoView.findViewById(R.id.description_heading);
                c = trackInfoView.findViewById(R.id.description_line);
                f = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (b != null) {
                        b.setVisibility(View.VISIBLE);
                    }
                    if (c != null) {
                        c.setVisibility(View.VISIBLE);
                    }
                    if (f != null) {
                        f.setText(trackInfoDescription);
                        f.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Set scroll position after layout has been done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (b != null) {
                        b.setVisibility(View.GONE);
                    }
                    if (c != null) {
                        c.setVisibility(View.GONE);
                    }
                    if (f != null) {
                        f.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACKINFO_PROGRESS) {
            final AudioItem actionItem = pendingTrackItem;
            if (actionItem != null) {
                if (actionItem.trackType.isLive()) {
                    if (isDifferentFromLastError(actionItem.url)) {
                        pendingTrackItem = actionItem;
                        StreamMetadataTask task = new StreamMetadataTask(new Audio519843$16(this, actionItem));
                        pendingTrackTask = task;
                        task.execute(new String[]{actionItem.url});
                    } else {
                        // The last request for this stream failed, so don't ask again
                        showTrackInfo(actionItem, TrackMetadata.empty());
                    }
                } else {
                    // Mark as pending
                    pendingTrackItem = actionItem;
                    TrackInfoCallback listener = new Audio519843$17(this, actionItem);
                    if (actionItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTrackTask = task;
                        try {
                            // Asset paths are relative to the playlist's folder when one is set;
                            // for example, folder "tones" and url "a.mp3" open "tones/a.mp3".
                            String f = actionItem.url;
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                f = dir + "/" + f;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(f)});
                        } catch (IOException ioe) {
                            // An asset that cannot be opened clears the pending state before a
                            // runnable is posted for this item.
                            ioe.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio519843$18(this, actionItem));
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(listener);
                        pendingTrackTask = task;
                        task.execute(new String[]{actionItem.url});
                    }
                }
            } else {
                // With no item to fetch, a runnable is posted instead of starting a task.
                if (handler != null) {
                    handler.post(new Audio519843$19(this));
                }
            }
        }
    }

    /**
     * Saves the dialog strings and flags that onCreate restores. The scroll offset is read from
     * the live view only while the info dialog is showing; otherwise the key is absent and
     * onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(SAVED_STATE_PENDING_INFO_HAVE, pendingTrackItem);
        }
        outState.putString(SAVED_LAST_ERROR_HTML, lastErrorPage);
        outState.putBoolean(SAVED_SHOWING_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(SAVED_STATE_PENDING_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(SAVED_STATE_PENDING_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_STATE_PENDING_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_STATE_PENDING_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_STATE_PENDING_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_STATE_PENDING_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_STATE_PENDING_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_STATE_PROGRESS, progressWhenReady);
        outState.putBoolean(SAVED_STATE_REFRESH, needRefreshAction);
        outState.putBoolean(SAVED_STATE_JSON, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT_KEY, statusText);
    }

    /**
     * Each dialog is built once per id and kept by the activity until removeDialog; trackInfoView
     * is set here so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_TRACKINFO_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(
                        getString(R.string.getting_track_info)
                );
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Only an active fetch is cancelled; its pending state is cleared and the
                        // dialog removed, so a later request builds it again.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACKINFO_PROGRESS);
                        }
                    }
                });
                d = dialog;
                break;
            }
            default: {
                d = super.onCreateDialog(id);
                break;
            }
        }
        return d;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Share is pinned to the toolbar when enabled, or removed. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareButtonEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Get refresh action
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuParent = menu.findItem(R.id.shuffle_mode);
        if (menuParent != null) {
            SubMenu submenu = menuParent.getSubMenu();
            if (submenu != null) {
                MenuItem item = null;
                Playlist.ShuffleMode playerShuffleMode = getSavedShuffleMode();
                if (playerShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuParent = menu.findItem(R.id.repeat_mode);
        if (menuParent != null) {
            SubMenu submenu = menuParent.getSubMenu();
            if (submenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled entries; anything left unhandled is offered to the parent, whose
     * answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent =  new Intent(
                            audioService.getStopAction()
                            , null
                            , this
                            , audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.share: {
                // With a prepared service the text is listening_to with the now-playing name,
                // unless that is empty or no_track, plus the stream URL when the item allows
                // sharing it. Otherwise the local current item is described by getListeningText,
                // and with no text at all the app name is used.
                String listeningText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null) {
                        if (name.length() > 0) {
                            if (!name.equals(getString(R.string.no_track))) {
                                listeningText = getString(R.string.listening_to, name);
                            }
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        // Share the URL of the stream as well
                        if (item2.shouldShareUrl()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += item2.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, fallbackTextId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                break;
            }
            // Stores the scroll position before the list is rebuilt by the manager.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(
                        Audio519843.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                break;
            }
            // Shuffle entries leave handled false, so the parent also receives the selection after
            // the mode is applied.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Repeat entries apply only with a playlist; without one the parent receives the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Title with any artist, album and year in parentheses, comma separated; for example, "Song"
     * with artist "A" and year "1999" gives Song (A, 1999). When the item allows it, a space and
     * its URL follow. An item without a title is described by its URL alone, a null item by an
     * empty string, and the result is always wrapped in listening_to.
     */
    private String getListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            String path = item.title;
            if (path != null && path.length() > 0) {
                String a = item.artist;
                String s = item.album;
                String y = item.year;
                boolean hasArtist = false;
                if (a != null) {
                    if (a.length() > 0) {
                        hasArtist = true;
                    }
                }
                boolean hasAlbum = false;
                if (s != null) {
                    if (s.length() > 0) {
                        hasAlbum = true;
                    }
                }
                boolean hasYear = false;
                if (y != null) {
                    if (y.length() > 0) {
                        hasYear = true;
                    }
                }
                if (hasArtist || hasAlbum || hasYear) {
                    String text = path + " (";
                    if (hasArtist) {
                        text += a;
                        if (hasAlbum) {
                            text += ", " + s;
                        }
                        if (hasYear) {
                            text += ", " + y;
                        }
                    } else if (hasAlbum) {
                        text += s;
                        if (hasYear) {
                            text += ", " + y;
                        }
                    } else {
                        if (hasYear) {
                            text += y;
                        }
                    }
                    path = text + ")";
                }
                if (item.shouldShareUrl()) {
                    title = (path.length() > 0 ? path + " " : path) + item.url;
                } else {
                    title = path;
                }
            } else {
                String u = item.url;
                if (u != null) {
                    if (u.length() > 0) {
                        title = item.url;
                    }
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Bound to the looper of the thread that constructs the activity, the main thread, so posted
     * runnables may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the seek bar and time every 1000 ms while playing. It stops rescheduling once playback
     * stops, and returns early when the service or seekBar is null, which onStop causes by
     * clearing seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                // A -1 position is passed to the bar unchanged while the label shows 0:00.
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            boolean playing = audioService.isPlaying();
            if (playing) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Marks that state is being retained across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingCacheTask;

    /**
     * Reloads the content ad into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissal without any button.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing
    }

    /**
     * Request code for the write-settings screen, kept apart from the permission codes 1 to 3.
     */
    private static final int PERMISSIONS_REQUEST_SYSTEM_WINDOW = 50;

    /**
     * Preferences file for the shuffle and repeat modes, opened by name rather than through
     * getPreferences, which holds the list position.
     */
    private final static String PREFS_NAME =
            "com.melbetor.ringtones_2019.AudioActivity";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Needs the bound cache service to turn the name into a path; a null or empty name counts as
     * missing.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URL, so a live item without a URL skips the metadata request and shows
     * empty metadata.
     */
    private boolean isDifferentFromLastError(String url) {
        return url != null && !url.equals(lastErrorPage);
    }
}
