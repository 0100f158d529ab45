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

public class Audio519848_PlaylistManager extends IntentService
{
	/**
	 * Intents are matched on these exact strings, so changing a prefix changes every action name
	 * derived from it.
	 */
	private static final String ACTION_PREFIX =
    		"com.melbetor.ringtones_2019.Audio519848" + ".PlaylistManager.";
	
	private static final String EXTRA_PREFIX = 
			"com.melbetor.ringtones_2019.PlaylistManager.extra.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + 
			"broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + 
			"broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + 
			"broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + 
			"broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + 
			"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + 
			"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
			"TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + 
			"SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"MAX_AGE_MILLISECS";
	
	private static final String STATUS_PREF_KEY = 
			"com.melbetor.ringtones_2019.Audio519848" + ".PlaylistManager";
	private static final String STATUS_PREF_NAME = "STATUS";
	/**
	 * Static, so it outlives any single service instance and is shared by every caller in the
	 * process.
	 */
	private static Playlist currentPlaylist;
		
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
		
	public Audio519848_PlaylistManager() 
	{
		super("Audio519848_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Sends a max age of 0, which accepts a playlist of any age. The one-day default applies only
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{		
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio519848_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	/**
	 * Returns null unless the file loads, is valid and is fresh. The status is always written
	 * before returning, so callers can read why a null came back. The one exception is a
	 * cancelled load, which leaves the status as it was; an invalid file sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// Create the loader
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try 
			{
				// Taken before the load, so the time spent reading the file does not count toward
				// the playlist's age.
				long t = System.currentTimeMillis();
				
				// Load the playlist from the specified file
				playlistFile.load(this, filename);
				
				if (playlistFile.isCancelled() || playlistFile.isFailed())
				{
					// Playlist has been cancelled or is not valid
					if (playlistFile.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{					
					// Check the age of the playlist
					long playlistAge = t - playlistFile.timestamp;
					// A maxAgeMillisecs of 0 or less accepts any age. Otherwise the age must lie
					// in [0, maxAgeMillisecs]. For example, with a one-day limit, an age of
					// 90000000 is stale. A timestamp later than t also counts as stale.
					if ((maxAgeMillisecs <= 0) || 
							((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs)))
					{
						// Playlist is fresh
						playlist = playlistFile.createPlaylist(this);
						// Save the fact that the playlist has been loaded
						setStatus(PlaylistStatus.FRESH);
						// Hand the playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
					}						
				}
			} 
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * The stored string must be a PlaylistStatus constant name, otherwise valueOf throws. Renaming
	 * a constant therefore breaks status values saved earlier. With no stored value, the result is
	 * UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(STATUS_PREF_KEY, 
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_PREF_NAME))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist incomingPlaylist)
	{
		currentPlaylist = incomingPlaylist;
	}
		
	/**
	 * A null or empty playlist or filename is never passed to the loader. It sets ERROR_SAVING and
	 * broadcasts an error instead.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || 
				("".equals(filename)))
		{											
			// Error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);		
		}
		else
		{
			// Update the status
			setStatus(PlaylistStatus.SAVING);
					
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null)
			{
				try 
				{				
					// Do the save
					playlistFile.save(this, filename);					
					// Save the fact that the playlist has been saved
			 		setStatus(PlaylistStatus.SAVED);
											
					// Broadcast the ACTION_PLAYLIST_SAVED event
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}								
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}				
			}
		}		
	}
		
	/**
	 * The status is persisted as well as kept in the field, so the static readers see it from any
	 * component. commit writes synchronously, so a read right after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// Save the status using SharedPreferences
		SharedPreferences prefs = getSharedPreferences(STATUS_PREF_KEY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREF_NAME, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS is copied from the current status, so setStatus must be called before this
	 * method.
	 */
	private void broadcastError(String file, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (file != null)
		{
			intent.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper c)
	{
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus playlistStatus = readStatus(c);
		return ((playlistStatus == PlaylistStatus.LOADING) || 
				(playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus playlistStatus = readStatus(c);
		return ((playlistStatus == PlaylistStatus.SAVING) || 
				(playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// During SAVING the loader is not cancelled. Only a load that is running or pending is
		// stopped here.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && 
				(playlistFile.isRunning() || playlistFile.isPending()))
		{
			// Cancel any loader task
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			// Cancel the expander task
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{				
		if (intent != null) 
		{
			final String action = intent.getAction();
				
			if (ACTION_LOAD.equals(action)) 
			{										
				// Update the status
				setStatus(PlaylistStatus.LOADING);
					
				// Get the audioPlaylistFilename
				final String audioPlaylistFilename = 
						intent.getStringExtra(EXTRA_FILENAME);
				
				// Defaults to one day
				final long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((audioPlaylistFilename == null) || 
						("".equals(audioPlaylistFilename)))
				{	
					// Error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(audioPlaylistFilename, null);
				}
				else
				{					
					// Load playlist from the specified file
					Playlist playlist = 
							loadPlaylist(audioPlaylistFilename, maxAgeMillisecs);
					
					// The cancelled flag is checked as well as the loader, because ACTION_CANCEL
					// may arrive while loadPlaylist is still running.
					if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled())) ||
							((expander != null) && (expander.isCancelled())))
					{						
						// Update status and send an error broadcast
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(audioPlaylistFilename, null);
					}
					else
					{					
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Broadcast the ACTION_PLAYLIST_LOADED event
								Intent expandIntent = new Intent();
								expandIntent.setAction(ACTION_PLAYLIST_LOADED);
								expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Keep the loaded playlist as the current one
								currentPlaylist = playlist;
								expandIntent.putExtra(EXTRA_FILENAME, audioPlaylistFilename);
								expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(expandIntent);
							}						
						}
						else
						{
							// Broadcast the ACTION_PLAYLIST_NOT_LOADED event
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here tells receivers why nothing loaded: STALE, NOT_FOUND
							// or ERROR_LOADING, which an invalid file also gives.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, audioPlaylistFilename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}			
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{	
				// Update the status
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
									
				playlist = currentPlaylist; 

				if (playlist != null)
				{
					final String playlistID = playlist.id;
						
					// Resource IDs of the string arrays describing the tracks
					
					// The list of audio files
					final int filesResID = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					// The list of titles for the audio files
					final int titlesResID = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 	
					
					// The list of descriptions for the audio files
					final int descriptionsResID = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					// Track types for the audio files
					final int trackTypesResID = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// The file the expanded playlist is saved to
					final String audioPlaylistFilename =
							intent.getStringExtra(EXTRA_FILENAME);
					
					// A missing filename is not caught here. It reaches savePlaylist, which then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
							(!"".equals(audioPlaylistFilename) && (intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false)));
					
					if (cancelled)
					{
						// Update the status and send an error broadcast
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, playlist.id);
						return;
					}
					else 
					{						
						if (playlist != null)
						{	
							// Get the app resources
							Resources res = getResources();
							if (res != null) 
							{								
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null)
								{
									// Get the list of audio files
									String[] audioFiles = res.getStringArray(filesResID);
									// Get the list of titles for the audio files
									String[] audioFileTitles = res.getStringArray(titlesResID);
									// Get the list of descriptions for the audio files
									String[] audioFileDescriptions = res.getStringArray(descriptionsResID);									
									// Get the list of track types for the audio files
									String[] audioFileTrackTypeStrings = res.getStringArray(trackTypesResID);

									expander.title = playlist.title;
									expander.subtitle = playlist.subtitle;
									expander.description = playlist.description;
									expander.notes = playlist.notes;										
									expander.ownerClassName = playlist.ownerClassName;
									expandedPlaylist = expander.expand(audioFiles, 
											audioFileTitles, audioFileDescriptions, 
											audioFileTrackTypeStrings).build();
								}										
							}
						}
					}
					
					if ((expander != null) && (expander.isCancelled()))
					{
						// Update the status and send an error broadcast
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					{					
						if (expandedPlaylist != null)
						{		
							// Save the fact that the playlist has been expanded
							setStatus(PlaylistStatus.EXPANDED);
							// Hand the original playlist to the audio service
							AudioService.onPlaylistExpanded(playlist);
							
							if (expandedPlaylist != null)
							{
								// Broadcast the ACTION_PLAYLIST_EXPANDED event
								Intent expandIntent = new Intent();
								expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Keep the expanded playlist as the current one
								currentPlaylist = expandedPlaylist;
								expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandIntent);
							}
									
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, audioPlaylistFilename);
							}
						}							
						else
						{
							// Error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}		
					}
				}
				else
				{
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{	
				// Update the status
				setStatus(PlaylistStatus.SAVING);
								
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));				
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here because IntentService runs onStartCommand on the main thread
		// while onHandleIntent may still be busy with an earlier intent on its worker thread. Once
		// set, the cancelled flag is never cleared for this instance.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent still goes through super, so it is also queued and reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
