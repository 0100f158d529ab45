/*
 * Runs a playlist screen for audio tracks and drives a background audio service from it. The
 * playlist is either built at once from resource arrays or obtained from a playlist-manager
 * service, which sends it back through a local broadcast that installs the list, reconciles it
 * with the service's list and refreshes the RecyclerView. onStart binds to the audio service and
 * registers three local receivers, and onStop undoes both. Service broadcasts update the seek bar,
 * times, title and play/pause buttons, but only while the service is playing this list. Long-press
 * actions set a track as a ringtone, notification or alarm sound after permission checks, share
 * it, or show its info through two managed dialogs.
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
 * Handles its own button clicks, row taps and row context menus, so every user action on the list
 * and the controls arrives in this class.
 */
public class Audio519847 extends AndromoActivity
            implements View.OnClickListener,
                       PlaylistAdapter.OnItemClickListener,
                       PlaylistAdapter.ContextMenuListener {
    @SuppressWarnings("unused")
    private static boolean adsEnabled = true;

    /**
     * A single static checker is shared by every instance. isParentReachable asks it whether the
     * parent screen can be reached for the "material" key.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * @return The analytics event name for this activity type
     */
    private static String getEventName() {
        // Yields "audio_event", because "Audio" lower-cased is "audio". The NON-NLS marker flags
        // the literal as not meant for translation.
        return "Audio".toLowerCase() + "_event";  // NON-NLS
    }

    // We need to know if the user has been shown the track info dialog so
    // we can restore it if the activity gets destroyed and re-created.
    // Saved in the bundle.
    boolean showingTrackInfo;

    // Blinks the current time while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView may not have been looked up yet. Each tick flips the visibility, so
            // the current time blinks.
            if (currentTimeView != null) {
                // timeBlinkOn starts out false, so the first tick hides the time and the second
                // shows it again. Each pair of ticks is one blink.
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Shared with the blink runnable above. It is only read and flipped on the ticks themselves.
     */
    private boolean timeBlinkOn = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so work posted through it from showTrackInfo and onPrepareDialog runs on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    // Cleared when the audio cache service disconnects.
    private CacheSession cacheServiceConnection;

    // True if the cache service is bound.
    private boolean cacheBound;

    // This lets us use the audio service to play content.
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The order matters here: the service reference and serviceBound flag are set first,
        // because updatePlayerControls and isPlayingPlaylist both read audioService. The list is
        // reconciled after that, then any pending autoplay runs, and the shuffle and repeat
        // indicators are redrawn last.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // serviceBinding is not touched here. onStop unbinds when either flag is set, so a
            // bind that is still in progress is also released.
            serviceBound = true;

            // Update the player controls to reflect the current
            // state of the player.  The user may have left this
            // activity to go to another and then returned.
            updatePlayerControls();

            // If the playlist is paused, start the time blinking.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Reconciles this screen's list with the service's list. If the service has no list or
            // an empty one, it receives ours. If isSamePlaylist reports they are the same, this
            // screen adopts the service's instance, so the current index and playback state are
            // shared. Otherwise the service keeps playing its own list untouched.
            if (playlist != null && audioService != null) {  // our current playlist
                Playlist audioServicePlaylist = audioService.getPlaylist();  // current service playlist

                // startPosition 0 and setAutoResume(false) make the handed-over list start from
                // the beginning of a track, not from a resume point.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());

                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // autoPlayTrack comes from the start intent on a fresh creation only. "&&" binds
                // tighter than "||", so a stopped service plays it, and a paused service plays it
                // only when paused on some other list. Both autoplay flags are cleared either way,
                // so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist()) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist()) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Both indicators are read from the shared preferences, so they show the saved modes
            // even when the service's list is a different one.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps pointing at the old object until onDestroy,
        // so code that checks it for null does not see the disconnect.
        public void onServiceDisconnected(ComponentName className) {
            // The audio service has gone down.

            serviceBound = false;
        }
    };

    // This lets us use the audio cache service to
    // find an item if it's in the cache.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache service is given a file name through setCurrentFile before mergeCache is
        // called with this screen's own file name. The two calls run in this order on every
        // connect.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio519847_cache.dat");
        }

        // Dropping cacheServiceConnection here lets code that checks it for null see that the
        // cache service is gone.
        public void onServiceDisconnected(ComponentName className) {
            // The audio cache service has gone down.
            cacheBound = false;
            cacheServiceConnection = null;
        }
    };

    /**
     * A background pass that brings the cache states of the list's tracks in line with the files
     * on storage and with the player. doInBackground runs on a worker thread and onPostExecute
     * runs on the UI thread. The activity field must be set before execute, because every step
     * reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read. It must not be null when the task
         * runs.
         */
        Audio519847 activity;

        // -------------------------------------------------
        // This method runs in its own thread.
        // Brings the cache states of the playlist's tracks
        // in line with the cached files and the player.
        // -------------------------------------------------
        @Override
        protected final Object doInBackground(Object... args) {
            // Set whenever any cache flag or state is changed, so onPostExecute redraws the list
            // only when something really moved.
            boolean result = false;

            // Without a list or a cache service there is nothing to compare, and false is
            // returned, so the list is not redrawn.
            if (activity.playlist == null || activity.audioCacheService == null) {
                // Nothing to do.
                return new Boolean(result);
            }

            // Both settings are read once per pass, so every track in one pass is judged by the
            // same settings even if they change meanwhile.
            boolean autoCache = CacheSettings.isCacheEnabled();
            boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();
            boolean sameList = false;
            AudioItem item = null;

            // With a player, the pass also fixes play states and drains the download queue.
            // Without one, the else branch below only checks that cached files still exist.
            if (activity.audioService != null) {
                sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                // When this is the service's list, its current item is the one marked as playing
                // below.
                if (sameList) {
                    item = activity.audioService.getCurrentItem();
                } else {
                    // When the service plays another list, no track here is current. The empty
                    // item makes isSameAs() false for every track.
                    item = AudioItem.empty();
                }

                // The loop checks for cancellation before each track. A break keeps what was done
                // so far, and the partial result is still returned.
                int numberOfTracks = activity.playlist.size();

                for (int i = 0; i < numberOfTracks; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem trackItem = activity.playlist.getItem(i);

                    if (trackItem == null) {
                        continue;
                    }

                    String url = trackItem.url;
                    // isCurrent is true only for the service's current track, and only when the
                    // service is playing this list.
                    boolean isCurrent = (trackItem.isSameAs(item));

                    // Tracks the cache has never seen are skipped here, but they can still be
                    // marked as playing further down.
                    if (activity.audioCacheService.isInCache(url)) {
                        CacheItem info = activity.audioCacheService.getItem(url);

                        // A track marked cached loses the mark when caching is off or its file is
                        // gone. For example, with autoCache false, allowed is false, so
                        // setItemFlag(url, false) runs even though the file is still there.
                        if (info.cached) {
                            boolean allowed = autoCache && activity.cachedFileExists(info.fileName);

                            if (!allowed) {
                                activity.audioCacheService.setItemFlag(url, false);

                                result = true;
                            }
                        } else {
                            // A downloaded track without the cached mark gets the mark if caching
                            // is on and the file exists. Otherwise its state drops back to NONE.
                            // Both paths count as a change.
                            if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean allowed = autoCache && activity.cachedFileExists(info.fileName);

                                if (allowed) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }

                                result = true;
                            }
                        }

                        // The state is taken from the info object fetched at the start of this
                        // track.
                        CacheItem.CacheState state = info.state;

                        // With automatic download on, a queued track is downloaded now, but only
                        // if it is downloadable and not a live stream. A live or non-downloadable
                        // track stays queued.
                        if (queueingEnabled && state == CacheItem.CacheState.QUEUED) {
                            if (trackItem.isDownloadable() && !trackItem.trackType.isLive()) {
                                activity.audioCacheService.downloadFile(trackItem.url);
                            }
                        } else {
                            // Any other track still shown as playing or streaming is set to
                            // STOPPED. The track the service is playing on this list keeps its
                            // state, so exactly that row can show as active.
                            if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!sameList || !isCurrent) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);

                                    result = true;
                                }
                            }
                        }
                    }

                    // This runs after the stale-state reset, so the current track's state is
                    // written last. It is set even for a track the cache did not know before. A
                    // stopped service leaves the state as it is.
                    if (sameList && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            // A streamed track and a locally played track get different states, so
                            // the row can tell them apart.
                            boolean streaming = activity.audioService.isStreaming();

                            activity.audioCacheService.setItemState(url,
                                    streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                            result = true;
                        } else {
                            if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);

                                result = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player there is no current track, so only the cached mark and
                // downloaded state are checked. Queueing and play states are left alone.
                int numberOfTracks = activity.playlist.size();

                for (int i = 0; i < numberOfTracks; i++) {
                    // This branch returns at once on cancellation. The result is the same as the
                    // break in the branch above.
                    if (isCancelled()) {
                        return new Boolean(result);
                    }

                    AudioItem trackItem = activity.playlist.getItem(i);

                    if (trackItem == null) {
                        continue;
                    }

                    String url = trackItem.url;

                    if (activity.audioCacheService.isInCache(url)) {
                        CacheItem info = activity.audioCacheService.getItem(url);

                        if (info.cached) {
                            boolean allowed = autoCache && activity.cachedFileExists(info.fileName);

                            if (!allowed) {
                                activity.audioCacheService.setItemFlag(url, false);

                                result = true;
                            }
                        } else {
                            if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean allowed = autoCache && activity.cachedFileExists(info.fileName);

                                if (allowed) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            // True if any cache state changed.
            return new Boolean(result);
        }

        // -------------------------------------------------
        // This method runs on the user interface thread.
        // Refreshes the list if any cache state changed.
        // -------------------------------------------------
        @Override
        protected final void onPostExecute(Object result) {
            // Every return path in doInBackground returns a Boolean, so this unboxing does not see
            // null.
            boolean changed = ((Boolean) result).booleanValue();

            // A cancelled pass leaves the list as it is, even if some states were already changed.
            if (isCancelled()) {
                // Nothing more to do here.
                return;
            }

            // The whole list is redrawn, because any number of rows may have changed state.
            if (changed && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text on screen
     * instead of queueing behind the old one.
     */
    private Toast toast = null;
    private Playlist playlist;
    /**
     * Both colors are overwritten by applyThemeColors at the end of onCreate. normalColor keeps
     * this starting value only if no toolbar theme resolves, and accentColor starts from
     * normalColor there.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * in the bundle and compared with the no_track string to decide whether a title may be
     * replaced.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when the player connects and cleared in onDestroy. Almost every caller checks it for
     * null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The two flags together stop onStart from binding twice. onStop unbinds when either of them
     * is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True only on a fresh start that did not come from a notification. It makes the first track
     * play once the list and the service are both present.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * These flags decide which context menu entries are offered, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Compared with a URL in isNewBadHtml and saved under "LastBad7Html". The field is volatile,
     * so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set before dialog 3 is shown and read when that dialog is prepared. It is saved in the
     * bundle, so a lookup that is cut off by recreation starts again.
     */
    AudioItem pendingTrackItem;    // track to get info about
    TrackInfoTask pendingTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int pendingRequestCode = -1;   // permission request for the sound type to set
    private int pendingRequestType = -1;   // playlist position of the track to set
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Replaced in every onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cancelled and cleared in onStop, so no pass outlives the visible screen.
     */
    private CacheSyncTask syncTask;
    /**
     * True when refresh progress was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and it is saved in the bundle.
     */
    private boolean progressShowing;
    /**
     * Keeps the refresh action in the options menu. It is set when the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * A resource id for the app name, passed to AppInfo.getAppName when building share text. -1
     * means it has not been looked up yet.
     */
    int listeningToIcon = -1;
    /**
     * The display rotation at creation time, read in onCreate.
     */
    private int displayRotation = -1;

    // A Runnable that runs every second when the audioService
    // is playing audio, updating the user interface with the
    // current play time.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service there is nothing to show, and the runnable is not rescheduled.
            if (audioService != null) {
                if (seekBar == null) {
                    // Handle cases where we've been destroyed.
                    return;
                }

                // Get the current posn.
                int posn = audioService.getCurrentPosition();

                // AudioService might have encountered an error.
                // The current play time is unavailable.
                if (posn != -1) {
                    // Update the seek bar.
                    seekBar.setProgress(posn);

                    // Update the time text view.
                    setCurrentTimeText(TimeFormatter.format(posn));
                } else {
                    // Move the seek handle all the way to the beginning
                    seekBar.setProgress(posn);

                    // Reset the time text view
                    setCurrentTimeText("0:00");
                }

                // Reschedule another refresh if we're
                // continuing to play.
                if (audioService.isPlaying()) {
                    // The runnable reschedules itself only while the service is playing. A pause
                    // or stop ends the chain, and onStop nulls seekBar so the next tick returns at
                    // once.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * A named preferences file, so every instance of this screen reads and writes the same
     * REPEAT_MODE and PLAYLIST_MODE values. savePlaybackState instead uses getPreferences, which
     * is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        Context context = this;
        int mode = Context.MODE_PRIVATE;
        String key = "com.melbetor.ringtones_2019.AudioActivity";

        SharedPreferences result = context.getSharedPreferences(key, mode);

        return result;
    }

    /**
     * Returns the saved repeat mode, with OFF as the default when nothing has been saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            String key = "REPEAT_MODE";
            String defaultName = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString(key, defaultName);

            // valueOf either returns a constant or throws IllegalArgumentException for an unknown
            // name, so the fallback chain below runs only when prefs is null.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        // The fallback order is this screen's list, then the service, then OFF.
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
     * Returns the saved shuffle mode, with SEQUENTIAL as the default when nothing has been saved.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            String key = "PLAYLIST_MODE";
            String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString(key, defaultName);

            // An unknown stored name throws IllegalArgumentException here, so the fallback below
            // is reached only without prefs.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // The fallback order is this screen's list, then the service, then SEQUENTIAL.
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

    // Called before the user moves away from the
    // activity for any reason.
    private void savePlaybackState() {
        // Remember which track is playing
        // and where the user left the list.
        if (layoutManager != null) {
            // Stores the first fully visible row, the playback state name and the current track
            // index in this activity's private preferences. refreshPlaylistView reads "listIndex"
            // back to scroll the list.
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example with an empty list. It is stored as 0
            // so that a later scrollToPosition gets a valid start.
            if (index == -1) {
                index = 0;
            }

            // Save the player state.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    // The list position is written even when there is no playlist, but the player
                    // fields are written only when there is one.
                    ed.putInt("listIndex", index);

                    if (playlist != null) {
                        String playbackStateName =
                                playlist.playbackState.name();

                        ed.putString("playerState", playbackStateName);
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or the refresh starts.
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service's list is this screen's list, as judged by isSamePlaylist.
     * Buttons, seek bar and broadcasts all depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = (playlist.isSamePlaylist(audioService.getPlaylist()));
        }

        return result;
    }

    // Returns true if we have permission (before Marshmallow or the user has
    // granted us permission, which means we don't need to ask for it).
    private boolean canWriteSettings() {
        // From API 23 the system setting must be granted per app. Older devices always get true,
        // so the permission screen is never shown on them.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    // Returns true unless the device reports that it has no phone radio.
    // Ringtones are only offered on devices that can take calls.
    private boolean isGsmPhone() {
        // A missing TelephonyManager counts as a phone, so the ringtone option is not hidden by
        // mistake.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;

        // Only PHONE_TYPE_NONE means no calls. GSM, CDMA and SIP all give true.
        if (tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent;

        intent = new Intent("com.melbetor.ringtones_2019.Audio519847.PlaylistManager.action.LOAD", null, this,
                Audio519847_PlaylistManager.class);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519847_playlist.json");
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            // The spinner is now visible, so no replay is needed.
            progressShowing = false;
        } else {
            progressShowing = true;
        }
    }

    /**
     * Clears the spinner and also drops any pending replay, so a late onCreateOptionsMenu does not
     * bring it back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressShowing = false;
    }

    // Call when showing track info.
    // Updates the text fields shown on the screen.
    void showTrackInfo(final AudioItem item, final TrackMetadata m) {
        // Both pending fields are cleared before the post, so a recreation in the meantime does
        // not start the lookup again.
        pendingTask = null;
        pendingTrackItem = null;

        // The fields are set and the dialog is shown from the UI thread, so this method may be
        // called from a worker thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast = "";

                    // Getting info is over.
                    removeDialog(3);

                    // A null result and the shared empty metadata object (compared by reference)
                    // both mean only the track's own title is shown.
                    if (m == null || m == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");

                        // With a stream title, the title field becomes the track title, a blank
                        // line and then the stream title, for example "Song", an empty line and
                        // "Live Set".
                        if (m.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine
                                    + m.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The status block is built line by line: online or offline from status,
                        // current and unique listeners, peak, maximum and bitrate, with no line
                        // break after the last one.
                        shoutcast += (m.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + newLine;

                        shoutcast += getString(R.string.metadata_current_listeners,
                                m.currentListeners, m.uniqueListeners) + newLine;

                        shoutcast += getString(R.string.metadata_peak_listeners,
                                m.peakListeners) + newLine;

                        shoutcast += getString(R.string.metadata_max_listeners,
                                m.maxListeners) + newLine;

                        shoutcast += getString(R.string.metadata_bitrate,
                                m.bitrate);
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides those rows. The
                    // scroll position is reset so the new info opens at the top.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 the first time and then calls onPrepareDialog,
                    // which copies these fields into the views.
                    showDialog(2);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    // The track-info helpers call this once the lookup has ended: the task is no longer pending.
    void clearTrackInfo() {
        pendingTask = null;
    }

    // The track-info helpers call this after filling the fields: the dialog opens at the top.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // The track-info helpers call this before showing dialog 2: no track waits for its info any
    // more, so a recreation does not look it up again.
    void prepareTrackInfoDialog() {
        pendingTrackItem = null;
    }

    // Call this method when the playlist order changes.
    // A null message indicates no Toast will be shown.
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies a shuffle mode to this screen's list and to the service's list, updates the
        // indicator, saves the mode and shows the message if there is one.
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Switching back to SEQUENTIAL only changes the mode field. No reordering is done
            // here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from ours. When both
                // are the same instance, which onServiceConnected can arrange, the list is
                // shuffled once instead of twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator and the saved value follow the requested mode even when neither list
        // exists yet.
        updateShuffleIndicator(mode);

        // Save the player state.
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                String key = "PLAYLIST_MODE";
                String name = mode.name();

                ed.putString(key, name);
                ed.commit();
            }
        }

        // A null or empty message, as sent by the options menu, shows no Toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on is drawn in normalColor. Shuffle off, and any other mode, uses the plain shuffle
     * icon in accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton b;

        b = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (b != null) {
            switch (mode) {
                // The default branch below repeats this case, so any mode other than SHUFFLE looks
                // like shuffle off.
                case SEQUENTIAL: {
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    b.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Repeat off is shown in accentColor. Repeat one gets its own icon and repeat all the plain
     * icon, both in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v;

        v = (ImageView) findViewById(R.id.indicator_repeat);

        if (v != null) {
            switch (mode) {
                case OFF: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // Two color filters are set in a row here. The last one, normalColor, is the one
                // that stays on the view.
                case ALL_TRACKS: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // Call this method when the repeat mode changes.
    // A null message indicates no Toast will be shown.
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the new mode first, then this screen's list, then the indicator and the
        // saved preference.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Redrawn even when there is neither a service nor a list.
        updateRepeatIndicator(mode);

        // Save the player state.
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                String key = "REPEAT_MODE";
                String name = mode.name();

                ed.putString(key, name);
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share the one click listener, which tells them apart by "which". The cancel
     * listener covers back and touches outside the dialog, which send no button click.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing this screen's list. Playback of
        // another list shows the play button here.
        playing = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if a cached file with the given key exists on storage.
    private boolean cachedFileExists(String key) {
        // False when the service is missing or the key is null or empty. Otherwise the answer is
        // whether the file at the service's path for this key exists.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNewFile = false;

        // While lastBadHtml is null, any non-null URL counts as new.
        if (html != null) {
            isNewFile = !html.equals(lastBadHtml);
        }

        return isNewFile;
    }

    /**
     * Records the sound type and the row position, then asks the user to open the system
     * write-settings screen. onActivityResult continues from there with request code 50.
     */
    private void requestWriteSettingsPermission(int type, int itemPosn) {
        pendingRequestCode = type;
        pendingRequestType = itemPosn;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the OK button opens the settings screen. Any other button drops the pending
                // request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent =
                                new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly.
                        intent.setData(Uri.parse("package:com.melbetor.ringtones_2019"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            // Cancelling the dialog drops the pending request the same way the negative button
            // does.
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    // ----------------------------------------------------------------------
    // Show a Toast.
    // ----------------------------------------------------------------------
    private void showToast(String msg) {
        // Null or empty messages show nothing.
        if (msg != null && msg.length() > 0) {
            // The Toast is created once with empty text and reused from then on.
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;

                toast = Toast.makeText(this, "", duration);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Three outcomes. Without storage permission and with a rationale due, a dialog explains the
     * need first. Without permission and no rationale, the system request is made at once. With
     * permission, the sound is set now. In the first two cases the pending fields stay set until
     * onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestType = position;

        // The storage write permission is checked every time, because the user can revoke it
        // between requests.
        int permission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog only leads to the system request on OK. Any other outcome
            // clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio519847.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });

                return;
            }

            // The sound type doubles as the request code, so onRequestPermissionsResult can tell
            // ringtone (1), notification (2) and alarm (3) apart.
            int requestCode = type;

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

            return;
        }

        // Maps 1, 2 and 3 to the RingtoneManager types. Any other value sets nothing, but the
        // pending fields are still cleared.
        switch (type) {
            case 1: {
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }

        // Clearing here lets a later onActivityResult see that nothing is pending.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    // Called when the user has chosen to set a ringtone,
    // alarm sound, or notification sound.
    private void setAsSound(int itemPosn, int type) {
        // The checks run in order: storage mounted, a list present, a valid row, not a live
        // stream, and a ringtone only on a phone. Each failure shows a long Toast and stops.
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);

            toast.show();

            return;
        } else if (playlist == null) {
            String message = getString(R.string.error_no_playlist);
            Toast toast;

            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();

            return;
        }

        AudioItem trackItem = null;

        // An index outside the list leaves trackItem null, which leads to the "could not get item"
        // message instead of an exception.
        if (playlist.isValidIndex(itemPosn)) {
            trackItem = playlist.getItem(itemPosn);
        }

        if (trackItem == null) {
            String message = getString(R.string.error_could_not_get_selected_item);
            Toast toast;

            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();

            return;
        } else if (trackItem.trackType.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);

            toast.show();

            return;
        } else if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);

            toast.show();

            return;
        }

        Context context = this;
        Intent intent = new Intent(context, SetRingtoneService.class);

        // The service receives the item, the list's folder and the RingtoneManager type. Its
        // result comes back as a broadcast to SetRingtoneReceiver.
        intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM", trackItem);
        intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", type);
        context.startService(intent);
    }

    // Call this method when the total time is received from the Player.
    private void setTotalTimeText(String text) {
        // The view is looked up on first use and then kept.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Asks the audio service to play the track at the given index.
    private void playTrackAt(int index) {
        // The current index is set before the service is asked to play, so the row highlight and
        // the service agree on the track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter, so recyclerView must already have one, as
        // refreshPlaylistView sets up. Without an adapter nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;

        if (adapter != null) {
            trackItem = (AudioItem)adapter.getItem(index);
        }

        // Nothing happens until the service is connected. A tap before the bind completes is
        // ignored.
        if (trackItem != null && audioService != null) {
            // Request the audioService to play the item ...
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            int track = index;

            // The play action intent carries the track index, and the same intent is used for
            // binding below when no bind exists.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing the cached title view makes the next updatePlayerControls look it up again
            // and always write the service's now-playing text.
            trackTitleView = null;

            // Go bind to the audioService if we haven't already.
            if (!serviceBound) {
                // serviceBinding is set before bindService, so a concurrent onStart does not bind
                // a second time.
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    // Call this method when the elapsed time is received from the Player.
    private void setCurrentTimeText(String text) {
        // Looked up lazily. stopTimeBlink and the blinker only work once this has found the view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            default: {
                // Only the three RingtoneManager types are valid. Every caller in this class
                // passes one of them.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    // Shows the title of the current track.
    private void setTrackTitle(String text) {
        // statusText is stored even when the view cannot be found, so the bundle and later
        // comparisons still see it.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Fires off a playlist expansion request.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519847.PlaylistManager.action.EXPAND",
                null, context, Audio519847_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio519847/playlist_959208_828914_519847";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The shell is stored before startService, so the manager finds it when the intent
        // arrives.
        Audio519847_PlaylistManager.setLoadedPlaylist(builder.build());

        // The manager gets resource array ids rather than values, so it reads the arrays itself.
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio519847_track_files);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio519847_track_titles);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio519847_track_descriptions);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio519847_track_types);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519847_playlist.json");
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu is not built yet, showRefreshProgress only records the request and
        // onCreateOptionsMenu replays it.
        showRefreshProgress();
    }

    /**
     * Attaches the list to the RecyclerView, restores the saved scroll position and runs any
     * pending autoplay. Does nothing before onCreate has found the RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Hook up the playlist to the RecyclerView.
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and menu listener.
            // Later calls only swap the list in.
            PlaylistAdapter.OnItemClickListener clickListener = this;
            PlaylistAdapter.ContextMenuListener menuListener = this;
            PlaylistAdapter adapter;

            adapter = new PlaylistAdapter(this, clickListener, menuListener,
                    playlist, R.layout.audio_list_row_audio519847);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is written by savePlaybackState. With nothing saved, the list starts at row
        // 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay runs here only if the service is already connected. Otherwise
        // onServiceConnected runs the same logic when the bind completes.
        if (playlist != null && audioService != null) {
            // A chosen track from the start intent wins over the plain autoplay flag.
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean findHighlighted = playlist.isSamePlaylist(audioServicePlaylist);

                // "&&" binds tighter than "||". Autoplay runs when the service is stopped, or
                // when it is paused on a different list. In any other state the request is
                // dropped, but the flags are still cleared.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !findHighlighted) {

                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean findHighlighted = playlist.isSamePlaylist(audioServicePlaylist);

                if (audioService.isStopped() ||
                        audioService.isPaused() && !findHighlighted) {

                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative position, such as -1, is ignored.
        if (index < 0) {
            return;
        }

        // Playing the row hands this screen's list to the service, replacing whatever it was
        // playing.
        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Fills the context menu for the track the user long-clicked on.
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemPosn) {
        // No menu is built for an invalid row, so onContextItemSelected never sees its position.
        if (playlist == null || !playlist.isValidIndex(itemPosn)) {
            return;
        }

        // Each entry uses its group id as the action (6 info, 1 ringtone, 2 notification, 3 alarm,
        // 4 share) and its item id as the row position. onContextItemSelected decodes both.
        AudioItem trackItem = playlist.getItem(itemPosn);

        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(6, itemPosn, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio. The other entries depend only on their
        // flags.
        if (ringtoneAllowed && isGsmPhone()) {
            menu.add(1, itemPosn, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, itemPosn, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, itemPosn, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, itemPosn, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The screen's title string, used as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(R.string.Audio519847_activity_title);

        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String result = "Audio";  // NON-NLS

        return result;
    }

    /**
     * Returns false: the default window colors are used.
     *
     * @return A boolean value.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean result = false;

        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent classes, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by the static checker shared by all instances.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Returns from the write settings screen.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. The permission is checked again, because the result code
        // says nothing about it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With the setting granted and a request pending, the flow moves on to the storage
                // permission step for the same type and row.
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Called when a context menu item is selected.
    // The itemPosn is set from onCreateContextMenu(), above.
    // Gets information about the streamed or downloaded track
    // or fires off a task to queue, download, or cancel the download of the track.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id holds the row position, as set in
        // onCreateContextMenu.
        int groupId = item.getGroupId();
        int itemPosn = item.getItemId();

        boolean result = true;

        // An item id of -1 carries no row, so the base class handles it.
        if (itemPosn == -1) {
            result = super.onContextItemSelected(item);

            return result;
        }

        AudioItem trackItem;

        // Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 19 handle downloads and playback
        // of a row, and anything else goes to the base class.
        switch (groupId) {
            case 1: {
                if (!ringtoneAllowed) {
                    break;
                }

                // The write-settings check comes first. Only when it passes is the storage
                // permission checked, inside requestRingtonePermission.
                if (canWriteSettings()) {
                    requestRingtonePermission(1, itemPosn);
                } else {
                    requestWriteSettingsPermission(1, itemPosn);
                }

                break;
            }

            case 2: {
                if (!notificationAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(2, itemPosn);
                } else {
                    requestWriteSettingsPermission(2, itemPosn);
                }

                break;
            }

            case 3: {
                if (!alarmAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(3, itemPosn);
                } else {
                    requestWriteSettingsPermission(3, itemPosn);
                }

                break;
            }

            case 4: {
                if (!shareAllowed) {
                    break;
                }

                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem selectedItem;

                    selectedItem = playlist.getItem(itemPosn);

                    if (selectedItem != null) {
                        // The share text lists title, album, artist, year and, when shouldShareUrl
                        // allows it, the URL.
                        String listeningMessage = buildNowPlayingText(selectedItem);

                        if (listeningMessage.length() == 0) {
                            String appTitle = AppInfo.getAppName(this, listeningToIcon);
                            String title = getString(R.string.listening_to, appTitle);

                            listeningMessage = title;
                        }

                        // Sent as plain text to whatever app the user picks.
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningMessage);
                    } else {
                        String message = getString(R.string.error_could_not_get_selected_item);
                        Toast toast;

                        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                        break;
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);

                    toast.show();
                    break;
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    trackItem = playlist.getItem(itemPosn);

                    if (trackItem != null) {
                        trackItem.trackType.isLive();

                        // Save the track we're getting info for.
                        pendingTrackItem = trackItem;

                        // showDialog(3) shows the progress dialog, and preparing it in
                        // onPrepareDialog starts the lookup for pendingTrackItem.
                        showDialog(3);
                    }
                }
                break;
            }

            // Downloads the row and then plays it through a PendingIntent for the audio service.
            case 11: {  // Download the file and play it.
                if (playlist == null) {
                    break;
                }

                trackItem = playlist.getItem(itemPosn);

                if (trackItem == null) {
                    break;
                } else if (!trackItem.isDownloadable() || trackItem.trackType.isLive()) {
                    break;
                }

                // PendingIntents that differ only in extras count as equal, so a fresh request
                // code keeps each track's play intent separate.
                final int REQ_CODE = IdGenerator.next();   // So the PendingIntent is unique
                Playlist trackListToPlay = playlist;
                int trackPosition = itemPosn;
                String trackTitle = trackItem.title;
                Context context = this;
                Intent downloadIntent =
                    new Intent("com.melbetor.ringtones_2019.audio.action.PLAY", null, context,
                               AudioService.class);

                downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", trackPosition);
                // The play intent names the track index, player type 0, the list id, the playlist
                // manager prefix and, when present, the title.
                downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);

                if (trackListToPlay != null) {
                    downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_ID",
                                            trackListToPlay.id);
                }

                downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio519847_PlaylistManager.getPrefix());

                if (trackTitle != null && !trackTitle.isEmpty()) {
                    downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.TITLE", trackTitle);
                }

                // A load intent for the saved playlist file is wrapped in its own PendingIntent,
                // with its own fresh request code, and passed along with the play intent.
                Intent loadPlaylistIntent = Audio519847_PlaylistManager.createLoadIntent(context,
                                            "Audio519847_playlist.json");
                int flags = 0;
                PendingIntent loadPlaylistPendingIntent =
                        PendingIntent.getService(context, IdGenerator.next(), loadPlaylistIntent, flags);

                downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_LOAD_INTENT",
                                        loadPlaylistPendingIntent);

                flags = 0;

                // Flags 0 and a fresh request code produce a new PendingIntent for each selection.
                PendingIntent playAudioIntent =
                        PendingIntent.getService(context, REQ_CODE, downloadIntent, flags);

                // A null PendingIntent means the play request cannot be sent, so the download is
                // not started either.
                if (playAudioIntent == null) {
                    Toast toast = Toast.makeText(context, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG);

                    toast.show();
                    break;
                }

                // A connected cache service is called directly. Otherwise the same download goes
                // to the cache service as an intent with autoplay set and the play PendingIntent
                // attached.
                if (audioCacheService != null) {
                    String url = trackItem.url;

                    audioCacheService.download(url, false, true, playAudioIntent);
                } else {
                    String url = trackItem.url;
                    boolean autoPlay = true;
                    Intent downloadAudioIntent =
                        new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD",
                                   null, getApplicationContext(), AudioCacheService.class);

                    downloadAudioIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", url);
                    downloadAudioIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", autoPlay);
                    downloadAudioIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT",
                                                 playAudioIntent);
                    startService(downloadAudioIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Downloads for offline use with autoplay off, through the cache service directly or
            // through an intent when it is not connected.
            case 12: {
                // Download the item for offline use.
                if (playlist == null) {
                    break;
                }

                trackItem = playlist.getItem(itemPosn);

                if (trackItem == null) {
                    break;
                } else if (!trackItem.isDownloadable() || trackItem.trackType.isLive()) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.downloadFile(trackItem.url);
                } else {
                    Context context = getApplicationContext();
                    Intent downloadIntent =
                        new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD",
                                   null, context, AudioCacheService.class);
                    String url = trackItem.url;

                    downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", url);
                    downloadIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }

            // Cancelling needs a connected cache service. Without one the selection does nothing.
            case 13: {
                // Cancel the download.
                if (playlist == null || audioCacheService == null) {
                    break;
                }

                trackItem = playlist.getItem(itemPosn);

                if (trackItem != null) {
                    String url = trackItem.url;

                    audioCacheService.cancelDownload(url);
                }
                break;
            }

            // Both groups play the row in the same way as a tap.
            case 14:
            case 15: {  // Play the file.
                playTrackAt(itemPosn);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pausing only applies when the service is playing this list and the row is its
            // current track. Any other row is ignored.
            case 16: {  // Pause the playlist.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemPosn)) {

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Stopping follows the same rule as pausing: this list, current row only.
            case 17: {  // Stop playing the playlist.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemPosn)) {

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Rewinds the row. For the current track on this list, the player seeks to 0 and the
            // cache progress for its URI is reset. For any other row only the cache progress is
            // reset.
            case 18: {  // Reset playback position to the beginning of the track.
                if (audioService != null && playlist != null) {
                    boolean sync = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemPosn)) {

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            String url = playlist.getUri(itemPosn);

                            audioCacheService.setProgress2(url, 0);
                        }

                        sync = true;
                    } else if (audioCacheService != null) {
                        String url = playlist.getUri(itemPosn);

                        audioCacheService.setProgress2(url, 0);
                        sync = true;
                    }

                    // The list is redrawn only when something was reset.
                    if (sync) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file, through the cache service directly or through a DELETE
            // intent when it is not connected.
            case 19: {  // Delete the cached file.
                if (playlist == null) {
                    break;
                }

                trackItem = playlist.getItem(itemPosn);

                if (trackItem == null) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.deleteFile(trackItem.url);
                } else {
                    Context context = getApplicationContext();
                    Intent deleteIntent =
                        new Intent("com.melbetor.ringtones_2019.AudioCache.action.DELETE",
                                   null, context, AudioCacheService.class);
                    String url = trackItem.url;

                    deleteIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", url);
                    startService(deleteIntent);
                }
                break;
            }

            // Unknown groups go to the base class, whose answer is returned.
            default: {
                result = super.onContextItemSelected(item);
                break;
            }
        }

        return result;
    }

    // Returns a string that says what song is playing,
    // with its album, artist and year when known.
    // Remote tracks also get their URL.
    private String buildNowPlayingText(AudioItem currentItem) {
        // Builds "listening to" text for one item. For example, title "Song", album "A", no artist
        // and year "Y" give "Song (A, Y)", followed by a space and the URL when shouldShareUrl is
        // true.
        String msg = "";
        String artist;
        String album;
        String year;
        String title;


        // A null item leaves msg empty, so the result is the listening_to string with empty text.
        if (currentItem != null) {
            title = currentItem.title;

            if (title != null && title.length() > 0) {
                album = currentItem.album;
                artist = currentItem.artist;
                year = currentItem.year;

                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                // The brackets are added only when at least one detail is present, and the details
                // are joined by ", ".
                if (showAlbum || showArtist || showYear) {
                    String details = title + " (";

                    if (showAlbum) {
                        details += album;

                        if (showArtist) {
                            details += ", " + artist;
                        }

                        if (showYear) {
                            details += ", " + year;
                        }
                    } else if (showArtist) {
                        details += artist;

                        if (showYear) {
                            details += ", " + year;
                        }
                    } else if (showYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                if (currentItem.shouldShareUrl()) {
                    msg = (title.length() > 0 ? title + " " : title) + currentItem.url;
                } else {
                    msg = title;
                }
            } else {
                // Without a title the URL stands in, and if the URL is also empty the message
                // stays empty.
                title = currentItem.url;

                if (title != null && title.length() > 0) {
                    msg = currentItem.url;
                }
            }
        }

        // The message is always wrapped in the listening_to string, so the result is never empty.
        String nowPlaying = getString(R.string.listening_to, msg);

        return nowPlaying;
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first. The steps below then look up views, restore state, start or
        // build the playlist, and apply theme colors last, so every control they tint already
        // exists.
        super.onCreate(savedInstanceState);

        // The local broadcast manager is kept for registering and unregistering receivers in
        // onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int id = R.string.Audio519847_activity_title;

        setToolbarTitle(id);

        // The controls are inflated from a stub, so every lookup of play, pause, seek bar and time
        // views depends on this inflation.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        // A layout without the stub simply has no controls, and each later lookup checks for null.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // View.NO_ID leaves the inflated root with the id given in its own layout, instead of
            // replacing it with an id set here.
            stub.setInflatedId(View.NO_ID);

            View view;

            view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Assign button listeners.
        if (playButton == null) {
            // Each button is wired only if the layout has it.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicator;

        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // recyclerView is used without null checks in several methods, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is looked up once and kept.
        if (listeningToIcon == -1) {
            listeningToIcon = AppInfo.getAppNameResId(this);
        }

        boolean startedFromNotification = false;
        boolean gettingTrackInfo = false;
        Intent startIntent = getIntent();

        // Restores the track info state, the last title and the refresh flags from the bundle.
        if (savedInstanceState != null) {
            // Recover UI state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog or a lookup cut off by recreation both count as getting track
            // info, which changes the load age below.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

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
            // The restored title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Try to get the track to start playing.
        if (startIntent != null) {
            String key = "AutoPlayTrack";
            int dflt = -1;
            String key2 = "fromNotification";
            boolean dflt2 = false;

            // Only a fresh creation reads the chosen track. A recreated activity gets -1, so
            // rotation does not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra(key, dflt) : -1;
            startedFromNotification = startIntent.getBooleanExtra(key2, dflt2);
        }

        // The two lines give autoplay on a fresh start that did not come from a notification. From
        // a launcher: (false || false) is false, negated to true. From a notification: true,
        // negated to false. After recreation: true, negated to false.
        autoPlayPending = (savedInstanceState != null || startedFromNotification);
        autoPlayPending = !autoPlayPending;

        // When the manager is idle, an expandable list is loaded from the saved file, and a fixed
        // list is built here straight from the resource arrays.
        if (!Audio519847_PlaylistManager.isLoadingOrExpanding(this)) {
            int typesId = R.array.Audio519847_track_types;
            int filesId = R.array.Audio519847_track_files;

            playlistExpandable = Playlist.isExpandable(this, typesId, filesId);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A maximum age of 86400000 ms (24 hours) is used normally, and 0 while track info
                // is being restored.
                long defaultTime = (!showingTrackInfo && !gettingTrackInfo ?
                                    86400000L : 0L);

                startPlaylistLoad(defaultTime);
            } else {
                // The fixed list gets the same id, source, saved modes and owner as an expanded
                // one, so isSamePlaylist can match it with the service's list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Audio519847/playlist_959208_828914_519847";

                int tracksId = R.array.Audio519847_track_files;
                int titlesId = R.array.Audio519847_track_titles;
                int descsId = R.array.Audio519847_track_descriptions;

                Playlist.PlaylistExpander resourceBuilder =
                        builder.fromResources(this, tracksId, titlesId, descsId, typesId);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                Playlist newPlaylist = resourceBuilder.build();

                playlist = newPlaylist;

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the list. Expandability is
            // computed again only on a fresh start, because a recreation already restored it.
            if (savedInstanceState == null) {
                int typesId = R.array.Audio519847_track_types;
                int filesId = R.array.Audio519847_track_files;

                playlistExpandable = Playlist.isExpandable(this, typesId, filesId);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner while an expansion is still running.
            if (Audio519847_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen control music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        String serviceName = Context.WINDOW_SERVICE;
        WindowManager wm = (WindowManager) getSystemService(serviceName);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    // Handle display of the track info dialog.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and cached by the Activity, so this builds them
        // and onPrepareDialog fills them each time they are shown. removeDialog(3) discards dialog
        // 3 so the next show builds a fresh one.
        Dialog dialog;

        switch (id) {
            case 2: {  // Show track information.
                Context cxt = this;

                LayoutInflater inflater = LayoutInflater.from(cxt);

                int _id = R.layout.audio_track_info;

                // The inflated view is kept for onPrepareDialog and for saving the scroll
                // position.
                trackInfoView = inflater.inflate(_id, null);

                int textId = R.string.track_info_dialog_title;
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog clears showingTrackInfo, so a recreation does not
                            // open it again.
                            showingTrackInfo = false;
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    };

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(textId)
                          .setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
                break;
            }
            // An indeterminate progress dialog shown while a track lookup runs.
            case 3: {  // Show the getting track info dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                int _id = R.string.getting_track_info;
                String msg = getString(_id);

                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener listener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling stops the lookup and forgets the track. Without a pending
                            // task the cancel does nothing more.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    };

                progressDialog.setOnCancelListener(listener);
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;
    }

    // Set up host-specific options menu items.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar or removed. Refresh is kept only when
        // needRefreshAction is set, and then any recorded spinner request is replayed.
        MenuInflater inflater = getMenuInflater();
        int id = R.menu.audio_list_options_menu;

        inflater.inflate(id, menu);

        MenuItem shareItem;

        if (shareMenuShown) {
            id = R.id.share;
            shareItem = menu.findItem(id);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    id = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(id);
                }
            }
        } else {
            id = R.id.share;
            menu.removeItem(id);
        }

        if (needRefreshAction) {
            id = R.id.refresh;
            refreshMenuItem = menu.findItem(id);

            // Replays a spinner that was asked for before this menu item existed.
            if (progressShowing) {
                showRefreshProgress();
            }
        } else {
            id = R.id.refresh;
            refreshMenuItem = null;
            menu.removeItem(id);
        }

        // The base class gets the inflater, the menu and a false flag, and its answer is returned.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Loads the content ad again into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it cannot post results to a destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        // Dropping the service reference makes later callbacks skip their service work. Unbinding
        // happens in onStop.
        audioService = null;

        super.onDestroy();
    }

    // Handles menu clicks.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true without calling the base class. Anything else falls through to
        // super.
        int id = item.getItemId();
        boolean eventOccurred = false;

        // The shuffle entries pass a null message, so the menu path shows no Toast.
        switch (id) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // This entry shows the no-current-track message.
            case R.id.goto_current_track: {
                String message = getString(R.string.no_current_track);
                Toast toast =
                    Toast.makeText(this, message, Toast.LENGTH_LONG);

                toast.show();
                eventOccurred = true;
                break;
            }

            // Sends the stop action when the service is connected. The item counts as handled
            // either way.
            case R.id.stop: {
                // Ask the audioService to stop playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                }

                eventOccurred = true;
                break;
            }

            // Share text comes from the service when it has a prepared track, otherwise from this
            // list's current item, and if both give nothing, from the app name.
            case R.id.share: {
                String listeningMessage = "";

                // A prepared service supplies its own now-playing text. The no_track placeholder
                // is not shared.
                if (audioService != null && audioService.isPrepared()) {
                    String msg = audioService.getNowPlayingText();

                    if (msg != null && msg.length() > 0) {
                        String dflt = getString(R.string.no_track);

                        if (!msg.equals(dflt)) {
                            String title = getString(R.string.listening_to, msg);

                            listeningMessage = title;
                        }
                    }

                    // The service's current item adds its URL when shouldShareUrl allows it, after
                    // a space if there is already text.
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (listeningMessage.length() > 0) {
                            listeningMessage += " ";
                        }

                        listeningMessage += currentItem.url;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();

                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        listeningMessage = buildNowPlayingText(currentItem);
                    }
                }

                if (listeningMessage.length() == 0) {
                    String appTitle = AppInfo.getAppName(this, listeningToIcon);
                    String title = getString(R.string.listening_to, appTitle);

                    listeningMessage = title;
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningMessage);
                startActivity(shareIntent);

                eventOccurred = true;
                break;
            }

            // The scroll position and player state are saved before the list is replaced by the
            // expansion.
            case R.id.refresh: {  // Fetch a fresh playlist.
                eventOccurred = true;
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // The repeat entries act only once a list exists. Before that they fall through to the
            // base class.
            case R.id.repeat_mode_off: {  // Do not repeat
                // any track in the playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventOccurred = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                // Repeat current track.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventOccurred = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                // Repeat the whole playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventOccurred = true;
                }
                break;
            }

            default: {
                break;
            }
        }

        boolean result;

        if (!eventOccurred) {
            result = super.onOptionsItemSelected(item);
        } else {
            result = true;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause means the list position survives any way of leaving the screen.
        savePlaybackState();
        retainingInstance = false;
    }

    // Sets up track info dialog, based on available track info.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 copies the saved info fields into the inflated view. Dialog 3 starts the
        // lookup.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {  // Show track info.
                // Only an info dialog that is meant to be showing is filled in.
                if (showingTrackInfo && trackInfoView != null) {
                    int nodeId = R.id.title_text;
                    TextView textView = (TextView) trackInfoView.findViewById(nodeId);

                    if (textView != null) {
                        // An empty title shows the "no title" string rather than a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            String title = getString(R.string.track_has_no_title);

                            textView.setText(title);
                        }
                    }

                    // Each section has a heading, a divider line and a text view, which are all
                    // shown with the text or all hidden when it is empty. The same pattern repeats
                    // for album, year, stream status and description.
                    nodeId = R.id.artist_heading;
                    View heading = trackInfoView.findViewById(nodeId);
                    nodeId = R.id.artist_line;
                    View line = trackInfoView.findViewById(nodeId);
                    nodeId = R.id.artist_text;
                    TextView artistText = (TextView) trackInfoView.findViewById(nodeId);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // The album section follows the same show-or-hide rule.
                    nodeId = R.id.album_heading;
                    heading = trackInfoView.findViewById(nodeId);
                    nodeId = R.id.album_line;
                    line = trackInfoView.findViewById(nodeId);
                    nodeId = R.id.album_text;
                    TextView albumText = (TextView) trackInfoView.findViewById(nodeId);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // The year section follows the same show-or-hide rule.
                    nodeId = R.id.year_heading;
                    heading = trackInfoView.findViewById(nodeId);
                    nodeId = R.id.year_line;
                    line = trackInfoView.findViewById(nodeId);
                    nodeId = R.id.year_text;
                    TextView yearText = (TextView) trackInfoView.findViewById(nodeId);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // The stream status block built by showTrackInfo is shown only when it is not
                    // empty.
                    nodeId = R.id.shoutcast_heading;
                    heading = trackInfoView.findViewById(nodeId);
                    nodeId = R.id.shoutcast_line;
                    line = trackInfoView.findViewById(nodeId);
                    nodeId = R.id.shoutcast_text;
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(nodeId);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // The description also restores the saved scroll position.
                    nodeId = R.id.description_heading;
                    heading = trackInfoView.findViewById(nodeId);
                    nodeId = R.id.description_line;
                    line = trackInfoView.findViewById(nodeId);
                    nodeId = R.id.description_text;
                    TextView descText = (TextView) trackInfoView.findViewById(nodeId);

                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            nodeId = R.id.scrollview;
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(nodeId);

                            if (scrollView != null) {
                                Runnable doScroll = new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };

                                // Posting delays the scroll until the view is laid out, because
                                // scrolling an unmeasured ScrollView would stop at the top.
                                scrollView.post(doScroll);
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // The track lookup starts when the "getting info" dialog is prepared. Its result
                // comes back through the track-info helpers, which remove this dialog and show
                // dialog 2.
                final AudioItem trackItem = pendingTrackItem;

                // Without a track there is nothing to look up, and a runnable is posted to the
                // handler instead.
                if (trackItem == null) {
                    // No track to get info about.
                    if (handler != null) {
                        handler.post(new Audio519847$19(this));
                    }
                    break;
                }

                // Live streams query the stream URL, but only when isNewBadHtml reports it differs
                // from lastBadHtml. Otherwise the item is shown with empty metadata.
                if (trackItem.trackType.isLive()) {
                    if (isNewBadHtml(trackItem.url)) {
                        // Keeping the track pending during the lookup lets onSaveInstanceState
                        // store it, so a rotation starts the lookup again.
                        pendingTrackItem = trackItem;

                        Audio519847$16 streamListener = new Audio519847$16(this, trackItem);
                        StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);

                        // The task is stored so the progress dialog's cancel and onDestroy can
                        // stop it.
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                    break;
                }

                // Every non-live track runs a lookup, and its listener gets the track item.
                pendingTrackItem = trackItem;

                Audio519847$17 listener = new Audio519847$17(this, trackItem);

                // Packaged assets are read through a file descriptor, and other tracks are looked
                // up by URL.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);

                    pendingTask = assetTask;

                    try {
                        String url = trackItem.url;
                        String folder = (playlist != null) ? playlist.folder : null;

                        // A non-empty folder is put before the asset name. For example, folder
                        // "sounds" and url "a.mp3" give "sounds/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }

                        // openFd throws FileNotFoundException, an IOException, for a missing asset
                        // or one stored compressed, and the catch below handles both.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure nothing is pending, so a recreation does not retry, and a
                        // runnable given the track is posted instead.
                        pendingTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Audio519847$18(this, trackItem));
                        }
                    }
                } else {
                    MetadataTask metadataTask;

                    // Remote tracks are looked up by URL in a background task.
                    metadataTask = new MetadataTask(listener);
                    pendingTask = metadataTask;
                    metadataTask.execute(new String[]{trackItem.url});
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    // Check the active shuffle and repeat mode menu items.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the saved modes. For example, SHUFFLE ticks
        // shuffle_mode_on and ONE_TRACK ticks repeat_mode_single.
        int id = R.id.shuffle_mode;
        MenuItem shuffleModeItem = menu.findItem(id);

        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Off is the starting choice, and any mode other than SEQUENTIAL counts as shuffle
                // on.
                id = R.id.shuffle_mode_off;

                switch (shuffleMode) {
                    case SEQUENTIAL:     // shuffle off
                        break;
                    default:     // shuffle on
                        id = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem activeItem = shuffleModeMenu.findItem(id);

                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        id = R.id.repeat_mode;

        MenuItem repeatModeItem = menu.findItem(id);

        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Unknown repeat modes leave repeat off ticked.
                id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK: // repeat current track
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS: // repeat all tracks
                        id = R.id.repeat_mode_all;
                        break;
                    default:     // repeat off
                        break;
                }

                MenuItem activeItem = repeatModeMenu.findItem(id);

                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    // Returns from permission request to save the sound to external storage.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // The request code is the sound type set in requestRingtonePermission, and
            // pendingRequestType still holds the row. An empty result means the request was
            // cancelled, so nothing is set.
            case 1: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared for every code, whether it was granted, denied or
        // unrelated.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart. A fixed list stays as built.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio519847_PlaylistManager.getStatus(this);

            // An expanded list is expanded again. A saved one is reloaded if it is not older than
            // 86400000 ms (24 hours). Any other status does nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeInMillisecs = 86400000L;
                startPlaylistLoad(maxAgeInMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state. onPause sets it back to
        // false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // Saves current user-interface state.
    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saves what onCreate restores: the pending lookup, the info dialog fields, the refresh
        // flags and the title.
        super.onSaveInstanceState(state);

        // Remember we were getting track info.
        // Otherwise this gets lost on rotation.
        if (pendingTrackItem != null) {
            // Saved only when set. onCreate reads a missing key as null.
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing. Otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            int id = R.id.scrollview;
            View scrollView = trackInfoView.findViewById(id);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // A spinner that was asked for but not yet shown survives recreation through this flag.
        state.putBoolean("StartProgressWhenActionReady", progressShowing);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    // Called when the activity will start interacting with the user.
    @Override
    protected void onStart() {
        // Binds to the player, registers the three local receivers and refreshes the controls.
        // onStop undoes each step.
        super.onStart();

        // The player type from preferences is read on every start.
        PlayerType type = PodcastPreferences.getPlayerType(this);

        playerType = type;

        // Bind to the audio service unless already bound or binding.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart before the connection
            // does not bind again.
            serviceBinding = true;
            String action = "com.melbetor.ringtones_2019.audio.action.START";
            Intent svcIntent;

            svcIntent = new Intent(action, null, this, AudioService.class);
            // Player type 0 is also what playTrackAt and onClick send.
            svcIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, playerConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filt;

        // Handle playback state changes.
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null. onStop unregisters and
            // nulls it, so there is one registration per start.
            String action = "com.melbetor.ringtones_2019.broadcast.STATE_CHANGED";
            filt = new IntentFilter(action);

            action = "com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filt.addAction(action);

            action = "com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED";
            filt.addAction(action);

            action = "com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED";
            filt.addAction(action);

            action = "com.melbetor.ringtones_2019.broadcast.ERROR";
            filt.addAction(action);

            String category = Intent.CATEGORY_DEFAULT;
            filt.addCategory(category);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filt);
            }
        }

        // Handle results of setting a ringtone.
        if (setRingtoneReceiver == null) {
            String action = "com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET";
            filt = new IntentFilter(action);

            action = "com.melbetor.ringtones_2019.SetRingtoneService.ERROR";
            filt.addAction(action);

            String category = Intent.CATEGORY_DEFAULT;
            filt.addCategory(category);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filt);
            }
        }

        // Playlist manager.
        if (playlistManagerReceiver == null) {
            // Receives load, save, expand and error results for this screen's playlist.
            String action = "com.melbetor.ringtones_2019.Audio519847.PlaylistManager.broadcast.PLAYLIST_LOADED";
            filt = new IntentFilter(action);

            action = "com.melbetor.ringtones_2019.Audio519847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filt.addAction(action);

            action = "com.melbetor.ringtones_2019.Audio519847.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filt.addAction(action);

            action = "com.melbetor.ringtones_2019.Audio519847.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filt.addAction(action);

            action = "com.melbetor.ringtones_2019.Audio519847.PlaylistManager.broadcast.ERROR";
            filt.addAction(action);

            String category = Intent.CATEGORY_DEFAULT;
            filt.addCategory(category);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filt);
            }
        }

        // The controls are drawn at once with whatever the service state is. The connection
        // callback redraws them when the bind completes.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio519847_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancels a running cache pass so it cannot touch the screen after stop.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds even while the bind is still in progress, and clears both flags so the next
        // onStart binds again.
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

        // Nulling seekBar stops progressUpdater at its next tick. Nulling the title view makes the
        // next update look it up again.
        trackTitleView = null;
        seekBar = null;
        stopTimeBlink();
        // stopTimeBlink does nothing before currentTimeView has been found, so the blinker is
        // stopped here directly as well.
        timeBlinker.stop();
        // Also drops any pending spinner request.
        hideRefreshProgress();
    }

    // Called when the toolbar colors are known.
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int controlColor) {
        // A primary color of -1 leaves the controls background as it is. The control color is
        // always passed on, and there -1 means use the theme.
        int color;

        color = primaryColor;

        if (color != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        color = controlColor;

        applyThemeColors(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as this activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // A color of -1 means: take it from the toolbar theme.
    private void applyThemeColors(int color) {
        // normalColor comes from the toolbar theme's primary color when the argument is -1,
        // otherwise from the argument itself. A theme id of 0 leaves normalColor as it was.
        if (color == -1) {
            int themeId;
            int attrId = R.attr.toolbar_theme;

            themeId = ThemeUtils.resolveResourceId(this, attrId);

            if (themeId != 0) {
                Context styleId = ThemeUtils.resolveTheme(this, themeId);

                color = ThemeUtils.getPrimaryColor(styleId);
                normalColor = color;
            }
        } else {
            normalColor = color;
        }

        // accentColor starts equal to normalColor and is replaced by the theme's secondary color
        // when a theme resolves, with normalColor passed as its fallback.
        accentColor = normalColor;

        int themeId;
        int attrId = R.attr.toolbar_theme;

        themeId = ThemeUtils.resolveResourceId(this, attrId);

        if (themeId != 0) {
            Context styleId = ThemeUtils.resolveTheme(this, themeId);

            accentColor = ThemeUtils.getSecondaryColor(styleId, normalColor);
        }

        // Buttons, title and times use normalColor, and the shuffle and repeat indicators use
        // accentColor, matching the off states in the indicator methods.
        ImageView pv;

        pv = (ImageView) findViewById(R.id.play);

        if (pv != null) {
            pv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        pv = (ImageView) findViewById(R.id.pause);

        if (pv != null) {
            pv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        pv = (ImageView) findViewById(R.id.prev);

        if (pv != null) {
            pv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        pv = (ImageView) findViewById(R.id.next);

        if (pv != null) {
            pv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        pv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (pv != null) {
            pv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        pv = (ImageView) findViewById(R.id.indicator_repeat);

        if (pv != null) {
            pv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(normalColor);
        }
    }

    // Called to handle SetRingtoneService broadcasts.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the two result broadcasts of SetRingtoneService. Only the
         * action is compared.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melbetor.ringtones_2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Called to handle PlaylistManager broadcasts.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * A loaded or expanded list replaces this screen's list, and a failed load starts an
         * expansion instead.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melbetor.ringtones_2019.Audio519847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the list field is replaced, so it compares the service's
                // list with the old one. It is true when the service has no list or plays the old
                // one, and false when there is no service.
                boolean servicePlayingOldList =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is taken from the manager's static hand-off.
                Playlist newPlaylist = Audio519847_PlaylistManager.getLoadedPlaylist();

                // A null hand-off leaves the current list, the view and the service unchanged.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track into the new list
                    // before the view is refreshed, so the right row is highlighted.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is written back through the manager.
                    savePlaylist();

                    // A service that was playing the old list, or none, is moved to the new
                    // instance and starts its next track from the beginning.
                    if (servicePlayingOldList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    // If paused, start the time blink.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.melbetor.ringtones_2019.Audio519847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved list is rebuilt by expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.melbetor.ringtones_2019.Audio519847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same steps as a load, except that no save is started and
                // the spinner is hidden at the end.
                boolean servicePlayingOldList =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio519847_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlayingOldList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the hand-off was null.
                hideRefreshProgress();
            } else if ("com.melbetor.ringtones_2019.Audio519847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melbetor.ringtones_2019.Audio519847.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name, and without it the error is ignored.
                String name = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS");

                if (name != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);

                    switch (status) {
                        // Only an expansion error changes the screen, by stopping the spinner.
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            // These errors are handled silently.
                            break;
                    }
                }
            }
        }
    }

    // Synchronizes the playlist we're showing with the one
    // the AudioService is playing, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        // If the service has no list, it simply receives the new one below.
        Playlist audioServicePlaylist = audioService.getPlaylist();

        if (audioServicePlaylist != null) {
            // Playlist.prepareComparison() runs before the matches check, and that order is kept
            // here.
            Playlist.prepareComparison();

            // At both call sites the list field already holds the new list, so this asks whether
            // the service's list matches it.
            if (!audioServicePlaylist.matches(playlist)) {
                // A service playing a different playlist keeps it, and the method returns without
                // handing anything over.
                if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // The service's current index is trusted only if the item there is still the
                // service's current item.
                int currentIndex = audioServicePlaylist.getCurrentIndex();

                // Otherwise the current item is looked up in the new list, first as an item and
                // then by its URL. For example, if an item was edited but kept its URL, the second
                // lookup still finds its row.
                if (currentIndex == -1 || !AudioItem.areSame(
                            audioServicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                    AudioItem audioServiceTrack = audioService.getCurrentItem();

                    if (audioServiceTrack != null) {
                        currentIndex = newPlaylist.indexOf(audioServiceTrack);

                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOf(audioServiceTrack.url);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                // An index that is not valid in the new list leaves its current track unchanged.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // The new list takes the service's playback state, so play and pause icons stay right.
            newPlaylist.playbackState = audioService.getState();
        }

        // The new list is handed to the service, and its next track starts from the beginning.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    // A broadcast receiver to handle the state of the
    // audio playing in the background service.
    //
    // This class has to be public to be created at runtime.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this screen's list, so another
         * list's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.melbetor.ringtones_2019.extra.STATE");

                intent.getIntExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);

                // The state name must be present and valid. valueOf throws for a null or unknown
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the time to zero.
                    case Preparing: {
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
                    }
                    // A stop resets the bar and blanks the title, unless the title already shows
                    // the no_track text.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        String s = getString(R.string.no_track);

                        // For example, a title of "Song" becomes "", while the no_track text
                        // itself is kept.
                        if (statusText != null && !statusText.equals(s)) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updatePlayerControls sets the duration and restarts the once-a-second
                    // updater for the new playback.
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // A pause shows the play button and blinks the frozen time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the list, so row icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek reported by the service moves the bar and the time text at once, without
                // waiting for the next tick.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melbetor.ringtones_2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newMessage =
                intent.getStringExtra("com.melbetor.ringtones_2019.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. A stopped player blanks any other title
                // instead of showing the new text.
                if (newMessage == null || newMessage.length() == 0) {
                    newMessage = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Stopped) {
                        String mine = getString(R.string.no_track);

                        if (statusText != null && !statusText.equals(mine)) {
                            newMessage = "";
                        }
                    }
                }

                setTrackTitle(newMessage);
            } else if ("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melbetor.ringtones_2019.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves it as it is.
                String newMessage =
                intent.getStringExtra("com.melbetor.ringtones_2019.extra.ERROR_MESSAGE");

                if (newMessage != null) {
                    setTrackTitle(newMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Updates the current time and playback progress.
    // Called when the track changes or is re-displayed.
    private void updatePlayerControls() {
        // The seek bar is looked up again on every call, because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Live controls are shown only while the service plays this list. Otherwise everything
            // is reset to the no-track state.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Duration and position are read only from a prepared player. An unprepared one
                // shows progress 0.
                if (audioService.isPrepared()) {
                    // Total time.
                    int total = audioService.getDuration();

                    // The bar's maximum is the track length, so positions from getCurrentPosition
                    // map straight onto it.
                    seekBar.setMax(total);

                    // A title view that was cleared (by playTrackAt or onStop) always gets the
                    // service's text. Otherwise the title changes only if it is empty or no_track,
                    // so an error message shown there is kept.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // If we're playing the list,
                        // show the service's current track title.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Current time.
                    int posn = audioService.getCurrentPosition();
                    String time;

                    // A position of -1 means none is available, and "0:00" is shown.
                    if (posn != -1) {
                        seekBar.setProgress(posn);
                        time = TimeFormatter.format(posn);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);

                    // The duration is read again for the total time text, with "0:00" when it is
                    // -1.
                    posn = audioService.getDuration();

                    if (posn != -1) {
                        time = TimeFormatter.format(posn);
                    } else {
                        time = "0:00";
                    }

                    setTotalTimeText(time);

                    // If this track is playing, continue updating
                    // the UI every second.
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater only while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set by the updater or the receiver
                        // has fromUser false and does not loop back into the player.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // isPlaying decides between play and pause, and updatePlayPauseButtons checks the
                // list again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing this list: the bar is disabled and zeroed, times read "0:00", the
                // title shows no_track and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                String msg = getString(R.string.no_track);

                setTrackTitle(msg);
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list is handed over through the manager's static field before the SAVE intent is sent,
     * so the service finds it when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519847.PlaylistManager.action.SAVE",
                        null, this, Audio519847_PlaylistManager.class);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519847_playlist.json");

        Audio519847_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Moves the seek bar and the current time back to the start.
    private void resetSeekBar() {
        // The seek bar may have been nulled by onStop, so it is looked up again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    // Starts the blinking of the current time.
    private void startTimeBlink() {
        // The blinker toggles the time on each tick until stopTimeBlink.
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    // Stops the blinking of the current time and shows it.
    private void stopTimeBlink() {
        // The time is made visible again when the blink stops, so a pause that ended on an off
        // tick does not leave it hidden.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Respond to button clicks for all the buttons that start in this activity.
    @Override
    public void onClick(View v) {
        // Each control id selects one action, and unknown ids do nothing.
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's list to the service and plays its current index,
                // replacing anything else that was playing.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                // Without a list, track 0 is requested.
                int track = (playlist != null ? playlist.getCurrentIndex() : 0);

                intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", track);
                intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next) {
            // Next and previous go to the service while it plays this list. Otherwise they only
            // move the current row in this list and redraw it.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moving the current row locally changes which track a later play starts from.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast toast;

                toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast toast;

                toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows the matching
            // Toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                int toastMsg = R.string.audio_shuffle_is_on;

                setShuffleMode(mode, getString(toastMsg));
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                int toastMsg = R.string.audio_shuffle_is_off;

                setShuffleMode(mode, getString(toastMsg));
            }
        } else if (id == R.id.indicator_repeat) {
            int toastMsg;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each press cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // with a Toast for the new mode.
            switch (repeatMode) {
                case OFF: {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

                    toastMsg = R.string.repeating_current_song;
                    setRepeatMode(mode, getString(toastMsg));
                    break;
                }
                case ONE_TRACK: {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

                    toastMsg = R.string.repeating_all_songs;
                    setRepeatMode(mode, getString(toastMsg));
                    break;
                }
                case ALL_TRACKS: {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                    toastMsg = R.string.repeat_is_off;
                    setRepeatMode(mode, getString(toastMsg));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
