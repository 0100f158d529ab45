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
 * IntentService: requests run one at a time on a worker thread, except ACTION_CANCEL, which
 * onStartCommand handles on the main thread. Results go out as local broadcasts, the playlist
 * through the static getCurrentPlaylist(), and the status is also written to shared preferences.
 */
public class Audio519850_PlaylistManager extends IntentService {

	////////////////////////////////
	
	/**
	 * Action used on intents sent to load a playlist. The intent must also target this class and have
	 * an extra with key {@link #EXTRA_FILENAME} and the filename of the playlist to load.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";

	/**
	 * Action used on intents sent to expand the current playlist using string array resources whose IDs are
	 * given in the extras {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID}
	 * and {@link #EXTRA_TRACK_TYPES_RES_ID}.
	 */
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	
	/**
	 * Action used on intents sent to save the current playlist. The intent must also target this class and have
	 * an extra with key {@link #EXTRA_FILENAME} and the filename to use when saving.
	 */
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	/**
	 * Action used on intents sent to cancel. The intent must target this class. The current loader and expander
	 * are cancelled and the service is stopped.
	 */
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	/////////////////////////////
	
	private static String BROADCAST = getPrefix() + "broadcast.";
	
	/**
	 * Broadcast sent when a playlist was successfully loaded. An extra with key {@link #EXTRA_FILENAME}
	 * tells which file was loaded. The ID of the loaded playlist is provided in an extra with key
	 * {@link #EXTRA_PLAYLIST_ID}.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST +  "PLAYLIST_LOADED";
	
	/**
	 * Broadcast sent when a request to load a playlist failed. An extra with key {@link #EXTRA_FILENAME}
	 * tells which file was being loaded. An extra with key {@link #EXTRA_STATUS} tells what the manager's
	 * status became. 
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST +  "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent when a playlist was successfully saved. An extra with key {@link #EXTRA_FILENAME}
	 * tells which file was saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST +  "PLAYLIST_SAVED";

	/**
	 * Broadcast sent when the current playlist was successfully converted into an expanded version. An extra 
	 * with key {@link #EXTRA_PLAYLIST_ID} provides the ID of the expanded playlist. 
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST +  "PLAYLIST_EXPANDED";

	/**
	 * Broadcast used to convey an error. An extra with key {@link #EXTRA_STATUS} tells what the status was.
	 * If it was related to a file an extra with key {@link #EXTRA_FILENAME} gives the filename. 
	 * Additionally, an extra with key {@link #EXTRA_PLAYLIST_ID} may be provided.
	 */
	public static final String BROADCAST_ERROR = BROADCAST +  "ERROR";

	////////////////
	
	private static final String EXTRA = "com.melbetor.ringtones_2019.PlaylistManager.extra.";

	/**
	 * An extra used on intents with action {@link #ACTION_LOAD} or {@link #ACTION_SAVE} to 
	 * specify the filename of the playlist to load or save respectively. Broadcasts sent by
	 * this service use this extra to report which file was loaded or saved. 
	 */
	public static final String EXTRA_FILENAME = EXTRA +  "FILENAME";

	/**
	 * An extra that can be used on intents with action {@link #ACTION_LOAD} to specify the maximum age (in milliseconds)
	 * allowed before the loaded playlist is considered stale. A value <= 0 means the file is always accepted.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA +  "MAX_AGE_MILLISECS";

	/**
	 * An extra that can be added to intents with action {@link #ACTION_EXPAND}. The resource ID provided points to
	 * a string array with the descriptions associated to each file.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA +  "DESCRIPTIONS_RES_ID";

	/**
	 * An extra that can be added to intents with action {@link #ACTION_EXPAND}. The resource ID provided points to
	 * a string array with the filenames of each file.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA +  "FILES_RES_ID";

	/**
	 * An extra set to true (in addition to {@link #EXTRA_FILENAME}) that can be added to an intent with action
	 * {@link #ACTION_EXPAND} to indicate that after the playlist is expanded, the expanded version must be
	 * saved to the file specified by {@link #EXTRA_FILENAME}.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA +  "SAVE_AFTER_EXPANDING";

	/**
	 * An extra that can be added to intents with action {@link #ACTION_EXPAND}. The resource ID provided points to
	 * a string array with the titles associated to each file.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA +  "TITLES_RES_ID";

    /**
     * An extra that can be added to intents with action {@link #ACTION_EXPAND}. The resource ID provided points to
     * a string array with the track types associated to each file.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA +  "TRACK_TYPES_RES_ID";

	/**
	 * Extra used to convey the status of this service. It is added to broadcast intents with action
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR}.
	 */
	public static final String EXTRA_STATUS = EXTRA +  "STATUS";
	
