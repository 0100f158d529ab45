/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as an app-local broadcast. Each step records a PlaylistStatus
 * in a volatile field and in private SharedPreferences, so other components can poll progress
 * through the static getStatus helpers without binding to the service. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND reads as its input and SAVE writes
 * out, so an expand needs an earlier successful load or a setCurrentPlaylist call. CANCEL is acted
 * on in onStartCommand, which runs on the main thread, so it can reach a loader or expander
 * already running on the worker.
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

/**
 * An IntentService subclass for loading/saving/expanding a playlist.
 * <p/>
 * <p> The activity will tell it what to do by sending it intents.
 * It also reports its status and sends broadcast notifications when the playlist is ready for the application to use. */
public class Audio519830_PlaylistManager extends IntentService
{
	/**
	 * These three fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	private volatile boolean			cancelled;
	/**
	 * This mirrors the persisted status, and broadcastError and the NOT_LOADED report send its
	 * name as extra_STATUS, so status must be set before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This is static so the playlist outlives the service instance, which IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist				currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * The action and broadcast names use this prefix, while extras use extra_prefix, which lacks
	 * the Audio519830 segment, so receivers must match both exactly.
	 */
	private static final String action_prefix = "com.melbetor.ringtones_2019.Audio519830.PlaylistManager.";
	private static final String extra_prefix = "com.melbetor.ringtones_2019.PlaylistManager.";

	private static final String	action_LOAD					= action_prefix + "action.LOAD";
	private static final String	action_EXPAND				= action_prefix + "action.EXPAND";
	private static final String	action_SAVE					= action_prefix + "action.SAVE";
	private static final String	action_CANCEL				= action_prefix + "action.CANCEL";

	private static final String	extra_FILENAME				= extra_prefix + "extra.FILENAME";
	private static final String	extra_SAVE_AFTER_EXPANDING	= extra_prefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String	extra_FILES_RES_ID			= extra_prefix + "extra.FILES_RES_ID";
	private static final String	extra_TITLES_RES_ID			= extra_prefix + "extra.TITLES_RES_ID";
	private static final String	extra_DESCRIPTIONS_RES_ID	= extra_prefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String	extra_TRACK_TYPES_RES_ID	= extra_prefix + "extra.TRACK_TYPES_RES_ID";
	private static final String	extra_STATUS				= extra_prefix + "extra.STATUS";
	private static final String	extra_PLAYLIST_ID			= extra_prefix + "extra.PLAYLIST_ID";
	private static final String	extra_MAX_AGE_MILLISECS		= extra_prefix + "extra.MAX_AGE_MILLISECS";

	private static final String	broadcast_ERROR					= action_prefix + "broadcast.ERROR";
	private static final String	broadcast_PLAYLIST_LOADED		= action_prefix + "broadcast.PLAYLIST_LOADED";
	private static final String	broadcast_PLAYLIST_NOT_LOADED	= action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String	broadcast_PLAYLIST_EXPANDED		= action_prefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String	broadcast_PLAYLIST_SAVED		= action_prefix + "broadcast.PLAYLIST_SAVED";

	private static final String	shared_pref_name				= "com.melbetor.ringtones_2019.Audio519830.PlaylistManager";
	private static final String	shared_pref_key_status			= "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used only when a LOAD intent carries no
	 * extra_MAX_AGE_MILLISECS.
	 */
	private static final long	default_max_age_millisecs		= 1000 * 60 * 60 * 24;	// 24 hours

