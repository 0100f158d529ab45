/*
 * Tests the playlist manager services' SAVE, LOAD, EXPAND and CANCEL requests and reads the local
 * broadcasts each request sends. One receiver listens for the five result broadcasts of three
 * managers, and broadcasts() condenses them into "NAME value" strings after running the main
 * looper. The current playlist is held statically on each manager class, so listen resets the
 * Audio519828 one before every test, and tests set it before a SAVE or EXPAND. The status read
 * back with readStatus, and the file in the app's private storage, confirm what each request left
 * behind.
 */
package com.melbetor.ringtones_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The managers run as Android runs them: created by the service controller, CANCEL through
 * onStartCommand, the other requests through onHandleIntent (the worker thread's call), and the
 * results caught as local broadcasts. The logic is the same in all twenty; 28M carries the main
 * paths, 45M and 50M their mended lines.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The request extras and the broadcasts' STATUS and PLAYLIST_ID keys share this prefix across
     * managers.
     */
    private static final String EXTRA = "com.melbetor.ringtones_2019.PlaylistManager.extra.";
    /**
     * The playlist id that seed() gives; loaded broadcasts and getCurrentPlaylist().id are checked
     * against it.
     */
    private static final String KEY = "Audio519828/playlist_959208_828914_519828";
    private static final String FILE = "Audio519828_playlist.json";
    /**
     * One day in milliseconds, used as a load's maximum age.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Each screen's manager has its own action prefix, so the filter lists every combination:
        // 3 screens times 5 results gives 15 actions.
        for (String screen : new String[] {"519828", "519845", "519850"}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.melbetor.ringtones_2019.Audio" + screen
                        + ".PlaylistManager.broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Static state outlives a test, so it is cleared first; only the Audio519828 manager is
        // reset here, and the others are set inside the tests that use them.
        Audio519828_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Builds a request for one screen's manager; for example, screen 519828 and action LOAD give
     * an action ending in Audio519828.PlaylistManager.action.LOAD, with the file name as an extra.
     */
    private static Intent request(String screen, String action, String filename) {
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio" + screen
                + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** The broadcasts sent since the last call, as "NAME STATUS-or-PLAYLIST_ID". */
    private List<String> broadcasts() {
        // Idling first delivers broadcasts still queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            // The last dot-separated segment is the short result name, such as PLAYLIST_LOADED.
            String name = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            String status = i.getStringExtra(EXTRA + "STATUS");
            // STATUS takes precedence over PLAYLIST_ID; a broadcast with neither shows as "null",
            // as PLAYLIST_SAVED does.
            names.add(name + " " + (status != null ? status : i.getStringExtra(EXTRA + "PLAYLIST_ID")));
        }
        // Cleared so that each call returns only what arrived since the previous one.
        received.clear();
        return names;
    }

    private Audio519828_PlaylistManager manager28() {
        // create() runs onCreate without any start command, so requests go straight to
        // onHandleIntent.
        return Robolectric.buildService(Audio519828_PlaylistManager.class).create().get();
    }

    private static Playlist seed() {
        // A playlist with no tracks that carries only the id, source, modes and owner set below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "com.melbetor.ringtones_2019.Audio519828";
        return expander.build();
    }

    @Test
    public void savesThenLoadsAFreshAStaleAndAMissingFile() throws Exception {
        Audio519828_PlaylistManager manager = manager28();
        Playlist playlist = seed();
        Audio519828_PlaylistManager.setCurrentPlaylist(playlist);
        // SAVE writes the current playlist to FILE.
        manager.onHandleIntent(request("519828", "SAVE", FILE));
        assertEquals("[PLAYLIST_SAVED null]", broadcasts().toString());
        assertEquals(PlaylistStatus.SAVED, Audio519828_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());

        Audio519828_PlaylistManager.setCurrentPlaylist(null);
        Intent load = request("519828", "LOAD", FILE);
        // MAX_AGE_MILLISECS limits how old the file's timestamp may be for the load to succeed.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
        manager.onHandleIntent(load);
        assertEquals("[PLAYLIST_LOADED " + KEY + "]", broadcasts().toString());
        assertEquals(PlaylistStatus.FRESH, Audio519828_PlaylistManager.readStatus(app));
        // A successful load replaces the manager's current playlist.
        assertEquals(KEY, Audio519828_PlaylistManager.getCurrentPlaylist().id);

        // The same file stamped a day and an hour ago is too old for a one-day limit.
        Path file = app.getFileStreamPath(FILE).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
        // Sets the timestamp to one day and one hour ago; with DAY as the limit, the file is
        // 3600000 ms too old.
        json.put("timestamp", System.currentTimeMillis() - DAY - 3600000L);
        Files.write(file, json.toString().getBytes("UTF-8"));
        Audio519828_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(load);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", broadcasts().toString());
        // A stale file leaves the current playlist untouched.
        assertSame(playlist, Audio519828_PlaylistManager.getCurrentPlaylist());

        // A file name with no file behind it reports NOT_FOUND through PLAYLIST_NOT_LOADED, not an
        // ERROR broadcast.
        manager.onHandleIntent(request("519828", "LOAD", "none.json"));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", broadcasts().toString());
    }

    @Test
    public void expandsTheSeedFromTheResourceArraysAndSavesIt() {
        Audio519828_PlaylistManager manager = manager28();
        Playlist seed = seed();
        Audio519828_PlaylistManager.setCurrentPlaylist(seed);
        Intent expand = request("519828", "EXPAND", FILE);
        // The four resource array ids tell the manager where the track files, titles, descriptions
        // and types are.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio519828_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio519828_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio519828_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio519828_track_types);
        // SAVE_AFTER_EXPANDING makes one request send both PLAYLIST_EXPANDED and PLAYLIST_SAVED,
        // in that order.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(expand);

        assertEquals("[PLAYLIST_EXPANDED " + KEY + ", PLAYLIST_SAVED null]", broadcasts().toString());
        assertEquals(PlaylistStatus.SAVED, Audio519828_PlaylistManager.readStatus(app));
        // Tones 1 and 2, then the two entries of tones.m3u.
        Playlist expanded = Audio519828_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("tone2.wav", expanded.getItem(3).url);
        // Expansion keeps the seed's owner class, and the save and reload below must keep it as
        // well.
        assertEquals(seed.ownerClassName, expanded.ownerClassName);

        // The saved file holds the expanded tracks.
        Audio519828_PlaylistManager.setCurrentPlaylist(null);
        // The manager's own load intent, run directly against the file just saved.
        manager.onHandleIntent(Audio519828_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("[PLAYLIST_LOADED " + KEY + "]", broadcasts().toString());
        assertEquals(4, Audio519828_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(seed.ownerClassName, Audio519828_PlaylistManager.getCurrentPlaylist().ownerClassName);
    }

    @Test
    public void aCancelEndsTheRunningLoadAndBadRequestsAreErrors() throws Exception {
        // The Audio519850 manager's current playlist is not reset by listen, so it is set here.
        Audio519850_PlaylistManager.setCurrentPlaylist(seed());
        ServiceController<Audio519850_PlaylistManager> controller =
                Robolectric.buildService(Audio519850_PlaylistManager.class).create();
        Audio519850_PlaylistManager manager = controller.get();
        manager.onHandleIntent(request("519850", "SAVE", "Audio519850_playlist.json"));
        assertEquals("[PLAYLIST_SAVED null]", broadcasts().toString());

        // CANCEL arrives on the main thread while the load is under way: the load's result is
        // dropped and reported as cancelled.
        Audio519850_PlaylistManager.setCurrentPlaylist(null);
        // CANCEL goes through startCommand before the LOAD reaches onHandleIntent; the load then
        // reports CANCELLED_LOADING and sets no playlist.
        controller.withIntent(request("519850", "CANCEL", null)).startCommand(0, 1);
        manager.onHandleIntent(request("519850", "LOAD", "Audio519850_playlist.json"));
        assertEquals("[ERROR CANCELLED_LOADING]", broadcasts().toString());
        assertNull(Audio519850_PlaylistManager.getCurrentPlaylist());
        // An expand after the cancel is reported once, as cancelled.
        Audio519850_PlaylistManager.setCurrentPlaylist(seed());
        manager.onHandleIntent(request("519850", "EXPAND", "Audio519850_playlist.json"));
        assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts().toString());

        // A fresh instance: nothing to expand, nothing to save, and no file name.
        Audio519828_PlaylistManager fresh = manager28();
        fresh.onHandleIntent(request("519828", "EXPAND", FILE));
        fresh.onHandleIntent(request("519828", "SAVE", FILE));
        // An empty file name gives an ERROR broadcast with ERROR_LOADING, unlike a name with no
        // file, which gives PLAYLIST_NOT_LOADED NOT_FOUND.
        fresh.onHandleIntent(request("519828", "LOAD", ""));
        assertEquals("[ERROR ERROR_EXPANDING, ERROR ERROR_SAVING, ERROR ERROR_LOADING]",
                broadcasts().toString());
    }

    @Test
    public void anInvalidFileIsNotLoadedAndIsALoadingError() throws Exception {
        for (String screen : new String[] {"519845", "519850"}) {
            // Mode 0 is MODE_PRIVATE; the content written is text that is not a playlist.
            FileOutputStream out = app.openFileOutput("Audio" + screen + "_playlist.json", 0);
            out.write("not a playlist".getBytes("UTF-8"));
            out.close();
        }
        Robolectric.buildService(Audio519845_PlaylistManager.class).create().get()
                .onHandleIntent(request("519845", "LOAD", "Audio519845_playlist.json"));
        Robolectric.buildService(Audio519850_PlaylistManager.class).create().get()
                .onHandleIntent(request("519850", "LOAD", "Audio519850_playlist.json"));
        // Both managers answer with PLAYLIST_NOT_LOADED and status ERROR_LOADING, not with an
        // ERROR broadcast.
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING, PLAYLIST_NOT_LOADED ERROR_LOADING]", broadcasts().toString());
    }
}
