/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once on the main thread in onStartCommand. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, which the
 * static isLoading, isExpanding and isSaving helpers read back. Outcomes go out as local
 * broadcasts, and the ERROR and NOT_LOADED ones carry that status. A successful load stores the
 * playlist in a static field shared by all instances; expand needs that playlist, builds a new one
 * from four string-array resources and replaces it; save writes whichever playlist is stored.
 * Cancelling sets a flag and tells the current loader or expander to stop, and onDestroy stops a
 * running expander, and a running loader unless a save is under way.
 */
package com.melbetor.ringtones_2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.melbetor.ringtones_2019.Playlist.PlaylistExpander;
import com.melbetor.ringtones_2019.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519837_PlaylistManager extends IntentService {
    /**
     * Not final, unlike the other constants; each ACTION_ string begins with it, while the EXTRA_
     * keys use a different prefix without Audio519837.
     */
    private static String ACTION_PREFIX = "com.melbetor.ringtones_2019.Audio519837.PlaylistManager.";

    /**
     * Preferences file and key under which setStatus stores the status name and readStatus reads
     * it back.
     */
    private static final String PREFS_NAME = "com.melbetor.ringtones_2019.Audio519837.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * onStartCommand acts on CANCEL as soon as it is delivered; the queued copy then reaches
     * onHandleIntent and does nothing there.
     */
    private static final String ACTION_LOAD =
        "com.melbetor.ringtones_2019.Audio519837.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.melbetor.ringtones_2019.Audio519837.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.melbetor.ringtones_2019.Audio519837.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.melbetor.ringtones_2019.Audio519837.PlaylistManager.action.CANCEL";

    /**
     * ERROR covers failures and cancellations alike, and its EXTRA_STATUS tells them apart.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.melbetor.ringtones_2019.Audio519837.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.melbetor.ringtones_2019.Audio519837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.melbetor.ringtones_2019.Audio519837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.melbetor.ringtones_2019.Audio519837.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.melbetor.ringtones_2019.Audio519837.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
        "com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.melbetor.ringtones_2019.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by every instance and by static callers; set after a load or expand and by
     * setSharedPlaylist, and read by expand and save.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because these are assigned on the worker thread and read on the main thread by
     * onStartCommand and onDestroy to cancel work.
     */
    private volatile PlaylistLoader playlistLoader;

    private volatile PlaylistExpander playlistExpander;

    public Audio519837_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio519837_PlaylistManager");
    }

    /**
     * Set in onCreate; every broadcast of this service goes through it, so the broadcasts stay
     * inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a CANCEL in onStartCommand and checked by the load and expand branches; nothing in
     * this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last value written by setStatus; broadcastError and the NOT_LOADED broadcast read
     * it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 means the loaded playlist is
     * never judged stale, whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio519837_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on STALE, NOT_FOUND, ERROR_LOADING (also set when the loader reports failed),
     * or when the loader reports cancelled. In that last case the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String playlistPath, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the age counts from when the request started: invocation
                // 1,000,000 and timestamp 400,000 give an age of 600,000, which is stale for a max
                // age of 500,000.
                long invocationMillis = System.currentTimeMillis();

                playlistLoader.load(this, playlistPath);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long ageMillis = invocationMillis - playlistLoader.timestamp;

                    // A positive maximum age makes a playlist that is too old (or dated in the
                    // future) count as stale.
                    if (maxAgeMillis > 0) {
                        if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);

                            return null;
                        }
                    }

                    // Get the Playlist instance from the PlaylistLoader instance and hand it to
                    // the AudioService.
                    playlist = playlistLoader.createPlaylist(this);
                    // FRESH is recorded before AudioService is told, so a status read during that
                    // call already shows it.
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads what setStatus wrote, so any component with a context can see the service's last step;
     * a missing key gives UNKNOWN, while a stored string that is not a PlaylistStatus name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist) {
        Audio519837_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Saves through a new PlaylistLoader built around the playlist, and on success sets SAVED and
     * broadcasts PLAYLIST_SAVED with the path; a null playlist, a null or empty path, or an
     * IOException all fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistPath) {
        if (playlist != null && playlistPath != null && !"".equals(playlistPath)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, playlistPath);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast a notice that the Playlist (named playlistPath) has been saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistPath);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistPath, null);
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously on the calling
     * thread, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Store the status as STATUS in the context's SharedPreference.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(KEY_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status, and adds the filename and playlist id only when they
     * are non-null.
     */
    private void broadcastError(String playlistFilename,
            String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean loading = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }

        return loading;
    }

    /**
     * EXPANDING counts as saving too, since an expand with the save flag goes on to savePlaylist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean saving = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }

        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, because savePlaylist runs through
        // the same playlistLoader field; the expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    // Inform the PlaylistLoader that it should terminate early.
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                // Inform the PlaylistExpander that it should terminate early.
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
            // With no max-age extra the default is 24 hours, 86,400,000 ms; buildLoadIntent always
            // sets it to 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);

            // A null or empty filename fails before any loader is created, giving an ERROR
            // broadcast with status ERROR_LOADING.
            if (playlistPath == null || "".equals(playlistPath)) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                // Broadcast failure notification.
                broadcastError(playlistPath, null);
            } else {
                Playlist playlist = loadPlaylist(playlistPath, maxAgeMillis);
                // Cancellation outranks the result: the service flag, the loader, or an expander
                // left over from an earlier request in this instance turns the outcome into
                // CANCELLED_LOADING even when a playlist was returned.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        // Broadcast a notice that the Playlist (named playlistPath) was loaded.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared one that later EXPAND and
                            // SAVE requests use.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistPath);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast a notice that the Playlist (named playlistPath) was NOT
                        // loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers learn why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    // Broadcast cancellation notification.
                    broadcastError(playlistPath, null);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            String playlistId = null;

            // Copied into a local so the whole expansion works on one playlist; the static is
            // replaced only after the expansion succeeds.
            Playlist sharedPlaylist = Audio519837_PlaylistManager.sharedPlaylist;
            if (sharedPlaylist != null) {
                playlistId = sharedPlaylist.id;

                // Absent extras give 0, which is not a valid resource id, so getStringArray would
                // throw Resources.NotFoundException; all four must name string-array resources.
                int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null path passes this test, so a save can still be requested, and savePlaylist
                // then rejects the null path with ERROR_SAVING.
                if (!"".equals(playlistPath)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A CANCEL that arrived before this point ends the request before any resources
                // are read.
                if (cancelled) {
                    playlist = null;

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Broadcast notice that expansion was cancelled.
                    broadcastError(null, sharedPlaylist.id);
                    return;
                } else {
                    if (sharedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Instantiate a PlaylistExpander instance that builds the expanded
                            // Playlist.
                            playlistExpander = new PlaylistExpander(
                                sharedPlaylist.id, sharedPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesArrayId);
                                String[] titles = res.getStringArray(titlesArrayId);
                                String[] descriptions = res.getStringArray(descriptionsArrayId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayId);

                                // Copy the loaded Playlist's properties to the expander.
                                playlistExpander.title =
                                    sharedPlaylist.title;
                                playlistExpander.subtitle =
                                    sharedPlaylist.subtitle;
                                playlistExpander.description =
                                    sharedPlaylist.description;
                                playlistExpander.notes =
                                    sharedPlaylist.notes;
                                playlistExpander.ownerClassName =
                                    sharedPlaylist.ownerClassName;

                                // Build the expanded Playlist from the resource arrays.
                                playlist = playlistExpander.expand(files, titles, descriptions,
                                    trackTypes).build();
                            }
                        }
                    }
                }

                // Checked after expand returns, so a cancel during expansion discards the built
                // playlist and reports CANCELLED_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Broadcast notice that expansion was cancelled.
                    broadcastError(null, playlistId);

                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the playlist the expansion started from; the static is
                    // switched to the expanded one just below.
                    AudioService.onPlaylistExpanded(sharedPlaylist);

                    // Broadcast a notice that the Playlist (playlistId) was expanded.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio519837_PlaylistManager.sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on this same worker thread, moving the status through SAVING
                    // to SAVED or ERROR_SAVING after EXPANDED has been broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, playlistPath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast notice that expansion failed.
                    broadcastError(null, playlistId);
                }
            } else {
                // No Playlist has been loaded that could be expanded.
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                // Broadcast notice that expansion failed.
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whichever playlist is shared at this moment; with none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(sharedPlaylist, playlistFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here...
            // onStartCommand checks the Intent's action and tells the PlaylistManager to stop
            // itself.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so CANCEL takes
            // effect while an earlier request is still being handled on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    // Inform the PlaylistLoader that it should terminate early.
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    // Inform the PlaylistExpander that it should terminate early.
                    playlistExpander.cancel();
                }

                // stopSelf leads to onDestroy, which again cancels a loader or expander that is
                // still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
