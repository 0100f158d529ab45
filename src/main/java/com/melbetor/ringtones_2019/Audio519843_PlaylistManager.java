/*
 * Runs playlist load, expand and save requests from intents one at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast. Each step's status goes both to a
 * volatile field and, synchronously, to private shared preferences, so the static status queries
 * work from any context without a running service. A static current playlist ties the actions
 * together: a load sets it, an expand reads it and replaces it with the expanded result, and a
 * save writes it out, so expand and save need a playlist loaded or set first. Cancel intents are
 * acted on in onStartCommand on the main thread, which flags the worker and stops the service.
 */
package com.melbetor.ringtones_2019;

import static com.melbetor.ringtones_2019.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading and expanding playlists in the background.<br>
 * Broadcasts local intents indicating the status of loading, saving, and expanding.
 */
public class Audio519843_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file whose "STATUS" key holds the last status name; setStatus writes
     * it and getStatus reads it.
     */
    private static final String PREFS_NAME = "com.melbetor.ringtones_2019.Audio519843.PlaylistManager";

    // Actions:
    private static final String ACTION_LOAD = "com.melbetor.ringtones_2019.Audio519843.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.melbetor.ringtones_2019.Audio519843.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.melbetor.ringtones_2019.Audio519843.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.melbetor.ringtones_2019.Audio519843.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcast manager; NOT_LOADED and ERROR also carry
     * the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.melbetor.ringtones_2019.Audio519843.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melbetor.ringtones_2019.Audio519843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.melbetor.ringtones_2019.Audio519843.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.melbetor.ringtones_2019.Audio519843.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.melbetor.ringtones_2019.Audio519843.PlaylistManager.broadcast.ERROR";

    // Intent Extras:
    private static final String EXTRA_FILENAME =
            "com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.melbetor.ringtones_2019.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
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

    // This is the playlist that was last loaded or expanded:
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Set on the main thread by a cancel intent and read by onHandleIntent on the worker thread;
     * nothing here resets it, so it lasts for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the latest load or save, which onDestroy and the cancel handling reach
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that starts {@link Audio519843_PlaylistManager} to load a playlist
     * regardless of its age.
     * @return the service intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio519843_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept any timestamp, unlike the one-day default used
        // when this extra is absent.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Returns the status for the most recent playlist loading, saving,
     * or expanding. This works regardless of whether {@code onCreate()} has been called.
     * @return the current loading status
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // valueOf needs the stored string to be a PlaylistStatus constant name, which setStatus
        // ensures by writing name(); a missing key or null preferences yields UNKNOWN.
        PlaylistStatus status = UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the prefix of the preferences file, action and broadcast names, but not the extras,
     * which use a shorter prefix.
     */
    public static String getNamePrefix() {
        return "com.melbetor.ringtones_2019.Audio519843.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later expand or save acts on, without loading a
     * file.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Determines whether a playlist is loading or expanding.
     * @return true if a playlist is loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    /**
     * Determines whether a playlist is saving or expanding.
     * @return true if a playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Returns the current playlist.
     * @return the current playlist, or null if no playlist is loaded or expanded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether a playlist is expanding.
     * @return true if a playlist is expanding
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    /**
     * The name labels the IntentService worker thread.
     */
    public Audio519843_PlaylistManager() {
        super("Audio519843_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result path sends through
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise a loader that is still
        // running or pending is marked cancelled.
        if (status != SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, unlike the loader.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier request is still running in onHandleIntent; the cancel intent
        // itself is still queued and later ignored.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename fails at once; when it is null the error broadcast
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel signals outranks the load result, even a successful one,
                // and leaves currentPlaylist unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status extra holds what loadPlaylist set (STALE, NOT_FOUND, ERROR_LOADING).
                if (playlist == null) {
                    final Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent2);
                    return;
                }
                if (playlist != null) {
                    final Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent2);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Reading the static field once keeps the whole expand on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String filename;
                    String playlistID = playlist.id;
                    // Missing resource id extras default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no string array, so callers
                    // must pass all four ids.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] track_types = resources.getStringArray(trackTypesResID);
                                // Title, subtitle, description, notes and owner are copied so the expanded
                                // playlist keeps those of its source.
                                expander.title = playlist.title;
                                expander.subtitle = playlist.subtitle;
                                expander.description = playlist.description;
                                expander.notes = playlist.notes;
                                expander.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // A cancel during expand() is reported as CANCELLED_EXPANDING with the
                    // playlist id, taking priority over any result expand() returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(EXPANDED);

                        // AudioService receives the source playlist here, before currentPlaylist
                        // is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later save intent writes the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs on this same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    return;
                } else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist so onDestroy leaves the loader alone; a null
                // current playlist or a missing filename ends as ERROR_SAVING.
                setStatus(SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel was already applied in onStartCommand, so nothing is left to do when
                // it reaches the queue.
                return;
            }
        }
    }

    /**
     * Returns a playlist only for a successful read that is fresh enough. Otherwise it returns
     * null with status NOT_FOUND, STALE or ERROR_LOADING, or with the status unchanged if the
     * loader was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader per load replaces any loader left from an earlier load or save.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age does not include the time load
                // itself takes.
                final long timeBeforeLoading = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A max age of zero or less accepts a playlist of any age.
                    final long timeElapsed = timeBeforeLoading - loader.timestamp;
                    // Example: a timestamp of 1,000,000 and a read starting at 1,050,000 give
                    // 50,000 ms elapsed, within the one-day 86,400,000 limit, so FRESH; a
                    // timestamp later than the start time makes the elapsed time negative, which
                    // is STALE unless the max age is zero or less.
                    if (maxAgeMillis <= 0 || (timeElapsed >= 0 && timeElapsed <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                        return null;
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to filename through a loader built from it and broadcasts SAVED with the
     * filename; a null playlist, a null or empty filename, or an IOException sets ERROR_SAVING and
     * sends the error broadcast instead.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // Keeping this loader in the shared field while the status is SAVING stops onDestroy
            // from marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                success = true;
                setStatus(SAVED);
                final Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_SAVED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent2);
            } catch (final IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
        if (!success) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status field for EXTRA_STATUS, so callers set the status first; a null filename or
     * id is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent intent2 = new Intent();
        intent2.setAction(BROADCAST_ERROR);
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent2.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent2.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent2);
    }

    /**
     * commit() writes synchronously, so the new status is in preferences before the following
     * broadcast goes out and is visible to static getStatus callers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
