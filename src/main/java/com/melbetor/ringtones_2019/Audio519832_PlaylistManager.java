/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. Each step records progress through saveStatus,
 * which keeps the status in a field and also writes it to private shared preferences, so other
 * components can poll it through readStatus and the isLoading, isSaving and isExpanding helpers
 * without a reference to the service. Results go out as local broadcasts: loaded, not loaded,
 * expanded, saved, or an error carrying the status name. The last loaded or expanded playlist sits
 * in a static field that EXPAND and SAVE start from, so those requests need an earlier LOAD or a
 * setLastPlaylist call. A CANCEL intent is acted on in onStartCommand on the main thread, where it
 * flags the running loader and expander.
 */
package com.melbetor.ringtones_2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519832_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Once true it is
     * never cleared, so any later LOAD or EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    @NonNull
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Nullable
    private static Playlist lastPlaylist;

    @Nullable
    private volatile Playlist.PlaylistLoader loader;

    @Nullable
    private volatile Playlist.PlaylistExpander expander;

    @Nullable
    private LocalBroadcastManager broadcastManager;

    /**
     * Private preferences file holding the single STATUS key that saveStatus writes and readStatus
     * reads.
     */
    private static final String prefsFilename = "com.melbetor.ringtones_2019.Audio519832.PlaylistManager";

    public Audio519832_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio519832_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        // Matches the start of this class's action and broadcast strings. The extra keys use a
        // different prefix that lacks the Audio519832 part.
        return "com.melbetor.ringtones_2019.Audio519832.PlaylistManager.";
    }

    // create an intent to load a playlist from a file;
    // a max age of 0 disables the age check
    static Intent createLoadIntent(Context context, String filename)
    {
        // Targets this service explicitly, so starting it queues a LOAD for onHandleIntent.
        Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519832.PlaylistManager.action.LOAD", null, context,
                Audio519832_PlaylistManager.class);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filename);
        // Put as a long because onHandleIntent reads it with getLongExtra. An int extra would not
        // be found, and the one-day default would be used instead.
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on any failure; the reason is left in status for the caller's broadcast. A
     * loader that has failed sets ERROR_LOADING; a cancelled one writes no status here, and the
     * caller reports CANCELLED_LOADING.
     */
    @Nullable
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Kept in the field rather than a local so that a CANCEL arriving on the main thread
        // during load() marks this same loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so the age is measured from the moment the request started
                // rather than from when loading ended.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    // Example: with maxAgeMillisecs 86400000 and a timestamp two days before now,
                    // elapsedTime is 172800000, which is above the limit, so STALE is saved. A
                    // negative value means a timestamp later than now and is rejected too.
                    final long elapsedTime = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillisecs)) {
                        // too old: reject it
                        saveStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    // FRESH is saved before AudioService is told, so the status already reads
                    // FRESH by the time onPlaylistLoaded runs.
                    saveStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.isFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for NOT_FOUND to be reported instead of ERROR_LOADING.
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Stays UNKNOWN when no status has been saved yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(prefsFilename, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that names no PlaylistStatus
            // constant. saveStatus stores only name() values.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets callers set the playlist that a later EXPAND or SAVE starts from.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it, then broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(@Nullable final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a CANCEL during the save reach this loader.
            // onDestroy, by contrast, leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.melbetor.ringtones_2019.Audio519832.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // Returns so the shared failure path below is skipped.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached after a rejected argument or a caught IOException.
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        // Sends the current status name. A null filename or playlist id is left out of the intent
        // rather than put as a null extra.
        Intent intent = new Intent();
        intent.setAction("com.melbetor.ringtones_2019.Audio519832.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final PlaylistStatus newStatus)
    {
        // The field is updated before the write. commit() blocks until the preferences are
        // written, so a readStatus afterwards sees the new value.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(prefsFilename, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Nullable
    static Playlist getLastPlaylist() {
        // Null until a load, an expansion or setLastPlaylist supplies a playlist.
        return lastPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so it needs only a context and no reference to the service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs before the service delivers any intent, so the broadcast manager is set before any
        // handler uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags the work still in flight, so the worker sees the cancellation the next time it
        // checks isCancelled.
        if (status != PlaylistStatus.SAVING) {
            // don't cancel the loader while the playlist is being saved
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        // Handles one intent at a time on the worker thread, so LOAD, EXPAND and SAVE never
        // overlap. CANCEL has already been acted on in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.melbetor.ringtones_2019.Audio519832.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is saved before the filename is checked, so pollers see progress. An
                // empty or null name turns it into ERROR_LOADING.
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME");
                // Falls back to 86400000 ms, one day, when the extra is absent. createLoadIntent
                // passes 0 to turn the check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the null result because a cancelled load also
                // returns null. In the other order it would be reported as not loaded.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.melbetor.ringtones_2019.Audio519832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.melbetor.ringtones_2019.Audio519832.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers calling getLastPlaylist get the
                    // new playlist.
                    lastPlaylist = playlist;
                    broadcast.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if ("com.melbetor.ringtones_2019.Audio519832.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a larger playlist from lastPlaylist plus four string-array resources
                // whose ids arrive as extras. With no lastPlaylist it goes straight to
                // ERROR_EXPANDING.
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist oldPlaylist = lastPlaylist;
                String id = null;
                if (oldPlaylist != null) {
                    id = oldPlaylist.id;
                    int fileId = intent.getIntExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleId = intent.getIntExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descId = intent.getIntExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeId = intent.getIntExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME");
                    // A save needs SAVE_AFTER_EXPANDING set to true and a filename that is not
                    // empty. A null filename still passes this test and then fails in savePlaylist
                    // with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Catches a CANCEL that arrived before this request started. A cancel during
                    // expand() is caught afterwards through expander.isCancelled().
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        final Resources rs = getResources();
                        if (rs != null)
                        {
                            // Stored in the field before expand() runs, so a CANCEL on the main
                            // thread can reach it.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = rs.getStringArray(fileId);
                                String[] titles = rs.getStringArray(titleId);
                                String[] descriptions = rs.getStringArray(descId);
                                String[] types = rs.getStringArray(typeId);
                                // The expander takes the old playlist's title, subtitle, description,
                                // notes and owner; expand() adds the tracks of the arrays just read.
                                expander.title = oldPlaylist.title;
                                expander.subtitle = oldPlaylist.subtitle;
                                expander.description = oldPlaylist.description;
                                expander.notes = oldPlaylist.notes;
                                expander.ownerClassName = oldPlaylist.ownerClassName;
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked first, so a cancelled expansion reports CANCELLED_EXPANDING whatever
                    // expand() returned.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null)
                    {
                        saveStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist; lastPlaylist is replaced only
                        // below.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.melbetor.ringtones_2019.Audio519832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers reading getLastPlaylist
                            // see the expanded playlist.
                            lastPlaylist = playlist;
                            broadcast.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (save) {
                            // Runs after the EXPANDED broadcast and moves the status on to SAVING,
                            // then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.melbetor.ringtones_2019.Audio519832.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. With no lastPlaylist or no filename it
                // ends in ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.melbetor.ringtones_2019.Audio519832.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel the current loader and expander on a cancel intent
        if (intent != null) {
            // This runs on the main thread as the intent arrives, ahead of the queue, so it can
            // reach a request already in progress. The super call still queues the CANCEL, and
            // onHandleIntent then does nothing with it.
            if ("com.melbetor.ringtones_2019.Audio519832.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service quits its worker looper in IntentService.onDestroy, so
                // requests still queued are not handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
