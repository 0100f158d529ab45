/*
 * Runs playlist jobs (load from a file, expand with resource string arrays, save to a file) one at
 * a time on the IntentService worker thread. Progress is kept as a PlaylistStatus that is
 * persisted to private SharedPreferences, so other components can read it through getStatus.
 * Results are sent as local broadcasts. A loaded or expanded playlist is kept in the static
 * sharedPlaylist, and a later EXPAND or SAVE works on it, so a LOAD (or setSharedPlaylist) must
 * come first. CANCEL is handled in onStartCommand on the main thread by flagging volatile fields
 * that the worker checks.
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

/**
 *
 * An [{@link android.app.IntentService}] subclass for handling asynchronous tasks on a
 * service on a separate handler thread.
 * <p/>
 * IntentService is instantiated and started by calling
 * [Context.startService]. It is then invoked automatically on a separate
 * handler thread and shuts itself down when all intents are handled or when
 * the service is finished using [stopSelf] or
 * [Context.stopService]
 * <p/>
 * All requests are handled on a single worker thread -- they may take as long
 * as necessary (and will not block the application's main loop), but only one
 * request will be processed at a time.
 */
public class Audio519839_PlaylistManager extends IntentService {

	/**
	 * The max age is set to 0, and loadPlaylist only checks staleness when the max age is above 0,
	 * so a load started through this intent accepts a playlist file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio519839_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	/**
	 * Reads the status last committed by setStatus; returns UNKNOWN when the preferences have
	 * never held a status.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		String prefsName = getPrefsName();
		SharedPreferences preferences = cw.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return (preferences == null || !preferences.contains(KEY_STATUS)) ? defaultStatus
				: PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each of these checks re-reads the preferences, so it reflects the latest commit even when
	 * called outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * getStatus and setStatus must open the same preferences file, so both take the name from
	 * here.
	 */
	private static String getPrefsName() {
		return "com.melbetor.ringtones_2019.Audio519839.PlaylistManager";
	}

	/**
	 * Prefix for the action and broadcast strings below; the extra keys use their own fixed prefix
	 * instead.
	 */
	public static String getActionPrefix() {
		return "com.melbetor.ringtones_2019.Audio519839.PlaylistManager.";
	}

	public Audio519839_PlaylistManager() {
		super("Audio519839_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, so results stay inside the app process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// onDestroy runs on the main thread while the worker may still be busy; savePlaylist
		// reuses the loader field, so cancelling it during SAVING would hit the save.
		if (status != PlaylistStatus.SAVING) {
			// Don't cancel the loading session while saving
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
	protected void onHandleIntent(Intent intent) {
		// A null intent has no action to dispatch.
		if (intent == null) return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so isLoadingOrExpanding is true
			// from the start of the job.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day by default
			long maxAgeMillisecs = 86400000L;
			maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
			// A null filename gives an error broadcast without a filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// The cancel flag set by onStartCommand, or a loader or expander cancelled by
			// onDestroy, overrides any loaded result, and sharedPlaylist is left unchanged.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is set before the broadcast, so receivers calling
					// getSharedPlaylist see the new one; the intent itself only carries the
					// filename and id.
					sharedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				// EXTRA_STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist already in memory, not on the file.
			Playlist playlist = sharedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistUuid = playlist.id;
			// The caller must supply all four resource ids; each one is resolved to a string array
			// and passed to the expander.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int extrasResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
			boolean doSaveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistUuid);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander is stored in a volatile field so onStartCommand or onDestroy
					// can cancel it while expand runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] fileNames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] extras = resources.getStringArray(extrasResId);
						String[] trackTypes = resources.getStringArray(typesResId);
						// The expander's constructor takes only the id and name, so the other
						// metadata is copied from the source playlist.
						expander.title = playlist.title;
						expander.subtitle = playlist.subtitle;
						expander.description = playlist.description;
						expander.notes = playlist.notes;
						expander.ownerClassName = playlist.ownerClassName;
						expandedPlaylist = expander.expand(fileNames, titles, extras, trackTypes).build();
					}
				}
			}
			// A cancel during expand or build must win over the result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistUuid);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the source playlist before sharedPlaylist is replaced
				// by the expanded one.
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sharedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// Saving runs on the same worker, so the status moves on from EXPANDED to SAVING
				// and then to SAVED or ERROR_SAVING.
				if (doSaveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistUuid);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = sharedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This saves whatever sharedPlaylist holds; if it is null, the result is ERROR_SAVING.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, so a CANCEL reaches a LOAD or EXPAND
	 * that is still running on the worker. cancelled is never reset, so any later LOAD or EXPAND
	 * handled by this instance also ends as cancelled. The CANCEL intent is still queued by super
	 * and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when it is loaded and fresh. Otherwise it returns null, with the
	 * status left as NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the load was
	 * cancelled. The loader is assigned to the field first so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The age is measured from when loading began.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed loader sets ERROR_LOADING; a cancelled one sets no status here, and the
				// caller reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// Quit
					return null;
				}
				// Example: a timestamp 3600000 ms before startTime gives an age of 3600000, which
				// is fresh under the one-day default. A timestamp later than startTime gives a
				// negative age and counts as stale. A max age of 0 or less skips the check.
				long playlistAgeMillisecs = startTime - loader.timestamp;
				boolean isPlaylistTooOld = (
						maxAgeMillisecs > 0
								&& (
								(playlistAgeMillisecs < 0
										|| playlistAgeMillisecs > maxAgeMillisecs)
						)
				);
				if (isPlaylistTooOld) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex2) {
				ex2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader held in the loader field and writes it out. On success it
	 * broadcasts SAVED and returns early; an IOException falls through to the ERROR_SAVING
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds EXTRA_STATUS in the broadcasts. commit writes synchronously, so getStatus
	 * already sees the new value when the following broadcast is sent.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		String prefsName = getPrefsName();
		SharedPreferences preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor prefsEditor = preferences.edit();
		if (prefsEditor == null) return;
		prefsEditor.putString(KEY_STATUS, newStatus.name());
		prefsEditor.commit();
	}

	/**
	 * EXTRA_STATUS comes from the status field, so setStatus must be called before this. The
	 * filename and id are only added when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * sharedPlaylist is static, so it outlives a service instance that stops once its queue is
	 * empty, and an EXPAND or SAVE in a later instance can still find it.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	private LocalBroadcastManager broadcaster;
	/**
	 * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private static Playlist sharedPlaylist;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Senders and receivers must use these exact key strings, which use a different prefix from
	 * the actions.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.melbetor.ringtones_2019.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME =
			"com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	private static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	private static final String KEY_STATUS = "STATUS";
	private static final String EXTRA_STATUS =
			"com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS";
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

}
