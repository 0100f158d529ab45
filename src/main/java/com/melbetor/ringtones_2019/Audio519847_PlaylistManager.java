/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can answer from any context without a service instance. A successful load
 * or expand stores its result in the static loadedPlaylist, and later expand and save requests
 * read it, so both need a playlist stored there first. A cancel intent is handled on the main
 * thread in onStartCommand and flags the running loader or expander. The worker's checks after
 * load or expand then report the cancellation.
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

/**
 * An {@link IntentService} subclass for reading and saving playlist files off the UI thread.
 */
public class Audio519847_PlaylistManager extends IntentService {

    private static final String PLAYLIST_LOADED_ACTION = "com.melbetor.ringtones_2019.Audio519847.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.melbetor.ringtones_2019.Audio519847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.melbetor.ringtones_2019.Audio519847.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String LOAD_ACTION = "com.melbetor.ringtones_2019.Audio519847.PlaylistManager.action.LOAD";
    private static final String CANCEL_ACTION = "com.melbetor.ringtones_2019.Audio519847.PlaylistManager.action.CANCEL";
    private static final String SAVE_ACTION = "com.melbetor.ringtones_2019.Audio519847.PlaylistManager.action.SAVE";
    private static final String EXPAND_ACTION = "com.melbetor.ringtones_2019.Audio519847.PlaylistManager.action.EXPAND";

    public static final String PLAYLIST_EXPANDED_ACTION = "com.melbetor.ringtones_2019.Audio519847.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_ACTION = "com.melbetor.ringtones_2019.Audio519847.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.melbetor.ringtones_2019.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    private static final String SHARED_PREFS_FILE = "com.melbetor.ringtones_2019.Audio519847.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    public static String getPrefix() {

