/*
 * Drives AudioService the way the screens do: each test starts it with PLAY, PAUSE, NEXT, PREV or
 * STOP intents through a Robolectric service controller, then runs the main looper so queued work
 * completes. A local broadcast receiver registered in setUp turns each broadcast into a short
 * string in events. Tests can then compare the exact sequence of state, text, track and error
 * reports. The media player shadow gives every source a one-second length, so finishTrack ends a
 * track by advancing the looper clock. The last test also runs the playlist manager's load step by
 * hand, following a PLAY request that carries a load intent.
 */
package com.melbetor.ringtones_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefixes for start actions, broadcast actions and extras; the receiver strips B from each
     * action name, so events hold only the short suffix.
     */
    private static final String A = "com.melbetor.ringtones_2019.audio.action.";
    private static final String B = "com.melbetor.ringtones_2019.broadcast.";
    private static final String X = "com.melbetor.ringtones_2019.extra.";

    /**
     * Filled by the receiver in the order broadcasts arrive; tests compare its toString, so both
     * order and repeats matter.
     */
    private final List<String> events = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source is a 1 s track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public MediaInfo get(DataSource source) {
                // MediaInfo(1000, 0) means a 1000 ms duration with no preparation delay;
                // getDuration is expected to report this 1000, and finishTrack waits just past it.
                return new MediaInfo(1000, 0);
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        // Registered as the screens do: these actions, CATEGORY_DEFAULT.
        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        filter.addAction(B + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(B + "POSITION_CHANGED");
        filter.addAction(B + "TRACK_CHANGED");
        filter.addAction(B + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the broadcast prefix, so an action of B + "STATE_CHANGED" is logged as
                // STATE_CHANGED.
                String name = intent.getAction().substring(B.length());
                // Takes the first extra present, in the order state, now-playing text, error
                // message; with none of them extra is null and the event is the bare name, as for
                // TRACK_CHANGED.
                String extra = intent.hasExtra(X + "STATE") ? intent.getStringExtra(X + "STATE")
                        : intent.hasExtra(X + "NOW_PLAYING_TEXT") ? intent.getStringExtra(X + "NOW_PLAYING_TEXT")
                        : intent.getStringExtra(X + "ERROR_MESSAGE");
                // Example: a state broadcast whose STATE extra is Playing is logged as
                // "STATE_CHANGED:Playing".
                events.add(extra != null ? name + ":" + extra : name);
            }
        }, filter);
        // create() runs only onCreate; each test then sends its start commands through send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Three asset tracks, titled Tone 1 to Tone 3 by position.
        playlist = playlist("tone1.wav", "tone2.wav", "tone3.wav");
    }

    /**
     * Builds a playlist of asset tracks titled "Tone 1", "Tone 2" and so on by position; the
     * titles array is passed as both the titles and the descriptions argument.
     */
    private static Playlist playlist(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Tone " + (i + 1);
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio519827/playlist_959208_828914_519827", null);
        // The owner class name is the component the notification test expects the content intent
        // to open.
        expander.ownerClassName = "com.melbetor.ringtones_2019.Audio519827";
        return expander.expand(files, titles, titles, types).build();
    }

    /** Starts the service with an intent as the screens do, then runs the main looper. */
    private void send(Intent intent) {
        // Addresses the intent to AudioService explicitly; startCommand passes flags 0 and start
        // id 1 on every call.
        intent.setClass(RuntimeEnvironment.getApplication(), AudioService.class);
        controller.withIntent(intent).startCommand(0, 1);
        // Idling the main looper lets posted work, such as preparation callbacks and local
        // broadcasts, run before the test checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        service.setPlaylist(playlist);
        // Set together with the playlist before every PLAY request, so each call starts from the
        // same setup.
        service.startPosition = 0;
        // The PLAY action comes from the service itself, and the track index travels as the
        // TRACK_INDEX extra.
        send(new Intent(service.getPlayAction()).putExtra(X + "TRACK_INDEX", index));
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // 1100 ms is the 1000 ms track length plus a 100 ms margin, so the track's completion runs
        // within this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsAnAssetTrackAndTellsTheScreens() {
        assertTrue(service.isStopped());
        // Index 1 is the second track, so the checks below expect "Tone 2".
        play(1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.isPrepared());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals("Tone 2", service.getNowPlayingText());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        // Preparing comes first, then the text and track changes, and Playing only once
        // preparation is done.
        assertEquals("[STATE_CHANGED:Preparing, NOW_PLAYING_TEXT_CHANGED:Tone 2, TRACK_CHANGED, STATE_CHANGED:Playing]",
                events.toString());

        // The notification reopens the playlist's own screen, marked as opened from it.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The saved intent of the notification's PendingIntent names the playlist's ownerClassName
        // as its component.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.melbetor.ringtones_2019.Audio519827", opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesResumesStopsAndMovesBetweenTracks() {
        play(0);
        send(new Intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        // PLAY of the paused track resumes it without preparing it again.
        events.clear();
        play(0);
        // Only one event: no Preparing, text or track change, so the player was not prepared
        // again.
        assertEquals("[STATE_CHANGED:Playing]", events.toString());

        send(new Intent(service.getNextAction()));
        assertEquals("Tone 2", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // PREV from index 1 returns to index 0.
        send(new Intent(service.getPrevAction()));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        send(new Intent(service.getStopAction()));
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // After STOP the position reads -1 and the foreground notification is gone.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        // OFF: on to the next track, and stop after the last.
        play(0);
        // With repeat OFF, the end of track 0 moves to index 1 and keeps playing.
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        play(2);
        // Ending the last of the three tracks with repeat OFF stops the service.
        finishTrack();
        assertTrue(service.isStopped());

        // ONE_TRACK: the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS: after the last comes the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is the last of three, so ALL_TRACKS wraps to 0.
        play(2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aMissingAssetEndsInError() {
        // A single track whose asset file does not exist.
        playlist = playlist("missing.wav");
        play(0);

        assertTrue(service.isStopped());
        // The error event carries the service's error_track_not_found string, and the last event
        // is the switch to Stopped.
        assertTrue(events.contains("ERROR:" + service.getString(R.string.error_track_not_found)));
        assertEquals("STATE_CHANGED:Stopped", events.get(events.size() - 1));
    }

    @Test
    public void playWithALoadIntentLoadsThePlaylistThroughItsManager() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Saved with current index 0, while the request below asks for index 2; the assertions
        // check that the loaded playlist ends at 2.
        playlist.setCurrentIndex(0);
        // This file name must match the one the load intent in sendDownloadAndPlay names.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio519827_playlist.json");

        // Menu 11 "download and play": the PLAY intent the cache service fires after the download.
        sendDownloadAndPlay(2);
        // The now-playing text comes from the TITLE extra before the playlist has been loaded.
        assertEquals("Tone 3", service.getNowPlayingText());
        // By now the service has started the manager's LOAD; running it delivers the loaded
        // playlist back to the service.
        runManager();
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone 3", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // A playlist the manager cannot load ends the request in an error.
        send(new Intent(service.getStopAction()));
        // Deleting the file and clearing the playlist leaves the manager nothing to load.
        context.deleteFile("Audio519827_playlist.json");
        service.setPlaylist(null);
        events.clear();
        sendDownloadAndPlay(1);
        runManager();
        assertTrue(service.isStopped());
        assertTrue(events.contains("ERROR:" + service.getString(R.string.error_no_playlist)));
    }

    /**
     * Builds the PLAY intent with the extras a download hands over: the track index, player type
     * 0, the playlist id taken from ownerClassName, the manager's action prefix, the track title,
     * and a PendingIntent that starts the manager's LOAD for the saved file.
     */
    private void sendDownloadAndPlay(int index) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(A + "PLAY");
        intent.putExtra(X + "TRACK_INDEX", index);
        intent.putExtra(X + "PLAYER_TYPE", 0);
        intent.putExtra(X + "PLAYLIST_ID", playlist.ownerClassName);
        intent.putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio519827_PlaylistManager.getActionPrefix());
        intent.putExtra(X + "TITLE", playlist.getItem(index).title);
        Intent load = Audio519827_PlaylistManager.loadIntent(context, "Audio519827_playlist.json");
        // The index doubles as the PendingIntent request code, so requests for different tracks
        // give distinct PendingIntents.
        intent.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, index, load, 0));
        send(intent);
    }

    /** Runs the load the service asked the manager for. */
    private void runManager() {
        // Takes the next service the application was asked to start and requires it to be the
        // manager's LOAD.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Audio519827_PlaylistManager.ACTION_LOAD, load.getAction());
        // handleIntent runs onHandleIntent on the calling thread; idling afterwards delivers the
        // manager's broadcasts to the service.
        Robolectric.buildIntentService(Audio519827_PlaylistManager.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