	/**
	 * Extra used on broadcasts such as {@link #BROADCAST_PLAYLIST_LOADED} or {@link #BROADCAST_PLAYLIST_EXPANDED}
	 * to identify the playlist the broadcast is for.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";


    //////////////////////////////////////

	public static String getPrefix(){
		// Actions and broadcasts all share this prefix, so a change here must match every sender
		// and receiver.
		return "com.melbetor.ringtones_2019.Audio519850.PlaylistManager.";
	}

	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty;
	 * getCurrentPlaylist() still returns it afterwards.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled; 
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates an intent for requesting a playlist to be loaded. The intent returned targets
	 * this service thus it must be started with {@link #startService(Intent)}. When the playlist is loaded
	 * broadcast {@link #BROADCAST_PLAYLIST_LOADED} is sent via a local broadcast manager. If the loading fails
	 * a broadcast {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR} is sent instead.
	 * The playlist is never considered stale.
	 * 
	 * @param context A Context for Android.
	 * @param fileName The filename of the playlist to load.
	 * @return An intent targeting this service for requesting a playlist to be loaded.
	 */
	static Intent createLoadIntent(Context context, String fileName){
		Intent i = new Intent(Audio519850_PlaylistManager.ACTION_LOAD, null, context, Audio519850_PlaylistManager.class);
		i.putExtra(Audio519850_PlaylistManager.EXTRA_FILENAME, fileName);
		// 0 disables the staleness check and overrides the one-day default that onHandleIntent
		// uses when this extra is missing.
		i.putExtra(Audio519850_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds){
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null){ 
			try{
				// Taken before loading, so the time spent reading the file is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!(loader.isFailed() || loader.isCancelled())){
					long diff = now - loader.timestamp;
					// With maxAge 86400000, a file modified 25 hours ago gives diff 90000000, so
					// it is STALE. A modification time in the future (diff < 0) is also stale. Any
					// maxAge <= 0 accepts every file.
					if (maxAgeMilliseconds > 0 && (diff < 0 || diff > maxAgeMilliseconds)){
						// result stays null, so the caller sends BROADCAST_PLAYLIST_NOT_LOADED
						// carrying STALE.
						setStatus(PlaylistStatus.STALE);
					}else{
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified only for a fresh playlist, never a stale one.
						AudioService.onPlaylistLoaded(result);
					}
				}else if (loader.isFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}catch (FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch (IOException e){ 
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Convenience method to get this service's last status (without having
	 * to create a service connection) through its shared preferences.
	 * @param context 
	 * @return Returns the last status set or {@link PlaylistStatus#UNKNOWN} if it couldn't be accessed.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.melbetor.ringtones_2019.Audio519850.PlaylistManager", MODE_PRIVATE);
		if (sp != null){
			if (sp.contains("STATUS")){
				// A stored name that is not a PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status; 
	}
	
	/**
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist){
		lastPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist and broadcasts {@link #BROADCAST_PLAYLIST_SAVED} on success or
	 * {@link #BROADCAST_ERROR} on failure.
	 * @param playlist The playlist to write.
	 * @param fileName The filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String fileName){
		// A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)){
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from loading. onDestroy does not cancel it while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null){
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
					// Returns here so the success path skips the error status and broadcast below.
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Sets the status of this service and writes it to shared preferences under the key "STATUS" so that
	 * other components can inspect it at any time (see {@link #readStatus(ContextWrapper)}).
	 * @param status
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.melbetor.ringtones_2019.Audio519850.PlaylistManager", MODE_PRIVATE);
		if (sp != null){
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null){
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus() sees the new value as soon as
				// this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * @param fileName The filename that was being handled when the error occurred. Use null if none. 
	 * @param playlistId The ID of the playlist that was being handled when the error occurred. Use
	 * null if none.
	 */
	private void broadcastError(String fileName, String playlistId){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null){
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Retrieves the current playlist internally stored in this service. This can be used
	 * for instance after a broadcast message is received to obtain the resulting playlist.
	 * @return
	 */
	static Playlist getCurrentPlaylist(){
		return lastPlaylist;
	}

	/**
	 * Returns true if the last stored status says a playlist is being expanded. 
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the last stored status says a playlist is being loaded or expanded. 
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the last stored status says a playlist is being saved or expanded. 
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio519850_PlaylistManager() {
		super("Audio519850_PlaylistManager");
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Broadcasts stay within this process and reach only receivers registered with
		// LocalBroadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		// A save in progress is left running so the file is not cut short when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING){
			if (loader != null && (loader.isRunning() || loader.isPending())){  
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process. 
	 * Only one Intent is processed at a time.
	 * 
	 * @param intent The value passed to {@link Context#startService(Intent)}.
	 * This may be null if the service is being restarted after its process has 
	 * gone away; see {@link android.app.Service#onStartCommand} for details.
	 */
	@Override
	protected void onHandleIntent(Intent intent){
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename is reported as ERROR_LOADING through
				// BROADCAST_ERROR, not NOT_LOADED.
				if (fileName != null && !"".equals(fileName)){ 
					Playlist p = loadPlaylist(fileName, maxAge);
					// A cancel request, a cancelled loader or a cancelled expander are all reported
					// as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}else if (p != null){
						if (p != null){
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist itself is not passed; receivers get it through getCurrentPlaylist()
							lastPlaylist = p;
							intent2.putExtra(EXTRA_FILENAME, fileName);
							intent2.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(intent2);
						}
					}else{ 
						// Null playlist, but not cancelled
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(intent2);  
					}
				}else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that a later change to lastPlaylist cannot swap the source
				// partway through.
				final Playlist loadedPlaylist = lastPlaylist;
				if (loadedPlaylist != null){
					// Captured before expanding so the cancel and error broadcasts carry the
					// source playlist's ID.
					final String playlistId = loadedPlaylist.id;
					// All four resource extras are needed. A missing one defaults to 0, and
					// getStringArray throws Resources.NotFoundException for that ID.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String[] files = null,  titles = null, descriptions = null, trackTypes = null;
					Playlist playlist = null;
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}else if (loadedPlaylist != null){
						Resources res = getResources();
						if (res != null){
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null){
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expander.title = loadedPlaylist.title;
								expander.subtitle = loadedPlaylist.subtitle;
								expander.description = loadedPlaylist.description;
								expander.notes = loadedPlaylist.notes;
								expander.ownerClassName = loadedPlaylist.ownerClassName;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand() because ACTION_CANCEL can cancel the expander from
					// the main thread while it runs.
					if (expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the loaded playlist, not the expanded one
						AudioService.onPlaylistExpanded(loadedPlaylist); 
						if (playlist != null){
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers calling
							// getCurrentPlaylist() get the expanded playlist.
							lastPlaylist = playlist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						if (save){
							// Runs after the EXPANDED broadcast. A failed save sets ERROR_SAVING
							// and sends BROADCAST_ERROR on top of it.
							savePlaylist(playlist, fileName);
						}
					}else{
						// Null playlist, but not cancelled
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				final Playlist loadedOrExpandedPlaylist = lastPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedOrExpandedPlaylist, fileName);
			}else if (ACTION_CANCEL.equals(action)){
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Handles cancel requests immediately, before the intent is queued for the worker thread.
	 * 
	 * @param intent The Intent passed via {@link Context#startService(Intent)}.
     * @param flags Additional data about this request.
	 * @param startId A unique integer representing this specific request to start.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId){
		// Runs on the main thread before queuing, so the cancel reaches a loader or expander the
		// worker is still busy with.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			if (loader != null){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null){
				expander.cancel();
			}
			// Stops the service even if other requests are still queued.
			stopSelf();
		}
		// The CANCEL intent is still passed on to the queue, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
