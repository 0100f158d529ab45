/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. A static current playlist links the steps: a load or
 * an expand replaces it, and an expand or a save reads it. Every state change is also written to
 * shared preferences, so other components can poll the progress with the static status helpers.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the running loader
 * or expander, and onDestroy does the same for unfinished work.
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
 * Loads, expands and saves {@link Playlist}s in the background.
 */
public class Audio519851_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding the last status under the key "STATUS", which setStatus writes and
	 * readStatus reads.
	 */
	private static final String PREFS_NAME = "com.melbetor.ringtones_2019.Audio519851.PlaylistManager";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age used when a load intent carries no age
	 * extra.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	// Action and broadcast names, appended to getActionPrefix()
	private static final String PUBLIC_ACTION_LOAD = "action.LOAD";
	private static final String PUBLIC_ACTION_EXPAND = "action.EXPAND";
	private static final String PUBLIC_ACTION_SAVE = "action.SAVE";
	private static final String PUBLIC_ACTION_CANCEL = "action.CANCEL";
	private static final String PUBLIC_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String PUBLIC_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PUBLIC_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String PUBLIC_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String PUBLIC_BROADCAST_ERROR = "broadcast.ERROR";

	// Extra names, appended to getExtraPrefix()
	private static final String EXTRA_FILENAME = "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "STATUS";
	private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

	/**
	 * Obtained in onCreate; every result of this service goes out through it.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives a service instance and stays readable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy change these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared here, so later load and expand requests on this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an intent that loads a previously saved playlist.
	 * 
	 * @param context The context.
	 * @param playlistFilename The name of the file containing the playlist.
	 */
	static Intent createLoadIntent(Context context,
		String playlistFilename) {
		// Explicit intent that targets this service, with the action prefix + "action.LOAD".
		final Intent intent = new Intent(Audio519851_PlaylistManager.getActionPrefix()
			+ PUBLIC_ACTION_LOAD, null, context, Audio519851_PlaylistManager.class);
		intent.putExtra(getExtraPrefix() + EXTRA_FILENAME, playlistFilename);
		// A maximum age of 0 switches off the age check in loadPlaylist, so a saved playlist of
		// any age is accepted.
		intent.putExtra(getExtraPrefix() + EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio519851_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio519851_PlaylistManager");
	}
	
	/**
	 * Returns the loaded playlist only when it loaded without failure or cancellation and is young
	 * enough; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String playlistFilename,
		long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// The time is taken before the file is read, so the age is measured from the start
				// of the request.
				final long now = System.currentTimeMillis();
				
				loader.load(this, playlistFilename);
				// If the loader was cancelled, the status is left as it was; if it failed, the status
				// becomes ERROR_LOADING. Null is returned in both cases.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with a maximum age of 86,400,000 and a timestamp 90,000,000 ms
					// before now, the age is too large and the status becomes STALE. A timestamp
					// in the future gives a negative age, which is also STALE unless the maximum
					// is 0 or less.
					final long age = now - loader.timestamp;
					if ((maxAgeMilliseconds <= 0L)
						|| ((age >= 0) && (age <= maxAgeMilliseconds))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
					
			} catch (final FileNotFoundException exception) {
				// A missing file gets its own NOT_FOUND status instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (final IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; it takes any ContextWrapper, so callers
	 * outside the service can check progress.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.melbetor.ringtones_2019.Audio519851.PlaylistManager.";
	}

	/**
	 * Extras use a different prefix from actions, so the extra keys must be built with this
	 * method, not getActionPrefix.
	 */
	private static String getExtraPrefix() {
		return "com.melbetor.ringtones_2019.PlaylistManager.extra.";
	}
	
	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio519851_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty file name skips the save and reports ERROR_SAVING with an
	 * error broadcast. A successful save reports SAVED and broadcasts the file name.
	 */
	private void savePlaylist(Playlist playlist,
		String playlistFilename) {
		if ((playlist != null) && (playlistFilename != null)
			&& (!"".equals(playlistFilename))) {
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
				
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent result = new Intent();
				result.setAction(getActionPrefix()
					+ PUBLIC_BROADCAST_PLAYLIST_SAVED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(getExtraPrefix() + EXTRA_FILENAME,
					playlistFilename);
				broadcaster.sendBroadcast(result);
				
				// Returns early so the error reporting below runs only for bad input or an
				// IOException.
				return;
			} catch (final IOException exception) {
				exception.printStackTrace();	
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
		
	}

	/**
	 * The commit is synchronous, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status is always put in the broadcast, so a receiver can tell which step failed;
	 * the file name and id are added only when they are not null.
	 */
	private void broadcastError(String playlistFilename,
		String playlistId) {
		final Intent result = new Intent();
		result.setAction(getActionPrefix()
				+ PUBLIC_BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(getExtraPrefix() + EXTRA_STATUS,
			status.name());
		
		if (playlistFilename != null) {
			result.putExtra(getExtraPrefix() + EXTRA_FILENAME,
				playlistFilename);
		}
		if (playlistId != null) {
			result.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID,
				playlistId);
		}
		broadcaster.sendBroadcast(result);

	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a load or expand is in progress, judged by the persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is left to finish, while a running or pending load or expand
		// is flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isRunning()) || (loader.isPending())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if ((expander.isRunning()) || (expander.isPending())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			// Load request: sets LOADING first, so status pollers see the work before the file is
			// read.
			if ((getActionPrefix() + PUBLIC_ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	
				final String fileName = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
				// Falls back to one day when the intent has no age extra; createLoadIntent always
				// sets 0.
				final long maxAgeMilliseconds = intent.getLongExtra(getExtraPrefix() + EXTRA_MAX_AGE_MILLISECS,
					MILLISECS_PER_DAY);
	
				if ((fileName != null) && (!"".equals(fileName))) {

					final Playlist playlist = loadPlaylist(
							fileName, maxAgeMilliseconds);
	
					// Any cancel, whether by the flag, the loader or the expander, turns the
					// result into CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled()))
							&& ((expander == null) || (!expander.isCancelled()))) {
						if (playlist != null) {

							if (playlist != null) {

								final Intent result = new Intent();
								result.setAction(getActionPrefix()
									+ PUBLIC_BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								result.putExtra(getExtraPrefix() + EXTRA_FILENAME,
									fileName);
								result.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID,
									playlist.id);
								broadcaster.sendBroadcast(result);
							}
						} else {
							final Intent result = new Intent();
							result.setAction(getActionPrefix()
								+ PUBLIC_BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING, as left by
							// loadPlaylist.
							result.putExtra(getExtraPrefix() + EXTRA_STATUS,
								status.name());
							result.putExtra(getExtraPrefix() + EXTRA_FILENAME,
								fileName);
							broadcaster.sendBroadcast(result);
						}
						return;
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
				}
				// Reached only when the file name is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;

			} else {
				// Expand request: builds a new playlist from the current playlist's fields plus
				// four string-array resources named by id in the intent.
				if ((getActionPrefix() + PUBLIC_ACTION_EXPAND).equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);

					final Playlist playlist = Audio519851_PlaylistManager.getCurrentPlaylist();
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}

					String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(getExtraPrefix()
						+ EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(getExtraPrefix()
							+ EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(getExtraPrefix() + EXTRA_DESCRIPTIONS_RES_ID,
									0);
					final int trackTypesResId = intent.getIntExtra(getExtraPrefix()
						+ EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
					// For a null file name "".equals(null) is false, so the flag can still be
					// true; savePlaylist then rejects the name and reports ERROR_SAVING.
					final boolean saveAfterExpandingFlag = ((!"".equals(fileName))
						&& intent.getBooleanExtra(getExtraPrefix()
							+ EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
						
					} else {
						if (playlist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
								if (expander != null) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									// The expander takes the current playlist's title, subtitle,
									// description, notes and owner; expand adds the resource arrays.
									expander.title = playlist.title;
									expander.subtitle = playlist.subtitle;
									expander.description = playlist.description;
									expander.notes = playlist.notes;
									expander.ownerClassName = playlist.ownerClassName;
									newPlaylist = expander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel that arrives during expansion wins over any playlist that was
					// built.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (newPlaylist != null) {

								final Intent result = new Intent();
								result.setAction(getActionPrefix()
									+ PUBLIC_BROADCAST_PLAYLIST_EXPANDED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// As with loading, the expanded playlist becomes current before
								// receivers are told.
								currentPlaylist = newPlaylist;
								result.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID,
									newPlaylist.id);
								broadcaster.sendBroadcast(result);
							}

							// The save runs after the expanded broadcast, so the status goes from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpandingFlag) {
								savePlaylist(newPlaylist, fileName);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					
				} else {
					// Save request: writes the static current playlist, which may come from a load
					// or an expand handled earlier.
					if ((getActionPrefix() + PUBLIC_ACTION_SAVE).equals(action)) {
						setStatus(PlaylistStatus.SAVING);
		
						final String fileName = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
						savePlaylist(Audio519851_PlaylistManager.getCurrentPlaylist(), fileName);
						return;
					} else {
						// The cancel was already handled in onStartCommand before this intent was
						// queued, so nothing is left to do here.
						if ((getActionPrefix() + Audio519851_PlaylistManager.PUBLIC_ACTION_CANCEL).equals(action)) {
							// Do nothing.
						}
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + PUBLIC_ACTION_CANCEL).equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				// Stops the service once the cancel is flagged, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
