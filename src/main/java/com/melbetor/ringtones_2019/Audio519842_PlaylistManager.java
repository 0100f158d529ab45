/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Results are kept in the static currentPlaylist and announced through local broadcasts. Each step
 * writes a status both to a field and to private SharedPreferences, so the static helpers can read
 * it without a service instance. EXPAND and SAVE work on whatever currentPlaylist holds, so they
 * depend on an earlier successful LOAD or on setCurrentPlaylist. CANCEL is handled on the main
 * thread in onStartCommand and stops the loader or expander that the worker is running.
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

public class Audio519842_PlaylistManager extends IntentService {
	/**
	 * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save. It is volatile so a CANCEL arriving on the main thread
	 * reaches the loader the worker is currently using.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, nothing in this class clears it, so a later LOAD or EXPAND handled by the same
	 * service instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio519842_PlaylistManager() {
		super("Audio519842_PlaylistManager");
	}

	/**
	 * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist. An intent
	 * without this extra falls back to 86400000 ms (24 h).
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519842.PlaylistManager.action.LOAD", null, context, Audio519842_PlaylistManager.class);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filePath);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.melbetor.ringtones_2019.Audio519842.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melbetor.ringtones_2019.Audio519842.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written first, so every later outcome (error, cancel, STALE, FRESH,
				// NOT_FOUND) overwrites it.
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filePath == null) || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				} else {
					Playlist playlist = loadPlaylist(filePath, maxAge);
					// Cancellation is checked after the load returns and wins over any playlist
					// that was produced, so a cancelled load never replaces currentPlaylist.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.melbetor.ringtones_2019.Audio519842.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful load, so a
								// failed load leaves the previous playlist in place.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filePath);
								broadcastIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melbetor.ringtones_2019.Audio519842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status set in loadPlaylist (STALE, NOT_FOUND or
							// ERROR_LOADING).
							broadcastIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filePath);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.melbetor.ringtones_2019.Audio519842.PlaylistManager.action.EXPAND".equals(action)) {
				// The resource IDs below default to 0 when absent, and the expanded playlist keeps
				// the source playlist's metadata.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				boolean saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = sourcePlaylist.id;
					
					int filesResId = intent.getIntExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String expandedPlaylistFileName = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME");
					// Saving requires the flag to be true and the file name to be non-empty. A
					// null name passes this test, but savePlaylist then reports ERROR_SAVING.
					if (!"".equals(expandedPlaylistFileName) && intent.getBooleanExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						saveAfterExpanding = true;

					// This early exit happens before any expander is created for this request.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) { // always non-null here
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = sourcePlaylist.title;
								expander.subtitle = sourcePlaylist.subtitle;
								expander.description = sourcePlaylist.description;
								expander.notes = sourcePlaylist.notes;
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand() wins over its result, even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melbetor.ringtones_2019.Audio519842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so a receiver calling
							// getCurrentPlaylist sees the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, expandedPlaylistFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.melbetor.ringtones_2019.Audio519842.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME"));
			} else if ("com.melbetor.ringtones_2019.Audio519842.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when loading succeeds and the data is fresh; otherwise it returns
	 * null and the status records why. For example, with maxAge 86400000 and a timestamp from 25 h
	 * ago, age is 90000000 and the status is STALE. A timestamp in the future gives a negative
	 * age, which is also STALE. A cancelled but not failed load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillisec) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The current time is taken before loading, so the time spent reading the file is
				// not counted in the age.
				long now = System.currentTimeMillis();
				this.store.load(this, filePath);
				if (!store.isCancelled() && !store.isFailed()) {
					long timeStamp = store.timestamp;
					long age = now - timeStamp;
					if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (store.isFailed()) {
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
	 * Rejects a null playlist and a null or empty path with ERROR_SAVING. Otherwise it wraps the
	 * playlist in a new loader, which replaces store, and writes it to the file.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if ((playlist == null) || ((filePath == null) || "".equals(filePath))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filePath);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.melbetor.ringtones_2019.Audio519842.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filePath);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filePath, null);
				}
			}
		}
	}

	/**
	 * Reads the persisted status, so any component holding a context can query it. It returns
	 * UNKNOWN if no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.melbetor.ringtones_2019.Audio519842.PlaylistManager", MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean result = (status == PlaylistStatus.EXPANDING);
		return result;
	}

	public static String getActionPrefix() {
		return "com.melbetor.ringtones_2019.Audio519842.PlaylistManager.";
	}

	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so the static readers see the new status as soon as this
		// returns.
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.melbetor.ringtones_2019.Audio519842.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.melbetor.ringtones_2019.Audio519842.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS", status.name());
		if (filePath != null)
			broadcastIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", filePath);
		if (playlistId != null)
			broadcastIntent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress is not
		// interrupted when the service stops.
		if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isRunning() || store.isPending()))
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		return result;
	}
}
