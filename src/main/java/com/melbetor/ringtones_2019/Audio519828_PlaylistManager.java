/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * selected by the intent action. Cancel requests are different: they are acted on in
 * onStartCommand, on the main thread, so they can reach work already running. Each step writes a
 * PlaylistStatus to both the volatile field and SharedPreferences, so other components can poll it
 * through readStatus. Results go out as local broadcasts. The playlist loaded or expanded last is
 * kept in the static currentPlaylist. Expand and save work on that playlist, so a load or an
 * earlier expand has to set it first.
 */
package com.melbetor.ringtones_2019;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519828_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. The worker thread writes it before sending the
	 * broadcast, so receivers that call getCurrentPlaylist see the new value.
	 */
	static private Playlist currentPlaylist;
	volatile private Playlist.PlaylistExpander expander;
	volatile private Playlist.PlaylistLoader loader;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread, hence volatile.
	 */
	volatile private boolean cancelRequested;
	/**
	 * The worker writes this field while onDestroy reads it on the main thread. broadcastError and
	 * the not-loaded broadcast copy its name into EXTRA_STATUS.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio519828_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because only values above
		// 0 are compared. A load intent built without this extra gets DEFAULT_MAX_AGE_MILLISECS
		// (one day) instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio519828_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio519828_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		// With no stored key the result is UNKNOWN. A stored value must be an exact PlaylistStatus
		// name for valueOf to accept it, and setStatus only ever writes value.name().
		if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static public String getActionPrefix() {
		return BASE_ACTION_PREFIX + ".";
	}

	public Audio519828_PlaylistManager() {
		super("Audio519828_PlaylistManager");
	}

	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy() {
		// Cancel work still in progress; a running save is left to finish.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null
					&& (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();

	}

	/**
	 * Each action ends with exactly one broadcast, except a successful expand that also saves,
	 * which sends the expanded broadcast and then a saved or error one.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist result;
				// A null or empty filename fails before any loader is created. It is reported as
				// ERROR_LOADING with no filename extra.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				} else {
					result = loadPlaylist(filename, maxAgeMilliSecs);
				}

				// Checked after loadPlaylist returns, because a cancel from onStartCommand can
				// arrive during load(). A cancelled load returns null without setting a status,
				// and this branch then records CANCELLED_LOADING.
				if (this.cancelRequested
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else {
					if (result != null) {
						if (result != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast_intent
									.addCategory(Intent.CATEGORY_DEFAULT);
							Audio519828_PlaylistManager.currentPlaylist = result;
							broadcast_intent.putExtra(EXTRA_FILENAME, filename);
							broadcast_intent.putExtra(EXTRA_PLAYLIST_ID,
									result.id);
							this.broadcastManager.sendBroadcast(broadcast_intent);
						}
					} else {
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist left, for example STALE for an old
						// file or NOT_FOUND for a missing one.
						broadcast_intent.putExtra(EXTRA_STATUS, status.name());
						broadcast_intent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast_intent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = Audio519828_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;
					// All four array ids must be real resource ids. The default of 0 names no
					// resource, so getStringArray cannot look it up.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveResult = ((!"".equals(filename)) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (this.cancelRequested) {
						expandedPlaylist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(
									basePlaylist.id, basePlaylist.name);
							if (this.expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] track_types = resources
										.getStringArray(trackTypesResId);
								this.expander.title = basePlaylist.title;
								this.expander.subtitle = basePlaylist.subtitle;
								this.expander.description = basePlaylist.description;
								this.expander.notes = basePlaylist.notes;
								this.expander.ownerClassName = basePlaylist.ownerClassName;
								// expand() fills the expander from the four parallel resource
								// arrays, and build() produces the new Playlist that replaces
								// basePlaylist.
								expandedPlaylist = this.expander.expand(files, titles, descriptions, track_types).build();

							}
						}
					}

					// A cancel that arrives during expand() is caught here, before any result is
					// published.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(basePlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the base for later SAVE and EXPAND
							// requests.
							Audio519828_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast_intent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcast_intent);
						}
						// Save the expanded playlist if the caller asked for it.
						if (saveResult) {
							// savePlaylist overwrites the status with SAVING and then SAVED or
							// ERROR_SAVING, so EXPANDED is not the final stored status in this
							// case.
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					expandedPlaylist = null;
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist repeats this step when its inputs are valid. It reports
				// ERROR_SAVING when currentPlaylist is null or the filename is null or empty.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio519828_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeded and the file is fresh enough. In that case
	 * it sets FRESH. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or sets
	 * nothing when the load was cancelled.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorIndicator = null;
			try {
				// Captured before load(), so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// If the loader is cancelled, no status is set here and null is returned. If it
				// has failed, ERROR_LOADING is set and null is returned.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageInMillis = now - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 172800000 ms before now,
					// the age 172800000 exceeds the limit, so the result is STALE and
					// createPlaylist is skipped. A timestamp later than now gives a negative age,
					// which also counts as STALE.
					if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
						errorIndicator = PlaylistStatus.STALE;
					} else {
						playlist = loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
				} else if (loader.isFailed()) {
					errorIndicator = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				errorIndicator = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorIndicator = PlaylistStatus.ERROR_LOADING;
			}
			if (errorIndicator != null) {
				this.setStatus(errorIndicator);
			}
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus value) {
		this.status = value;
		SharedPreferences sharedPrefs = this.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, value.name());
				// commit() writes synchronously on this worker thread, so the stored status is in
				// place before the broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_ERROR);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this method, so the broadcast carries the reason
		// for the error.
		broadcast_intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast_intent);
	}

	private void savePlaylist(Playlist value, String filename) {
		if (value != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist for writing. Storing it in the field lets
			// onStartCommand reach it, while onDestroy leaves it alone because the status is
			// SAVING.
			this.loader = new Playlist.PlaylistLoader(value);
			if (loader == null) {
				return;
			}
			try {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast_intent);
                return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the inputs are invalid or save() threw, so every failed save ends in
		// ERROR_SAVING plus an error broadcast.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelRequested = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stopping the service also runs onDestroy, so requests still queued behind the
			// current one are not handled.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS.
	 */
	final static private long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;
	final static private String BASE_ACTION_PREFIX = "com.melbetor.ringtones_2019.Audio519828.PlaylistManager";
	final static private String EXTRA_PREFIX = "com.melbetor.ringtones_2019.PlaylistManager";
	final static private String BROADCAST_PREFIX = BASE_ACTION_PREFIX
			+ ".broadcast";
	/**
	 * The status preferences file shares its name with the action prefix, and readStatus and
	 * setStatus both open it by this name.
	 */
	final static private String STATUS_PREFS_NAME = BASE_ACTION_PREFIX;
	final static private String ACTION_LOAD = BASE_ACTION_PREFIX + ".action.LOAD";
	final static private String ACTION_SAVE = BASE_ACTION_PREFIX + ".action.SAVE";
	final static private String ACTION_EXPAND = BASE_ACTION_PREFIX
			+ ".action.EXPAND";
	final static private String ACTION_CANCEL = BASE_ACTION_PREFIX
			+ ".action.CANCEL";
	final static private String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ ".PLAYLIST_LOADED";
	final static private String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ ".PLAYLIST_NOT_LOADED";
	final static private String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ ".PLAYLIST_EXPANDED";
	final static private String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ ".PLAYLIST_SAVED";
	final static private String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	final static private String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	final static private String EXTRA_FILENAME = EXTRA_PREFIX
			+ ".extra.FILENAME";
	final static private String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ ".extra.FILES_RES_ID";
	final static private String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ ".extra.TITLES_RES_ID";
	final static private String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ ".extra.DESCRIPTIONS_RES_ID";
	final static private String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ ".extra.TRACK_TYPES_RES_ID";
	final static private String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ ".extra.SAVE_AFTER_EXPANDING";
	final static private String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ ".extra.PLAYLIST_ID";
	final static private String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ ".extra.MAX_AGE_MILLISECS";
	final static private String KEY_STATUS = "STATUS";

}
