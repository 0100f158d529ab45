/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist from string-array resources, and saves it back to a file. The static
 * currentPlaylist links the jobs, since load and expand replace it while expand and save read it.
 * Each status change goes to the status field and to SharedPreferences, so the static readStatus
 * helpers can answer from any component. Each outcome is sent as a local broadcast whose action is
 * the action prefix plus a short name. Cancel intents are handled in onStartCommand on the main
 * thread, which marks the running loader or expander; load and expand check those marks when their
 * work returns.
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

public class Audio519835_PlaylistManager extends IntentService
{

  /**
   * Shared by every instance of the service. It is set by a successful load or expand and by
   * setCurrentPlaylist, and it is read by expand, save and getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Set in onCreate, before any intent is handled, so every broadcast stays inside this app's
   * process.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
   * broadcastError copies it into its status extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Held in a field, as is the expander, so onStartCommand and onDestroy can cancel the job the
   * worker is running.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent in onStartCommand; the load and expand handlers test it.
   */
  private volatile boolean cancelled; 
  
  
  
  /**
   * Builds an explicit intent for this service with the load action. A max age of 0 turns off the
   * age check in loadPlaylist, which applies only when the limit is above 0, so a playlist of any
   * age is loaded.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, 
                   Audio519835_PlaylistManager.class);
    intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 
                    (long) 0);
    return intent;
  }
  
  
  
  /**
   * Returns the created playlist, or null when the file is missing, unreadable, too old, failed or
   * cancelled. The status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled load
   * leaves the status unchanged so onHandleIntent can set it.
   */
  private Playlist loadPlaylist(String filename, 
                                long maxAgeMillisecs) 
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    // Runs at most once; break ends loading early.
    while (loader != null)
    {
      try
      {
        // The time is taken before load, so time spent loading the file does not add to the
        // playlist's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A failed loader sets ERROR_LOADING; a cancelled one is reported by onHandleIntent as
        // CANCELLED_LOADING.
        if (loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (loader.isCancelled() || loader.isFailed())
          break;
        // Example: a timestamp of 1000 and a now of 5000 give an age of 4000, which is stale under
        // a limit of 3000. A timestamp later than now gives a negative age, which is also treated
        // as stale.
        long ageMillisecs = now - loader.timestamp;
        if ((maxAgeMillisecs > 0) && 
            ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
          playlist = null;
          break;
        }
        else 
        {
          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service is told about the playlist before onHandleIntent broadcasts the
          // result.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException fnfx)
      {
        // FileNotFoundException is caught ahead of the general IOException handler because it is a
        // subclass, so a missing file gets its own status and no stack trace.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException iox)
      {
        iox.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      break;
    }
    return playlist; 
  }
  
  
  
  /**
   * Reads the status that setStatus persisted, so any component can query it without a service
   * instance, and returns UNKNOWN when nothing has been stored. valueOf throws
   * IllegalArgumentException for text that is not an enum name, but setStatus stores only name()
   * values.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sharedPreferences = 
              context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
    {
      String statusText = 
          sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusText);
    }
    return status;
  }
  
  
  
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  

  
  /**
   * Sets the playlist that later expand and save intents work on.
   */
  static void setCurrentPlaylist(Playlist playlist) 
  {
    currentPlaylist = playlist;
  }
  
  
  
  /**
   * A null playlist, or a null or empty filename, sets ERROR_SAVING and broadcasts an error
   * carrying the filename. Otherwise the status goes to SAVING, then to SAVED with a
   * PLAYLIST_SAVED broadcast, or to ERROR_SAVING on an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field; onDestroy leaves this loader alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED); 
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
          this.broadcaster.sendBroadcast(intent); 
        }
        catch (IOException iox)
        {
          iox.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  

  /**
   * commit writes synchronously, so the new status is stored before any broadcast that follows,
   * and a receiver that calls readStatus sees it.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    final SharedPreferences sharedPreferences = 
              getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
      if (sharedPreferencesEditor != null)
      {
        sharedPreferencesEditor.putString("STATUS", status.name());
        sharedPreferencesEditor.commit();
      }
    }
  }
  
  

  /**
   * The status extra is taken from the field, so callers must set the status first. The filename
   * and playlist id extras are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + BROADCAST_ERROR); 
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);
    this.broadcaster.sendBroadcast(intent); 
  }
  
  
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  
  
  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  
  
  /**
   * These checks read the persisted status, so they reflect the last status written by any
   * instance of the service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) 
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || 
            (status == PlaylistStatus.EXPANDING));
  }
  
  
  
  static boolean isSavingOrExpanding(ContextWrapper context) 
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || 
            (status == PlaylistStatus.EXPANDING));
  }
  
  
  
  /**
   * This name is given to the IntentService worker thread.
   */
  public Audio519835_PlaylistManager()
  {
    super("Audio519835_PlaylistManager");
  }
  
  
  
  @Override
  public void onCreate() 
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  
  
  /**
   * Runs on the main thread when the service stops, either after the queue empties or after
   * stopSelf from a cancel intent.
   */
  @Override
  public void onDestroy() 
  {
    // A loader that is running or pending is cancelled, except while saving, so a started save
    // always runs to the end.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && 
        (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && 
        (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }
  
  
  
  /**
   * Runs on the single worker thread, one queued intent at a time, and picks the job by comparing
   * the action with the prefixed action names.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ((getActionPrefix() + ACTION_LOAD).equals(action))
      {
        // Set before the filename is checked, so isLoadingOrExpanding is true from the start of
        // the job.
        setStatus(PlaylistStatus.LOADING);
        final String filename = 
           intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
        // Defaults to one day.
        final long maxAgeMillisecs = 
           intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS,
                               86400000L);
        // A missing or empty filename ends the job with ERROR_LOADING and an error broadcast.
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Checked before the null case because a cancelled load also returns null, and it must
          // be reported as cancelled rather than as not loaded.
          if (cancelled || ((loader != null) && loader.isCancelled()) || 
              ((expander != null) && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist == null)
          {
            // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED); 
            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            intentBroadcast.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
            intentBroadcast.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(intentBroadcast); 
          }
          else
          {
            if (playlist != null) 
            {
              Intent intentBroadcast = new Intent();
              intentBroadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED); 
              intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast, so a receiver that calls getCurrentPlaylist gets the
              // new playlist.
              currentPlaylist = playlist;
              intentBroadcast.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
              intentBroadcast.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, 
                                       playlist.id);
              this.broadcaster.sendBroadcast(intentBroadcast); 
            }
          }
        }
      }
      else if ((getActionPrefix() + ACTION_EXPAND).equals(action))
      {
        // EXPANDING is set even when there is no current playlist; that case ends in
        // ERROR_EXPANDING below.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist unexpandedPlaylist = Audio519835_PlaylistManager.currentPlaylist;
        Playlist playlist = null;
        if (unexpandedPlaylist != null)
        {
          String unexpandedId = unexpandedPlaylist.id;
          // Each resource id extra reads as 0 when it is absent, and getStringArray throws
          // Resources.NotFoundException for an id that does not exist.
          int filesId = 
              intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
          int titlesId = 
              intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
          int descriptionsId = 
              intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId = 
              intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = 
             intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
          // An empty filename turns saving off. A null filename does not, and savePlaylist then
          // reports ERROR_SAVING.
          final boolean saveAfterExpanding = 
             (("".equals(filename) ? false : 
               intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, 
                                      false)));
          // A cancel received before this point stops the job before any resources are read.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpandedPlaylist.id);
            return;
          }
          else if (unexpandedPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander is stored in the field before expand runs, so a cancel intent can
              // reach it partway through the expansion.
              expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, 
                                                       unexpandedPlaylist.name);
              if (expander != null) 
              {
                String[] files = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId); 
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] trackTypes = resources.getStringArray(trackTypesId);
                Playlist.PlaylistExpander expander = this.expander;
                expander.title = unexpandedPlaylist.title; 
                expander.subtitle = unexpandedPlaylist.subtitle;
                expander.description = unexpandedPlaylist.description;
                expander.notes = unexpandedPlaylist.notes;
                expander.ownerClassName = unexpandedPlaylist.ownerClassName;
                // expand takes the four resource arrays and build returns the new playlist, which
                // replaces currentPlaylist only after the cancel check below.
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel from onStartCommand can arrive while expand is running, so it is checked
          // after build and the built playlist is then dropped.
          if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpandedId);
          }
          else if (playlist != null) 
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service gets the unexpanded playlist, before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(unexpandedPlaylist); 
            if (playlist != null) 
            {
              Intent intentBroadcast = new Intent();
              intentBroadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED); 
              intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              intentBroadcast.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, 
                                       playlist.id);
              this.broadcaster.sendBroadcast(intentBroadcast); 
            }
            // Saving comes after the expanded broadcast, so the status moves on from EXPANDED to
            // SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          }
          else
          {
            // Reached when getResources returned null, so no playlist was built.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, unexpandedId);
          }
        }
        else
        {
          // With no current playlist, the error broadcast carries neither a filename nor a
          // playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ((getActionPrefix() + ACTION_SAVE).equals(action))
      {
        // Saves currentPlaylist; savePlaylist checks the playlist and the filename and sets the
        // status again.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = Audio519835_PlaylistManager.currentPlaylist;
        final String filename = 
           intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if((getActionPrefix() + ACTION_CANCEL).equals(action))
      {
        // Cancelling is handled in onStartCommand.
      }
    }
  }
  
  
  
  /**
   * Runs on the main thread for every start request, before the intent is queued, so a cancel can
   * act while the worker is still busy with an earlier intent. The cancel intent is still handed
   * to super and queued, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      // Asks the system to stop the service, which then calls onDestroy.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }


  
  /**
   * Extra keys use this prefix, while actions and broadcasts use ACTION_PREFIX through
   * getActionPrefix. Example: the load action is ACTION_PREFIX followed by "action.LOAD", and its
   * filename extra is EXTRA_PREFIX followed by "FILENAME".
   */
  private static final String EXTRA_PREFIX = 
      "com.melbetor.ringtones_2019.PlaylistManager.extra.";
  private static final String ACTION_PREFIX = 
    "com.melbetor.ringtones_2019.Audio519835.PlaylistManager.";
  public static final String ACTION_LOAD = "action.LOAD";
  public static final String ACTION_EXPAND = "action.EXPAND";
  public static final String ACTION_SAVE = "action.SAVE";
  public static final String ACTION_CANCEL = "action.CANCEL";
  public static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
      "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = 
      "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "broadcast.ERROR";
  public static final String EXTRA_FILENAME = "FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "STATUS";
  /**
   * Name of the private preferences file that holds the status under the key "STATUS".
   */
  public static final String SHARED_PREFS_NAME = 
      "com.melbetor.ringtones_2019.Audio519835.PlaylistManager";
  
}
