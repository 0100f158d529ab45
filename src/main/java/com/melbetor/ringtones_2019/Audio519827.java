/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls that drive a bound AudioService. The playlist is built from resource arrays,
 * either directly in onCreate or through the Audio519827_PlaylistManager service. That service
 * hands the result back by local broadcast, and the activity then shares it with the AudioService.
 * A long press on a row opens a context menu. It can set the track as ringtone, notification or
 * alarm sound through SetRingtoneService, once write-settings and storage permission are granted,
 * or it can open a track-info dialog that background tasks fill. onStart binds the service and
 * registers the three receivers, and onStop undoes both, so every receiver callback runs only
 * between those two calls.
 */
package com.melbetor.ringtones_2019;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

import com.melbetor.ringtones_2019.CacheItem.CacheState;
import com.melbetor.ringtones_2019.Playlist.RepeatMode;
import com.melbetor.ringtones_2019.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so every user action arrives in a method of this
 * class.
 */
public class Audio519827 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;
	private String statusText;
	/**
	 * Set and cleared only by cacheConnection; nothing in this class reads it back.
	 */
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop so a running reconciliation does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Inflated by onCreateDialog(2) and kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, saved with the instance state and reapplied in
	 * onPrepareDialog after layout; showTrackInfo resets it to 0 for a new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * -1 means not yet resolved; onCreate fills it once from AppInfo, and the share fallbacks use
	 * it for the app name.
	 */
	int appId = -1;
	/**
	 * These track-info strings are filled by showTrackInfo, survive recreation through the saved
	 * Bundle, and are rendered by onPrepareDialog(2), which hides any section whose string is null
	 * or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3; it is saved as a Parcelable so a recreated
	 * activity can restart the fetch, and it is cleared when the result arrives or the fetch is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URL of the last stream whose status page failed with code -1 or -3; hasNewHtml compares
	 * against it so that stream is not queried again. It is volatile so the write in the task
	 * callback is seen by later reads.
	 */
	volatile String lastBadHtml;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) { }
	}

	/**
	 * Background pass that reconciles each playlist row's cache entry with the files on disk and
	 * with what the AudioService is playing, and returns TRUE when any state changed so the list
	 * redraws. The activity field must be assigned before execute, because doInBackground
	 * dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio519827 activity;
		@Override
		protected final void onCancelled() { }
		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true on any cache flag or state change; onPostExecute redraws only in that
			// case.
			boolean updateDownloads = false;
			if((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Both settings are read once per run; when the cache is disabled, cacheFound
				// below is always false, so every cached flag is cleared.
				boolean useImportedCache  = CacheSettings.isCacheEnabled();
				boolean autoDownloadQueue = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					// When another playlist is playing, rows are compared against
					// AudioItem.empty() instead of a foreign track, and the current-track branch
					// at the end of the loop is skipped anyway because playingThisPlaylist is
					// false.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack      = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int nItems = activity.playlist.size();
					// The loop checks isCancelled on every row, so a cancel stops midway and
					// leaves earlier rows already updated.
					for(int i = 0; (i < nItems) && !this.isCancelled(); ++i) {
						AudioItem i2 = activity.playlist.getItem(i);
						if(i2 != null) {
							String itemUrl = i2.url;
							boolean isCurrentTrack = i2.isSameAs(currentTrack);
							// Rows the cache service has never seen are not reconciled, except for
							// the current-track state at the bottom.
							if(activity.audioCacheService.isInCache(itemUrl)) {
								CacheItem ci = activity.audioCacheService.getItem(itemUrl);
								// A row marked cached whose file name is empty or whose file no
								// longer exists loses its cached flag.
								if(ci.cached) {
									boolean cacheFound = useImportedCache && (activity.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && ((new File(activity.audioCacheService.getFilePath(ci.fileName))).exists());
									if(!cacheFound) {
										activity.audioCacheService.setItemFlag(itemUrl, false);
										updateDownloads = true;
									}
								}
								else if(ci.state == CacheState.DOWNLOADED) {
									boolean cacheFound = useImportedCache && (activity.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && ((new File(activity.audioCacheService.getFilePath(ci.fileName))).exists());
									if(cacheFound) {
										activity.audioCacheService.setItemFlag(itemUrl, true);
									}
									else {
										activity.audioCacheService.setItemState(itemUrl, CacheState.NONE);
									}
									updateDownloads = true;
								}
								// cs is read from the CacheItem fetched before the setItemFlag and
								// setItemState calls above.
								CacheState cs = ci.state;
								// With auto-download on, queued rows start downloading, except
								// live streams and items that are not downloadable.
								if(autoDownloadQueue && (cs == CacheState.QUEUED)) {
									if(i2.isDownloadable() && (!i2.trackType.isLive())) {
										activity.audioCacheService.downloadFile(i2.url);
									}
								}
								else if((cs == CacheState.PLAYING) || (cs == CacheState.STREAMING)) {
									if((!playingThisPlaylist) || (!isCurrentTrack)) {
										activity.audioCacheService.setItemState(itemUrl, CacheState.STOPPED);
										updateDownloads = true;
									}
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when the service
							// is stopped.
							if(playingThisPlaylist && isCurrentTrack) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(itemUrl, CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemState(itemUrl, CacheState.PLAYING);
									}
									updateDownloads = true;
								}
								else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(itemUrl, CacheState.PAUSED);
									updateDownloads = true;
								}
							}
						}
					}
				}
				else {
					int nItems = activity.playlist.size();
					for(int i = 0; (i < nItems) && !this.isCancelled(); ++i) {
						AudioItem i2 = activity.playlist.getItem(i);
						if(i2 != null) {
							String itemUrl = i2.url;
							if(activity.audioCacheService.isInCache(itemUrl)) {
								CacheItem ci = activity.audioCacheService.getItem(itemUrl);
								if(ci.cached) {
									boolean cacheFound = useImportedCache && (activity.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && ((new File(activity.audioCacheService.getFilePath(ci.fileName))).exists());
									if(!cacheFound) {
										activity.audioCacheService.setItemFlag(itemUrl, false);
										updateDownloads = true;
									}
								}
								else if(ci.state == CacheState.DOWNLOADED) {
									boolean cacheFound = useImportedCache && (activity.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && ((new File(activity.audioCacheService.getFilePath(ci.fileName))).exists());
									if(cacheFound) {
										activity.audioCacheService.setItemFlag(itemUrl, true);
									}
									else {
										activity.audioCacheService.setItemState(itemUrl, CacheState.NONE);
									}
									updateDownloads = true;
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null) {
				AudioCacheService acs = activity.audioCacheService;
			}
			// Boxed because the untyped AsyncTask passes an Object to onPostExecute.
			return new Boolean(updateDownloads);
		}
		@Override
		protected final void onPostExecute(Object o) {
			Boolean b = (Boolean) o;
			if(!this.isCancelled() && b && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Fills the track-info fields from the item, any fetched metadata and any tags read from the
	 * track, then swaps the progress dialog (3) for the info dialog (2).
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {
		// Clearing these before the post means cancelling the progress dialog from now on finds no
		// task to cancel, and a recreated activity does not restart a fetch that has already
		// finished.
		pendingTask = null;
		pendingItem = null;
		// Task callbacks can arrive on another thread, so the dialog work is posted to the
		// handler, which was created with the activity.
		Handler h = handler;
		if(h != null) {
			h.post(new Runnable() { @Override public final void run() {
				String shoutcast;
				removeDialog(3);
				// No metadata means no status section; an empty shoutcast string makes
				// onPrepareDialog hide it.
				if(metadata == null || metadata == TrackMetadata.empty()) {
					trackInfoTitle = item.title;
					shoutcast = "";
				}
				else {
					String lineFeed = System.getProperty("line.separator");
					// The stream's current title goes below the item title after a blank line, for
					// example "Radio" and "Song" become "Radio", an empty line, then "Song".
					if(metadata.getStreamTitle().length() > 0) {
						trackInfoTitle = item.title + lineFeed + lineFeed + metadata.getStreamTitle();
					}
					else {
						trackInfoTitle = item.title;
					}
					// Any non-zero status counts as online; the four listener and bitrate lines
					// follow, separated by the platform line separator.
					int status = metadata.status;
					shoutcast = getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ lineFeed +
						getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
						+ lineFeed +
						getString(R.string.metadata_peak_listeners,    metadata.peakListeners)
						+ lineFeed +
						getString(R.string.metadata_max_listeners,     metadata.maxListeners)
						+ lineFeed +
						getString(R.string.metadata_bitrate,           metadata.bitrate);
				}
				trackInfoShoutcast  = shoutcast;
				// Live streams pass info as null, so artist, album and year become empty and their
				// sections are hidden.
				trackInfoArtist		= (info == null) ? "" : info.artist;
				trackInfoAlbum	    = (info == null) ? "" : info.album;
				trackInfoYear		= (info == null) ? "" : info.year;
				trackInfoDescription= item.description;
				// A new dialog starts scrolled to the top; only a restored dialog reuses a saved
				// offset.
				trackInfoScrollY    = 0;
				// showingTrackInfo must be true before showDialog, because onPrepareDialog(2)
				// fills the view only when it is set.
				showingTrackInfo = true;
				showDialog(2);
				hasNewHtml(item.url);
			} } );
		}
	}

	/**
	 * Applies AudioService broadcasts to the seek bar, time texts, title and buttons; every action
	 * is ignored unless this activity's playlist is the one the service plays.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingThisPlaylist()) {
				return;
			}
			AudioService.PlaybackState pbs;
			if("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED".equals(action)) {
				String pbs_str = intent.getStringExtra("com.melbetor.ringtones_2019.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState constant.
				pbs = AudioService.PlaybackState.valueOf(pbs_str);
				switch(pbs) {
					// A new track is loading, so the title comes from the service, the position
					// resets to 0:00 and any blinking stops.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTimeText();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						showCurrentTimeText();
						break;
					// Pausing starts the blink timer on the current time; showCurrentTimeText
					// stops it when playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkController != null) {
							blinkController.start();
						}
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here in case this
						// broadcast arrives before updatePlayerUi has run.
						if(seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showCurrentTimeText();
						// The title is cleared after a stop unless it already reads no_track.
						if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Rows are redrawn so their play, pause or stop marks follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The position extra is in the same unit as the seek bar's max, which
					// updatePlayerUi sets from getDuration, and TimeFormatter turns it into text
					// such as 0:00.
					int pos = intent.getIntExtra("com.melbetor.ringtones_2019.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.melbetor.ringtones_2019.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text is shown as the no_track string.
				if((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				}
				else {
					// While the service is stopped, a late non-empty title is blanked so the
					// cleared title is not refilled, unless no_track is already shown.
					if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.melbetor.ringtones_2019.broadcast.ERROR".equals(action)) {
				// A service error message replaces the track title; a missing message leaves the
				// title alone.
				String errorMessage = intent.getStringExtra("com.melbetor.ringtones_2019.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * True while the track-info dialog is up; it is saved and restored, and onCreate then loads
	 * the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh action in the options menu; it is only set for playlists that need
	 * expanding.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * True only on a fresh launch that did not come from a notification; the first of
	 * onServiceConnected or refreshRecycler that has both playlist and service plays track 0, then
	 * clears it.
	 */
	private boolean autoPlayOnStart;
	// Blinks the current time text while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				// Each tick shows the time when the flag is true and hides it when false, then
				// flips the flag, so the text alternates between visible and hidden.
				if(timeBlinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkState = !timeBlinkState;
			}
		}
	});
	private boolean timeBlinkState = false;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * Track index from the AutoPlayTrack extra, -1 for none; consumed once, on the same rule as
	 * autoPlayOnStart.
	 */
	private int autoPlayTrack = -1;
	/**
	 * One Toast is reused so a new shuffle or repeat message replaces the text of the one on
	 * screen.
	 */
	private Toast toast = null;
	private PlayerType streamType = PlayerType.STREAM;

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if(position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds "audio_event" from "Audio" lowercased plus the "_event" suffix.
	 */
	private static String getAnalyticsEvent() {
		String event = "Audio";
		event = event.toLowerCase() + "_event";
		return event;
	}

	@Override
	protected boolean isParentReachable() {
		boolean reachable = parentResolver.isReachable(this, "material");
		return reachable;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Both start at the same value until applyThemeColors resolves them from the toolbar theme or
	 * a swatch.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Passing -1 resolves the primary colour from the toolbar_theme attribute, and when that
	 * attribute is missing the previous primaryColor stays. The secondary colour is derived from
	 * the theme and primary, or equals primary without a theme. Primary tints play, pause,
	 * previous and next and the title and time texts; secondary tints the shuffle and repeat
	 * indicators.
	 */
	private void applyThemeColors(int newPrimaryColor) {
		if(newPrimaryColor == -1) {
			int result = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(result != 0) {
				newPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, result));
				primaryColor = newPrimaryColor;
			}
		}
		else {
			primaryColor = newPrimaryColor;
		}
		secondaryColor = primaryColor;
		int result = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(result != 0) {
			Context themeId = ThemeUtils.resolveTheme(this, result);
			secondaryColor = ThemeUtils.getSecondaryColor(themeId, primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if(prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if(next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if(totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if(primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(secondaryColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The list of allowed parent activity classes comes from the activity_000_classes array
		// resource.
		String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
		return parentClasses;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String titleConstant = getString(R.string.Audio519827_activity_title);
		return titleConstant;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String typeConstant = "Audio";
		return typeConstant;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Formats an item for sharing: the title, then the non-empty artist, album and year in
	 * parentheses, then the URL when the item allows sharing it. For example, title "Song", artist
	 * "A", no album and year "1999" give "Song (A, 1999)". Without a title only the URL is used,
	 * and a null item gives the listening_to text around an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if(item != null) {
			String title		= item.title;
			if((title != null) && (title.length() > 0)) {
				String artist	= item.artist;
				String album	= item.album;
				String year		= item.year;
				boolean showArtist = (artist != null) && (artist.length() > 0);
				boolean showAlbum  = (album  != null) && (album.length() > 0);
				boolean showYear   = (year   != null) && (year.length() > 0);
				if(showArtist || showAlbum || showYear) {
					nowPlayingText = title + " (";
					if(showArtist) {
						nowPlayingText += artist;
						if(showAlbum) {
							nowPlayingText += ", " + album;
						}
						if(showYear) {
							nowPlayingText += ", " + year;
						}
					}
					else {
						if(showAlbum) {
							nowPlayingText += album;
							if(showYear) {
								nowPlayingText += ", " + year;
							}
						}
						else if(showYear) {
							nowPlayingText += year;
						}
					}
					nowPlayingText += ")";
				}
				else {
					nowPlayingText = title;
				}
				// The URL is appended only in the titled branch; the untitled branch already uses
				// the URL as the whole text.
				if(item.shouldShareUrl()) {
					if(nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.url;
				}
			}
			else {
				String url = item.url;
				if((url != null) && (url.length() > 0)) {
					nowPlayingText = item.url;
				}
			}
		}
		String trackInfo = getString(R.string.listening_to, nowPlayingText);
		return trackInfo;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio519827_activity_title);
		// The stub is inflated once here. With inflated id View.NO_ID, the inflated root
		// keeps the id set in music_controls, and onToolbarSwatchReady looks it up by
		// R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The button fields are cached here and looked up lazily in updatePlayPauseButtons as
		// well.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The audio_main layout must contain R.id.recycler, because this line and several later
		// methods use recyclerView without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, so adapter updates skip a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appId == -1) {
			appId = AppInfo.getAppNameResId(this);
		}
		boolean haveRestoredTrackInfo = false;
		// These keys mirror onSaveInstanceState; a restored pending item marks a track-info fetch
		// that was still running.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				haveRestoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear  = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once so the bar does not flash empty before the
			// service reconnects.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning     	= savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction   	= savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable  	= savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if(intent != null) {
			// The AutoPlayTrack extra counts only on a fresh launch; after recreation it reads -1
			// so a rotation does not restart playback.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
		// When the manager is already loading or expanding, no new request is sent; the pending
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies the playlist.
		if(!Audio519827_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio519827_track_types, R.array.Audio519827_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 while a track-info dialog is showing or being fetched, and
				// otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMS = showingTrackInfo ? 0 : (haveRestoredTrackInfo ? 0 : (24L * 60 * 60 * 1000));
				requestPlaylistLoad(maxAgeMS);
			}
			else {
				// A playlist that needs no expanding is built right here from the four resource
				// arrays, with the same id and the saved shuffle and repeat modes that
				// requestPlaylistExpand uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id= "Audio519827/playlist_959208_828914_519827";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio519827_track_files, R.array.Audio519827_track_titles, R.array.Audio519827_track_descriptions, R.array.Audio519827_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshRecycler();
			}
		}
		else {
			// Only a fresh launch recomputes these flags; a recreated activity keeps the values
			// restored from the Bundle.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio519827_track_types, R.array.Audio519827_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress shows the spinner, or queues it until the refresh menu item
			// exists.
			if(Audio519827_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// The hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyThemeColors take both colours from the toolbar theme until a swatch
		// arrives.
		applyThemeColors(-1);
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMS; the
	 * outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void requestPlaylistLoad(long maxAgeMS) {
		Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519827.PlaylistManager.action.LOAD", null, this, Audio519827_PlaylistManager.class);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519827_playlist.json");
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	/**
	 * Hands the manager, through its static setCurrentPlaylist, a playlist built from the expander
	 * that carries the id, owner and current modes. It then passes the four resource array ids and
	 * asks for a save after expanding. The intent uses the application context, and the spinner is
	 * shown until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void requestPlaylistExpand() {
		Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519827.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio519827_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id= "Audio519827/playlist_959208_828914_519827";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio519827_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519827_track_files);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519827_track_titles);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519827_track_descriptions);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519827_track_types);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519827_playlist.json");
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * The playlist travels through the manager's static slot rather than the intent, so
	 * setCurrentPlaylist must run before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519827.PlaylistManager.action.SAVE", null, this, Audio519827_PlaylistManager.class);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", "Audio519827_playlist.json");
		Audio519827_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Carries the service's current track position over to a freshly loaded playlist and hands it to the service
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				// prepareComparison is called before each matches check below.
				Playlist.prepareComparison();
				// When the service's playlist still matches the old one, the index remapping is
				// skipped. When it is a different playlist from the new one too, the method
				// returns and leaves the service alone.
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it still points at the service's
					// current item. Otherwise the current item is looked up in the new playlist,
					// first as an item and then by URL, and an index of -1 leaves the new
					// playlist's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if(current != null) {
							index = newPlaylist.indexOf(current);
							if(index == -1) {
								index = newPlaylist.indexOf(current.url);
							}
						}
						else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so savePlaybackState stores
				// the right state name.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// startPosition 0 is set each time the playlist is handed over, as in playTrackAt and
			// the receiver.
			audioService.startPosition = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.melbetor.ringtones_2019.Audio519827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service against the old
				// playlist; a service with no playlist counts as playing this one.
				boolean isPlayingPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The saved preferences override the modes stored in the loaded file.
				RepeatMode repeatMode     = getRepeatMode();
				ShuffleMode shuffleMode   = getShuffleMode();
				Playlist loaded = Audio519827_PlaylistManager.getCurrentPlaylist();
				if(loaded != null) {
					playlist = loaded;
					playlist.repeatMode  = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service keeps its current track when the freshly loaded list reorders or
					// refills the rows.
					syncWithServicePlaylist(playlist);
					refreshRecycler();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back so the saved file carries the modes
					// applied above.
					savePlaylist();
					if(isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					// A paused track keeps blinking after a reload, because the UI refresh above
					// may have made the time text visible.
					if((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if(blinkController != null) {
							blinkController.start();
						}
					}
				}
			}
			else if("com.melbetor.ringtones_2019.Audio519827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				requestPlaylistExpand();
			}
			else if("com.melbetor.ringtones_2019.Audio519827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode     = getRepeatMode();
				ShuffleMode shuffleMode   = getShuffleMode();
				Playlist expanded = Audio519827_PlaylistManager.getCurrentPlaylist();
				if(expanded != null) {
					// Same steps as the loaded case, except there is no save, since the expand
					// request already asked the manager to save.
					playlist = expanded;
					playlist.repeatMode  = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshRecycler();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			}
			else if("com.melbetor.ringtones_2019.Audio519827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.melbetor.ringtones_2019.Audio519827.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS");
				if(statusStr != null) {
					// valueOf throws on an unknown status name; of the three errors only
					// ERROR_EXPANDING changes the UI, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for both SetRingtoneService outcomes; both actions are received and
	 * ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.melbetor.ringtones_2019.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver  setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * onStart binds only when neither flag is set, and onStop unbinds when either is set and then
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is the app's ServiceBinder, whose serviceRef leads to the AudioService;
			// the steps below check audioService for null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if(blinkController != null) {
					blinkController.start();
				}
			}
			// A service with no playlist, or an empty one, adopts this playlist. A service already
			// playing the same playlist has its object adopted instead, so the activity, adapter
			// and service share one current index.
			if((playlist != null) && (audioService != null)) {
				Playlist p = audioService.getPlaylist();
				if((p == null) || (p.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if(playlist.isSamePlaylist(p)) {
					playlist = p;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
					if(pa != null) {
						pa.setPlaylist(p);
					}
				}
				// Autoplay may proceed when the service is stopped, or paused on some other
				// playlist, but never over a pause on this playlist. For example, a pause in
				// another screen's playlist still lets this screen start track 0.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track index takes precedence over start-of-screen autoplay; both are
				// consumed even when canAutoPlay is false.
				if(autoPlayTrack >= 0) {
					if(canAutoPlay) playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if(autoPlayOnStart) {
					if(canAutoPlay) playTrackAt(0);
					autoPlayOnStart = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	@SuppressWarnings("unused")
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio519827_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The loader belongs to the cache service session, so it is dropped with the
			// connection.
			pendingLoader = null;
		}
	};

	private CacheSession pendingLoader;
	/**
	 * These switches decide which context menu entries onCreateContextMenu adds and which ones
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled      = true;
	private boolean notificationEnabled  = true;
	private boolean alarmEnabled         = true;
	private boolean shareEnabled         = true;
	private boolean shareMenuVisible     = true;
	/**
	 * Created with the activity, so runnables posted from task callbacks run on that thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When visible, share is forced into the toolbar with its icon; otherwise it is removed
		// from the menu.
		if(shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists, and a spinner requested earlier
		// is applied now that the item is known.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshSpinning) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle cases leave handled false, so super still receives the item and decides the
		// return value; the repeat cases count as handled only when a playlist exists.
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.shuffle_mode_on:
				{
					ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, null);
				}
				break;
			case R.id.shuffle_mode_off:
				{
					ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, null);
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// This entry only shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				{
					// The list position is saved before re-expanding, so refreshRecycler can
					// scroll back to the same row.
					savePlaybackState();
					requestPlaylistExpand();
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				handled = true;
				break;
			case R.id.share:
				{
					// Share text, in order: the service's now-playing text with the shareable URL
					// appended, then this playlist's current item, then "listening to" plus the
					// app name when both give nothing.
					String trackInfo = "";
					if((audioService != null) && audioService.isPrepared()) {
						String nowPlayingText = audioService.getNowPlayingText();
						if((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
							trackInfo = getString(R.string.listening_to, nowPlayingText);
						}
						AudioItem ai = audioService.getCurrentItem();
						if((ai != null) && ai.shouldShareUrl()) {
							if(trackInfo.length() > 0) {
								trackInfo += " ";
							}
							trackInfo += ai.url;
						}
					}
					else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						AudioItem ai = playlist.getCurrentItem();
						trackInfo = buildNowPlayingText(ai);
					}
					if(trackInfo.length() == 0) {
						trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
					startActivity(intent);
				}
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					// Stop is sent as an intent to the service's own stop action instead of a
					// direct call.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Radio items are checked from the saved preferences; a repeat mode other than ONE_TRACK
		// or ALL_TRACKS checks Off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if(playlist != null) {
			if(playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if(item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if(ringtoneEnabled && hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if(notificationEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if(alarmEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if(shareEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * These values are both the type passed to saveTrackToStorage and the storage permission
	 * request code, and onRequestPermissionsResult maps them back to RingtoneManager types.
	 */
	private static final int FILE_SAVE_PERMISSION = 1;
	private static final int NOTIFICATION_SOUND_SAVE_PERMISSION = 2;
	private static final int ALARM_SOUND_SAVE_PERMISSION = 3;

	/**
	 * One listener serves both buttons and branches on which; the back key and outside taps reach
	 * the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dcl, DialogInterface.OnCancelListener cl) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, dcl).setNegativeButton(android.R.string.cancel, dcl).setOnCancelListener(cl);
		builder.create().show();
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android 6.0 there is no runtime write-settings grant, so the check passes.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * -1 means nothing pending; the pair carries the chosen action across the system settings
	 * screen and the permission prompt.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex  = -1;

	/**
	 * OK opens the system write-settings screen for this package with request code 50; any other
	 * choice or cancel clears the pending action.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex  = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.melbetor.ringtones_2019"));
							startActivityForResult(intent, 50);
						}
						break;
					default:
						pendingRequestType = -1;
						pendingTrackIndex  = -1;
						break;
				}
			} }, new DialogInterface.OnCancelListener() {
				@Override public final void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex  = -1;
				} } );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from that screen the grant is checked again, and a still-pending action
		// continues through the storage permission step.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
					saveTrackToStorage(pendingRequestType, pendingTrackIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex  = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// Entries without an item id carry no track index and go straight to the base class.
		if(index == -1) {
			return super.onContextItemSelected(item);
		}
		boolean handled = true;
		int type = item.getGroupId();
		switch(type) {
			// Groups 1 to 3 each need the write-settings grant first; saveTrackToStorage then
			// handles the storage permission.
			case 2:
				if(notificationEnabled) {
					if(canWriteSettings()) {
						saveTrackToStorage(NOTIFICATION_SOUND_SAVE_PERMISSION, index);
					}
					else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND_SAVE_PERMISSION, index);
					}
				}
				break;
			case 3:
				if(alarmEnabled) {
					if(canWriteSettings()) {
						saveTrackToStorage(ALARM_SOUND_SAVE_PERMISSION, index);
					}
					else {
						requestWriteSettingsPermission(ALARM_SOUND_SAVE_PERMISSION, index);
					}
				}
				break;
			case 1:
				if(ringtoneEnabled) {
					if(canWriteSettings()) {
						saveTrackToStorage(FILE_SAVE_PERMISSION, index);
					}
					else {
						requestWriteSettingsPermission(FILE_SAVE_PERMISSION, index);
					}
				}
				break;
			case 6:
				if(playlist != null) {
					AudioItem item1 = playlist.getItem(index);
					if(item1 != null) {
						item1.trackType.isLive();
						// Dialog 3 reads pendingItem in onPrepareDialog and starts the fetch, so
						// it must be set before showDialog.
						pendingItem = item1;
						showDialog(3);
					}
				}
				break;
			case 11:
				if(playlist != null) {
					AudioItem i = playlist.getItem(index);
					if((i != null) && i.isDownloadable() && (!i.trackType.isLive())) {
						// Download-then-play wraps a PLAY intent for this track in a
						// PendingIntent. Each PendingIntent gets a fresh IdGenerator request code
						// so it is not matched with an earlier one and its extras are kept.
						int cancelId = IdGenerator.next();
						Playlist p = playlist;
						String title = i.title;
						Intent playIntent = new Intent("com.melbetor.ringtones_2019.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
						if(p != null) {
							playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_ID", p.ownerClassName);
						}
						playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_MANAGER_PREFIX", Audio519827_PlaylistManager.getActionPrefix());
						if((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.melbetor.ringtones_2019.extra.TITLE", title);
						}
						// The playlist load intent travels along too, so the play request can
						// include reloading this screen's playlist.
						Intent intent = Audio519827_PlaylistManager.loadIntent(this, "Audio519827_playlist.json");
						playIntent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
						PendingIntent pi = PendingIntent.getService(this, cancelId, playIntent, 0);
						if(pi != null) {
							// With the cache service bound the download starts directly; otherwise
							// the service is started with the same URL, autoplay flag and
							// PendingIntent as extras.
							if(audioCacheService != null) {
								audioCacheService.download(i.url, false, true, pi);
							}
							else {
								Intent its = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								its.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", i.url);
								its.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", true);
								its.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT", pi);
								startService(its);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same download path as group 11 but without autoplay or a play intent.
			case 12:
				if(playlist != null) {
					AudioItem i = playlist.getItem(index);
					if((i != null) && i.isDownloadable() && (!i.trackType.isLive())) {
						if(audioCacheService != null) {
							audioCacheService.downloadFile(i.url);
						}
						else {
							Intent its = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							its.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", i.url);
							its.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", false);
							startService(its);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if((playlist != null) && (audioCacheService != null)) {
					AudioItem i = playlist.getItem(index);
					if(i != null) {
						audioCacheService.cancelDownload(i.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(index);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			case 16:
				if((audioService != null) && (playlist != null)) {
					boolean isPlayingTrackInPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if(isPlayingTrackInPlaylist) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if((audioService != null) && (playlist != null)) {
					boolean isPlayingTrackInPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if(isPlayingTrackInPlaylist) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Resetting progress on the playing track also seeks to 0, while other rows only
				// have their stored progress cleared, which needs the cache service; the list
				// redraws whenever something was reset.
				if((audioService != null) && (playlist != null)) {
					boolean requestUpdate = false;
					boolean isPlayingTrackInPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if(isPlayingTrackInPlaylist) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}
						requestUpdate = true;
					}
					else if(audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						requestUpdate = true;
					}
					if(requestUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(playlist != null) {
					AudioItem i = playlist.getItem(index);
					if(i != null) {
						// Delete goes to the bound cache service, or is sent as a DELETE intent
						// when it is not bound.
						if(audioCacheService != null) {
							audioCacheService.deleteFile(i.url);
						}
						else {
							Intent its = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							its.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", i.url);
							startService(its);
						}
					}
				}
				break;
			case 4:
				// Shares the chosen row's text from buildNowPlayingText, with the app-name
				// fallback, or shows a message when there is no playlist or no item.
				if(shareEnabled) {
					Intent intent = null;
					if(playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if(item1 != null) {
							String trackInfo = buildNowPlayingText(item1);
							if(trackInfo.length() == 0) {
								trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				handled = false;
				break;
		}
		if(!handled) {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the save type from saveTrackToStorage; a grant applies the matching
		// sound to the remembered track, and the pending pair is cleared whatever the result.
		switch(requestCode) {
			case FILE_SAVE_PERMISSION:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_SAVE_PERMISSION:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_SAVE_PERMISSION:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read on every start, so a change made elsewhere applies
		// when returning here.
		streamType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.melbetor.ringtones_2019.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; onServiceConnected then syncs
			// playlists and runs any autoplay.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED");
			filter.addAction("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED");
			filter.addAction("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED");
			filter.addAction("com.melbetor.ringtones_2019.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melbetor.ringtones_2019.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.Audio519827.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melbetor.ringtones_2019.Audio519827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melbetor.ringtones_2019.Audio519827.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melbetor.ringtones_2019.Audio519827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melbetor.ringtones_2019.Audio519827.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes the controls at once, before the service connection and broadcasts arrive.
		updatePlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are stored at every pause, so they survive being
		// killed in the background.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists reload on restart: an EXPANDED status re-expands, and a SAVED
		// status loads a file up to 24 hours old.
		if(playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio519827_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			}
			else if(status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24L * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise no offset
		// is stored and onCreate restores 0.
		if(showingTrackInfo && (trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if(sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch(id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				d = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						} } )
					.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						} } )
					.create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							// removeDialog discards the managed dialog, so the next showDialog(3)
							// creates it again and onPrepareDialog starts a new fetch.
							removeDialog(3);
						}
					}
				});
				d = pd;
				break;
			default:
				d = super.onCreateDialog(id);
				break;
		}
		return d;
	}

	/**
	 * Shows pause and hides play only when asked and this playlist is the one playing, so exactly
	 * one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean show) {
		show = show && isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(show) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(show) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Each section is a heading, line and text trio that is shown with the text when its
			// string is non-empty and hidden entirely otherwise.
			if(showingTrackInfo && (trackInfoView != null)) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(title != null) {
					title.setText((trackInfoTitle == null) || (trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine    = trackInfoView.findViewById(R.id.artist_line);
				TextView artist    = (TextView) trackInfoView.findViewById(R.id.artist_text);
				boolean haveArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
				if(haveArtist) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine    = trackInfoView.findViewById(R.id.album_line);
				TextView album    = (TextView) trackInfoView.findViewById(R.id.album_text);
				boolean haveAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
				if(haveAlbum) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine    = trackInfoView.findViewById(R.id.year_line);
				TextView year    = (TextView) trackInfoView.findViewById(R.id.year_text);
				boolean haveYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
				if(haveYear) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast    = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				boolean haveShoutcast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
				if(haveShoutcast) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
				TextView description    = (TextView) trackInfoView.findViewById(R.id.description_text);
				boolean haveDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
				if(haveDescription) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(sv != null) {
							// The scroll is posted so it runs after the ScrollView has laid out
							// the new text; scrolling earlier would be clamped to the old height.
							sv.post(new Runnable() { @Override public final void run() { sv.scrollTo(0, trackInfoScrollY); } } );
						}
					}
				}
				else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3) {
			// Dialog 3 starts the fetch here. Live streams query their status page unless the URL
			// last failed, in which case they show with empty metadata. Other items read tags,
			// from the asset file or from the URL.
			final AudioItem item = pendingItem;
			if(item != null) {
				if(item.trackType.isLive()) {
					if(hasNewHtml(item.url)) {
						pendingItem = item;
						StreamMetadataTask.Callback listener = new StreamMetadataTask.Callback() {
							@Override
							public void onResult(TrackMetadata metadata) {
								showTrackInfo(item, metadata, null);
							}
							@Override
							public void onError(String url, int code) {
								// Only -1 and -3 mean the server has no usable status page. The
								// task calls onResult afterwards, which closes the dialog.
								if((code == -1) || (code == -3)) {
									lastBadHtml = url;
								}
							}
						};
						StreamMetadataTask tit = new StreamMetadataTask(listener);
						pendingTask = tit;
						tit.execute(new String[] { item.url });
					}
					else {
						showTrackInfo(item, TrackMetadata.empty(), null);
					}
				}
				else {
					pendingItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(item, TrackMetadata.empty(), info);
						}
					};
					boolean needAssetInfo = item.isAsset();
					TrackInfoTask tit = null;
					if(needAssetInfo) {
						tit = new AssetInfoTask(listener);
					}
					else {
						tit = new MetadataTask(listener);
					}
					pendingTask = tit;
					if(needAssetInfo) {
						try {
							String url = item.url;
							// Asset paths are prefixed with the playlist folder when it is set,
							// for example folder "tones" and URL "a.mp3" open "tones/a.mp3".
							url = (playlist == null) || (playlist.folder == null) || ("".equals(playlist.folder)) ? url : playlist.folder + "/" + url;
							tit.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
						}
						catch(IOException e) {
							// When the asset cannot be opened, the pending state is cleared and a
							// posted toast closes the progress dialog.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if(handler != null) {
								handler.post(new Runnable() { @Override public final void run() {
									String info = getString(R.string.error_could_not_get_file_info, item.url);
									Toast.makeText(Audio519827.this, info, Toast.LENGTH_LONG).show();
									removeDialog(3);
								} } );
							}
						}
					}
					else {
						tit.execute(new String[] { item.url });
					}
				}
			}
			else if(handler != null) {
				// No pending item, for instance after recreation with nothing to fetch, closes the
				// progress dialog with a message.
				handler.post(new Runnable() { @Override public final void run() {
					Toast.makeText(Audio519827.this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
					removeDialog(3);
				} } );
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * True only when the service is bound, a playlist exists and the service is playing that same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
		return playing;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding, which
		// would write it anyway.
		if(playlistExpandable && !Audio519827_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding and unregistering here matches onStart, so no receiver touches views after the
		// activity stops.
		if(serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The blink stops with the time left visible, so the text is not left hidden on return.
		if(blinkController != null) {
			blinkController.stop();
		}
		if(currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// The cached views are dropped so the next access looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// A still-running info task is cancelled so it does not post into a destroyed activity.
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in the activity's private
	 * preferences, together with the playback state and current index; refreshRecycler scrolls
	 * back to that row.
	 */
	private void savePlaybackState() {
		if(layoutManager != null) {
			int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			listPos = listPos == -1 ? 0 : listPos;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", listPos);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * These setters look their view up lazily, because onStop and playTrackAt drop the cached
	 * references.
	 */
	private void setCurrentTimeText(String s) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTimeText(String s) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even without a view, so it can be saved and compared against
		// no_track later.
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Without a refresh menu item the request is only remembered, and onCreateOptionsMenu applies
	 * it once the menu exists.
	 */
	private void showRefreshProgress() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinning = false;
	}

	/**
	 * Off and all-tracks use the same drawable, so only the tint in updateRepeatIndicator tells
	 * them apart.
	 */
	private static final int REPEAT_OFF        = R.drawable.ic_repeat_black_24dp;
	private static final int REPEAT_SINGLE     = R.drawable.ic_repeat_one_black_24dp;
	private static final int REPEAT_ALL        = R.drawable.ic_repeat_black_24dp;
	private static final int SHUFFLE_OFF       = R.drawable.ic_shuffle_black_24dp;

	/**
	 * Rebuilds the controls from the service: the seek range from the duration, the position and
	 * both time texts, with -1 shown as 0:00, plus the button state. While playing it schedules
	 * progressUpdater one second ahead. When this playlist is not playing, everything resets to
	 * no_track.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			if((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service title is applied only when no title is shown yet or it reads
					// no_track, so an error or a broadcast title is not overwritten.
					if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String text = "0:00";
					int sp = audioService.getCurrentPosition();
					if(sp != -1) {
						seekBar.setProgress(sp);
						text = TimeFormatter.format(sp);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(text);
					text = "0:00";
					sp = audioService.getDuration();
					if(sp != -1) {
						text = TimeFormatter.format(sp);
					}
					setTotalTimeText(text);
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist; the progress updater's
						// own setProgress calls come in with fromUser false.
						if(fromUser) {
							if(audioService != null) {
								if(isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				if(audioService.isPlaying()) {
					updatePlayPauseButtons(true);
				}
				else {
					updatePlayPauseButtons(false);
				}
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTimeText();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shuffle on keeps the current drawable with the primary tint, and sequential uses the off
	 * drawable with the secondary tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			int color;
			switch(mode) {
				case SHUFFLE:
					color = primaryColor;
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(SHUFFLE_OFF));
					color = secondaryColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(SHUFFLE_OFF));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			int color;
			// Off gets the secondary tint; one-track and all-tracks get the primary tint with
			// their own drawables, and the final setColorFilter decides the tint.
			switch(mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(REPEAT_OFF));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(REPEAT_SINGLE));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(REPEAT_ALL));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(REPEAT_OFF));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Does nothing until the time view has been looked up; otherwise it stops the blink and makes
	 * the time visible.
	 */
	private void showCurrentTimeText() {
		if((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The named file holding REPEAT_MODE and PLAYLIST_MODE, kept apart from the getPreferences
	 * file used for the list position.
	 */
	private SharedPreferences getPrefs()
	{
        return getSharedPreferences("com.melbetor.ringtones_2019.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The mode goes to the service, the playlist, the indicator and the preferences; the menu
	 * passes a null message, so only button presses show a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			// Our playlist is shuffled first, and the service's copy is shuffled only when its
			// order differs from ours, so a shared object is not shuffled twice.
			if(mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if(p != null) {
			p.shuffleMode = mode;
			if(mode == ShuffleMode.SHUFFLE) {
				if((playlist == null) || !p.hasSameOrder(playlist)) {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			switch(view.getId()) {
				case R.id.play:
					if(audioService != null) {
						// Play hands the service this playlist and starts at its current index, or
						// at index 0 when there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
						startService(intent);
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if(audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if(audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// Previous and next go to the service when this playlist is playing; otherwise
					// only the local cursor moves and the rows redraw.
					if(isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if(isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					{
						// Any mode other than sequential toggles to sequential.
						ShuffleMode shuffle = getShuffleMode();
						if(shuffle == ShuffleMode.SEQUENTIAL) {
							setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						}
						else
						{
							setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						}
					}
					break;
				case R.id.indicator_repeat:
					{
						RepeatMode repeat = getRepeatMode();
						// Each press cycles Off, then one track, then all tracks, then Off again.
						switch(repeat) {
							case OFF:
								setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
								break;
							case ALL_TRACKS:
								setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
								break;
							case ONE_TRACK:
								setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
								break;
						}
					}
					break;
			}
		}
	}

	/**
	 * The saved name wins, with OFF as the default, and valueOf throws on an unknown stored name.
	 * The playlist and service fallbacks apply only when no preferences are available.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			String repeatModeKey = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeKey);
		}
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			String shuffleModeKey = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeKey);
		}
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reschedules itself every 1000 ms while the service is playing and stops after the first tick
	 * that finds it paused or stopped; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int seekPos = audioService.getCurrentPosition();
					if(seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The item comes from the adapter, so the RecyclerView must hold a PlaylistAdapter, and
	 * nothing plays unless both the item and a bound service exist. playTrackAt sets the index,
	 * hands the service this playlist and sends PLAY with the index. It then rebinds if the
	 * connection was lost, or refreshes the UI right away.
	 */
	private void playTrackAt(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if(item != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropped so the next setTrackTitle finds the view again.
				trackTitleView = null;
				if(!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlayerUi();
				}
			}
		}
	}

	private void showToast(String message) {
		if((message != null) && (message.length() > 0)) {
			// The Toast is created once and its text replaced on later calls.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Creates the adapter the first time, or points the existing one at the new playlist, then
	 * scrolls to the saved row. When the service is already bound it runs any pending autoplay on
	 * the same rules as onServiceConnected. Whichever of the two has both playlist and service
	 * performs the autoplay.
	 */
	private void refreshRecycler() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio519827);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if((playlist != null) && (audioService != null)) {
			if(autoPlayTrack >= 0) {
				boolean isPlayingTrackInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isPlayingTrackInPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a start-of-screen autoplay there is nothing to do, and autoPlayOnStart
				// stays as it is.
				if(!autoPlayOnStart) {
					return;
				}
				boolean isPlayingTrackInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isPlayingTrackInPlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Counts as having telephony unless a TelephonyManager reports PHONE_TYPE_NONE; a missing
	 * manager counts as having one.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null) {
			int type = tm.getPhoneType();
			if(type == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * False for a null URL or the URL that last failed, so that stream's info dialog opens without
	 * querying it.
	 */
	private boolean hasNewHtml(String html) {
		boolean isNew = (html != null) && !html.equals(lastBadHtml);
		return isNew;
	}

	/**
	 * Remembers the action, then checks storage permission. Without it, the method shows a
	 * rationale dialog or requests the permission at once, with the type as request code, and
	 * returns; onRequestPermissionsResult finishes the job. With it, the sound is applied now and
	 * the pending pair is cleared.
	 */
	private void saveTrackToStorage(int type, int index) {
		pendingRequestType = type;
		pendingTrackIndex = index;
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio519827.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
							break;
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
					}
				} }, new DialogInterface.OnCancelListener() {@Override public final void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
			return;
		}
		switch(type) {
			case FILE_SAVE_PERMISSION:
				setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_SAVE_PERMISSION:
				setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_SAVE_PERMISSION:
				setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only the three RingtoneManager types have a name, and any other value throws
	 * IllegalArgumentException; the shown callers pass only those three.
	 */
	private String getRingtoneTypeName(int type) {
		int id = -1;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		String name = getString(id);
		return name;
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and telephony is present for a ringtone. Each failure shows a
	 * message naming the sound type. On success SetRingtoneService gets the item, the playlist
	 * folder and the type, and SetRingtoneReceiver hears its result.
	 */
	private void setRingtoneFromItem(int index, int type) {
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if(playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = (playlist != null) && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if(item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if(item.trackType.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if(!hasTelephony()) {
			if(type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		}
		Intent i = new Intent(this, SetRingtoneService.class);
		i.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM", item);
		i.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		i.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", type);
		startService(i);
	}
}
