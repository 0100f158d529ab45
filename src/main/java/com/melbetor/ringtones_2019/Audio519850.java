/*
 * Shows a playlist of bundled audio tracks with transport controls and keeps that view in step
 * with a bound playback service, reporting whether its own list is the one the service is playing.
 * It also lets the user set a track as ringtone, notification or alarm sound, or share it.
 * onCreate builds the list straight from resource arrays, or asks the playlist manager service to
 * load or expand it; results come back as local broadcasts that PlaylistManagerReceiver turns into
 * a new playlist and hands to the service. onStart binds the player service and registers the
 * receivers and onStop undoes both, so broadcasts reach the activity only while it is started.
 * Shuffle and repeat modes live in shared preferences and are read back through
 * getSavedShuffleMode and getSavedRepeatMode. Setting a sound passes through write-settings and
 * storage permission steps, with the request parked in pendingPermissionRequest and
 * pendingPosition until a result callback resumes it.
 */
package com.melbetor.ringtones_2019;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio519850 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Resource id of the app name, filled once in onCreate while still -1; the share paths use it
	 * for the fallback text when no track text is available.
	 */
	int listenerId = -1;
	private static boolean restoreEnabled = true;
	/**
	 * Static, so one checker serves every instance of this activity; only isParentReachable uses
	 * it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; most callers test it
	 * for null first because the service may not be connected yet.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Together with pendingPosition, parks a set-sound request across permission dialogs and
	 * system screens; -1 in either means nothing is pending. The value is the menu type code 1, 2
	 * or 3, not the code passed to setRingtoneOfType.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPosition = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours are replaced by applyToolbarColors, which onCreate calls last and
	 * onToolbarSwatchReady calls again.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * onStart binds only when both this and bindRequested are false, and onStop unbinds when
	 * either is true, so a bind that was started but has not connected yet is still undone.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	/**
	 * These flags gate both the context menu entries offered in onCreateContextMenu and the
	 * handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on every blinker tick; stopTitleBlink does not reset it, so the next blink may start
	 * on either phase.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Built when the activity is constructed, so posts from the background info tasks run on the
	 * main thread.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	private int displayRotation = -1;
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start. It is
	 * consumed and reset to -1 by whichever of onServiceConnected and refreshAdapter first sees
	 * both a playlist and the service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Text and scroll offset for the track-info dialog (id 2), filled by showTrackInfo and carried
	 * through onSaveInstanceState so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; set before showDialog(3) and cleared when the fetch
	 * ends or is cancelled. It is saved as a parcelable so a restart can resume the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Compared with an item's url by isNewHtml; read from and written to the saved state under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; it asks the first point
	 * where list and service meet to start track 0.
	 */
	private boolean startPlaybackOnLoad;
	private boolean configChanging;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem is the options-menu refresh entry. refreshPending remembers a spinner request
	 * made before the menu existed, and refreshNeeded decides whether the menu keeps that entry at
	 * all.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	/**
	 * Last text given to setTrackTitle. Several paths compare it with the no_track string to
	 * decide whether a stop should blank the title.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private int toolbarColor;
	/**
	 * The activity's own list. onServiceConnected may replace it with the service's instance when
	 * both describe the same playlist, after which both share one object.
	 */
	private Playlist playlist;
	private CacheSession infoLoader;
	/**
	 * Views cached on first use. onStop nulls seekBar and titleView so that the next lookup finds
	 * the current views.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs when the bind from onStart or playTrack completes. It syncs the service with this
		// activity's list and may start the pending auto-play.
		@Override
		public final void onServiceConnected(ComponentName service, IBinder binder) {
			// The service comes through a reference held by the binder and can be null, which the
			// later branches guard against.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Controls are refreshed before any playlist change, so they reflect whether the
			// service was already playing this list.
			refreshControls();
			if (audioService != null) {
				if (isCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}
			// A service with no list gets ours. A service holding the same list is kept and its
			// instance adopted here and in the adapter, so both sides share the current index and
			// state. A service holding a different list is left alone.
			if (playlist != null && audioService != null) {
				Playlist svc = audioService.getPlaylist();
				if (svc == null || svc.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(svc)) {
						playlist = svc;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = ((PlaylistAdapter) playlistView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(svc);
						}
					}
				}
				// Auto-play may only start when the service is stopped, or is paused on another
				// list. For example, a service paused on this same list yields false and its
				// paused track is kept. Either request is cleared afterwards whether or not
				// playback started, so it fires at most once.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackOnLoad = false;
				} else {
					if (startPlaybackOnLoad) {
						if (canAutoPlay) playTrack(0);
						startPlaybackOnLoad = false;
					}
				}
			}
			// The indicators show the saved preferences, not the service's own modes.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On connect the cache service is pointed at the shared cache file and this activity's own
		// cache file is merged into it. Disconnect clears infoLoader along with the flag.
		@Override
		public final void onServiceConnected(ComponentName service, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Audio519850_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			infoLoader = null;
		}
	};
	// Blinks the current time while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		// One blink step: shows or hides the current time view depending on titleBlinkVisible,
		// then flips the flag.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					// INVISIBLE rather than GONE, so the time text keeps its space while hidden.
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and time label. It reposts itself every 1000
	 * ms only while the service is playing, so the loop ends on its own after pause or stop;
	 * refreshControls starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			int position = audioService.getCurrentPosition();
			// -1 means the service has no position; the label then reads "0:00".
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the player service's broadcasts. Everything is ignored unless this activity's list
	 * is the service's current list, which also covers a null service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylist() == false) {
				return;
			}
			if ("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.melbetor.ringtones_2019.extra.STATE");
				intent.getIntExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
				// stateText must name a PlaybackState constant; Enum.valueOf throws on any other
				// string, including null.
				switch (AudioService.PlaybackState.valueOf(stateText)) {
					// The pause button appears as soon as preparing starts, and the position is
					// reset to zero before any progress arrives.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						// The seek bar may have been nulled by onStop, so it is looked up again
						// before being reset.
						if (seekBar == null) {
							seekBar = ((SeekBar) findViewById(R.id.seekbar));
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is cleared after a stop unless it already shows the no-track
						// text.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						refreshControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					// The paused state makes the current time blink until stopTitleBlink or onStop
					// ends it.
					case Paused: {
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}
					default:
						break;
				}
				// Each state change redraws the rows, so the row markers follow the service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.melbetor.ringtones_2019.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			// Empty text becomes the no-track string. Otherwise, while the service is stopped, the
			// title is blanked unless it already reads no-track, matching the Stopped case above.
			if ("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.melbetor.ringtones_2019.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if ("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED".equals(action)) {
			} else {
				// A service error replaces the title with its message; a null message leaves the
				// title unchanged.
				if (("com.melbetor.ringtones_2019.broadcast.ERROR".equals(action)) != false) {
					String errorMessage = intent.getStringExtra("com.melbetor.ringtones_2019.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache records of every playlist item with the files on disk and the service's
	 * playback state, off the main thread. The activity field must be assigned before execute,
	 * since doInBackground reads every input through it. onStop cancels the task, and the loops
	 * check isCancelled between items.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio519850 activity;

		@Override
		final protected Boolean doInBackground(Void[] v) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// The task needs both a playlist and a bound cache service; otherwise it reports no
			// change.
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, the items are compared against an empty
					// item instead of the service's current one.
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem loopItem = activity.playlist.getItem(i);
						if (loopItem != null) {
							String uri = loopItem.url;
							boolean sameItem = loopItem.isSameAs(currentItem);
							if (activity.cacheService.isInCache(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								// A cached flag is dropped once caching is off or the file is
								// gone. A DOWNLOADED record without the flag gets the flag when
								// the file exists, or is reset to NONE when it does not.
								if (item.cached) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(item.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = item.state;
								// With auto-download on, queued items start downloading, but only
								// downloadable items that are not live streams.
								if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (loopItem.isDownloadable() && !loopItem.trackType.isLive()) {
										activity.cacheService.downloadFile(loopItem.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !sameItem)) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the service; when the service is neither playing nor paused the
							// record is left as it is.
							if (sameList && sameItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the player service only the file checks run, and play states are not
					// touched.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem loopItem = activity.playlist.getItem(i);
						if (loopItem != null) {
							String uri = loopItem.url;
							if (activity.cacheService.isInCache(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								if (item.cached) {
									if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * Redraws the list only when the task was not cancelled, reported a change and the list
		 * view exists.
		 */
		@Override
		protected final void onPostExecute(Boolean updated) {
			if (isCancelled() == false && (updated.booleanValue() != false) && activity.playlistView != null) {
				final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives results from the playlist manager service; onStart registers it and onStop
	 * unregisters it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String str = "com.melbetor.ringtones_2019.Audio519850.PlaylistManager.broadcast.PLAYLIST_LOADED";
			if (str.equals(action)) {
				// Decided before the playlist is swapped: false when there is no service or the
				// service holds a different list, true when the service has no list or the same
				// one.
				boolean autoPlay = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					autoPlay = false;
				}
				Playlist.RepeatMode savedRepeat = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffle = getSavedShuffleMode();
				// The loaded list is read from the manager's static current playlist; a null there
				// means the broadcast is ignored.
				Playlist savedList = Audio519850_PlaylistManager.getCurrentPlaylist();
				if (savedList == null) {
					return;
				}
				playlist = savedList;
				// The saved preferences override the modes stored with the list.
				playlist.repeatMode = savedRepeat;
				playlist.shuffleMode = savedShuffle;
				syncServicePlaylist(playlist);
				refreshAdapter();
				updateShuffleIndicator(getSavedShuffleMode());
				updateRepeatIndicator(getSavedRepeatMode());
				// The freshly loaded list is written straight back through the manager.
				savePlaylist();
				// autoPlay is true only when audioService is non-null, so the service calls below
				// are reached only with a service.
				if (autoPlay != false) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				}
				refreshControls();
				if (audioService != null) {
					if (isCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
				return;
			}
			// When no saved list could be loaded, the list is rebuilt from the resource arrays.
			if ("com.melbetor.ringtones_2019.Audio519850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Handled like a load, but without saving, because expandPlaylist already asks the
			// manager to save after expanding. The spinner stops whether or not a playlist came
			// back.
			if ("com.melbetor.ringtones_2019.Audio519850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					autoPlay = false;
				}
				Playlist.RepeatMode savedRepeat = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffle = getSavedShuffleMode();
				Playlist savedList = Audio519850_PlaylistManager.getCurrentPlaylist();
				if (savedList != null) {
					playlist = savedList;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (autoPlay != false) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
				return;
			}
			if ("com.melbetor.ringtones_2019.Audio519850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else {
				if ("com.melbetor.ringtones_2019.Audio519850.PlaylistManager.broadcast.ERROR".equals(action) != false) {
					// The status name must match a PlaylistStatus constant or valueOf throws; only
					// an expanding error changes the screen, by stopping the spinner.
					String statusName = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);
						switch (status) {
							case ERROR_SAVING:
							case ERROR_LOADING: {
								break;
							}
							case ERROR_EXPANDING: {
								hideRefreshItem();
								break;
							}
							default:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the share text for one item. With a title, any non-empty artist, album and year go in
	 * parentheses, joined by ", " in that order; title "Song" with artist "A" and album "B" gives
	 * "Song (A, B)". Without a title the url is used instead. Items whose shouldShareUrl is true
	 * get the url appended after a space. The result is wrapped in the listening_to string, so a
	 * null item still yields that string around an empty value.
	 */
	private String formatNowPlaying(AudioItem item) {
		String metadata = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String stream = item.url;
				if (stream != null && stream.length() > 0) {
					metadata = item.url;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					metadata = title + " (";
					if (hasArtist) {
						metadata = metadata + artist;
						if (hasAlbum) {
							metadata = metadata + ", " + album;
						}
						if (hasYear) {
							metadata = metadata + ", " + year;
						}
					} else {
						if (hasAlbum) {
							metadata = metadata + album;
							if (hasYear) {
								metadata = metadata + ", " + year;
							}
						} else {
							if (hasYear) {
								metadata = metadata + year;
							}
						}
					}
					metadata = metadata + ")";
				} else {
					metadata = title;
				}
				boolean isLive = item.shouldShareUrl();
				if (isLive) {
					if (metadata.length() > 0) {
						metadata = metadata + " ";
					}
					metadata = metadata + item.url;
				}
			}
		}
		return getString(R.string.listening_to, new Object[]{metadata});
	}

	/**
	 * Second step of setting a sound, after write-settings access is confirmed; it checks storage
	 * permission. The type code is used as the permission request code, so
	 * onRequestPermissionsResult can tell which sound was being set.
	 */
	private void requestSetRingtone(int ringtoneType, int index) {
		pendingPermissionRequest = ringtoneType;
		pendingPosition = index;
		// A result other than 0 (PERMISSION_GRANTED) means the permission is missing. Then either
		// a rationale dialog runs first or the permission is requested directly, and the pending
		// fields stay set until a result clears them.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE : {
										ActivityCompat.requestPermissions(Audio519850.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE : {
										pendingPermissionRequest = -1;
										pendingPosition = -1;
										break;
									}
									default : {
										pendingPermissionRequest = -1;
										pendingPosition = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
			}
		} else {
			// Menu code 3 is passed on as 4, the alarm code that getTypeName understands; 1 and 2
			// pass through unchanged. Unknown codes do nothing.
			switch (ringtoneType) {
				case 1: {
					setRingtoneOfType(index, 1);
					break;
				}
				case 2: {
					setRingtoneOfType(index, 2);
					break;
				}
				case 3: {
					setRingtoneOfType(index, 4);
					break;
				}
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 86,400,000 ms (24 hours) unless the
	 * track-info dialog is showing or pending, in which case it passes 0.
	 */
	private void loadPlaylist(long maxAgeMS) {
		Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519850.PlaylistManager.action.LOAD", null, this, Audio519850_PlaylistManager.class);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519850_playlist.json");
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	/**
	 * Fills the dialog text fields. Metadata other than the shared empty instance (compared by
	 * identity) adds the stream title after a blank line and a block of status lines: online or
	 * offline from a non-zero status, then listeners, peak, maximum and bitrate. Artist, album and
	 * year are always cleared, so onPrepareDialog hides those sections.
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcast;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String NL = System.getProperty("line.separator");
			if (metadata.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + NL + NL + metadata.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}
			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ NL + getString(R.string.metadata_current_listeners, new Object[] {Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)})
					+ NL + getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(metadata.peakListeners)})
					+ NL + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)})
					+ NL + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Completion callback for the info tasks. The fetch state is cleared at once; the dialog work
	 * is posted to the handler so that it runs on the main thread, replacing the progress dialog
	 * (3) with the info dialog (2) scrolled to the top.
	 */
	void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL gets the shuffle icon in the secondary colour and SHUFFLE the accent colour,
	 * keeping whatever icon is set; any other mode falls back to the secondary look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both lists and persists it. Our list is reshuffled first, then the
	 * service's list only when its order differs from ours, so a service already sharing our order
	 * is not shuffled a second time. The toast appears only for a non-empty message; the options
	 * menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svc;
		if (audioService != null) {
			svc = audioService.getPlaylist();
		} else {
			svc = null;
		}
		if (svc != null) {
			svc.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svc.hasSameOrder(playlist) : true)) {
				svc.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under "PLAYLIST_MODE", the key getSavedShuffleMode reads; commit writes
				// synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and our list, updates the indicator and stores it under
	 * "REPEAT_MODE" for getSavedRepeatMode; the toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons report to the same listener, so callers tell OK from Cancel by the which
	 * argument; dismissing by back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is shown, and pause appears only while this activity's list is
	 * playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Example: a playing service on another activity's list gives false here, so play stays
		// visible.
		boolean show;
		if (playing == true && isCurrentPlaylist() == true) {
			show = true;
		} else {
			show = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show != false) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show != false) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty file name and an existing file at the path
	 * the service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for null or for the url recorded in lastBadHtml; onPrepareDialog then skips the
	 * live-stream fetch and shows empty metadata.
	 */
	private boolean isNewHtml(String html) {
		if (html == null || html.equals(lastBadHtml)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The three steps the track-info helpers take around filling the fields. Together the first
	 * and last leave the fetch state as onTrackInfoLoaded leaves it.
	 */
	void clearTrackInfo() {
		infoTask = null;
	}

	/**
	 * Resets the dialog scroll offset to the top.
	 */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the item whose fetch is in progress.
	 */
	void prepareTrackInfoDialog() {
		pendingItem = null;
	}

	/**
	 * Used on systems where canWriteSettings is false. OK opens the system screen for this
	 * package's write-settings access with request code 50; onActivityResult then resumes the
	 * parked request. Cancel or dismissal clears the pending fields.
	 */
	private void requestWriteSettings(int ringtoneType, int index) {
		pendingPermissionRequest = ringtoneType;
		pendingPosition = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE : {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.melbetor.ringtones_2019"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE : {
								pendingPermissionRequest = -1;
								pendingPosition = -1;
								break;
							}
							default : {
								pendingPermissionRequest = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPosition = -1;
					}
				});
	}

	// Points the service at the new playlist, keeping the current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's list neither matches our current one nor is the same as the new one,
		// the service is left untouched. Otherwise the playing track is carried over: the
		// service's current index is kept while it still points at the playing item, else the new
		// list is searched by item and then by url. The index is applied only if valid, and the
		// service's playback state is copied over.
		if (audioService != null && newPlaylist != null) {
			Playlist svc = audioService.getPlaylist();
			if (svc != null) {
				Playlist.prepareComparison();
				if (!svc.matches(playlist)) {
					if (!svc.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = svc.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svc.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses a single Toast, so a new message replaces the text of the previous one; null or empty
	 * messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means the accent comes from the toolbar theme's primary color; if the theme
	 * attribute is missing, the previous accent stays. The secondary colour is derived from the
	 * accent through that theme. The accent tints transport buttons and time texts, the secondary
	 * tints the mode indicators.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		secondaryColor = accentColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), accentColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Final step of setting a sound; type is 1, 2 or 4. External storage must read "mounted". Live
	 * streams are refused, and so is a ringtone (type 1) on devices without telephony. Otherwise
	 * the item, folder and type go to SetRingtoneService, which reports back by broadcast.
	 */
	private void setRingtoneOfType(int index, int type) {
		final String externalState = Environment.getExternalStorageState();
		if ("mounted".equals(externalState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.trackType.isLive() != false) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {getTypeName(type)}), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() == false && type == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Marks the index current in our list, takes the item from the adapter and starts the service
	 * playing from that index. If the adapter has no item there or there is no service, only the
	 * index moves. The cached title view is dropped so the next setTrackTitle looks it up again.
	 * Without a bound service the same intent is used to bind.
	 */
	private void playTrack(int index) {
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (serviceBound == false) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a type code to its display name: 1 ringtone, 2 notification sound, 4 alarm sound; any
	 * other code throws IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		int r;
		if (type != 4) {
			switch (type) {
				case 1: {
					r = R.string.ringtone;
					break;
				}
				case 2: {
					r = R.string.notification_sound;
					break;
				}
				default: {
					throw new IllegalArgumentException("Invalid type: " + type);
				}
			}
		} else {
			r = R.string.alarm_sound;
		}
		return getString(r);
	}

	/**
	 * statusText is recorded even when the view is missing, so later comparisons and the saved
	 * state still see the value.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Seeds the manager's static current playlist with an empty list carrying the id, saved modes
	 * and owner class, then asks the manager to fill it from the four resource arrays and save
	 * afterwards. The spinner runs until PLAYLIST_EXPANDED or an expanding ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519850.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio519850_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio519850/playlist_959208_828914_519850";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio519850_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519850_track_files);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519850_track_titles);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519850_track_descriptions);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519850_track_types);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519850_playlist.json");
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and only swaps its list later. The row position saved
	 * by savePlaylistState under "listIndex" is restored, then any pending auto-play is handled as
	 * in onServiceConnected.
	 */
	private void refreshAdapter() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio519850));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			boolean same;

			if (autoPlayTrack >= 0) {
				same = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or is paused on a
				// different list. Otherwise the request is dropped.
				if (audioService.isStopped() || (audioService.isPaused() && same == false)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (startPlaybackOnLoad == false) {
					// With no pending request, startPlaybackOnLoad stays true so that
					// onServiceConnected can still act on it.
					return;
				}
				same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && same == false)) {
					playTrack(0);
				}
			}
			startPlaybackOnLoad = false;
		}
	}

	/**
	 * A named preferences file, separate from getPreferences(0), which holds the list position and
	 * player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.melbetor.ringtones_2019.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is stored; a stored string that names no RepeatMode makes
	 * valueOf throw. The fallbacks to the playlist or the service are reached only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String element = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(element);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String element = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(element);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
	 * playlist's playback state and current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and our playlist exist and the service's list is the same
	 * playlist; most UI updates depend on this.
	 */
	private boolean isCurrentPlaylist() {
		boolean same;
		Playlist svc;

		same = false;
		if (audioService != null && playlist != null) {
			svc = audioService.getPlaylist();
			if (playlist.isSamePlaylist(svc) != false) {
				same = true;
			}
		}
		return same;
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so access is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * A phone type of 0 (PHONE_TYPE_NONE) means no telephony; a missing TelephonyManager counts as
	 * having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows a spinner on the refresh entry. If the menu has not been created yet, the request is
	 * remembered in refreshPending and applied in onCreateOptionsMenu.
	 */
	private void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshPending = false;
	}

	/**
	 * The seek bar is looked up afresh on every call. It is active only while the service plays
	 * our list. A prepared player sets the range, position, times and title, and starts
	 * progressUpdater while playing. Otherwise every control returns to its idle state with the
	 * no-track title.
	 */
	private void refreshControls() {
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is known yet or it still
					// shows the no-track text, so an error message is not overwritten.
					if (titleView == null || statusText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					} else {
						if (statusText.equals(getString(R.string.no_track)) != false) {
							setTrackTitle(audioService.getNowPlayingText());
						}
					}
					String currentTime;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					String totalTime;
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					} else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while our list is the service's; the
						// label follows the drag in either case.
						if (!fromUser) {
							return;
						}
						if (audioService == null) {
							return;
						}
						if (isCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager reads the playlist from its static current playlist, so that is set before the
	 * SAVE intent is sent; PLAYLIST_SAVED is not acted on.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519850.PlaylistManager.action.SAVE", null, this, Audio519850_PlaylistManager.class);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519850_playlist.json");
		Audio519850_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing until the current time view has been looked up; otherwise it stops the blinker
	 * and leaves the time visible.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action and its item id the row index;
	 * onContextItemSelected reads both back. Track info is offered only for an existing item, and
	 * ringtone only on devices with telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		String headerTitle;
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(position) == false) {
			return;
		} else {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				headerTitle = item.title;
				menu.setHeaderTitle(headerTitle);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled != false && hasTelephony() != false) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled != false) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled != false) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled != false) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String activityTitle = getString(R.string.Audio519850_activity_title);
		return activityTitle;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String activityType = "Audio";
		return activityType;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen. With access granted and a complete
	 * pending request, it replays requestSetRingtone, which continues with the storage permission;
	 * without access the request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings() != false) {
				if (pendingPermissionRequest != -1 && pendingPosition != -1) {
					requestSetRingtone(pendingPermissionRequest, pendingPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play re-hands our list and plays its current index, or 0 without a list. Prev and next go to
	 * the service when it plays our list; otherwise they only move the highlighted row locally.
	 * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		int vid = v.getId();
		if (vid == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentTrack = 0;
				if (playlist != null) {
					currentTrack = playlist.getCurrentIndex();
				}
				intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (vid == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (vid == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (vid == R.id.prev) {
			if (isCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
			if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (vid == R.id.next) {
			if (isCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (vid == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (vid == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row index and the group id the action; an id of -1 or an unknown group
	 * goes to the superclass. Info (6) parks the item and opens dialog 3, whose onPrepareDialog
	 * starts the fetch. Groups 1 to 3 check write-settings access before storage permission.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int group = menuItem.getGroupId();
		switch (group) {
			case 6: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						item.trackType.isLive();
						pendingItem = item;
						showDialog(3);
					}
				}
				break;
			}
			case 1: {
				if (ringtoneEnabled != false) {
					if (canWriteSettings()) {
						requestSetRingtone(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled != false) {
					if (canWriteSettings()) {
						requestSetRingtone(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled != false) {
					if (canWriteSettings()) {
						requestSetRingtone(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled != false) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String selectedText = formatNowPlaying(item);
							if (selectedText.length() == 0) {
								selectedText = getString(R.string.listening_to, new Object[] {
										AppInfo.getAppName(this, listenerId)});
							}
							sendIntent = new Intent("android.intent.action.SEND");
							sendIntent.setType("text/plain");
							sendIntent.putExtra("android.intent.extra.TEXT", selectedText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.trackType.isLive()) {
						// Separate request codes keep the two PendingIntents from being merged
						// with each other or with earlier ones.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.melbetor.ringtones_2019.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_MANAGER_PREFIX", Audio519850_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.melbetor.ringtones_2019.extra.TITLE", title);
						}
						Intent loadIntent = Audio519850_PlaylistManager.createLoadIntent(this, "Audio519850_playlist.json");
						playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// The play PendingIntent is handed to the cache service to fire after the
						// download; without a bound cache service the same request goes by intent,
						// with AUTOPLAY set.
						if (cacheService != null) {
							cacheService.download(item.url, false, true, playPendingIntent);
						} else {
							Intent cacheIntent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", item.url);
							cacheIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.trackType.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(item.url);
						} else {
							Intent cacheIntent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", item.url);
							cacheIntent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						cacheService.cancelDownload(item.url);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18: {
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					// Rewinding the playing row also seeks the player to 0; for any other row only
					// the stored progress in the cache service is reset, which needs a bound cache
					// service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(index), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(index), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteFile(item.url);
						} else {
							Intent cacheIntent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", item.url);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Order matters: the controls stub must be inflated before the buttons are looked up, and the
	 * RecyclerView must exist before refreshAdapter runs. Saved state is restored before the
	 * playlist is chosen, because whether the track-info dialog is showing or pending sets the
	 * load age.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio519850_activity_title);
		ViewStub titleControls = (ViewStub) findViewById(R.id.music_controls);
		if (titleControls != null) {
			titleControls.setLayoutResource(R.layout.music_controls);
			// The inflated view keeps the id from its own layout.
			titleControls.setInflatedId(View.NO_ID);
			if (titleControls.inflate() == null) {
				titleControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (listenerId == -1) {
			listenerId = AppInfo.getAppNameResId(this);
		}
		boolean trackInfoPending;
		if (icicle != null) {
			trackInfoPending = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = icicle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The auto-play extra counts only on a fresh start, so recreation after rotation does
			// not replay it.
			autoPlayTrack = (icicle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		startPlaybackOnLoad = icicle == null && !fromNotification;
		// When the manager is idle, an expandable list is loaded through the service and arrives
		// via PlaylistManagerReceiver; a fixed list is built here from the resource arrays. When
		// the manager is busy, no new request is made and the running one is awaited.
		if (!Audio519850_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio519850_track_types, R.array.Audio519850_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio519850/playlist_959208_828914_519850";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio519850_track_files,
						R.array.Audio519850_track_titles, R.array.Audio519850_track_descriptions, R.array.Audio519850_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		} else {
			if (icicle == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio519850_track_types, R.array.Audio519850_track_files);
			}
			if (Audio519850_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}
		// The hardware volume keys set playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info, and closing it in either way clears showingTrackInfo. Dialog 3 is
	 * the progress dialog; cancelling it cancels the running fetch and removes the dialog so the
	 * next show builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share entry is shown as an action (2, SHOW_AS_ACTION_ALWAYS) or removed. The refresh
	 * entry is kept only when refreshNeeded, and a spinner requested earlier is applied once the
	 * entry exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible != false) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded != false) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending != false) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info fetch and drops the service reference before the superclass tears
	 * down.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share builds its text from the service when it is prepared, else from the playlist's current
	 * item, and falls back to the app name. The shuffle entries apply the mode but still report
	 * unhandled, so the superclass sees them too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.isPrepared()) {
					String serviceTitle = audioService.getNowPlayingText();
					if (serviceTitle != null && serviceTitle.length() > 0) {
						if (serviceTitle.equals(getString(R.string.no_track)) == false) {
							nowPlayingText = getString(R.string.listening_to, new Object[] {serviceTitle});
						}
					}
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null && serviceItem.shouldShareUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + serviceItem.url;
					}
				} else if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						AudioItem playlistItem = playlist.getCurrentItem();
						nowPlayingText = formatNowPlaying(playlistItem);
					}
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, new Object[] {
							AppInfo.getAppName(this, listenerId)});
				}
				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
				startActivity(sendIntent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}
		if (handled) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Saving the list position here means onCreate or refreshAdapter can restore it;
	 * configChanging is cleared after any configuration change has been passed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		configChanging = false;
	}

	/**
	 * For dialog 2, each section's heading, line and text are hidden together when its field is
	 * empty; the description scroll is restored after layout by posting. For dialog 3, this is
	 * where the fetch for pendingItem starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo != false) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String titleText = trackInfoTitle;
						if (titleText != null) {
							if (titleText.length() > 0) {
								titleText = trackInfoTitle;
							} else {
								titleText = getString(R.string.track_has_no_title);
							}
						} else {
							titleText = getString(R.string.track_has_no_title);
						}
						titleView.setText(titleText);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(trackInfoArtist);
							infoView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(trackInfoAlbum);
							infoView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(trackInfoYear);
							infoView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(trackInfoShoutcast);
							infoView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(trackInfoDescription);
							infoView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Live items fetch stream metadata only when isNewHtml allows it, otherwise they
			// complete at once with empty metadata. Assets are read through a file descriptor, and
			// other items through their url.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.trackType.isLive()) {
					if (isNewHtml(item.url)) {
						pendingItem = item;
						Audio519850$16 listener = new Audio519850$16(this, item);
						StreamMetadataTask liveTask = new StreamMetadataTask(listener);
						infoTask = liveTask;
						liveTask.execute(new String[]{item.url});
						return;
					}
					onTrackInfoLoaded(item, TrackMetadata.empty());
					return;
				}
				pendingItem = item;
				Audio519850$17 listener = new Audio519850$17(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String uri = item.url;
						String folder = (playlist != null) ? playlist.folder : null;
						// The playlist folder, when non-empty, prefixes the asset path: folder
						// "tones" and url "a.mp3" give "tones/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio519850$18(this, item));
						}
						return;
					}
				}
				MetadataTask metadataTask = new MetadataTask(listener);
				infoTask = metadataTask;
				metadataTask.execute(new String[]{item.url});
				return;
			}
			// With no pending item, a runnable is still posted so the progress dialog is dealt
			// with instead of waiting forever.
			if (handler != null) {
				handler.post(new Audio519850$19(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes; repeat modes other
	 * than ONE_TRACK and ALL_TRACKS check the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode savedMode = getSavedShuffleMode();
				int itemResId = R.id.shuffle_mode_on;
				if (savedMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemResId = R.id.shuffle_mode_off;
				}
				MenuItem shuffleItem = subMenu.findItem(itemResId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int itemResId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						itemResId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemResId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem repeatItem = subMenu.findItem(itemResId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the type code from requestSetRingtone, so 3 becomes the alarm code 4
	 * here. Result 0 is PERMISSION_GRANTED. The pending fields are cleared in every case, even
	 * after a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtoneOfType(pendingPosition, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtoneOfType(pendingPosition, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtoneOfType(pendingPosition, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionRequest = -1;
		pendingPosition = -1;
	}

	/**
	 * For an expandable list, coming back re-expands it when the manager's last status was
	 * EXPANDED, or reloads it with a 24-hour maximum age when it was SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable != false) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio519850_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (playlistStatus == PlaylistStatus.SAVED) {
					loadPlaylist(86400000L);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress; onPause clears the mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate. The scroll offset is taken from the live view only
	 * while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo != false) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service and registers the three receivers. Each step is guarded, because
	 * onStop resets the flags and nulls the receivers, which keeps registrations from doubling;
	 * refreshControls then shows the current state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;
			Intent intent = new Intent("com.melbetor.ringtones_2019.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.melbetor.ringtones_2019.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.melbetor.ringtones_2019.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.melbetor.ringtones_2019.Audio519850.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.melbetor.ringtones_2019.Audio519850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.melbetor.ringtones_2019.Audio519850.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.melbetor.ringtones_2019.Audio519850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.melbetor.ringtones_2019.Audio519850.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		refreshControls();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, unregisters the receivers, stops the blinking, drops the cached views
	 * and hides the spinner; onStart reverses each of these.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable != false && Audio519850_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound != false || bindRequested != false) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The blinker is restarted by onServiceConnected when the service rebinds while paused.
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the contrast colour is always
	 * passed to applyToolbarColors, where -1 means resolve it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int contrastColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(contrastColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.melbetor.ringtones_2019.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