	public Audio519830_PlaylistManager()
	{
		super("Audio519830_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return action_prefix;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio519830_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
	 * intent is accepted as FRESH whatever its timestamp.
	 */
	static Intent createLoadIntent(Context packageContext, String filename)
	{
		Intent intent = new Intent(action_LOAD, null, packageContext, Audio519830_PlaylistManager.class);
		intent.putExtra(extra_FILENAME, filename);
		intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * commit() writes synchronously, so the persisted value is in place before the broadcast that
	 * usually follows and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sp = getSharedPreferences(shared_pref_name, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();

			if (spe != null)
			{
				spe.putString(shared_pref_key_status, status.name());
				spe.commit();
			}
		}
	}

	/**
	 * This reads only the persisted value, not the instance field, so it works from any component
	 * and returns UNKNOWN until setStatus has run once.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// the status is persisted in SharedPreferences by setStatus
		SharedPreferences sp = context.getSharedPreferences(shared_pref_name, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(shared_pref_key_status))
			{
				status = PlaylistStatus.valueOf(sp.getString(shared_pref_key_status, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	// also true while expanding
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// also true while expanding
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// This must exist before onHandleIntent runs, since every branch ends in a broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// savePlaylist reuses the loader field to write, so during SAVING the loader is left alone
		// and an in-progress save is not marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status.
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (action_LOAD.equals(action))
		{
			// LOADING is set before the filename is checked, so isLoading is true as soon as the
			// intent is handled.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(extra_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(extra_MAX_AGE_MILLISECS, default_max_age_millisecs);

			// For a null filename, broadcastError leaves out the filename extra and sends only
			// ERROR_LOADING.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// This catches a CANCEL that arrived during the blocking load, through the flag or the
			// loader's own state. loadPlaylist sets no status for a cancelled loader, so this sets
			// it here.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

				return;
			}

			// A non-null playlist only comes from the FRESH path, and currentPlaylist is replaced
			// only then.
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent reportIntent = new Intent();
					reportIntent.setAction(broadcast_PLAYLIST_LOADED);
					reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					reportIntent.putExtra(extra_FILENAME, filename);
					reportIntent.putExtra(extra_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(reportIntent);
				}
			} else
			{
				// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, and the status sent
				// here lets receivers tell these apart.
				Intent reportIntent = new Intent();
				reportIntent.setAction(broadcast_PLAYLIST_NOT_LOADED);
				reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
				reportIntent.putExtra(extra_STATUS, status.name());
				reportIntent.putExtra(extra_FILENAME, filename);
				broadcastManager.sendBroadcast(reportIntent);
			}
		} else if (action_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			String loadedPlaylistId = null;
			// EXPAND works on the playlist left by the last LOAD or EXPAND. Without one it ends at
			// once with ERROR_EXPANDING.
			Playlist loadedPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;

			if (loadedPlaylist != null)
			{
				loadedPlaylistId = loadedPlaylist.id;
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			boolean savePlaylist = false;

			// All four IDs must name string-array resources, since getStringArray throws
			// Resources.NotFoundException for an ID that does not exist, such as the default 0.
			int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(extra_FILENAME);

			// Saving is honoured only when the filename is non-empty. savePlaylist then rejects a
			// null or empty name with ERROR_SAVING.
			if (!"".equals(filename))
			{
				savePlaylist = intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);
			}

			if (cancelled)
			{
				// cancelled before expanding; no other report follows
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else if (loadedPlaylist != null)
			{
				Resources resources = getResources();

				if (resources != null)
				{
					// The expander is stored in a field so a CANCEL or onDestroy can cancel it
					// while expand is running.
					expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

					if (expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(typesResId);

						// These copy the loaded playlist's descriptive fields onto the expander
						// before it builds the new playlist.
						expander.title = loadedPlaylist.title;
						expander.subtitle = loadedPlaylist.subtitle;
						expander.description = loadedPlaylist.description;
						expander.notes = loadedPlaylist.notes;
						expander.ownerClassName = loadedPlaylist.ownerClassName;

						expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
					}
				}
			}

			// expand returns even when cancelled, so the expander's state decides between
			// CANCELLED_EXPANDING and the success path.
			if (expander != null && expander.isCancelled())
			{
				// expansion was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistId);

				return;
			}

			if (expandedPlaylist != null)
			{
				// EXPANDED is set before the broadcast. If a save follows, the status moves on to
				// SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(loadedPlaylist);

				if (expandedPlaylist != null)
				{
					Intent reportIntent = new Intent();
					reportIntent.setAction(broadcast_PLAYLIST_EXPANDED);
					reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					reportIntent.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(reportIntent);
				}

				if (savePlaylist)
				{
					savePlaylist(expandedPlaylist, filename);
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}
		} else if (action_SAVE.equals(action))
		{
			// This writes whatever currentPlaylist holds. A null playlist or empty filename ends
			// in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(extra_FILENAME);

			savePlaylist(currentPlaylist, filename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// CANCEL flags the work in progress at once, instead of waiting behind queued intents.
			// stopSelf then leads to onDestroy, which cancels again.
			if (action_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here, but onHandleIntent has no branch for its action,
		// so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// A new loader is made per load and kept in the field so CANCEL and onDestroy can mark it
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so age is measured from the start of the load.
				long currentMillisecs = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled loader that has not failed falls through with status still LOADING,
				// and onHandleIntent then reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// For example, with a timestamp 2 hours old, aheadMillisecs is 7,200,000,
					// which is at most the default of 86,400,000, so the playlist is FRESH. A
					// negative value means the stored timestamp lies after the current time and is
					// treated as STALE.
					long aheadMillisecs = currentMillisecs - loader.timestamp;

					if (maxAgeMillisecs > 0 && (aheadMillisecs < 0 || aheadMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Only a full write returns early, and every other path falls through to ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			if (filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);

				loader = new Playlist.PlaylistLoader(playlist);

				if (loader != null)
				{
					try
					{
						loader.save(this, filename);

						setStatus(PlaylistStatus.SAVED);

						Intent reportIntent = new Intent();
						reportIntent.setAction(broadcast_PLAYLIST_SAVED);
						reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
						reportIntent.putExtra(extra_FILENAME, filename);
						broadcastManager.sendBroadcast(reportIntent);
						return;
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(broadcast_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status field as it stands, so each caller sets the error status before
		// calling.
		intent.putExtra(extra_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(extra_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(extra_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