        // The result is the preferences file name with a trailing dot appended.
        return SHARED_PREFS_FILE + ".";
    }

    public Audio519847_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super(Audio519847_PlaylistManager.class.getSimpleName());
    }

    /**
     * Reads the persisted status rather than the instance field, so it works when no service is
     * running; it returns UNKNOWN until setStatus has stored a value.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFS_KEY_STATUS))
            result = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static Playlist getLoadedPlaylist() {

        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {

        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {

        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the status once and compare that single value, so one preferences read
     * answers both tests.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Broadcasts sent through this manager reach only receivers registered in the same app
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy; the cancel intent is still passed to super and queued, but
     * onHandleIntent matches no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day when the extra is absent; createLoadIntent passes 0,
                // which turns off the age check in loadPlaylist.
                final long playlistMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING through
                // broadcastError.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    final Playlist loadedPlaylist = loadPlaylist(playlistFilename, playlistMaxAgeMillisecs);
                    // Cancellation is checked first, so a cancelled run is reported as
                    // CANCELLED_LOADING even if a playlist came back; otherwise a null result
                    // sends the not-loaded broadcast with the status loadPlaylist set, such as
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                        handleCancelledLoading(playlistFilename);
                    else if (loadedPlaylist != null)
                        notifyPlaylistLoaded(loadedPlaylist, playlistFilename);
                    else
                        notifyPlaylistNotLoaded(playlistFilename);
                } else
                    handleFailedLoading(playlistFilename);
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist = getLoadedPlaylist();
                if (basePlaylist != null) {
                    // The id is captured before expansion so a cancellation can still name the
                    // base playlist.
                    final String expandedPlaylistId = basePlaylist.id;
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so save can be true;
                    // savePlaylist then rejects the null and reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips reading resources and building
                    // the expander.
                    if (cancelled) {
                        handleCancelledExpanding(basePlaylist);
                        return;
                    } else {
                        if (basePlaylist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander starts from the base playlist's id and name, and
                                // the extra tracks come from four string-array resources named by
                                // the intent's resource-id extras.
                                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                                if (expander != null) {
                                    String[] moreAudioFiles = resources.getStringArray(files_res_id);
                                    String[] moreTitles = resources.getStringArray(titles_res_id);
                                    String[] moreDescriptions = resources.getStringArray(descriptions_res_id);
                                    String[] moreTrackTypes = resources.getStringArray(track_types_res_id);
                                    // The expander takes the base playlist's title, subtitle, description,
                                    // notes and owner before the extra tracks are passed to expand.
                                    expander.title = basePlaylist.title;
                                    expander.subtitle = basePlaylist.subtitle;
                                    expander.description = basePlaylist.description;
                                    expander.notes = basePlaylist.notes;
                                    expander.ownerClassName = basePlaylist.ownerClassName;
                                    expandedPlaylist = expander.expand(moreAudioFiles, moreTitles, moreDescriptions, moreTrackTypes).build();
                                }
                            }
                        }
                    }
                    // The expander's cancel flag wins over a built result, and the cancellation is
                    // reported with the base playlist's id.
                    if (expander != null && expander.isCancelled())
                        handleCancelledExpanding(expandedPlaylistId);
                    else if (expandedPlaylist != null) {
                        // Status becomes EXPANDED and AudioService gets the base playlist before
                        // the broadcast replaces loadedPlaylist with the expanded one; an optional
                        // save then moves the status on to SAVING and SAVED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basePlaylist);
                        notifyPlaylistExpanded(expandedPlaylist);
                        if (save)
                            savePlaylist(expandedPlaylist, filename);
                    } else
                        handleFailedExpanding(basePlaylist);
                } else
                    handleFailedExpanding(null);
            } else if (SAVE_ACTION.equals(action)) {
                // The save uses whatever loadedPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Saving replaces the loader field with one built from the playlist, and status SAVING keeps
     * onDestroy from cancelling it. Success sets SAVED and broadcasts the filename; rejected input
     * or an IOException falls through to handleFailedSaving.
     */
    private void savePlaylist(Playlist playlist, final String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                notifyPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        handleFailedSaving(filename);
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an IOException. Each case
     * except cancel sets its own status, which the caller then reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist result = null;
        long startTime;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try {
            // The time is taken before load, so the time load takes does not add to the file
            // age.
            startTime = System.currentTimeMillis();
            loader.load(this, filename);
            // a cancelled loader leaves the status as it is; a failed one sets ERROR_LOADING
            if (loader.isCancelled() || loader.isFailed()) {
                if (!loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long lastModified = loader.timestamp;
            // With the one-day default of 86,400,000 ms, a file modified 25 hours before startTime
            // gives 90,000,000, which is over the limit, so it is STALE; a timestamp one minute
            // ahead gives -60,000, also STALE.
            long fileAge = startTime - lastModified;
            if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) { // either file timestamp is in the future, or expired
                handleStaleData(filename);
                return null;
            }
            // AudioService hears of the new playlist here, before the caller sends the loaded
            // broadcast.
            result = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException ex) {
            // NOT_FOUND is only recorded here; the caller sees the null result and sends the
            // not-loaded broadcast carrying this status.
            handleDataNotFound(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * commit writes synchronously, so a getStatus call right after this returns the new value; the
     * field copy feeds the STATUS extra of later broadcasts.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {

        // A load or expand still running or pending when the service is destroyed is cancelled; a
        // loader that is saving is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    private void notifyPlaylistLoaded(Playlist playlist, String filename) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before the broadcast, so receivers calling getLoadedPlaylist
            // see it.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void notifyPlaylistExpanded(Playlist expandedPlaylist) {

        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the base one, so a later save action writes the
            // expanded version.
            setLoadedPlaylist(expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void notifyPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyPlaylistNotLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and id are added only when non-null; receivers tell the cause apart by the STATUS
     * extra, which each caller sets just before this call.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void handleFailedLoading(String filename) {

        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
    }

    /**
     * No broadcast here; the caller's not-loaded broadcast carries NOT_FOUND, and handleStaleData
     * below works the same way with STALE.
     */
    private void handleDataNotFound(String filename) {

        setStatus(PlaylistStatus.NOT_FOUND);
    }

    private void handleStaleData(String filename) {

        setStatus(PlaylistStatus.STALE);
    }

    private void handleFailedSaving(String filename) {

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void handleFailedExpanding(Playlist basePlaylist) {

        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, basePlaylist == null ? null : basePlaylist.id);
    }

    private void handleCancelledLoading(String filename) {

        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
    }

    private void handleCancelledExpanding(Playlist basePlaylist) {

        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, basePlaylist == null ? null : basePlaylist.id);
    }

    /**
     * This overload takes the id directly, for the check made after expansion, when only the
     * captured base id is used.
     */
    private void handleCancelledExpanding(String expandedPlaylistId) {

        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, expandedPlaylistId);
    }

    /**
     * Max age 0 makes loadPlaylist accept the file whatever its age; the URL goes in the filename
     * extra as it is.
     */
    static Intent createLoadIntent(Context context, String playlistUrl) {

        Intent intent = new Intent(LOAD_ACTION, null, context, Audio519847_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistUrl);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
