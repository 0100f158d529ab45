/*
 * Runs playlist work as an IntentService. LOAD, EXPAND and SAVE intents are handled one at a time
 * on the worker thread in onHandleIntent, while CANCEL is caught in onStartCommand so it can reach
 * a job that is already running. Loading and saving use a Playlist.PlaylistLoader and expansion
 * uses a Playlist.PlaylistExpander; both sit in volatile fields so the main thread can cancel
 * them. Results land in the static currentPlaylist, which later EXPAND and SAVE intents act on, so
 * a LOAD has to come first. Each step records a PlaylistStatus through setStatus, which also
 * persists it for the static queries, and outcomes reach listeners as local broadcasts that carry
 * that status.
 */
package com.melbetor.ringtones_2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519827_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so this instance treats every later
     * LOAD and EXPAND as cancelled until the service is recreated.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue
     * empties; LOAD and EXPAND replace it and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced on every load and every save; volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status given to setStatus; onDestroy reads it to spare a running
     * save, and every broadcast copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static final String ACTION_PREFIX = "com.melbetor.ringtones_2019.Audio519827.PlaylistManager.";

    // Actions
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; // load the current playlist from a file.
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; // save the current playlist to a file.
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; // expand the current playlist.
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; // cancel PlaylistManager

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; // broadcasted after successfully loading a playlist.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; // broadcasted when playlist was not loaded.
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; // broadcasted after successfully saving a playlist.
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; // broadcasted after successfully expanding a playlist.
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; // broadcasted when some error occurred

    // Extras
    public static final String EXTRA_PREFIX = "com.melbetor.ringtones_2019." + "PlaylistManager.extra.";

    public static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "FILENAME"; // used when file is being loaded or saved
    /**
     * Zero or negative turns off the age check in loadPlaylist; when the extra is absent, the
     * one-day default applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Saving also needs EXTRA_FILE_NAME: an empty name skips the save, and savePlaylist turns a
     * missing name into ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Status is persisted under this preferences file so getStatus can read it from any
     * ContextWrapper, even while the service is not running.
     */
    private static final String PLAYLIST_MANAGER_STATE_PREFS = "com.melbetor.ringtones_2019.Audio519827.PlaylistManager";

    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    public Audio519827_PlaylistManager() {
        super("Audio519827_PlaylistManager");
    }

    static Intent loadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio519827_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // Zero max age makes loadPlaylist accept the file however old it is, unlike the one-day
        // default used when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the loader of a save in progress, so it is left alone while
        // SAVING; the expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) { // Never interrupt a save in progress.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // A cancelled flag, a cancelled loader, or an expander left cancelled by an
                    // earlier EXPAND all lead to the cancel branch; this test runs before the null
                    // check because loadPlaylist also returns null on cancellation, leaving status
                    // at LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) { // loading and expanding were not cancelled.
                        if (playlist == null) { // playlist not loaded (maybe file not found, file too old, or an error occurred).
                            Intent trackNotLoaded = new Intent();
                            trackNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            trackNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING (also set when the serializer reported failed without
                            // throwing).
                            trackNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            trackNotLoaded.putExtra(EXTRA_FILE_NAME, fileName);
                            broadcastManager.sendBroadcast(trackNotLoaded);
                        } else { // playlist loaded.
                            if (playlist != null) {
                                // Notify listeners that the playlist has been loaded.
                                Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a loaded, uncancelled result replaces currentPlaylist; on
                                // any failure the previous playlist stays in place.
                                currentPlaylist = playlist;
                                playlistLoaded.putExtra(EXTRA_FILE_NAME, fileName);
                                playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoaded);
                            }
                        }
                    } else { // loading or expanding was cancelled.
                        // Status is set before broadcastError so the error broadcast carries
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Notify listeners that loading was cancelled.
                        broadcastError(fileName, null);
                    }
                } else { // no fileName specified.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Notify listeners of the error.
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever the last LOAD or EXPAND left here; with none, it
                // reports ERROR_EXPANDING without a playlist id.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Missing ids default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must pass all four array resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                    boolean saveAfterExpanding = (!"".equals(playlistFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point ends the intent here, before any
                    // expander is created.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify listeners that expanding was cancelled.
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs so a CANCEL on the main
                            // thread can reach it during the expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carries the current playlist's title, subtitle, description,
                                // notes and owner into the expanded playlist.
                                expander.title = playlist.title;
                                expander.subtitle = playlist.subtitle;
                                expander.description = playlist.description;
                                expander.notes = playlist.notes;
                                expander.ownerClassName = playlist.ownerClassName;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Cancellation is checked first, so a cancelled expander is reported as
                    // CANCELLED_EXPANDING even when build returned a playlist, and currentPlaylist
                    // is not replaced.
                    if (expander != null && expander.isCancelled()) { // expanding was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify listeners that expanding was cancelled.
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) { // successfully expanded playlist!
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the playlist as it was before expansion, since
                        // currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(playlist);

                        // Notify listeners that the playlist was expanded.
                        if (expandedPlaylist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist; // replace current playlist with the expanded one.
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpanded);
                        }

                        // The save runs inside this same intent, so status goes EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING, after the expanded broadcast has been sent.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    } else { // some unknown error occurred.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Notify listeners that the expansion failed.
                        broadcastError(null, playlistId);
                    }
                } else { // no playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Notify listeners of the error.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
            } else if (ACTION_CANCEL.equals(action)) { // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the persisted status so callers can query it without the service; gives UNKNOWN when
     * setStatus has never run. valueOf accepts the names setStatus writes, which are always
     * PlaylistStatus constants.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATE_PREFS, MODE_PRIVATE);
        if (playlistPrefs != null && playlistPrefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(playlistPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the two checks above, this reads the persisted value, so it reports the last status
     * written even after the service has stopped.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns a playlist only for a file that loaded and passed the age check, and leaves the
     * reason for a null in status: STALE, NOT_FOUND, ERROR_LOADING, or LOADING unchanged if the
     * loader was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before load, so time spent loading does not add to the
                // file's age.
                long fileTimestamp = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAge = fileTimestamp - loader.timestamp;
                    // Reject playlists older than maxAgeMillis or dated in the future.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        loadedPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only on this success path, after status is already
                        // FRESH.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                loadedPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                loadedPlaylist = null;
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Saves through a new loader that wraps p; a null playlist, a null or empty file name, or an
     * IOException ends in ERROR_SAVING plus an error broadcast with the file name.
     */
    private void savePlaylist(Playlist p, String fileName) {
        boolean error = false;

        if (p != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing loader means onDestroy sees this save loader, which it skips while status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // Notify listeners that the playlist was saved.
                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra(EXTRA_FILE_NAME, fileName);
                    broadcastManager.sendBroadcast(playlistSaved);
                } catch (IOException ioe) {
                    error = true;
                    ioe.printStackTrace();
                }
            }
        } else {
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Notify listeners that the file was not saved.
            broadcastError(fileName, null);
        }
    }

    /**
     * The volatile field is set first for readers in this process; commit writes synchronously, so
     * the persisted status is in place before any broadcast sent after it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences playlistPrefs = getSharedPreferences(PLAYLIST_MANAGER_STATE_PREFS, MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor editor = playlistPrefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status name into the broadcast, so each caller sets the failing status
     * first; the file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Notify listeners of the error.
        Intent playlistEx = new Intent();
        playlistEx.setAction(BROADCAST_ERROR);
        playlistEx.addCategory(Intent.CATEGORY_DEFAULT);
        playlistEx.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            playlistEx.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            playlistEx.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistEx);
    }
}
