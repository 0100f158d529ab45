/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the last loaded one plus string-array resources, and
 * SAVE writes the last playlist to a file. Each step records its PlaylistStatus in a volatile
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the is... helpers. Results go out as local broadcasts named under BROADCAST_PREFIX. The static
 * lastPlaylist carries a playlist from one intent to the next, so EXPAND and SAVE need an earlier
 * LOAD or setLastPlaylist. CANCEL is caught on the main thread in onStartCommand.
 */
package com.melbetor.ringtones_2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519836_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.melbetor.ringtones_2019.Audio519836.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.melbetor.ringtones_2019.PlaylistManager.extra.";
	private static final String PREFERENCES_NAME = "com.melbetor.ringtones_2019.Audio519836.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";
	private static final String PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Static, so it outlives a single service instance: LOAD and EXPAND store their result here,
	 * and EXPAND and SAVE take their input from it.
	 */
	private static Playlist lastPlaylist = null;
	public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String STATUS = EXTRA_PREFIX + "STATUS";
	public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Every broadcast below starts with this prefix and also carries CATEGORY_DEFAULT, so a
	 * receiver's IntentFilter must list that category to match.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private android.support.v4.content.LocalBroadcastManager localBroadcaster;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError reads it, so a status
	 * must be set before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read by the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled = false;
	/**
	 * The current loader and expander are kept so that onStartCommand and onDestroy, on the main
	 * thread, can cancel work the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Builds an explicit LOAD intent for this service; the zero maximum age makes loadPlaylist
	 * accept a playlist of any age, while an intent lacking the extra would get a one-day limit in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// NOTE: this method must match onHandleIntent method below:
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio519836_PlaylistManager.class);

		intent.putExtra(PLAYLIST_FILENAME, filename);
		
		long maxAgeMillisecs = 0;
		intent.putExtra(MAX_AGE_MILLISECS, maxAgeMillisecs);

		return intent;
	}
	
	public Audio519836_PlaylistManager()
	{
		super("Audio519836_PlaylistManager");
	}

	/**
	 * Returns null unless the playlist loaded fully and is young enough. The outcome is kept in
	 * the status: FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled load sets no status here;
	 * the caller reports it as CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) try
		{
			// Age is measured from before the read. For example, start 10000 and saved timestamp
			// 4000 give age 6000: with a maximum of 5000 the playlist is STALE, with 0 it is
			// FRESH.
			long start = System.currentTimeMillis();

			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
			{
				// A saved timestamp later than start gives a negative age, which counts as STALE
				// unless the maximum is non-positive.
				long playlistAge = start - playlistLoader.timestamp;

				// a non-positive maximum age accepts a playlist of any age
				if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs)))
				{
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (playlistLoader.isFailed())
			{
				// A cancelled loader matches neither branch and leaves the status at LOADING for
				// onHandleIntent to replace.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is an IOException, so it has to be caught first to yield
			// NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return(playlist);
	}
	
	/**
	 * Returns UNKNOWN until setStatus has written something; the stored string is an enum name, so
	 * valueOf maps it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS_PREFERENCE))
		{
			result = PlaylistStatus.valueOf(settings.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		
		return(result);
	}
	
	public static String getActionPrefix()
	{
		return(ACTION_PREFIX);
	}

	/**
	 * Lets a caller supply the playlist that the next EXPAND or SAVE will work on.
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader wrapping it. Success broadcasts PLAYLIST_SAVED
	 * with the filename and returns early; a null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist expandedPlaylist, String filename)
	{
		if ((expandedPlaylist != null) && (filename != null) && !"".equals(filename))
		{
			// SAVING also makes onDestroy leave this loader running.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(expandedPlaylist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(PLAYLIST_FILENAME, filename);
				localBroadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// persist the status so that other components can read it through readStatus()
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor preferenceEditor = settings.edit();
			if (preferenceEditor != null)
			{
				preferenceEditor.putString(STATUS_PREFERENCE, newStatus.name());
				// commit() writes before returning; setStatus is only called from the worker
				// thread, so the wait does not block the main thread.
				preferenceEditor.commit();
			}
		}
	}
	
	/**
	 * The status name tells receivers which step failed or was cancelled; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist()
	{
		return(lastPlaylist);
	}
	
	/**
	 * These checks read the persisted status, so they need no reference to a running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is writing a file and is not marked cancelled; a
		// running expander is cancelled in any state.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null))
		{
			if (playlistLoader.isRunning() || playlistLoader.isPending())
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// NOTE: this method must match method above:
		if (intent != null)
		{
			final String action = intent.getAction();
	
			if (LOAD_ACTION.equals(action))
			{
				// LOADING is set first so isLoadingOrExpanding reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(PLAYLIST_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always puts 0.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation can show up through the flag set by onStartCommand or through
					// the loader or expander state; any of them turns the result into
					// CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled()))
					{
						if (loadedPlaylist == null)
						{
							Intent intent_4 = new Intent();
							intent_4.setAction(PLAYLIST_NOT_LOADED);
							intent_4.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							intent_4.putExtra(STATUS, status.name());
							intent_4.putExtra(PLAYLIST_FILENAME, filename);
							localBroadcaster.sendBroadcast(intent_4);
						}
						else
						{
							if (loadedPlaylist != null)
							{
								Intent intent_4 = new Intent();
								intent_4.setAction(PLAYLIST_LOADED);
								intent_4.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored for a later EXPAND or SAVE before receivers are told.
								lastPlaylist = loadedPlaylist;
								intent_4.putExtra(PLAYLIST_FILENAME, filename);
								intent_4.putExtra(PLAYLIST_ID, loadedPlaylist.id);
								localBroadcaster.sendBroadcast(intent_4);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A missing or empty filename ends the load with ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				// Without an earlier LOAD or setLastPlaylist there is nothing to expand, and the
				// step ends with ERROR_EXPANDING.
				Playlist loadedPlaylist = lastPlaylist;
				if (loadedPlaylist != null)
				{
					String playlistId = loadedPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing; the four string
					// arrays are passed to expand together.
					int filesResourceId = intent.getIntExtra(FILES_RESOURCE_ID, 0);
					int titlesResourceId = intent.getIntExtra(TITLES_RESOURCE_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RESOURCE_ID, 0);
					String filename = intent.getStringExtra(PLAYLIST_FILENAME);
					// An empty filename turns saving off; a null one keeps the flag as sent, and
					// savePlaylist then rejects the name with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename)? false: intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
		
					// A cancel that arrived before expansion started ends the step here without
					// building anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else
					{
						if (loadedPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
								if (playlistExpander != null)
								{
									String[] files = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(descriptionsResourceId);
									String[] trackTypes = resources.getStringArray(trackTypesResourceId);
			
									// carry the loaded playlist's details over to the expanded one
									playlistExpander.title = loadedPlaylist.title;
									playlistExpander.subtitle = loadedPlaylist.subtitle;
									playlistExpander.description = loadedPlaylist.description;
									playlistExpander.notes = loadedPlaylist.notes;
									playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if expand returned a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as read before expansion;
						// lastPlaylist is replaced with the expanded one just below.
						AudioService.onPlaylistExpanded(loadedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent intent_4 = new Intent();
							intent_4.setAction(PLAYLIST_EXPANDED);
							intent_4.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = expandedPlaylist;
							intent_4.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							localBroadcaster.sendBroadcast(intent_4);
						}

						if (saveAfterExpanding)
						{
							// Saving runs in the same worker pass, so EXPANDED is followed by
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever lastPlaylist holds; when it is null savePlaylist reports
				// ERROR_SAVING.
				Playlist toSave = lastPlaylist;
				String file = intent.getStringExtra(PLAYLIST_FILENAME);

				savePlaylist(toSave, file);
			}
			else
			{
				if (CANCEL_ACTION.equals(action))
				{
					// cancelling is handled in onStartCommand()
				}
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread before IntentService queues the intent, so
			// CANCEL takes effect while onHandleIntent is still busy instead of waiting its turn.
			if (CANCEL_ACTION.equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running.
				stopSelf();
			}
		}

        // The super call still queues the CANCEL intent, which onHandleIntent ignores.
        return(super.onStartCommand(intent, flags, startId));
	}
}
