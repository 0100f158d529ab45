/*
 * Shows an audio playlist in a RecyclerView, drives playback through a bound AudioService, and
 * lets the user set a track as ringtone, notification or alarm sound, share it, view its metadata
 * or manage its cached download. The playlist is either built at once from resource arrays or,
 * when the resources say it is expandable, loaded, expanded and saved by
 * Audio519834_PlaylistManager, whose results arrive as local broadcasts that replace the playlist
 * field and are handed on to the service. Binding and receiver registration happen in onStart and
 * are undone in onStop, and service broadcasts keep the seek bar, times, title and play/pause
 * buttons current. Saving a sound chains a write-settings check, a storage permission request and
 * SetRingtoneService, with pendingPermissionType and pendingTrackIndex carrying the request across
 * the asynchronous steps. Repeat and shuffle modes persist in a shared preferences file and are
 * copied onto both the activity's playlist and the service's.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * The activity passes itself to PlaylistAdapter as row-click and context-menu listener, and
 * handles the control buttons through onClick.
 */
public class Audio519834 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * File name that the playlist manager uses for saving, loading and expanding this screen's
	 * playlist; the same name goes into the load intent handed to the audio service.
	 */
	private static final String PLAYLIST_FILENAME = "Audio519834_playlist.json";
	/**
	 * Id given to every playlist this activity builds, both from resources in onCreate and in
	 * expandPlaylist.
	 */
	private static final String PLAYLIST_KEY = "Audio519834/playlist_959208_828914_519834";

	private static boolean defaultEnabled = true;

	/**
	 * True only on a fresh start that did not come from a notification; whichever of
	 * refreshPlaylistView and onServiceConnected first sees a bound service with a playlist uses
	 * it to start track 0 and clears it.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, read only when there is no saved state so
	 * a recreated activity does not replay it; -1 means no request.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;

	/**
	 * Color for the player icons and times, white with alpha 0xDF until applyThemeColors replaces
	 * it; tintColor is the dimmer color for inactive mode indicators.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; several places
	 * compare it with the no_track string before overwriting it, and it is saved across
	 * recreation.
	 */
	private String statusText;

	/**
	 * These flags gate both the context-menu entries and their handling in onContextItemSelected,
	 * so a disabled action is refused even if a stale menu item arrives.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; together they stop onStart and playTrackAt from binding twice, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop so no cache reconciliation outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * One Toast reused by showToast, so quick mode changes replace the shown text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Inflated in onCreateDialog for the info dialog, filled in onPrepareDialog, and read in
	 * onSaveInstanceState for its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text and scroll offset of the track-info dialog, kept in fields so they survive recreation
	 * through the saved instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; set before the progress dialog is shown, read by
	 * onPrepareDialog, and cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL compared by isNewHtml: a live stream with this URL gets the info dialog with empty
	 * metadata instead of a new fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist the manager must expand; it decides
	 * between loading through the manager and building directly, and whether onStop saves and
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the menu exists or when refresh was removed from it.
	 */
	private MenuItem refreshMenuItem;
	boolean showingTrackInfo;
	/**
	 * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh action in the options menu; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private AudioCacheService audioCacheService;
	private CacheSession cacheRequest;
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Resource id of the app name, looked up once in onCreate and used when share text would
	 * otherwise be empty.
	 */
	int defaultLabelId = -1;

	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private int toolbarColor;

	/**
	 * Cached lazily by onCreate and updatePlayPauseButtons; exactly one of the two is shown at a
	 * time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The three PERMISSIONS_REQUEST values are both the request codes given to requestPermissions
	 * and the kind of sound to save, so onRequestPermissionsResult can map a code back to a
	 * RingtoneManager type; REQUEST_WRITE_SETTINGS is kept apart for startActivityForResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_ALARM = 3;

	/**
	 * The save request waiting on a permission step; -1 in both means none. They are cleared when
	 * a dialog is declined or cancelled, when a save runs, and at the end of
	 * onRequestPermissionsResult.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Each entry carries the row position as its item id and the action as its group id;
	 * onContextItemSelected reads both back. An invalid position adds no entries at all.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs isWifiOnlyDevice() to be true, which by its code means
			// no TelephonyManager or a phone type other than PHONE_TYPE_NONE; saveRingtone repeats
			// this test for the ringtone type.
			if (ringtoneEnabled && isWifiOnlyDevice()) {
				menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * False for a null or empty path or while no cache service is bound; otherwise asks the cache
	 * service for the full path and checks the file on disk.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Group ids of context-menu actions; the item id carries the track position, so a group plus
	 * an id fully describe the request.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Groups for cache actions: play after download, download, cancel, play, pause, stop, rewind
     * progress and delete the cached copy.
     */
    private static final int MENU_GROUP_CACHE_AND_PLAY_ITEM = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD_ITEM = 12;
    private static final int MENU_GROUP_CACHE_CANCEL_ITEM = 13;
    private static final int MENU_GROUP_CACHE_PLAY_ITEM = 14;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY_ITEM = 15;
	private static final int MENU_GROUP_CACHE_PAUSE_ITEM = 16;
	private static final int MENU_GROUP_CACHE_STOP_ITEM = 17;
	private static final int MENU_GROUP_CACHE_REPLAY_ITEM = 18;
	private static final int MENU_GROUP_CACHE_DELETE_ITEM = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items not built by onCreateContextMenu use -1 as their id and go to the superclass.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		int groupId = item.getGroupId();
		switch (groupId) {
			// The fetch itself starts in onPrepareDialog, which reads pendingItem when the
			// progress dialog is shown.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						selectedItem.trackType.isLive();
						pendingItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
            // Each sound type first needs the system write-settings right, then storage
            // permission; a missing write-settings right sends the user to the system screen and
            // onActivityResult resumes the chain.
            case MENU_GROUP_SET_RINGTONE:
				if (!ringtoneEnabled) {
					break;
				}
				if (!canWriteSettings()) {
					requestWriteSettingsAndSave(PERMISSIONS_REQUEST_RINGTONE, position);
					break;
				}
				requestStorageAndSave(PERMISSIONS_REQUEST_RINGTONE, position);
                break;
            case MENU_GROUP_SET_NOTIFICATION:
				if (!notificationEnabled) {
					break;
				}
				if (!canWriteSettings()) {
					requestWriteSettingsAndSave(PERMISSIONS_REQUEST_NOTIFICATION, position);
					break;
				}
				requestStorageAndSave(PERMISSIONS_REQUEST_NOTIFICATION, position);
                break;
            case MENU_GROUP_SET_ALARM:
				if (!alarmEnabled) {
					break;
				}
				if (!canWriteSettings()) {
					requestWriteSettingsAndSave(PERMISSIONS_REQUEST_ALARM, position);
					break;
				}
				requestStorageAndSave(PERMISSIONS_REQUEST_ALARM, position);
                break;
            // Builds the text from the chosen row rather than from what the service is playing,
            // and falls back to a "listening to" line with the app name.
            case MENU_GROUP_SHARE:
				if (!shareEnabled) {
					break;
				}
				intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String shareText = buildNowPlayingText(selectedItem);

						if (shareText.length() == 0) {
							String publicationTitle = AppInfo.getAppName(this, defaultLabelId);
							shareText = getString(R.string.listening_to, publicationTitle);
						}

						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", shareText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
                break;
		// Plays a track only after the cache service has it: a PLAY intent for AudioService is
		// wrapped in a PendingIntent and handed to the cache service, directly when bound or
		// inside a DOWNLOAD start intent with AUTOPLAY true.
		case MENU_GROUP_CACHE_AND_PLAY_ITEM:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				// Live streams and items that report themselves as not downloadable cannot be
				// cached, so they are skipped.
				if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.trackType.isLive()) {
					break;
				}

				// A fresh request code per PendingIntent matters because Android reuses an
				// existing PendingIntent when request code and intent match, ignoring extras,
				// which would replay an older track index.
				int requestId = IdGenerator.next();

				Playlist audioPlaylist = playlist;
				String audioTitle = selectedItem.title;

				intent = new Intent("com.melbetor.ringtones_2019.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", position);
				intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
				if (audioPlaylist != null) {
					intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_ID", audioPlaylist.id);
				}
				intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_MANAGER_PREFIX", Audio519834_PlaylistManager.getActionPrefix());
				if (audioTitle != null && !audioTitle.isEmpty()) {
					intent.putExtra("com.melbetor.ringtones_2019.extra.TITLE", audioTitle);
				}
				// Lets the audio service reload the saved playlist file itself when it has no
				// playlist in memory.
				Intent loadIntent = Audio519834_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
				intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

				// Without a PendingIntent nothing could start playback after the download, so the
				// user is told and no download starts.
				PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
				if (pendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				if (audioCacheService != null) {
					audioCacheService.download(selectedItem.url, false, true, pendingIntent);
				} else {
					intent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", selectedItem.url);
					intent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", true);
					intent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
				}
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		// Same routing as above but download only: directly when bound, or a DOWNLOAD start intent
		// with AUTOPLAY false.
		case MENU_GROUP_CACHE_DOWNLOAD_ITEM:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.trackType.isLive()) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.downloadFile(selectedItem.url);
				} else {
					intent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", selectedItem.url);
					intent.putExtra("com.melbetor.ringtones_2019.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			break;
		// Cancelling needs the bound cache service; unlike download and delete there is no
		// start-intent route.
		case MENU_GROUP_CACHE_CANCEL_ITEM:
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.url);
				}
			}
			break;
		case MENU_GROUP_CACHE_PLAY_ITEM:
		case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY_ITEM:
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the service plays this list and the chosen row is its
		// current track, so a menu on another row cannot stop what is playing.
		case MENU_GROUP_CACHE_PAUSE_ITEM:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&  playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case MENU_GROUP_CACHE_STOP_ITEM:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&  playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// Rewinds a track: for the track the service is playing it seeks to 0 and also resets the
		// stored progress; for any other track it only resets stored progress, which needs the
		// cache service. The list is redrawn only if something changed.
		case MENU_GROUP_CACHE_REPLAY_ITEM:
			if (audioService != null && playlist != null) {
				// doClear is true only when the service plays this list and the chosen row is its
				// current index.
				boolean doClear = playlist.isSamePlaylist(audioService.getPlaylist()) &&  playlist.isCurrentIndex(position);
				boolean updated = false;
				if (doClear) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
					}
					updated = true;
				}
				else {
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						updated = true;
					}
				}
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached copy, directly when bound or through a DELETE start intent to the
		// cache service.
		case MENU_GROUP_CACHE_DELETE_ITEM:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem == null) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.deleteFile(selectedItem.url);
				}
				else {
					intent = new Intent("com.melbetor.ringtones_2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.melbetor.ringtones_2019.extra.FROM_URI", selectedItem.url);
					startService(intent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from
	 * getPreferences(), which savePlaylistState and refreshPlaylistView use for the scroll
	 * position.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.melbetor.ringtones_2019.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF when absent. Enum valueOf throws IllegalArgumentException
	 * for a name that is not a constant and never returns null, so the playlist or service
	 * fallback is reached only when prefs itself is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode mode = prefs == null? null : Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null) {
			mode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.ShuffleMode mode = prefs == null? null : Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null) {
			mode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return mode;
	}

	/**
	 * Stores the first completely visible row so refreshPlaylistView can scroll back to it, plus
	 * the playlist's playback state and current index when a playlist exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstTrackCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row, for example an empty list, position 0 is stored instead
			// of -1 so later scrolling gets a valid index.
			if (firstTrackCompletelyVisible == RecyclerView.NO_POSITION) {
				firstTrackCompletelyVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstTrackCompletelyVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit() writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Everything the track-info dialogs need is written here and read back in onCreate; the keys,
	 * including "LastBad7Html", must match those reads exactly.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the last
		// stored trackInfoScrollY is not rewritten.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * True only when a service is connected, a playlist exists and the service is playing from the
     * same playlist per isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the right is granted at install, so the check always passes there; from API 23
     * it is the user-controlled Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
    	// Get permission to modify the Android ringtones database
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= 23) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

	/**
	 * Returns true when no TelephonyManager is available or the device reports a phone type other
	 * than PHONE_TYPE_NONE, and false for PHONE_TYPE_NONE.
	 */
	private boolean isWifiOnlyDevice() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * OK and Cancel share one click listener, which switches on the button code, while
	 * cancelListener covers dismissal with back or a touch outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request, then asks the user to grant the write-settings right. OK opens the
	 * system screen for this package with REQUEST_WRITE_SETTINGS, whose result reaches
	 * onActivityResult; every other outcome clears the request.
	 */
	private void requestWriteSettingsAndSave(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE : {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.melbetor.ringtones_2019"));
						// The result code from this screen carries no information, so
						// onActivityResult checks canWriteSettings again instead.
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					} break;
					case DialogInterface.BUTTON_NEGATIVE : {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					} break;
					case DialogInterface.BUTTON_NEUTRAL :
					default : {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		);
	}

	/**
	 * With storage permission already granted it saves at once and clears the pending request.
	 * Otherwise it shows a rationale dialog when the system advises one, or requests directly, and
	 * leaves the pending values for onRequestPermissionsResult.
	 */
	private void requestStorageAndSave(final int permissionType, final int trackIndex) {
		boolean readyToSave = false;
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int hasPermission = ContextCompat.checkSelfPermission(this, permission);
		// The permission type is used as the request code so that onRequestPermissionsResult can
		// tell which sound to set.
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE : {
										// pendingPermissionType still holds permissionType here
										// unless the dialog is closed, so the request code matches
										// the direct request below.
										ActivityCompat.requestPermissions(Audio519834.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									} break;
									case DialogInterface.BUTTON_NEGATIVE : {
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
									} break;
									case DialogInterface.BUTTON_NEUTRAL :
									default : {
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		}
		else {
			readyToSave = true;
		}
		// Maps the request kind to a RingtoneManager type; any other value saves nothing but still
		// clears the pending request.
		if (readyToSave) {
			switch (permissionType) {
				case PERMISSIONS_REQUEST_RINGTONE: {
					saveRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				} break;
				case PERMISSIONS_REQUEST_NOTIFICATION: {
					saveRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				} break;
				case PERMISSIONS_REQUEST_ALARM: {
					saveRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				} break;
				default : {
					break;
				}
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks each precondition in order and shows a toast naming the sound type on the first
	 * failure: external storage mounted, a playlist, a valid index with an item, not a live
	 * stream. SetRingtoneService then does the work and reports by local broadcast to
	 * SetRingtoneReceiver.
	 */
	private void saveRingtone(final int trackIndex, final int ringtoneType) {

		// The service writes to external storage, so an unmounted or read-only volume stops the
		// request here.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem selectedItem = null;
		if (playlist.isValidIndex(trackIndex)) {
			selectedItem = playlist.getItem(trackIndex);
		}
		if (selectedItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (selectedItem.trackType.isLive()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Ringtones are refused when isWifiOnlyDevice() returns false, meaning the device reports
		// PHONE_TYPE_NONE; notification and alarm sounds skip this test.
		if (!isWifiOnlyDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The item goes across as a Parcelable extra together with the playlist folder, which the
		// service needs to locate asset-based tracks.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants; every call in this class
	 * passes one of them.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE : {
				id = R.string.ringtone;
			} break;
			case RingtoneManager.TYPE_NOTIFICATION : {
				id = R.string.notification_sound;
			} break;
			case RingtoneManager.TYPE_ALARM : {
				id = R.string.alarm_sound;
			} break;
			default : {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(id);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Returning from the write-settings screen: if the right is now granted and a request is
	 * pending, the chain continues with the storage permission step; otherwise the pending request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS		:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						requestStorageAndSave(pendingPermissionType, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode,	data);
	}

    /**
     * Passing Color.WHITE means "derive from the toolbar theme": its primary color becomes
     * iconColor, and if no toolbar theme is set iconColor keeps its previous value. tintColor is
     * the theme's secondary color with iconColor as the fallback argument, or iconColor itself
     * without a theme.
     */
    private void applyThemeColors(int color) {
		if (color == Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme)) ;
				iconColor = color;
			}
		}
		else {
			iconColor = color;
		}

		tintColor = iconColor;

		// Player buttons, title and times take iconColor; the shuffle and repeat indicators take
		// tintColor, which updateShuffleIcon and updateRepeatIcon later replace by mode.
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), iconColor);
		}

		ImageView imageButton;
		imageButton = (ImageView) findViewById(R.id.play);
		if (imageButton != null) {
			imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.pause);
		if (imageButton != null) {
			imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		imageButton = (ImageView) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

	}

	/**
	 * Order matters: the controls stub must be inflated before the button lookups, the recycler
	 * and its layout manager must exist before any playlist is shown, and saved state is restored
	 * before choosing how to load the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio519834_activity_title);

		// setInflatedId(View.NO_ID) leaves the inflated root without an id, and an inflate that
		// yields no view hides the stub.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

        // The buttons may already be cached from an earlier lookup; the null checks keep the first
        // reference found.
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; -1 marks "not looked up yet".
		if (defaultLabelId == -1) {
			defaultLabelId = AppInfo.getAppNameResId(this);
		}

		// trackInfoPending is true when the info dialog was showing or a fetch was under way
		// before recreation.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			trackInfoPending = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean startedFromNotification = false;
		if (intent != null) {
			// Only a fresh creation honours AutoPlayTrack; after rotation the extra is still on
			// the intent, so it would otherwise start the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			startedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Opening from a notification means playback is already running, so the first track is not
		// auto-started.
		autoPlayFirst = savedInstanceState == null && !startedFromNotification;

		// If the manager is not busy, an expandable playlist is loaded from its saved file and any
		// other is built from resource arrays right away. If it is busy, its broadcast will
		// deliver the result, so only the flags are recomputed on a fresh start and the spinner is
		// shown while expanding.
		if (!Audio519834_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio519834_track_types, R.array.Audio519834_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved file up to one day old is accepted; with an info dialog shown or
				// pending, 0 is passed instead of a day.
				long maxAgeMillis = !showingTrackInfo && !trackInfoPending? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// The built playlist takes the persisted shuffle and repeat modes and this class's
				// name as owner, like the one built in expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_KEY;
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
								R.array.Audio519834_track_files,
								R.array.Audio519834_track_titles,
								R.array.Audio519834_track_descriptions,
								R.array.Audio519834_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio519834_track_types, R.array.Audio519834_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio519834_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Records the display rotation at creation time.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        // Color.WHITE makes applyThemeColors take its colors from the toolbar theme;
        // onToolbarSwatchReady calls it again once a swatch is known.
        applyThemeColors(Color.WHITE);
	}

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist into it, then
     * scrolls to the row saved by savePlaylistState. If the service is already bound it also
     * handles the pending auto-play request.
     */
    protected void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The activity is passed three times: as context, as row-click listener and as
        // context-menu listener.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio519834);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        }
        // listIndex is the first completely visible row stored in onPause, defaulting to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a connected service the auto-play request stays pending; onServiceConnected runs
        // the same test once the service is bound.
        if (playlist == null || audioService == null) {
            return;
        }

		// An AutoPlayTrack request is consumed (reset to -1) even when it does not start playback.
		// It only plays while the service is stopped, or is paused on a different list, so a
		// track already playing from this list is not restarted.
		if (autoPlayTrack >= 0) {
			boolean sameTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !sameTracklist)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else {
			// The first track starts only on a fresh start and only when the service is stopped,
			// or paused on a different playlist.
			if (!autoPlayFirst) {
				return;
			}
			boolean sameTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !sameTracklist)) {
				playTrackAt(0);
			}
		}
		// Reached after either branch, so the first track is considered at most once per activity
		// start.
		autoPlayFirst = false;
	}

	/**
	 * The current index moves even when no service is bound, so the list highlights the row.
	 * Playback needs an item from the adapter and a service: the service gets the playlist and a
	 * PLAY intent with TRACK_INDEX, and if the connection is not yet bound the same intent is used
	 * to bind.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			// An out-of-range position is passed to the playlist unchecked; the adapter lookup
			// below yields the item to play.
			playlist.setCurrentIndex(position);
		}
		// Assumes recyclerView was set in onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
			// replace it with the service's now-playing text.
			trackTitleView = null;
			// When binding has to start here, the UI refresh is left to onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Play sends the playlist's current index (0 without a playlist); pause and stop forward the
	 * matching service action. Prev and next go through the service only when it plays this list;
	 * otherwise they just move this list's current index and redraw it.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		Intent intent;

		if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex(): 0);
                intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

		else if (id == R.id.prev) {
			// Prev and next are routed to the service only while it is playing this playlist;
			// otherwise the local index is moved.
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, with a toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast per step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
			}

		}
	}

	/**
	 * Ids of the managed dialogs shown through showDialog; DIALOG_TRACK_INFO_PROGRESS is shown
	 * while metadata is fetched and DIALOG_TRACK_INFO when it is ready.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Only creates the dialogs; their content is filled in onPrepareDialog, which runs on every
	 * showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO : {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag when the dialog closes keeps
								// onSaveInstanceState from recording it as still showing.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				return dialog;
			}
			case DIALOG_TRACK_INFO_PROGRESS : {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and forgets the item; removeDialog drops the
						// managed dialog so a later showDialog builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return progressDialog;
			}
			default : {
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * For the info dialog, copies the stored strings into its views; an empty or null section
	 * hides its heading, rule and text. For the progress dialog, starts the right metadata task
	 * for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO : {
				// Runs only while showingTrackInfo is true and the view exists, so a dialog marked
				// as closed keeps its old content.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or missing title shows the track_has_no_title string instead.
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View tv1 = trackInfoView.findViewById(R.id.artist_heading);
				View tv3 = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (tv1 != null) {
						tv1.setVisibility(View.VISIBLE);
					}
					if (tv3 != null) {
						tv3.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv1 != null) {
						tv1.setVisibility(View.GONE);
					}
					if (tv3 != null) {
						tv3.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				tv1 = trackInfoView.findViewById(R.id.album_heading);
				tv3 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (tv1 != null) {
						tv1.setVisibility(View.VISIBLE);
					}
					if (tv3 != null) {
						tv3.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv1 != null) {
						tv1.setVisibility(View.GONE);
					}
					if (tv3 != null) {
						tv3.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				tv1 = trackInfoView.findViewById(R.id.year_heading);
				tv3 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (tv1 != null) {
						tv1.setVisibility(View.VISIBLE);
					}
					if (tv3 != null) {
						tv3.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv1 != null) {
						tv1.setVisibility(View.GONE);
					}
					if (tv3 != null) {
						tv3.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				tv1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				tv3 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (tv1 != null) {
						tv1.setVisibility(View.VISIBLE);
					}
					if (tv3 != null) {
						tv3.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv1 != null) {
						tv1.setVisibility(View.GONE);
					}
					if (tv3 != null) {
						tv3.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				tv1 = trackInfoView.findViewById(R.id.description_heading);
				tv3 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (tv1 != null) {
						tv1.setVisibility(View.VISIBLE);
					}
					if (tv3 != null) {
						tv3.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The description section also restores the dialog's scroll offset saved
						// before recreation.
						final ScrollView svOuter = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (svOuter != null) {
							// Posted so the scroll runs after the dialog has been laid out; before
							// layout the scroll view has no measured content to scroll.
							svOuter.post(new Runnable() {
								@Override
								public void run() {
									svOuter.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (tv1 != null) {
						tv1.setVisibility(View.GONE);
					}
					if (tv3 != null) {
						tv3.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			} break;

			// Picks the fetch for pendingItem: a live stream uses StreamMetadataTask unless its
			// URL equals lastBadHtml, in which case the info dialog opens with empty metadata; an
			// asset uses AssetInfoTask on a descriptor from the app assets; any other item uses
			// MetadataTask on its URL.
			case DIALOG_TRACK_INFO_PROGRESS : {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.trackType.isLive()) {
						if (isNewHtml(item.url)) {
							pendingItem = item;

							final Audio519834$16 callback = new Audio519834$16(this, item);
							StreamMetadataTask task = new StreamMetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.url });
						}
						else {
							// No fetch is made for this URL; showTrackInfo opens the dialog with
							// TrackMetadata.empty(), and the non-empty branch of applyTrackInfo is
							// skipped.
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else {
						pendingItem = item;

						final Audio519834$17 callback = new Audio519834$17(this, item);

						// trackInfoTask is set before execute so that cancelling the progress
						// dialog can stop the task.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String audioUrl = item.url;
								String audioFolder = (playlist != null) ? playlist.folder : null;
								// The playlist folder is prefixed when it is set: folder "audio"
								// and URL "a.mp3" give the asset path "audio/a.mp3"; a null or
								// empty folder leaves the URL as is.
								String path = audioUrl;
								if (audioFolder != null && !"".equals(audioFolder)) {
									path = audioFolder + "/" + path;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e) {
								e.printStackTrace();
								// A missing asset ends the fetch: state is cleared and the
								// follow-up is posted to the handler.
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio519834$18(this, item));
								}
							}
						}
						else {
							MetadataTask task = new MetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.url});
						}
					}
				}
				else {
					// No item to fetch; the follow-up is posted to the handler.
					if (handler != null) {
						handler.post(new Audio519834$19(this));
					}
				}
			} break;
			default : {
			}
		}
    }

	/**
	 * False for a null URL or for the URL stored in lastBadHtml; true for every other URL.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The three steps the track-info helpers take around filling the fields. Together the first
	 * and last leave the fetch state as showTrackInfo leaves it.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
	}

	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
		pendingItem = null;
	}

	/**
	 * Metadata counts as present only when it is not null and not the very object
	 * TrackMetadata.empty() returns. Then the title gains the stream title after a blank line,
	 * "Radio" and "Song" giving "Radio", two line separators, then "Song", and five status lines
	 * are built: online or offline, current and unique listeners, peak, maximum and bitrate.
	 */
	private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		// Comparison is by identity, so it depends on TrackMetadata.empty() handing out the same
		// object each time.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = metadata.getStreamTitle().length() > 0?
					item.title + newLine + newLine + metadata.getStreamTitle() : item.title;
			StringBuilder sb = new StringBuilder();
			// Any nonzero status counts as online.
			sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(newLine);
			sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
			sb.append(newLine);
			sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
			sb.append(newLine);
			sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
			sb.append(newLine);
			sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			shoutcastText = sb.toString();
		}
		else {
			// Without metadata only the item title is shown and the status section stays empty,
			// which hides it in onPrepareDialog.
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		// Artist, album and year are cleared here, so their sections are hidden; the description
		// comes from the playlist item.
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The fetch state is cleared at once, and the dialog work is posted to the handler so it runs
	 * on the main thread, where showDialog and view changes must happen.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clearing pendingItem first keeps onSaveInstanceState from saving a fetch that has
		// already finished.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			// Removes the progress dialog before showing the result, and resets the scroll so a
			// new track's info starts at the top.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					applyTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Binds AudioService with a START action unless a binding exists or is under way, registers
	 * the three local receivers once each, and refreshes the player UI, which shows the idle state
	 * until the connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		IntentFilter filter;
        // Binding is requested here and released in onStop, so the service connection exists only
        // while the activity is visible.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.melbetor.ringtones_2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks make registration idempotent; onStop unregisters the receivers and sets
        // the fields back to null.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.melbetor.ringtones_2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melbetor.ringtones_2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.melbetor.ringtones_2019.Audio519834.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melbetor.ringtones_2019.Audio519834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melbetor.ringtones_2019.Audio519834.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melbetor.ringtones_2019.Audio519834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melbetor.ringtones_2019.Audio519834.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
        // Before the service connects this takes the "no track" branch of refreshPlaybackUi.
        refreshPlaybackUi();
	}

    /**
     * With a service playing this playlist it enables the seek bar, shows position, duration and
     * title, and schedules the once-a-second progress update while playing; otherwise it resets
     * the controls to the idle state and redraws the list.
     */
    protected void refreshPlaybackUi() {
        // Looked up again on each call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // audioService is not null whenever isPlayingCurrentPlaylist is true; the explicit check
        // documents the later dereferences.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The now-playing text replaces the title only when no title view is cached, no
                // status is recorded, or the status is the no_track placeholder, so an error
                // message set by a broadcast stays visible.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String text;
                // A position of -1 means the service has none, so the bar goes to 0 and the time
                // reads "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);

                position = audioService.getDuration();
                text = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTotalTimeText(text);

                // progressRunnable keeps re-posting itself every second while playing, so this
                // call starts the update chain.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service still plays this playlist; the time
            // label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser || audioService == null) {
                        return;
                    }
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        } else {
            // Idle state: disabled bar, play button, zero times, the no_track title, steady time
            // display, and a list redraw to clear row playback marks.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkingTime();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

	/**
	 * Saves an expandable playlist unless the manager is already saving, stops cache sync, unbinds
	 * the player, unregisters receivers, and drops cached views so onStart starts clean.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Only expandable playlists live in the manager's file; resource-built ones are rebuilt in
		// onCreate.
		if (playlistExpandable) {
			if (!Audio519834_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// Cancelling makes the task's loop stop at its next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// unbindService is needed even while the connection is still pending, since bindService
		// was already called.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Receivers are nulled after unregistering so the null checks in onStart register them
		// again.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stops blinking and leaves the time visible, so the screen does not come back with the
		// time hidden.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// The cached views are looked up again on the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * A running metadata fetch is cancelled, and the references to the item and service are
	 * cleared.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * For an expandable playlist, the manager's stored status decides the next step when the
	 * activity returns: EXPANDED triggers a fresh expansion and SAVED reloads the file if it is at
	 * most a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			// Other statuses leave the playlist as it is.
			PlaylistStatus state = Audio519834_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (state == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A swatch of -1 means none was found, so the controls keep their background; the text color
	 * always goes to applyThemeColors, where Color.WHITE means "take the theme's colors".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio519834_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Names of the parent activity classes, read from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Menu actions that set ok to true end here; the rest, including the shuffle items, are also
	 * passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean ok = false;
		switch (id) {
			// Shuffle changes apply without a toast; ok stays false, so the superclass also sees
			// the item.
			case R.id.shuffle_mode_on : {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			} break;
			case R.id.shuffle_mode_off : {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			} break;
			// Repeat items are handled only when a playlist exists; without one they go to the
			// superclass unchanged.
			case R.id.repeat_mode_off : {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					ok = true;
				}
			} break;
			case R.id.repeat_mode_single : {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					ok = true;
				}
			} break;
			case R.id.repeat_mode_all : {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					ok = true;
				}
			} break;
			case R.id.goto_current_track : {
				Toast.makeText(Audio519834.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				ok = true;
			} break;
			// Saves the scroll position first, then rebuilds the playlist through the manager with
			// the spinner running until the result arrives.
			case R.id.refresh : {
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				ok = true;
			} break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				ok = true;
			} break;
			// Prefers what the service is actually playing: its now-playing text unless it is the
			// no_track placeholder, plus the track URL when the item allows sharing it. Without a
			// prepared service, the playlist's current item is described instead, and empty text
			// falls back to the app name.
			case R.id.share : {
				ok = true;
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.shouldShareUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentTrack.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1){
					// Reached only when the playlist has a current index.
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				// The fallback gives a "listening to" line with the app name.
				if (shareText.length() == 0) {
					String publicationTitle = AppInfo.getAppName(this, defaultLabelId);
					shareText = getString(R.string.listening_to, publicationTitle);
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
			} break;
		}
		if (!ok) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts present: "Song", "LP", "Band",
	 * "1999" give "Song (LP, Band, 1999)" and "Song" with year "1999" alone gives "Song (1999)".
	 * When shouldShareUrl allows it, the URL follows after a space. A track without a title uses
	 * its URL alone, and a null item formats with an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackTitle = title;
				String albumTitle = item.album;
				String albumArtist = item.artist;
				String albumYear = item.year;
				boolean haveAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean haveArtist = albumArtist != null && albumArtist.length() > 0;
				boolean haveYear = albumYear != null && albumYear.length() > 0;
				// The parentheses appear only if at least one of album, artist and year is
				// non-empty.
				if (haveAlbum || haveArtist || haveYear) {
					trackTitle += " (";
					if (haveAlbum) {
						trackTitle += albumTitle;
						if (haveArtist) {
							trackTitle += ", ";
							trackTitle += albumArtist;
						}
						if (haveYear) {
							trackTitle += ", ";
							trackTitle += albumYear;
						}
					}
					else {
						if (haveArtist) {
							trackTitle += albumArtist;
							if (haveYear) {
								trackTitle += ", ";
								trackTitle += albumYear;
							}
						}
						else {
							if (haveYear) {
								trackTitle += albumYear;
							}
						}
					}
					trackTitle += ")";
				}
				// The URL is appended only when the item allows sharing it.
				if (item.shouldShareUrl()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.url;
				}
			}
			else {
				// Without a title the URL alone is used; with neither, trackTitle stays empty.
				String link = item.url;
				if (link != null && link.length() > 0) {
					trackTitle = item.url;
				}
			}
		}
		// Every result goes through the listening_to format string.
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
	 * the SAVE intent starts the service.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519834.PlaylistManager.action.SAVE", null, this, Audio519834_PlaylistManager.class);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Publishes this playlist for the manager to write to PLAYLIST_FILENAME.
		Audio519834_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the saved file if it is no older than maxAgeMillis; the result
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand
	 * instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519834.PlaylistManager.action.LOAD", null, this, Audio519834_PlaylistManager.class);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Seeds the manager's static slot with an empty playlist carrying this screen's id, modes and
	 * owner, then starts EXPAND with the four resource array ids. With SAVE_AFTER_EXPANDING the
	 * manager also writes the file, and the spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.melbetor.ringtones_2019.Audio519834.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio519834_PlaylistManager.class);
		// The expander is built without resource arrays here; the manager fills it from the ids
		// passed below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio519834_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519834_track_files);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519834_track_titles);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519834_track_descriptions);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519834_track_types);
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Requests a save after expansion, so the EXPANDED handler does not need to save.
		intent.putExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * If the menu item is not there yet, only the request is recorded, and onCreateOptionsMenu
	 * calls this again once it is.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	/**
	 * Clears both the spinner and any recorded request, so a stopped refresh is not replayed when
	 * the menu is rebuilt.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinning = false;
	}

	/**
	 * The share item is always shown as an action with its own icon when enabled, and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is true, and a spinner
	 * request recorded earlier is replayed onto it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// setShowAsAction is applied twice here; the second block also sets the icon.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Capturing refreshMenuItem here is what lets startRefreshSpinner show the progress view.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu items that match the persisted shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				// Any mode other than SEQUENTIAL checks the "shuffle on" item.
				MenuItem submenuitem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuitem != null) {
					submenuitem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				MenuItem submenuitem;
				// An unexpected mode checks "repeat off".
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF : {
						submenuitem = submenu.findItem(R.id.repeat_mode_off);
					} break;
					case ONE_TRACK : {
						submenuitem = submenu.findItem(R.id.repeat_mode_single);
					} break;
					case ALL_TRACKS : {
						submenuitem = submenu.findItem(R.id.repeat_mode_all);
					} break;
					default : {
						submenuitem = submenu.findItem(R.id.repeat_mode_off);
					}
				}
				if (submenuitem != null) {
					submenuitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, and then to the
	 * service's playlist, updates the icon, persists the mode and shows the toast when one is
	 * given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		// The service's playlist may be a different object from the activity's, so it gets the
		// mode too.
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			// The service list is shuffled on its own only when there is no activity list or the
			// two orders differ; when hasSameOrder reports the same order it is not shuffled
			// again.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		// Persisting the mode lets getShuffleMode and onPrepareOptionsMenu see it after
		// recreation.
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}
		// Menu callers pass null, so only button presses show a toast.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sets the mode on the service and the activity's playlist, updates the icon, persists it
	 * under REPEAT_MODE and toasts when text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Creates the shared Toast on first use and then only replaces its text, so each call
	 * supersedes the previous message.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Created with empty text, which setText replaces before show.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; showTrackInfo and onPrepareDialog post dialog work to it.
     */
    private final Handler handler = new Handler();

    /**
     * A paused track makes the current time blink.
     */
    private void startBlinkingTime() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Restores the time's visibility, since stopping the timer could leave it hidden; nothing
     * happens until the time view has been looked up.
     */
    private void stopBlinkingTime() {
        if (blinker != null && currentTimeView != null) {
        	blinker.stop();
        	currentTimeView.setVisibility(View.VISIBLE);
		}
    }

	/**
	 * Toggled on each tick; starting from false, the first tick hides the time and the next shows
	 * it again.
	 */
	private boolean blinkVisible = false;
	/**
	 * The timer's runnable flips the current-time view between visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Moves the seek bar and time text to the service's position, then re-posts itself one second
     * later while the service is playing; the chain ends when playback stops, the service is gone,
     * or onStop drops the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            String text;
            // -1 means the service reports no position; the time then reads "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                text = TimeFormatter.format(position);
            }
            else {
                seekBar.setProgress(position);
                text = "0:00";
            }
            setCurrentTimeText(text);
            if (audioService.isPlaying()) {
                // Re-run again in a second
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Looks the seek bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both icons come from the persisted modes, not from the current playlist objects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; with neither present nothing changes.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        // A service without a playlist simply receives the new one; with one, the current track
        // and playback state are carried across first.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepareComparison();
            // When called from PlaylistManagerReceiver, the playlist field already holds
            // newPlaylist; if the service's list does not match it and is not the same playlist by
            // isSamePlaylist, the service is left untouched.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's current index is trusted only when the item there is the service's
                // current item; otherwise the item is searched in the new list, first as an item
                // and then by URL. Example: service index -1, current URL "x" at position 4 of the
                // new list, so the new list's current index becomes 4.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // A valid index is copied to the new list; -1 or an out-of-range value leaves its
                // current index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's playback state so its rows show the right
            // status.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Reconciles cache entries for every track with the files on disk and the service's playback
     * state, off the main thread. The activity field has to be assigned before execute, since the
     * task has no constructor. The result is a Boolean saying whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask  {
        Audio519834 activity;

        @Override
        protected final void onPostExecute(Object o) {
            Boolean updated = (Boolean)o;
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The loop checks isCancelled before each item, so cancelling in onStop stops it between
         * items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            else {
                // With caching off, every cached flag is cleared, because fileExists is false when
                // keepDownloads is false.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    CacheItem cacheItem;
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is the comparison
                    // item, and the current-item branches below are already excluded because
                    // isCurrentPlaylist is false.
                    AudioItem item = isCurrentPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String downloadId = audioItem.url;
                        boolean isCurrentItem = audioItem.isSameAs(item);
                        boolean cached = activity.audioCacheService.isInCache(downloadId);
                        if (cached) {
                            cacheItem = activity.audioCacheService.getItem(downloadId);
                            // A cached entry whose file is gone, or whose caching is off, loses
                            // its cached flag.
                            if (cacheItem.cached) {
                                boolean fileExists = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(downloadId, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(downloadId, true);
                                } else {
                                    activity.audioCacheService.setItemState(downloadId, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading when auto-download is on, unless
                            // the track is live or not downloadable.
                            if (autoDownloadQueued && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                                    activity.audioCacheService.downloadFile(audioItem.url);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A row marked as playing or streaming that is not the service's
                                // current track is marked STOPPED.
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setItemState(downloadId, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused; a stopped service leaves the entry
                        // as it is.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(downloadId, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(downloadId, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(downloadId, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback marks are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String downloadId = audioItem.url;
                        if (activity.audioCacheService.isInCache(downloadId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(downloadId);
                            boolean fileExists;
                            if (cacheItem.cached) {
                                fileExists = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(downloadId, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                fileExists = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(downloadId, true);
                                } else {
                                    activity.audioCacheService.setItemState(downloadId, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Boxed so it fits the raw AsyncTask's Object result.
            return new Boolean(updated);
        }
    }

	/**
	 * Receives the audio service's local broadcasts, all of which are ignored unless the service
	 * is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist must not disturb this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.melbetor.ringtones_2019.extra.STATE");
                intent.getIntExtra("com.melbetor.ringtones_2019.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing does a full refresh, which also restarts the progress updates, then
                    // shows the pause button and stops blinking.
                    case Playing : {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                    }
                    	break;
                    // Paused keeps the position and makes the time blink.
                    case Paused : {
                        updatePlayPauseButtons(false);
                        startBlinkingTime();
                    } break;
                    // Stopped resets the bar and blanks any title other than the no_track
                    // placeholder.
                    case Stopped : {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinkingTime();
                        String text = statusText;
                        if (text != null && !text.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;
                    // While preparing, the pause button shows and the bar and time are zeroed, so
                    // the previous track's position does not linger.
                    case Preparing : {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    } break;
                    default:
                        break;
                }
                // Rows show playback state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melbetor.ringtones_2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder.
                String text = intent.getStringExtra("com.melbetor.ringtones_2019.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // While stopped, a title that is not the placeholder is blanked instead of
                    // updated, matching the Stopped branch above.
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            String currentText = statusText;
                            if (currentText != null && !currentText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.melbetor.ringtones_2019.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; no error extra leaves the title unchanged.
                String errorText = intent.getStringExtra("com.melbetor.ringtones_2019.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }

    }

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts; registered in onStart and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.melbetor.ringtones_2019.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles broadcasts from Audio519834_PlaylistManager. For both LOADED and EXPANDED,
	 * updateService is computed before the playlist field is replaced, so it compares the
	 * service's list with the old activity list. It is true when the service is available and
	 * either has no playlist or has one for which isSamePlaylist holds with the old list.
	 * Computing it after the assignment would test the new list instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The loaded list gets the persisted repeat and shuffle modes, replacing those stored
			// in the file, then is synced to the service, shown, saved again and, when
			// updateService holds, also given to the service.
			if ("com.melbetor.ringtones_2019.Audio519834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Must run before the playlist field changes, as the class comment explains.
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio519834_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Modes are read before the assignment because getRepeatMode and
					// getShuffleMode can fall back to the playlist field.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist may already hand the list to the service; the
					// updateService branch below repeats that for the case the class comment
					// describes.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// Re-saving writes the list with the modes applied above.
					savePlaylist();
					// audioService is not null here, because updateService is false whenever it is
					// null.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// A service left paused on this list makes the time blink as soon as the list
					// appears.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinkingTime();
					}
				}
				return;
			}
			// No usable saved file, so the playlist is built fresh from the resource arrays.
			if ("com.melbetor.ringtones_2019.Audio519834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same handling as LOADED, except that no save is requested here (SAVE_AFTER_EXPANDING
			// already asked the manager for one) and the spinner stops even when no playlist
			// arrived.
			if ("com.melbetor.ringtones_2019.Audio519834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio519834_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Ends the refresh started by expandPlaylist.
				stopRefreshSpinner();
				return;
			}
			// True only for ERROR broadcasts; PLAYLIST_SAVED needs no handling.
			if (!"com.melbetor.ringtones_2019.Audio519834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.melbetor.ringtones_2019.Audio519834.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for an unknown status; of the known ones, only
					// ERROR_EXPANDING has an effect, stopping the spinner.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							return;
						default:
							return;
					}
				}
			}
		}
	}

    /**
     * On connection the service reference is taken from the binder, the UI refreshed, and the
     * service's playlist reconciled with the activity's; the auto-play request that
     * refreshPlaylistView could not handle without a service is then resolved.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder innerBinder) {
            ServiceBinder binder = (ServiceBinder) innerBinder;
            // The binder holds the service behind serviceRef, and get() can yield null, so later
            // code checks audioService.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinkingTime();
            }
            // Reconciliation needs a playlist; if it has not loaded yet, PlaylistManagerReceiver
            // hands it over later.
            if (playlist != null && audioService != null) {
                Playlist serviceTracklist = audioService.getPlaylist();
                // An empty service gets this list; a service playing the same list is kept, and
                // the activity adopts the service's list object, which carries the current index
                // and state.
                if (serviceTracklist == null || serviceTracklist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(serviceTracklist)) {
                    // Adopting the service's object lets both sides share one list, so index
                    // changes on either side are seen by the other.
                    playlist = serviceTracklist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceTracklist);
                    }
                }
                // Computed after any adoption above: auto-play starts only when the service is
                // stopped, or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A specific track request beats the first-track rule, and both are consumed here
                // whether or not playback starts.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    // Same start conditions as in refreshPlaylistView; after this neither path
                    // will start track 0 again.
                    if (canAutoPlay) playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIcons();
        }

        // Only serviceBound is cleared; the audioService reference remains until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Once connected, the cache service is pointed at the shared cache file and this screen's own
     * cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder innerBinder) {
            ServiceBinder binder = (ServiceBinder) innerBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The current file has to be set before the merge so the merged entries land in the
            // shared file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio519834_cache.dat");
        }

        // Clears the bound flag and the stored cache request.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

	/**
	 * Stores the text before touching the view, so statusText is correct for saving and comparison
	 * even when the view cannot be found.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

    /**
     * The view is looked up lazily and cached until onStop or refreshPlaybackUi replaces it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and switches to iconColor; SEQUENTIAL resets the drawable
     * and uses tintColor, so an active mode stands out against the dimmer tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
            // tintColor is the default, so any mode other than SHUFFLE shows as inactive.
            int newIconColor = tintColor;
            switch (shuffleMode) {
                case SHUFFLE : {
                    newIconColor = iconColor;
                } break;
                case SEQUENTIAL : {
                    indicatorShuffle.setImageDrawable(drawable);
                } break;
                default : {
                    indicatorShuffle.setImageDrawable(drawable);
                    indicatorShuffle.setColorFilter(newIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorShuffle.setColorFilter(newIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use iconColor with the repeat and repeat-one icons; OFF and any
     * other value use the repeat icon with tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            Drawable newImage;
            int newIconColor;
            switch (repeatMode) {
                case ALL_TRACKS: {
                    newImage = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    newIconColor = iconColor;
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                } break;
                case ONE_TRACK: {
                    newImage = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    newIconColor = iconColor;
                } break;
                case OFF: {
                    newImage = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    newIconColor = tintColor;
                } break;
                default : {
                    newImage = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicatorRepeat.setImageDrawable(newImage);
                    indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorRepeat.setImageDrawable(newImage);
            indicatorRepeat.setColorFilter(newIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when isPlaying is true and the service plays this playlist; in
     * every other case the play button shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playerReady = false;
        if (isPlaying) {
            playerReady = isPlayingCurrentPlaylist();
        }

        final boolean showPlayButton;
        if (playerReady) {
            showPlayButton = false;
        }
        else {
            showPlayButton = true;
        }

        // Both buttons are looked up lazily if onCreate did not find them.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPlayButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Maps the request code back to a sound type and saves the pending track when the first result
	 * is granted; the pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted;
		int ringtoneType = -1;
		// Unknown request codes go to the superclass and never save.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE : {
				// If request is cancelled, the result arrays are empty.
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
			} break;
			case PERMISSIONS_REQUEST_NOTIFICATION : {
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
			} break;
			case PERMISSIONS_REQUEST_ALARM : {
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				ringtoneType = RingtoneManager.TYPE_ALARM;
			} break;
			default : {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				granted = false;
			}

		}
		// The track index comes from the pending state saved when the request was made, since the
		// callback carries only the request code.
		if (granted) {
			saveRingtone(pendingTrackIndex, ringtoneType);
		}
		// Cleared even on denial so a later, unrelated result cannot reuse this request.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

}
