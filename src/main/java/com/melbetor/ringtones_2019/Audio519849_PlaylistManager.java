/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and under the "STATUS" key of private shared preferences, so other components can
 * query progress with readStatus and the isSaving, isLoading and isExpanding helpers. A loaded or
 * expanded playlist is kept in a static field, and both SAVE and EXPAND read from it, so a LOAD or
 * an earlier EXPAND must set it first. CANCEL is acted on in onStartCommand on the main thread,
 * flagging the running loader or expander so the worker thread can report cancellation.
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

public class Audio519849_PlaylistManager
  extends IntentService
{
  /**
   * Names the preferences file that holds the persisted status; getKeyPrefix returns it with a
   * trailing dot.
   */
  private static final String PREFS_KEY = "com.melbetor.ringtones_2019.Audio519849.PlaylistManager";
  private static final String BROADCAST_EXTRA_FILENAME = "com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME";
  private static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.melbetor.ringtones_2019.PlaylistManager.extra.PLAYLIST_ID";
  private static final String BROADCAST_EXTRA_STATUS = "com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS";
  /**
   * Same key string as BROADCAST_EXTRA_FILENAME, so requests and broadcasts share one filename
   * extra.
   */
  private static final String EXTRA_FILENAME = "com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Static, so the playlist outlives a single service instance, which stops itself once its queue
   * is empty.
   */
  private static Playlist current_playlist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by a CANCEL on the main thread and read on the worker thread, hence volatile; nothing here
   * clears it, so once set, every later request this instance handles sees it.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader fileLoader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the last status set, sent as the STATUS extra of ERROR and
   * PLAYLIST_NOT_LOADED broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio519849_PlaylistManager()
  {
    super("Audio519849_PlaylistManager");
  }
  
  /**
   * Sends the ERROR action carrying the current status name so receivers can tell which stage
   * failed; filename and playlist id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Returns null when the file is cancelled, failed, stale, missing or unreadable. On failure the
   * status becomes ERROR_LOADING; on cancel it is left as it was, and the caller reports
   * CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Kept in a field so onDestroy or a CANCEL can mark this load cancelled while it runs.
    fileLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (fileLoader != null)
    {
      try
      {
        // The time is taken before loading, so time spent in load is not counted toward the age.
        long age = System.currentTimeMillis();
        fileLoader.load(this, filename);
        if ((fileLoader.isCancelled()) || (fileLoader.isFailed())) {
          if (fileLoader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // age becomes now minus the saved timestamp: with the LOAD default of 86,400,000 ms, a
        // file stamped 90,000,000 ms ago is STALE, and a timestamp in the future gives a negative
        // age, which is also STALE.
        age -= fileLoader.timestamp;
        // A non-positive maximum age accepts a saved playlist of any age
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = fileLoader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService gets the playlist here, but the static current playlist is set only later,
        // in onHandleIntent, and only if nothing was cancelled.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException error)
      {
        error.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING; an IOException from
   * save also ends there, with an ERROR broadcast, while success sends PLAYLIST_SAVED with the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      fileLoader = new Playlist.PlaylistLoader(playlist);
      if (fileLoader == null) {
        return;
      }
      try
      {
        fileLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException error)
      {
        error.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously on the calling thread, so a readStatus call made after this
   * returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  public static String getKeyPrefix()
  {
    return PREFS_KEY + ".";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return current_playlist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    current_playlist = playlist;
  }
  
  /**
   * Reads the persisted status rather than the field, so any component with a context can check
   * progress even when no service instance exists; UNKNOWN is returned when no status has been
   * stored.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  /**
   * EXPANDING counts as saving here and as loading in isLoading, so during an expand both helpers
   * return true.
   */
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    if ((current != PlaylistStatus.SAVING) && (current != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    if ((current != PlaylistStatus.LOADING) && (current != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    if (current == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  /**
   * A max age of 0 makes loadPlaylist accept a saved playlist of any age; without this extra,
   * onHandleIntent would use a one-day limit.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.action.LOAD", null, context, Audio519849_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Runs on the main thread, so it can flag the loader or expander while the worker thread is
   * still using it.
   */
  @Override
  public void onDestroy()
  {
    // A running or pending load is marked cancelled unless the status is SAVING, so a save in progress is
    // left to finish.
    if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && ((fileLoader.isRunning()) || (fileLoader.isPending()))) {
      fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86,400,000 ms is one day, used when the request carries no max-age extra.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A finished load is still discarded if the CANCEL flag, the loader or the expander
          // reports cancellation; a cancelled loader leaves the status unchanged, so
          // CANCELLED_LOADING is set below.
          if ((!cancelled) && ((fileLoader == null) || (!fileLoader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent loaded = new Intent();
              loaded.setAction("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loaded.addCategory("android.intent.category.DEFAULT");
              // The current playlist is replaced only when a load is delivered; STALE, missing or
              // failed loads keep the previous one.
              setCurrentPlaylist(playlist);
              loaded.putExtra(BROADCAST_EXTRA_FILENAME, filename);
              loaded.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loaded);
              return;
            }
            Intent notLoaded = new Intent();
            notLoaded.setAction("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoaded.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            notLoaded.putExtra(BROADCAST_EXTRA_STATUS, status.name());
            notLoaded.putExtra(BROADCAST_EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoaded);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Reached when the filename is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Needs a playlist set by an earlier LOAD or EXPAND; without one, the request ends in
        // ERROR_EXPANDING with no filename or id.
        Playlist source = getCurrentPlaylist();
        if (source != null)
        {
          String playlistId = source.id;
          boolean saveAfterExpanding = false;
          // Missing resource ids default to 0.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test because "".equals(null) is false, so the save is
          // still requested and savePlaylist turns it into ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander starts with the source id and name and copies the other metadata from
              // it; expand takes the four resource arrays, and build produces the new playlist.
              this.expander = new Playlist.PlaylistExpander(source.id, source.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.title = source.title;
                this.expander.subtitle = source.subtitle;
                this.expander.description = source.description;
                this.expander.notes = source.notes;
                this.expander.ownerClassName = source.ownerClassName;
                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A CANCEL that arrives during expand wins over any result, which is dropped
          // unbroadcast.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the source playlist, and the static playlist is replaced only
            // after that.
            AudioService.onPlaylistExpanded(source);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            setCurrentPlaylist(expanded);
            expandedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(expandedIntent);
            // Saving runs after the expansion broadcast, so receivers see PLAYLIST_EXPANDED before
            // PLAYLIST_SAVED or a save error.
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static playlist holds; savePlaylist sets SAVING again before it
        // writes.
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
        return;
      }
      "com.melbetor.ringtones_2019.Audio519849.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives, so a CANCEL takes effect while the worker
   * thread is still busy with an earlier request; the intent is still passed to super and queued.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.melbetor.ringtones_2019.Audio519849.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (fileLoader != null) {
          fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
