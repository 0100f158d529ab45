/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so other components can query it through readStatus and the
 * is* helpers. Loading drives a Playlist.PlaylistLoader, rejects stale results and publishes into
 * the static currentPlaylist. Expanding uses that playlist as its base, so a load or
 * setCurrentPlaylist must come first. A cancel intent is caught in onStartCommand on the main
 * thread, and onHandleIntent checks the cancel flags again after each piece of work.
 */
package com.melbetor.ringtones_2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519829_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.melbetor.ringtones_2019.Audio519829.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.melbetor.ringtones_2019.PlaylistManager.";
	/**
	 * With the maxAge > 0 guard in loadPlaylist, a value of 0 turns the staleness check off, so
	 * load intents built by createLoadIntent never yield STALE.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 0l;
	private static final String SHARED_PREFS_FILENAME = "com.melbetor.ringtones_2019.Audio519829.PlaylistManager";
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST = ACTION_PREFIX +"broadcast.ERROR";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	public  static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";

	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX +"extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	private static PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	public static final String STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager; 

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile; the
	 * same value is mirrored in shared preferences by setStatus.
	 */
	private volatile PlaylistStatus status = DEFAULT_STATUS;
	/**
	 * Static so it is shared across service instances; the expand action reads it as its base, and
	 * both load and expand replace it on success.
	 */
	private static Playlist currentPlaylist;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;
	public Audio519829_PlaylistManager() {
		super("Audio519829_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return (ACTION_PREFIX);
	}

	static Intent createLoadIntent(Context context, String filename) {
		
		
		Intent i = new Intent(LOAD_ACTION, null, context, Audio519829_PlaylistManager.class);
		i.putExtra(FILENAME_EXTRA, filename);
		
		long maxAge = MAX_AGE_MILLISECS_DEFAULT;
		i.putExtra(MAX_AGE_MILLISECS_EXTRA, maxAge);
		
		return i;
	}
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * playlistLoader also holds the saver during savePlaylist, so it is not cancelled while
	 * SAVING, which lets a save finish. The expander is cancelled in any state.
	 */
	@Override
	public void onDestroy() {
		// Try to stop loading thread
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Try to stop expanding thread
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String s;
		if (intent == null)
			return;
		s = intent.getAction();
		if (LOAD_ACTION.equals(s)) {
			setStatus(PlaylistStatus.LOADING);
			s = intent.getStringExtra(FILENAME_EXTRA);
			// Without an explicit maximum age, playlists older than one day are stale
			long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
			// Reaching this point with a null or empty name leaves the status ERROR_LOADING, and
			// the error broadcast carries no filename extra.
			if (s == null || ("").equals(s)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(s, null);
				return;
			}
			Playlist playlist = loadPlaylist(s, maxAge);
			
			// A cancel can arrive on the main thread during load, so it is checked again
			// before any result is broadcast.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(s, null);
				return;
			}
			
			if (playlist != null) {
				Intent i = new Intent();
				i.setAction(PLAYLIST_LOADED_BROADCAST);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before the broadcast goes out, so receivers that call
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = playlist;
				i.putExtra(FILENAME_EXTRA, s);
				i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
				broadcastManager.sendBroadcast(i);
			} else {
				Intent i = new Intent();
				i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				i.putExtra(STATUS_EXTRA, status.name());
				i.putExtra(FILENAME_EXTRA, s);
				broadcastManager.sendBroadcast(i);
			}
		} else if (EXPAND_ACTION.equals(s)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId;
			boolean save = false;
			Playlist expandedPlaylist = null;
			Playlist basePlaylist = currentPlaylist;
			Resources r;

			/*
			 * Expanding a playlist needs the resource IDs of four string arrays
			 * (files, titles, descriptions and track types) and a base playlist
			 * whose properties are carried over to the expanded one.
			 */ 
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = basePlaylist.id;
			// Each ID must name a string-array resource, because Resources.getStringArray throws
			// for an ID that does not, including the default 0.
			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			s = intent.getStringExtra(FILENAME_EXTRA);
			// A null filename also passes this test and reads the save flag. savePlaylist then
			// rejects the null name and reports ERROR_SAVING.
			if (!("").equals(s))
				save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else {
				r = getResources();
				if (r != null) {
					playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
					if (playlistExpander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander expander = playlistExpander;
						// The base playlist's title, subtitle, description, notes and owner class
						// carry over to the expanded playlist.
						expander.title = basePlaylist.title;
						expander.subtitle = basePlaylist.subtitle;
						expander.description = basePlaylist.description;
						expander.notes = basePlaylist.notes;
						expander.ownerClassName = basePlaylist.ownerClassName;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			
			// cancel() can be called from onStartCommand while expand runs, so the result is
			// dropped even when expandedPlaylist was built.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the base playlist, not the expanded one.
				AudioService.onPlaylistExpanded(basePlaylist);
				Intent i = new Intent();
				i.setAction(PLAYLIST_EXPANDED_BROADCAST);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				i.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
				broadcastManager.sendBroadcast(i);
				// Saving runs after the EXPANDED broadcast, so the status moves on from EXPANDED
				// to SAVING and then to SAVED or ERROR_SAVING.
				if (save)
					savePlaylist(expandedPlaylist, s);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (SAVE_ACTION.equals(s)) {
			setStatus(PlaylistStatus.SAVING);
			// If nothing has been loaded or expanded, currentPlaylist is null and savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
		} else if (CANCEL_ACTION.equals(s)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while a
	 * load or expand is still running. The cancel intent is still passed to super, queued, and
	 * later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			String s = intent.getAction();
			if (CANCEL_ACTION.equals(s)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error, with status set
	 * to ERROR_LOADING, STALE or NOT_FOUND. On cancel the status stays LOADING until
	 * onHandleIntent sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return (playlist);
		
		try {
			// The clock is read before loading, so the time spent loading does not count toward
			// the playlist's age.
			long currentTimeMillis = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				return (playlist);
			long playlistAgeMillis = currentTimeMillis - playlistLoader.timestamp;
			// Example: with maxAge 86400000 and a timestamp 25 hours old, the age is 90000000,
			// which exceeds the limit, so the result is STALE. A timestamp in the future gives a
			// negative age and is also treated as stale.
			if (maxAge > 0) {
				if (playlistAgeMillis < 0l || playlistAgeMillis > maxAge) {
					setStatus(PlaylistStatus.STALE);
					return (null);
				}
			}

			playlist = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first or it
			// would be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return (playlist);
	}
	
	/**
	 * Reuses the playlistLoader field to hold the saver, which is why onDestroy checks for SAVING.
	 * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast; success returns early.
	 */
	private void savePlaylist(Playlist playlist, String savedName) {
		if (playlist != null && savedName != null && (!("").equals(savedName))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			
			try {
				playlistLoader.save(this, savedName);
				
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(PLAYLIST_SAVED_BROADCAST);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(FILENAME_EXTRA, savedName);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savedName, null);
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Enum.valueOf throws IllegalArgumentException
	 * for a stored string that is not a constant name; in this class only setStatus writes the
	 * key, and it always stores s.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = DEFAULT_STATUS;
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			String s = sp.getString(STATUS, DEFAULT_STATUS.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * once this method returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;

		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(STATUS, s.name());
				e.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the current field, so the caller must call setStatus first,
	 * and every caller here does. Null filename or playlistId values are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			i.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(i);
	}
}
