/*
 * Runs playlist jobs on a background worker, one queued intent at a time: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving the current
 * playlist to a file. Each job records its progress as a PlaylistStatus, both in a field and in
 * private shared preferences, so other components can poll it through the static readers. Each job
 * reports its outcome through a local broadcast that carries filename, playlist id or status
 * extras. The loaded or expanded playlist is kept in a static field shared with the rest of the
 * app. A CANCEL intent is acted on in onStartCommand, which sets a flag and cancels the live
 * loader or expander while a job is still running.
 */
package com.melbetor.ringtones_2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519838_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the single STATUS key, which setStatus writes and readStatus reads.
     */
    private static final String PREFS_NAME = "com.melbetor.ringtones_2019.Audio519838.PlaylistManager";
    private static final String ACTION_LOAD = "com.melbetor.ringtones_2019.Audio519838.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.melbetor.ringtones_2019.Audio519838.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.melbetor.ringtones_2019.Audio519838.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.melbetor.ringtones_2019.Audio519838.PlaylistManager.action.CANCEL";
    /**
     * Outcome broadcasts go through LocalBroadcastManager, so only receivers in this app process
     * get them; each carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.melbetor.ringtones_2019.Audio519838.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.melbetor.ringtones_2019.Audio519838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.melbetor.ringtones_2019.Audio519838.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.melbetor.ringtones_2019.Audio519838.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.melbetor.ringtones_2019.Audio519838.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.melbetor.ringtones_2019.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance; a successful load or expansion sets it, as
     * does setCurrentPlaylist, and it is the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Once a CANCEL sets it, nothing in this class clears it, so later LOAD and EXPAND jobs
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio519838_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a load built here
        // accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio519838_PlaylistManager() {
        super("Audio519838_PlaylistManager");
    }

    /**
     * Returns null on cancel, loader failure, stale file, missing file or I/O error. A failed
     * loader sets ERROR_LOADING; a cancelled one sets no status here, and the caller reports
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        // Stored in the field before load() so that a CANCEL arriving meanwhile can mark this
        // loader cancelled.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // Taken before load(), so the age is measured from the start of the load.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // A positive maximum age rejects files that are too old or dated in the future
            long age = now - this.loader.timestamp;
            // Example: with the default 86400000 ms (24 hours) and a file stamped 30 hours
            // earlier, age is 108000000, which exceeds the limit, so the result is STALE; a
            // timestamp later than now gives a negative age and is also STALE.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            newPlaylist = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller publishes currentPlaylist and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(newPlaylist);
            return newPlaylist;
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers can
            // tell absence apart from a read failure.
            setStatus(PlaylistStatus.NOT_FOUND);
            return newPlaylist;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return newPlaylist;
        }
    }

    /**
     * Returns the status last committed by setStatus, from whichever instance wrote it, or UNKNOWN
     * when none is stored; valueOf relies on the stored text being a PlaylistStatus name, and
     * setStatus writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences storage = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (storage != null && storage.contains("STATUS")) {
            return PlaylistStatus.valueOf(storage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * Shared leading text of every action and broadcast action string above; the EXTRA_ keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.melbetor.ringtones_2019.Audio519838.PlaylistManager.";
    }

    /**
     * Replaces the playlist that EXPAND and SAVE work on, with no status change or broadcast.
     */
    static void setCurrentPlaylist(Playlist _currentPlaylist) {
        currentPlaylist = _currentPlaylist;
    }

    /**
     * Saves through a loader wrapped around the playlist; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the field, so a CANCEL during the save reaches it, while
            // onDestroy leaves it alone because the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then commit() writes synchronously, so the new status is stored
     * before any broadcast that follows and a receiver calling readStatus sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences storage = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field at send time, so callers set the status first; a null filename or id
     * just leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the stored status rather than a field, so any component with a ContextWrapper can
     * call them; they report whatever the last job left.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving; an EXPAND job can end with savePlaylist.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every job sends its result through this manager, and it is created before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running or pending loader cancelled on teardown, except while the status is
        // SAVING, so a save in progress is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the maximum age defaults to 86400000 ms, which is 24
                // hours; buildLoadIntent always sets 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // A cancel can arrive through the flag or directly on the loader while load()
                    // runs; either one turns the load into CANCELLED_LOADING.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())) {
                        // An expander left cancelled by an earlier CANCEL in this instance also
                        // turns this load into CANCELLED_LOADING.
                        if (this.expander != null && this.expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            return;
                        } else if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on success; a failed or
                                // cancelled load keeps the previous one.
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                                return;
                            }
                            return;
                        } else {
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist from a previous load, expand or
                // setCurrentPlaylist; with none, the job ends in ERROR_EXPANDING with no id.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0 when its extra is absent; all four must name
                    // string-array resources for getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename2 = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since only the empty string is excluded;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The flag is checked once, before expanding; a CANCEL during expand() is
                    // caught afterwards through the expander's own cancelled state.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand == null || (resources = getResources()) == null) {
                        expandedPlaylist = null;
                    } else {
                        // Assigned to the field before expand() so that onStartCommand and
                        // onDestroy can cancel it mid-run; the title, subtitle, description, notes
                        // and owner class name are copied onto it so the built playlist keeps
                        // them.
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.title = playlistToExpand.title;
                            playlistExpander.subtitle = playlistToExpand.subtitle;
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.notes = playlistToExpand.notes;
                            playlistExpander.ownerClassName = playlistToExpand.ownerClassName;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // Cancellation takes priority over a result: even a completed expansion is
                    // dropped if the expander was cancelled.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while
                        // currentPlaylist and the broadcast use the expanded one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (expandedPlaylist != null) {
                            Intent broadcast2 = new Intent();
                            broadcast2.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast2);
                        }
                        // When requested, the save runs after the EXPANDED broadcast, so listeners
                        // get a second broadcast: SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename2);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current when this intent is handled, not when it was
                // sent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job already
        // running in onHandleIntent instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf() asks the system to stop the service, which leads to onDestroy; the CANCEL
            // intent is still passed to super, and onHandleIntent takes no action for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
