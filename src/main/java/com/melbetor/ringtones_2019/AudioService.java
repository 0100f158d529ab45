package com.melbetor.ringtones_2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks: assets (relative to the playlist folder) and URLs, with MediaPlayer.
 * Activities bind it, give it their playlist with setPlaylist and drive it with the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS start intents; it answers with local broadcasts. The getters are also
 * called from background threads, so the state they report is kept in volatile fields, which are
 * set before each broadcast. While a track is loaded the service runs in the foreground, with a
 * notification that reopens the playlist's own screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.melbetor.ringtones_2019.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String BROADCAST_PREFIX = "com.melbetor.ringtones_2019.broadcast.";
    private static final String EXTRA_PREFIX = "com.melbetor.ringtones_2019.extra.";

    private static final String CHANNEL_ID = "audio_playback";
    // Any id but R.id.audio_download_notification, which AudioCacheService uses.
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static hooks the playlist managers call. */
    private static volatile AudioService instance;

    /** ms to seek to once the next track is prepared, if autoResume is set; then reset to 0. */
    public volatile int startPosition;
    private volatile boolean autoResume;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean prepared;
    private volatile int duration = -1;
    private volatile String nowPlayingText = "";
    private volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    // A PLAY that waits for its playlist to be loaded by a PlaylistManager.
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver pendingLoadReceiver;

    /*
     * Hooks called by the PlaylistManagers on their worker threads
     */

    /**
     * A manager has loaded a fresh playlist. If a PLAY waits for this playlist, it is taken and
     * the waiting track is played, on the main thread. Any other playlist is ignored: activities
     * give theirs through setPlaylist.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.pendingLoadReceiver != null && isPlaylist(playlist, service.pendingPlaylistId)) {
                        int index = service.pendingIndex;
                        service.clearPendingLoad();
                        service.setPlaylist(playlist);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * A manager has expanded a playlist; basePlaylist is the one before expansion. Nothing is
     * done here: the screen playing that playlist gives the expanded one through setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist basePlaylist) {
    }

    /** True when id names the playlist, by its storage key or by its owner's class name. */
    private static boolean isPlaylist(Playlist p, String id) {
        return id != null && (id.equals(p.id) || id.equals(p.ownerClassName));
    }

    /*
     * What the screens read and set
     */

    /** The playlist given by setPlaylist, or null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist without starting playback, taking its repeat mode. */
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (p != null) {
            repeatMode = p.repeatMode;
        }
    }

    /** The track being played, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True when idle, as on a fresh service. */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the player holds a prepared track, so that getDuration is meaningful. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True when the track is played from a network URL. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && !item.isAsset();
    }

    /** The current track's title, without its URL. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track's length in ms, or -1 when unknown (not prepared, or a live stream). */
    public int getDuration() {
        return prepared ? duration : -1;
    }

    /** The playback position in ms, or -1 when there is none. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Seeks the prepared track; before that, the position is kept for the next track. */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        } else {
            startPosition = ms;
        }
    }

    /** Whether the next prepared track starts at startPosition rather than at 0. */
    public void setAutoResume(boolean b) {
        autoResume = b;
    }

    /** The repeat mode used at the end of a track; it is also set on the playlist. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /** The shuffle mode of the playlist, or SEQUENTIAL without one. */
    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    /*
     * Lifecycle
     */

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            chan.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(chan);
        }
        instance = this;
    }

    /** Activities bind with the START or the PLAY intent; the intent is not acted on here. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            Playlist p = playlist;
            if (loadIntent == null || (p != null && isPlaylist(p, playlistId))) {
                play(index);
            } else {
                loadAndPlay(loadIntent, playlistId, index,
                        intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX"),
                        intent.getStringExtra(EXTRA_PREFIX + "TITLE"));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            Playlist p = playlist;
            if (p != null && p.size() > 0) {
                if (ACTION_NEXT.equals(action)) {
                    p.next(Playlist.AdvanceReason.MANUAL);
                } else {
                    p.previous();
                }
                startTrack(p.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        clearPendingLoad();
        releasePlayer();
        super.onDestroy();
    }

    /*
     * Playback
     */

    /**
     * Plays the track at index; below 0, the playlist's current track, or the first. The current
     * prepared track is resumed when paused and left alone when playing.
     */
    private void play(int index) {
        Playlist p = playlist;
        if (p == null || p.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
        }
        if (prepared && p.isCurrentIndex(index) && AudioItem.areSame(p.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /** Loads the track at index from its start and plays it once prepared. */
    private void startTrack(int index) {
        Playlist p = playlist;
        AudioItem item = p.getItem(index);
        if (item == null) {
            fail(getString(R.string.error_track_not_found));
            return;
        }
        releasePlayer();
        p.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = "".equals(p.folder) ? item.url : p.folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_track_not_found));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        duration = currentItem.trackType.isLive() ? -1 : mp.getDuration();
        if (autoResume && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** ONE_TRACK plays the track again; otherwise the next one, stopping after the last unless ALL_TRACKS. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            mp.start();
            return;
        }
        if (p != null) {
            int index = p.getCurrentIndex();
            p.next(Playlist.AdvanceReason.MANUAL);
            if (repeatMode == Playlist.RepeatMode.ALL_TRACKS || p.getCurrentIndex() != index) {
                startTrack(p.getCurrentIndex());
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_track_not_found));
        return true;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /** Reports the error, then stops. */
    private void fail(String message) {
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
        stop();
    }

    private void releasePlayer() {
        prepared = false;
        duration = -1;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Sets the state, broadcasts it and shows it in the notification. */
    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
        if (newState != PlaybackState.Stopped) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcastNowPlayingText() {
        Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(text);
    }

    /** A local broadcast with no data, which the screens' filters (with CATEGORY_DEFAULT) match. */
    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The notification opens the playlist's own screen, or the launcher screen without one. */
    private Notification buildNotification() {
        Playlist p = playlist;
        Intent intent;
        if (p != null && p.ownerClassName != null) {
            intent = new Intent().setClassName(this, p.ownerClassName);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    /*
     * PLAY of a playlist that must first be loaded (download and play)
     */

    /**
     * Remembers the request, shows its title and asks the manager to load the playlist; the
     * manager then calls onPlaylistLoaded, or broadcasts under its prefix that loading failed.
     */
    private void loadAndPlay(PendingIntent loadIntent, String playlistId, int index, String managerPrefix, String title) {
        clearPendingLoad();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        if (title != null) {
            nowPlayingText = title;
            broadcastNowPlayingText();
        }
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pendingLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                clearPendingLoad();
                fail(getString(R.string.error_no_playlist));
            }
        };
        broadcastManager.registerReceiver(pendingLoadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingLoad();
            fail(getString(R.string.error_no_playlist));
        }
    }

    private void clearPendingLoad() {
        if (pendingLoadReceiver != null) {
            broadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
        pendingPlaylistId = null;
    }
}
