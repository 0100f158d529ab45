/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, handling one
 * intent at a time. Outcomes go out as local broadcasts, and a status name is committed to
 * SharedPreferences so the static helpers can query it. The playlist itself sits in a static field
 * shared by every instance of the service. LOAD fills that field from a file, and EXPAND builds a
 * larger playlist from four resource string arrays, replaces the field and can then save it. SAVE
 * writes whatever the field holds. CANCEL is caught in onStartCommand on the main thread, which
 * flags the service and marks the active loader or expander cancelled while the worker may still
 * be busy.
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

public class Audio519833_PlaylistManager extends IntentService {

    /**
     * Static so it outlives a single service instance. LOAD and EXPAND replace it, SAVE reads it,
     * and other components reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared here. Once set, every later LOAD reports
     * CANCELLED_LOADING and every later EXPAND reports CANCELLED_EXPANDING on this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Mirrors the last value passed to setStatus. Broadcasts read it for their STATUS extra, so it
     * must be updated before they are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    public Audio519833_PlaylistManager() {
        // The string is the name given to the service's worker thread.
        super("Audio519833_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist. An intent that lacks the
     * extra would instead get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio519833_PlaylistManager.class);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the built playlist or null, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING on the
     * way. A cancelled load returns null without a status, because onHandleIntent reports it.
     * Example: a loader timestamp 10000 ms old with a max age of 5000 gives STALE and null, while
     * a max age of 0 accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so the age is measured from when this call
                // started.
                long nowMillisecs = System.currentTimeMillis();

                // Load the playlist from the given file.
                playlistLoader.load(this, filename);

                // Stop if the loader was cancelled or failed.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // A failure is reported as ERROR_LOADING; a cancellation is reported by the
                    // caller.
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // A negative age, meaning a timestamp in the future, counts as stale unless
                // maxAgeMillisecs is 0 or less.
                long ageInMillisecs = nowMillisecs - playlistLoader.timestamp;
                if (maxAgeMillisecs <= 0 || ageInMillisecs >= 0 && ageInMillisecs <= maxAgeMillisecs) {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else { // the playlist is stale, do nothing
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * Reads the status committed by setStatus, which can come from any process component sharing
     * these prefs. It gives UNKNOWN when the key is absent. A stored string that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.melbetor.ringtones_2019.Audio519833.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            statusVal = PlaylistStatus.valueOf(statusStr);
        }
        return statusVal;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name is this prefix plus a suffix. onHandleIntent and
        // onStartCommand compare the full string, so senders must use the same prefix.
        return "com.melbetor.ringtones_2019.Audio519833.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. An IOException during the save ends the same way. Only a successful save returns
     * early.
     */
    private void savePlaylist(Playlist plist, String filename) {
        if (plist != null && filename != null && !"".equals(filename)) {
            // SAVING is written again even when the SAVE action already set it, because the EXPAND
            // path reaches here with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // Save it to main storage
            playlistLoader = new Playlist.PlaylistLoader(plist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);

                // If the save operation was successful, then notify any listeners
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filename);
                // The saved filename is sent back so receivers can tell which file was written.
                localBroadcastManager.sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both for invalid arguments and after an IOException. The status is set first so
        // broadcastError carries ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call elsewhere sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.melbetor.ringtones_2019.Audio519833.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the failure status before calling.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the next two helpers read only the persisted status. isLoading and isSaving both
     * also count EXPANDING as true.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so intents can only be handled after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone. Otherwise a running or pending
        // loader is marked CANCELLED, and a running or pending expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                // Cancelling the loading of the playlist
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            // Cancelling the expanding of the playlist
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            //
            // LOADING THE PLAYLIST
            //
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is committed before the filename is checked, so an empty name moves
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000); // 1 day

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // If the user cancelled the loading or expanding, then report it and stop
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Checked before the null result, because a cancelled load returns null with
                    // no status of its own. It also catches an expander cancelled earlier, since
                    // playlistExpander keeps its last value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If the playlist load was unsuccessful, notify any listeners and bail out
                if (loadedPlaylist == null) {
                    // The STATUS extra carries whatever loadPlaylist set: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent intent2 = new Intent();
                    intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS", status.name());
                    intent2.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent2);

                    return;
                }

                // The loading completed successfully
                if (loadedPlaylist != null) {
                    // Notify any listeners.
                    Intent intent2 = new Intent();
                    intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = loadedPlaylist;
                    intent2.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filename);
                    intent2.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    localBroadcastManager.sendBroadcast(intent2);
                }

            }

            //
            // EXPANDING THE PLAYLIST
            //
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expansion works on the playlist that a previous LOAD or setCurrentPlaylist left
                // in the static field.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four resource ids default to 0 when their extras are missing.
                    int filesResId = intent.getIntExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the flag is true and the filename is not empty. A
                    // null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean savePlaylistFile = !"".equals(filename) && intent.getBooleanExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A pending cancel is honoured before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Expand the playlist with the tracks from the given resource arrays.
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is made for each EXPAND intent so onStartCommand and
                            // onDestroy can reach it. The expanded playlist keeps the current
                            // playlist's id and name.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] audioRawFileNames = resources.getStringArray(filesResId);
                                String[] audioTitles = resources.getStringArray(titlesResId);
                                String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                                String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.title = playlist.title;
                                expander.subtitle = playlist.subtitle;
                                expander.description = playlist.description;
                                expander.notes = playlist.notes;
                                expander.ownerClassName = playlist.ownerClassName;
                                // The current playlist's title, subtitle, description, notes and
                                // owner class are copied onto the expander first, so the built
                                // playlist carries them.
                                expandedPlaylist = expander.expand(audioRawFileNames, audioTitles, audioDescriptions, audioTrackTypes).build();
                            }
                        }
                    }

                    // If the user cancelled the expanding, then report it and stop
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // A cancel during expansion wins over any result that expand produced.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // The expanding completed successfully
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist as it was before expansion, because
                        // currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            // Notify any listeners.
                            Intent intent2 = new Intent();
                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as in the LOAD path.
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(intent2);
                        }
                        if (savePlaylistFile) {
                            // Runs after the EXPANDED broadcast. The status then goes to SAVING
                            // and on to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or the build produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }

            //
            // SAVE THE PLAYLIST BACK TO STORAGE
            //
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save it back to main storage
                String filename = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }

            //
            // CANCEL THE PLAYLIST OPERATION
            //
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. That lets a
            // cancel reach a load or expand that is already running on the worker thread.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // CANCEL THE PLAYLIST OPERATION
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for a loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent,flags,startId);
    }
}
