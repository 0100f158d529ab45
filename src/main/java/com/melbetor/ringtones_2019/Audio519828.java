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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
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

/**
 * Implements the click listener for the control buttons plus the adapter's item-click and
 * context-menu callbacks, so PlaylistAdapter calls back into this activity for row taps and
 * long-press menus.
 */
public class Audio519828
extends AndromoActivity
implements View.OnClickListener,
	PlaylistAdapter.OnItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
    /**
     * Context-menu group ids 1 to 3 also serve as the runtime-permission request codes in
     * setSoundWithPermission, so onRequestPermissionsResult can tell from the code alone which
     * sound type to set. They must stay distinct from the other group ids handled in
     * onContextItemSelected (6 and 11 to 19) and from the write-settings request code 50.
     */
    private static final int CONTEXT_RINGTONE_GRP = 1;
    private static final int CONTEXT_NOTIFICATION_GRP = 2;
    private static final int CONTEXT_ALARM_GRP = 3;
    private static final int CONTEXT_SHARE_GRP = 4;
	/**
	 * Key in the getPreferences store, written by saveListState and read by refreshPlaylistView to
	 * restore the first visible row.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Intent extra naming a row to start playing on a fresh launch; onCreate ignores it when the
	 * activity is being recreated.
	 */
	private static final String AUTO_PLAY_INDEX_KEY = "AutoPlayTrack";
	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, passed as the maximum age when the saved
	 * playlist is loaded in onCreate and onRestart.
	 */
	private static final long EXPIRES_MS = 1000 * 60 * 60 * 24;
	/**
	 * Keys in the getActivityPrefs store; each holds an enum constant's name, which getRepeatMode
	 * and getShuffleMode turn back with valueOf.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	/**
	 * Keys from here to START/NEED_REFRESH are Bundle keys written by onSaveInstanceState and read
	 * back in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	/**
	 * Keys written by saveListState next to LIST_INDEX_KEY.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String PLAYLIST_TRACK_KEY = "currentTrack";
	
	/**
	 * Contents of the track-info dialog, set by showTrackInfo, kept across recreation through the
	 * Bundle, and read by onPrepareDialog for dialog 2.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private static boolean sEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it about this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * -1 means the name resource has not been looked up yet; onCreate resolves it once and the
	 * share actions use it as a fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. Several methods
	 * compare it with the no_track string to decide whether a new title may replace it, and it is
	 * restored after recreation.
	 */
	private String statusText;
	
	/**
	 * Overwritten with the stored player type at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Default tints, replaced by applyToolbarTheme once the toolbar theme or swatch colour is
	 * known.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
	/**
	 * One Toast is reused by showToast, so quick repeated mode changes replace the shown text
	 * instead of queueing a toast for each.
	 */
	private Toast toast = null;
	
	/**
	 * serviceBound is set only once the connection arrives; serviceBindRequested is set when
	 * bindService is called. onStop unbinds when either is set, so a bind still in flight is
	 * released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Each flag gates both adding the menu entry in onCreateContextMenu and acting on it in
	 * onContextItemSelected.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	
	/**
	 * Inflated in onCreateDialog(2) and searched by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Item whose details are being fetched; non-null while the progress dialog is up. It is saved
	 * in the Bundle, and onPrepareDialog(3) reads it to start the fetch.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * Compared against a live stream's url by differsFromLastHtml and saved across recreation;
	 * volatile makes writes from one thread visible to the others.
	 */
	volatile String lastBad7Html;
	
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Playlist shown in the list. onServiceConnected may replace it with the service's own
	 * instance when both are the same playlist, after which the two share one object.
	 */
	private Playlist currentPlaylist;
	private CacheSession cacheSession;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection. Most cache actions fall back to starting AudioCacheService with an
	 * intent while this is null.
	 */
	private AudioCacheService cacheService;
	
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True when the resource arrays mark the playlist as needing expansion by the playlist
	 * manager; it then decides whether onStop saves the list and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; onServiceConnected or
	 * refreshPlaylistView consume it once, whichever first has both a playlist and a service.
	 */
	private boolean autoPlayFirst;
	/**
	 * -1 means no pending request. Together with pendingPosition it carries the chosen sound group
	 * and row across the rationale dialog, the system permission prompt and the write-settings
	 * screen.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
	}
	
    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        int resId = -1;
        
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        
        return getString(resId);
    }
	
    /**
     * Runs the storage-permission step for setting a sound. If WRITE_EXTERNAL_STORAGE is already
     * granted, it maps the group id to a sound type and calls setSound at once, for example
     * requestCode 2 and position 5 become setSound(5, TYPE_NOTIFICATION). Otherwise it either
     * shows a rationale dialog or asks the system directly, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(
    		int requestCode,
    		int position) {
        // Stored before the check because every later step (dialog buttons, permission result)
        // reads the row and type from these fields, not from the parameters.
        pendingType = requestCode;
        pendingPosition = position;
    	if (ContextCompat.checkSelfPermission(this,
    			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

    	    // Should we show an explanation?
    	    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
    	            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

    	        DialogInterface.OnClickListener okListener =
    	        		new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(
    						DialogInterface dialog,
    						int which) {
    					// Only the positive button goes on to the system prompt; every other
    					// button clears the pending request so a later result cannot act on a
    					// stale row.
    					switch (which) {
    						case DialogInterface.BUTTON_POSITIVE:
    					        // pendingType was set from requestCode just above, so the system
    					        // answers with the same group id.
    					        ActivityCompat.requestPermissions(
    					        		Audio519828.this,
    							        new String[] {
    								        Manifest.permission.WRITE_EXTERNAL_STORAGE
    							        },
    							        pendingType);
    
    							break;
    						case DialogInterface.BUTTON_NEGATIVE:
    							pendingType = -1;
    							pendingPosition = -1;
    							break;
    						default:
    							pendingType = -1;
    							pendingPosition = -1;
    					}
    				}
    	        };
    	        
    	        // Dismissing the dialog without a button also drops the pending request.
    	        DialogInterface.OnCancelListener cancelListener =
    	        		new DialogInterface.OnCancelListener() {

    				@Override
    				public void onCancel(
    						DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
    				}
    	        	
    	        };
    	        
    	        showPermissionDialog(
    	        		getString(R.string.file_save_permission_request),
    	        		okListener,
    	        		cancelListener);
    	    } else {
    	        // No explanation needed, we can request the permission.
    	        ActivityCompat.requestPermissions(
    	        		this,
    			        new String[] {
    				        Manifest.permission.WRITE_EXTERNAL_STORAGE
    			        },
    			        requestCode);
    	    }
    	} else {
        	// Any group id other than the three sound groups does nothing here, but the pending
        	// fields are still cleared below.
        	switch (requestCode) {
        		case CONTEXT_RINGTONE_GRP:
                    setSound(
                    		position,
                    		RingtoneManager.TYPE_RINGTONE);
        			break;
        		case CONTEXT_NOTIFICATION_GRP:
                    setSound(
                    		position,
                    		RingtoneManager.TYPE_NOTIFICATION);
        			break;
        		case CONTEXT_ALARM_GRP:
                    setSound(
                    		position,
                    		RingtoneManager.TYPE_ALARM);
        			break;
        	}
    		
    		pendingType = -1;
    		pendingPosition = -1;
    	}
    }
    
    /**
     * The request code equals the context-menu group id, so it picks the sound type. The row comes
     * from pendingPosition, stored before the prompt was shown. An empty grantResults array means
     * the prompt was cancelled, and then nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_RINGTONE_GRP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                	setSound(
                     		pendingPosition,
                     		RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
    		
            case CONTEXT_NOTIFICATION_GRP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                	setSound(
                     		pendingPosition,
                     		RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case CONTEXT_ALARM_GRP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                	setSound(
                     		pendingPosition,
                     		RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
				super.onRequestPermissionsResult(
						requestCode,
						permissions,
						grantResults);
            }
        }
        
        // Cleared after every code, including codes passed on to the superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected in it when both lists are the same.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // When the service already has a playlist that is the same list but does not match
        // currentPlaylist, its current track is carried into the new list. The service's own index
        // is used unless it is -1 or no longer points at the service's current item; then that
        // item is looked up in the new list, first as an item and then by url.
        if (audioService != null
        		&& playlist != null) {
        	Playlist servicePlaylist = audioService.getPlaylist();

        	if (servicePlaylist != null) {
        		Playlist.prepareComparison();

        		if (!servicePlaylist.matches(currentPlaylist)) {
                	if (!servicePlaylist.isSamePlaylist(playlist)) {
                		// The service is playing a different playlist, so it keeps its own list
                		// and nothing is handed over.
                		return;
                	}

                	int currentIndex = servicePlaylist.getCurrentIndex();

                	// Example: the service index is 3 but the item at 3 is not the service's
                	// current item, so the index is rebuilt by searching the new list for that
                	// item.
                	if (currentIndex == -1
                			|| !AudioItem.areSame(
                				servicePlaylist.getItem(currentIndex),
                				audioService.getCurrentItem())) {
                		AudioItem currentItem = audioService.getCurrentItem();

                		if (currentItem != null) {
                			currentIndex = playlist.indexOf(currentItem);

                			if (currentIndex == -1) {
                				// Fallback by url when the item lookup finds nothing.
                				currentIndex = playlist.indexOf(currentItem.url);
                			}
                		} else {
                			currentIndex = -1;
                		}
                	}

                	// An index of -1 or out of range leaves the new playlist's own current index
                	// untouched.
                	if (playlist.isValidIndex(currentIndex)) {
                		playlist.setCurrentIndex(currentIndex);
                	}
                }

				// Playback state is copied whenever the service had a playlist, whether or not the
				// lists matched.
				playlist.playbackState = audioService.getState();
        	}

        	// Every hand-over of a playlist to the service in this class zeroes startPosition
        	// right after setPlaylist.
        	audioService.setPlaylist(playlist);
        	audioService.startPosition = 0;
        }
    }
	
    /**
     * Both buttons share okListener, which tells them apart by its which argument; cancelListener
     * covers dismissal without a button.
     */
    private void showPermissionDialog(
    		String message,
    		final DialogInterface.OnClickListener okListener,
    		final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder
        	= new android.support.v7.app.AlertDialog.Builder(this);
        
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, okListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, okListener);
        dialogBuilder.setOnCancelListener(cancelListener);

        dialogBuilder.create().show();
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and, for ringtones only, the device has telephony. Each failed
     * check shows a long toast and stops. When all pass, SetRingtoneService gets the item, the
     * playlist folder and the sound type.
     */
    private void setSound(
    		int position,
    		int soundType) {
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem selectedItem = null;

                if (currentPlaylist.isValidIndex(position)) {
	        		selectedItem
		        		= currentPlaylist.getItem(position);
        		}

	    		if (selectedItem != null) {
                    // A live stream has no fixed file to set as a sound.
                    if (selectedItem.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without telephony cannot take a ringtone, but notification and alarm
                    // sounds still go through.
                    if ((!isPhoneCapable())
                            && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                	    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
	    		}

	    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
	    } else {
    	    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	    }
    }
    
	/**
	 * Builds the share text "title (artist, album, year)", leaving out empty parts and the
	 * brackets when all three are empty. Example: title "Song", artist "A", year "1999" and no
	 * album give "Song (A, 1999)"; if shouldShareUrl is true, " " plus the url is appended. With
	 * no title the url alone is used, and with neither the listening_to resource is formatted with
	 * an empty string.
	 */
	private String buildListeningText(AudioItem playedItem) {
		String listeningText = "";

		if (playedItem != null) {
			String trackTitle = playedItem.title;
			
			if (trackTitle != null
					&& trackTitle.length() > 0) {
				String trackArtist = playedItem.artist;
				String trackAlbum = playedItem.album;
				String trackYear = playedItem.year;

				boolean hasArtist
					= (trackArtist != null
							&& trackArtist.length() > 0);
				boolean hasAlbum
					= (trackAlbum != null
							&& trackAlbum.length() > 0);
				boolean hasYear
					= (trackYear != null
							&& trackYear.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					
					if (hasArtist) {
						trackTitle += trackArtist;
						if (hasAlbum) {
							trackTitle += ", " + trackAlbum;
						}
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasAlbum) {
						trackTitle += trackAlbum;
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasYear) {
						trackTitle += trackYear;
					}
					
					trackTitle += ")";
				}
				
				if (playedItem.shouldShareUrl()) {
					String trackDescription = playedItem.url;
					
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += trackDescription;
				}
				
				listeningText = trackTitle;
			} else {
				String trackUrl = playedItem.url;
				
				if (trackUrl != null
						&& trackUrl.length() > 0) {
					listeningText = playedItem.url;
				}
			}
		}
		
		return getString(R.string.listening_to, listeningText);
	}
	
    /**
     * On connect it takes the service from the binder's serviceRef, refreshes the controls,
     * restarts blinking if this playlist is paused, makes the activity and the service share one
     * playlist, and then runs the one-time autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
			
		@Override
		public final void onServiceConnected(
				ComponentName serviceName, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// May be null when the reference is empty; every later use is guarded.
			audioService = (AudioService)(binder.serviceRef.get());
			serviceBound = true;
			
			refreshPlayerUi();

			if (audioService != null
					&& isPlayingCurrentPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			if (currentPlaylist != null
					&& audioService != null) {
		    	Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null
						&& servicePlaylist.size() != 0) {
					// Same playlist: the service's instance replaces ours and goes into the
					// adapter, so index changes made by the service show up in the list directly.
					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						currentPlaylist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
			            PlaylistAdapter playlistAdapter
			            	= (PlaylistAdapter)recyclerView.getAdapter();
			            
			            if (playlistAdapter != null) {
			            	playlistAdapter.setPlaylist(servicePlaylist);
			            }
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				
				// Autoplay never interrupts playback. It runs only when the service is stopped, or
				// paused on a different playlist. Example: the service is paused on this same
				// list, so canAutoPlay is false and nothing restarts.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit autoplay row from the intent wins over playing the first row. Both
				// flags are cleared here even when playback was not allowed, so autoplay is tried
				// at most once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (canAutoPlay) playTrack(0);
					autoPlayFirst = false;
				}
			}

			// The indicators follow the stored preferences, read now that the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName serviceName) {
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
		
    };
    
    /**
     * On connect it stores the cache service, points it at the shared cache file and then merges
     * this activity's own cache file into it; disconnecting drops the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
			
		@Override
		public final void onServiceConnected(
				ComponentName serviceName, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			
			cacheService = (AudioCacheService)(binder.serviceRef.get());
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Audio519828_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName serviceName) {
			cacheBound = false;
			cacheSession = null;
		}
		
    };
	
    /**
     * Each tick flips currentTimeView between visible and invisible. It is started when this
     * playlist is paused and stopped by resetBlink and onStop, both of which leave the view
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkOn = !blinkOn;
			}
		}
		
	});

	/**
	 * Starts false, so the first tick hides the time, the second shows it, and so on.
	 */
	private boolean blinkOn = false;
	
    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio519828_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Binds AudioService with the START action and BIND_AUTO_CREATE so the service is created if
	 * needed, registers the three local receivers, and refreshes the controls. onStop undoes each
	 * of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Stops a second bind while the first is still pending, for example when onStart runs
        // again before the connection arrives.
        if (!serviceBound
		    && !serviceBindRequested) {
        	serviceBindRequested = true;
		
			Intent intent = new Intent(
					"com.melbetor.ringtones_2019.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra(
					"com.melbetor.ringtones_2019.extra.PLAYER_TYPE",
					0);
			
			bindService(
					intent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null, and onStop nulls them, so each start/stop pair
		// registers and unregisters every receiver exactly once.
		if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter(
	        		"com.melbetor.ringtones_2019.broadcast.STATE_CHANGED");
	        filter.addAction("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED");
	        filter.addAction("com.melbetor.ringtones_2019.broadcast.TRACK_CHANGED");
	        filter.addAction("com.melbetor.ringtones_2019.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	// localBroadcastManager is set at the top of onCreate, which always runs before
	        	// onStart.
	        	localBroadcastManager.registerReceiver(
		        		audioServiceReceiver,
		        		filter);
	        }
		}
		
		if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.melbetor.ringtones_2019.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	localBroadcastManager.registerReceiver(
			    		setRingtoneReceiver,
			    		filter);
	        }
		}

		if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.melbetor.ringtones_2019.Audio519828.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.melbetor.ringtones_2019.Audio519828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.melbetor.ringtones_2019.Audio519828.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.melbetor.ringtones_2019.Audio519828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.melbetor.ringtones_2019.Audio519828.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	localBroadcastManager.registerReceiver(
			    		playlistManagerReceiver,
			    		filter);
	        }
		}
		
		refreshPlayerUi();
	}
	
	/**
	 * Shows exactly one of play and pause. The pause button is shown only when the caller passes
	 * true and the service holds this playlist. Button views are looked up on first use and then
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean useStateIsPlaying) {
    	boolean isPlaying = false;
    	
    	if (useStateIsPlaying
    			&& isPlayingCurrentPlaylist()) {
    		isPlaying = true;
    	}
        
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this activity, whatever its playback state;
	 * false when either side is null.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		
		if (audioService != null
				&& currentPlaylist != null) {
        	Playlist servicePlaylist = audioService.getPlaylist();
        	
        	result = currentPlaylist.isSamePlaylist(servicePlaylist);
		}
		
		return result;
	}

	/**
	 * statusText is updated even if the title view cannot be found, so later comparisons see the
	 * latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}
	
	private void setTotalTime(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}
	
	/**
	 * Selects the row in our playlist, hands the playlist to the service and sends the play action
	 * with the row index. The item comes from the adapter, and when the adapter, the item or the
	 * service is missing nothing is sent. recyclerView must already exist.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem itemToPlay
    		= (adapter != null)
    			? (AudioItem)adapter.getItem(position)
    			: null;
    	
		if (itemToPlay != null
				&& audioService != null) {
			audioService.setPlaylist(currentPlaylist);

			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.melbetor.ringtones_2019.extra.TRACK_INDEX", position);
			startService(intent);
	        
			// Dropping the cached view makes refreshPlayerUi treat the title as unset and write
			// the service's now-playing text.
			trackTitleView = null;
			
			// Binds with the same play intent when no binding exists, so playback and UI updates
			// can follow.
			if (!serviceBound) {
			    serviceBindRequested = true;
			    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
			    refreshPlayerUi();
		    }
		}
	}

    /**
     * Each entry's item id is the row position, so onContextItemSelected can recover the row, and
     * the group id picks the action. A missing item gets the generic header and no track-info
     * entry; an invalid row adds nothing.
     */
    @Override
    public void onCreateContextMenu(
    		ContextMenu menu,
    		int position) {
		if (currentPlaylist != null
				&& currentPlaylist.isValidIndex(position)) {
	        AudioItem item = currentPlaylist.getItem(position);
	        
	        if (item != null) {
	            menu.setHeaderTitle(item.title);
	    		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	        } else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        
	        if (showRingtoneMenu
	        		&& isPhoneCapable()) {
			    menu.add(
			    		CONTEXT_RINGTONE_GRP,
			    		position,
			    		0,
			    		R.string.audio_context_menu_ringtone);
	        }

			if (showNotificationMenu) {
			    menu.add(
			    		CONTEXT_NOTIFICATION_GRP,
			    		position,
			    		0,
			    		R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu) {
			    menu.add(
			    		CONTEXT_ALARM_GRP,
				    	position,
				    	0,
				    	R.string.audio_context_menu_alarm_sound);
			}
			
            if (showShareMenu) {
                menu.add(
                        CONTEXT_SHARE_GRP,
                        position,
                        0,
                        R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The menu item id is the row position and the group id selects the action, as set up in
	 * onCreateContextMenu. Items without a row, id -1, go to the superclass.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
        switch (item.getGroupId()) {
    		case CONTEXT_RINGTONE_GRP:
				if (showRingtoneMenu) {
	    			// A sound needs two grants: first permission to write system settings (a
	    			// settings screen returning code 50), then storage permission.
	    			// onActivityResult resumes the second step from the pending fields.
	    			if (canWriteSettings()) {
	            		setSoundWithPermission(
	                			CONTEXT_RINGTONE_GRP,
	                			position);
	    			} else {
	    				requestWriteSettings(
	    						CONTEXT_RINGTONE_GRP,
	    						position);
	    			}
	            }
				break;
    		case CONTEXT_NOTIFICATION_GRP:
				if (showNotificationMenu) {
	    			if (canWriteSettings()) {
	            		setSoundWithPermission(
	                			CONTEXT_NOTIFICATION_GRP,
	                			position);
	    			} else {
	    				requestWriteSettings(
	    						CONTEXT_NOTIFICATION_GRP,
	    						position);
	    			}
				}
				break;
    		case CONTEXT_ALARM_GRP:
				if (showAlarmMenu) {
	    			if (canWriteSettings()) {
	            		setSoundWithPermission(
	                			CONTEXT_ALARM_GRP,
	                			position);
	    			} else {
	    				requestWriteSettings(
	    						CONTEXT_ALARM_GRP,
	    						position);
	    			}
				}
				break;
    		// Share text comes from buildListeningText, with the app name as fallback.
    		case CONTEXT_SHARE_GRP:
                if (showShareMenu) {
                    Intent intent = null;
                    
	                if (currentPlaylist != null) {
		                AudioItem selectedItem 
		                	= currentPlaylist.getItem(position);

	                	if (selectedItem != null) {
		                	String itemText = buildListeningText(selectedItem);

		                	if (itemText.length() == 0) {
		                    	itemText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
		                    }
	                    	
	                    	intent = new Intent(Intent.ACTION_SEND);
	                        
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemText);
	                    } else {
	                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
				}
				break;
			// Downloads the item and plays it when done. It builds a play PendingIntent carrying
			// the row, the player type, the playlist id, the manager's action prefix, the title,
			// and a nested PendingIntent that reloads the playlist from its JSON file. This goes
			// to the cache service directly, or in a DOWNLOAD intent when the cache service is not
			// connected. Only downloadable, non-live items qualify.
			case 11:
				if (currentPlaylist != null) {
					AudioItem selectedItem = currentPlaylist.getItem(position);
					
					if (selectedItem != null
							&& selectedItem.isDownloadable()
							&& !selectedItem.trackType.isLive()) {
						PendingIntent autoPlayPendingIntent = null;
						
						// A fresh request code per call keeps a new PendingIntent from being
						// matched to an earlier one with flags 0, which would keep the earlier
						// one's extras.
						int requestCode = IdGenerator.next();
						int flags = 0;
						Playlist playlistToLoad = currentPlaylist;
						
						String trackName = selectedItem.title;
						Intent playIntent = new Intent(
							"com.melbetor.ringtones_2019.audio.action.PLAY",
							null,
							this,
							AudioService.class);
						playIntent.putExtra(
							"com.melbetor.ringtones_2019.extra.TRACK_INDEX",
							position);
						playIntent.putExtra(
			        			"com.melbetor.ringtones_2019.extra.PLAYER_TYPE",
			        			0);
						if (playlistToLoad != null) {
							playIntent.putExtra(
								"com.melbetor.ringtones_2019.extra.PLAYLIST_ID",
								playlistToLoad.id);
						}
						playIntent.putExtra(
			        			"com.melbetor.ringtones_2019.extra.PLAYLIST_MANAGER_PREFIX",
			        			Audio519828_PlaylistManager.getActionPrefix());

						if (trackName != null
								&& !trackName.isEmpty()) {
							playIntent.putExtra(
								"com.melbetor.ringtones_2019.extra.TITLE",
								trackName);
						}
						
						Intent mgrIntent =
							Audio519828_PlaylistManager.createLoadIntent(
								this,
								"Audio519828_playlist.json");
						playIntent.putExtra(
							"com.melbetor.ringtones_2019.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
								this,
								IdGenerator.next(),
								mgrIntent,
								flags));
						autoPlayPendingIntent =
							PendingIntent.getService(
								this,
								requestCode,
								playIntent,
								flags);
							
						if (autoPlayPendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(
									selectedItem.url,
									false,
									true,
									autoPlayPendingIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
									"com.melbetor.ringtones_2019.extra.FROM_URI",
									selectedItem.url);
								downloadIntent.putExtra(
									"com.melbetor.ringtones_2019.extra.AUTOPLAY", true);
								downloadIntent.putExtra(
									"com.melbetor.ringtones_2019.extra.AUTOPLAY_INTENT",
									autoPlayPendingIntent);
								startService(downloadIntent);
							}
					        String eventName = getEventName();
					        String eventLabel = getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download with no autoplay, with the same eligibility rule and the same intent
			// fallback as group 11.
			case 12:
				if (currentPlaylist != null) {
					AudioItem selectedItem = currentPlaylist.getItem(position);
					
					if (selectedItem != null
							&& selectedItem.isDownloadable()
							&& !selectedItem.trackType.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(selectedItem.url);
						} else {
							Intent downloadIntent = new Intent(
								"com.melbetor.ringtones_2019.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra(
								"com.melbetor.ringtones_2019.extra.FROM_URI",
								selectedItem.url);
							downloadIntent.putExtra(
								"com.melbetor.ringtones_2019.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs a connected cache service; there is no intent fallback.
			case 13:
				if (currentPlaylist != null
						&& cacheService != null) {
					AudioItem selectedItem = currentPlaylist.getItem(position);
					
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.url);
					}
				}
				break;
			case 19:
				if (currentPlaylist != null) {
					AudioItem selectedItem = currentPlaylist.getItem(position);
					
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(selectedItem.url);
						} else {
							Intent deleteIntent = new Intent(
								"com.melbetor.ringtones_2019.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							deleteIntent.putExtra(
								"com.melbetor.ringtones_2019.extra.FROM_URI",
								selectedItem.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			// If the row is the service's current item on this playlist, playback seeks to 0 and
			// the cached progress is reset; otherwise only the cached progress is reset, and only
			// when the cache service is connected. The list redraws only when something changed.
			case 18:
				if (audioService != null
						&& currentPlaylist != null) {
					boolean changed = false;
					
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
							&& currentPlaylist.isCurrentIndex(position)) {
						// The current item is getting rebuffered
						
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);
						
						if (cacheService != null) {
							cacheService.setProgress2(currentPlaylist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(currentPlaylist.getUri(position), 0);
						changed = true;
					}
					
					if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
					}
				}
				break;
			// Stop and pause (group 16) act only on the row the service is currently playing from
			// this playlist; other rows are ignored.
			case 17:
				if (audioService != null
						&& currentPlaylist != null) {
					boolean serviceIsPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					
					if (serviceIsPlaying
							&& currentPlaylist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						Intent stopIntent =
							new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 16:
				if (audioService != null
						&& currentPlaylist != null) {
					boolean serviceIsPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					
					if (serviceIsPlaying
							&& currentPlaylist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						Intent pauseIntent =
							new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			// Both play groups start the chosen row through playTrack.
			case 14:
			case 15:
				playTrack(position);

		        String eventName = getEventName();
		        String eventLabel = getActivityTitleForAnalytics();
				break;
			// Records the item, then shows the progress dialog; its onPrepareDialog starts the
			// fetch.
			case 6:
				if (currentPlaylist != null) {
					AudioItem selectedItem = currentPlaylist.getItem(position);
					
					if (selectedItem != null) {
						selectedItem.trackType.isLive();
						gettingTrackInfo = selectedItem;

						showDialog(3);
					}
				}
				break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
    
	/**
	 * Negative positions, such as a row no longer bound to the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		
		playTrack(position);

        String eventName = getEventName();
        String eventLabel = getActivityTitleForAnalytics();
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio519828_activity_title);

		final ViewStub stub
			= (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID lets the inflated layout keep the id set in its
			// own layout file.
			stub.setInflatedId(View.NO_ID);
			// If inflation returns nothing the stub is hidden, and the null checks on each button
			// below keep wiring from failing.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
        if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
	        pauseButton.setOnClickListener(this);
		}
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	repeatIndicator.setOnClickListener(this);
        }

		recyclerView
			= (RecyclerView)findViewById(
					R.id.recycler);
		// Tells the RecyclerView that item changes do not alter its own size.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when the detail dialog was showing or a fetch was pending when the activity was
        // last destroyed; it selects the playlist's maximum age below.
        boolean tempShowingTrackInfo = false;
        
		if (savedInstanceState != null) {
			tempShowingTrackInfo
				= savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo
				= tempShowingTrackInfo;
			lastBad7Html
				= savedInstanceState.getString(LAST_BAD7_HTML_KEY);
			gettingTrackInfo
				= (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (gettingTrackInfo != null) {
				tempShowingTrackInfo = true;
			}
			trackInfoTitle
				= savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum
				= savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist
				= savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear
				= savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast
				= savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription
				= savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY
				= savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText
				= savedInstanceState.getString(STATUS_TEXT_KEY);
			// Shows the last title immediately, before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady
				= savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction
				= savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable
				= savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
		}

        Intent intent = getIntent();
        if (intent != null) {
        	// Read only on a fresh creation; after a rotation it is -1, so the same row is not
        	// replayed.
        	autoPlayTrack = (savedInstanceState != null) ? -1 : intent.getIntExtra(
        			AUTO_PLAY_INDEX_KEY,
        			-1);
        }
        
        boolean notificationPending = false;
        
        if (intent != null) {
        	notificationPending
        		= intent.getBooleanExtra(
        				"fromNotification",
        				false);
        }
        
        // Example: a launch from a notification sets the extra, so autoPlayFirst is false and the
        // service's current playback is left alone.
        autoPlayFirst = (savedInstanceState == null) && (!notificationPending);

        // If the manager is idle, an expandable list is requested from it and the result comes
        // back as a broadcast; otherwise the list is built here from the resource arrays. If the
        // manager is busy, this waits for its broadcast and shows the spinner only while it is
        // expanding.
        if (!Audio519828_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable
			= Playlist.isExpandable(
				this,
				R.array.Audio519828_track_types,
				R.array.Audio519828_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// With the track-info dialog open or pending, the age limit is 0; otherwise it is
				// 86,400,000 ms.
				long maxAge = 0;
				if (!showingTrackInfo
						&& !tempShowingTrackInfo) {
					maxAge = EXPIRES_MS;
				}
				loadPlaylist(maxAge);
	        } else {
	            Playlist.PlaylistExpander expander
	            	= new Playlist.PlaylistExpander(
	            		this);
	            // Same id as expandPlaylist uses, so both paths produce playlists under one id.
	            expander.id = "Audio519828/playlist_959208_828914_519828";
	            Playlist.PlaylistExpander filled
	            	= expander.fromResources(
	            		this,
	            		R.array.Audio519828_track_files,
	            		R.array.Audio519828_track_titles,
	            		R.array.Audio519828_track_descriptions,
	            		R.array.Audio519828_track_types);
	            filled.source = Playlist.PlaylistSource.AUTOMATIC;
	            filled.shuffleMode = getShuffleMode();
	            filled.repeatMode = getRepeatMode();
	            filled.ownerClassName = getClass().getName();
	            currentPlaylist = filled.build();
	            
	            refreshPlaylistView();
	        }
		} else {
			if (savedInstanceState == null) {
				playlistExpandable
				= Playlist.isExpandable(
					this,
					R.array.Audio519828_track_types,
					R.array.Audio519828_track_files);
				// Only a fresh launch recomputes these; after recreation the values restored from
				// the Bundle stand. needRefreshAction keeps the refresh menu item.
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio519828_PlaylistManager.isExpanding(this)) {
		        startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(
        		this,
        		(LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Get the rotation amount
        WindowManager windowManager
        	= (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

        if (display != null) {
			rotation = display.getRotation();
        }

        // -1 means the active colour is taken from the toolbar theme.
        applyToolbarTheme(-1);
    }
    
	private int rotation = -1;
	
	private int autoPlayTrack = -1;

	/**
	 * Works out the active colour (from the given colour, or from the theme's primary colour when
	 * color is -1) and the inactive colour (the theme's secondary colour, given the active one).
	 * It then tints the buttons and time labels active and the shuffle and repeat indicators
	 * inactive; the indicator update methods retint those to match the mode.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int toolbarTheme
        		= ThemeUtils.resolveResourceId(
            		this,
            		R.attr.toolbar_theme);
			// A theme id of 0 means the attribute did not resolve, so the current colour is kept.
			if (toolbarTheme != 0) {
				activeColor
					= ThemeUtils.getPrimaryColor(
						ThemeUtils.resolveTheme(
							this,
							toolbarTheme));
			}
		} else {
			activeColor = color;
		}
		
		inactiveColor = activeColor;
		
		int toolbarTheme
			= ThemeUtils.resolveResourceId(
				this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor
				= ThemeUtils.getSecondaryColor(
					ThemeUtils.resolveTheme(
						this,
						toolbarTheme),
					activeColor);
		}

		final ImageView playView
			= (ImageView)findViewById(
				R.id.play);
		if (playView != null) {
			playView.setColorFilter(
				activeColor,
				PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView
			= (ImageView)findViewById(
				R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(
				activeColor,
				PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView
			= (TextView)findViewById(
				R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(
				activeColor);
		}
		final TextView currentView
			= (TextView)findViewById(
				R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(
				activeColor);
		}
		final ImageView prevView
			= (ImageView)findViewById(
				R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(
				activeColor,
				PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView
			= (ImageView)findViewById(
				R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(
				activeColor,
				PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView
			= (ImageView)findViewById(
				R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(
				inactiveColor,
				PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView
			= (ImageView)findViewById(
				R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(
				inactiveColor,
				PorterDuff.Mode.SRC_IN);
		}
		final TextView totalView
			= (TextView)findViewById(
				R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(
				activeColor);
		}
	}
	
	/**
	 * Below API 23 there is no separate grant, so the result is always true; from 23 on, the
	 * system is asked.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		
		if (Build.VERSION.SDK_INT >= 23) {
	        result = Settings.System.canWrite(this);
		}

		return result;
	}

    /**
     * A missing TelephonyManager counts as phone-capable; only a reported type of PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        return ((tm == null)
        		|| (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on each pause, so the last values
        // survive even if the process is killed.
        saveListState();
        retainingInstance = false;
    }
    
    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index. -1 (no row fully visible) is stored as 0. commit writes synchronously.
     */
    private void saveListState() {
		if (layoutManager != null) {
			int firstVisible
				= layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor prefsEd
					= prefs.edit();
				
				if (prefsEd != null) {
					prefsEd.putInt(LIST_INDEX_KEY, firstVisible);

					if (currentPlaylist != null) {
						prefsEd.putString(
								PLAYER_STATE_KEY,
								currentPlaylist.playbackState.name());
						
                        int currentTrack = currentPlaylist.getCurrentIndex();
                        
                        prefsEd.putInt(
                        		PLAYLIST_TRACK_KEY,
                        		currentTrack);
					}
					
					prefsEd.commit();
				}
			}
		}
	}
    
    @Override
    protected void onResume() {
        super.onResume();
    }

	/**
	 * Applies the mode to the service, the shown playlist, the indicator and the stored
	 * preference, then shows the toast text when it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null) { 
				ed.putString(REPEAT_MODE_KEY, mode.name());
				ed.commit();
			}
		}
		
		if ((toastText != null)
				&& (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain icon in the inactive colour, ONE_TRACK the repeat-one icon in the active
	 * colour, and ALL_TRACKS the plain icon in the active colour. Unknown values are drawn like
	 * OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView notRepeatingView
			= (ImageView)findViewById(
				R.id.indicator_repeat);
		if (notRepeatingView != null) {
			final Resources resources = getResources();

			switch (mode) {
				case OFF:
					notRepeatingView.setImageDrawable(
						resources.getDrawable(
							R.drawable.ic_repeat_black_24dp));
					notRepeatingView.setColorFilter(
						inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					notRepeatingView.setImageDrawable(
						resources.getDrawable(
							R.drawable.ic_repeat_one_black_24dp));

					notRepeatingView.setColorFilter(
						activeColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					notRepeatingView.setImageDrawable(
						resources.getDrawable(
							R.drawable.ic_repeat_black_24dp));
					notRepeatingView.setColorFilter(
						ThemeUtils.resolveColor(
							this,
							R.attr.colorPrimary));
					notRepeatingView.setColorFilter(
						activeColor,
						PorterDuff.Mode.SRC_IN);
					break;
				default:
					notRepeatingView.setImageDrawable(
						resources.getDrawable(
							R.drawable.ic_repeat_black_24dp));
					notRepeatingView.setColorFilter(
						inactiveColor,
						PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null)
				&& (text.length() > 0)) {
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
	 * SHUFFLE only retints the current icon; SEQUENTIAL and any other value reset the icon and use
	 * the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleView
			= (ImageButton)findViewById(
				R.id.indicator_shuffle);
		
		if (shuffleView != null) {
			final Resources resources = getResources();
			
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(
						resources.getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(
						inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(
						activeColor,
						PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(
						resources.getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(
						inactiveColor,
						PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * Sets the mode on our playlist and the service's and reshuffles both when the mode is
	 * SHUFFLE. The service's list is reshuffled only when hasSameOrder reports it does not already
	 * share currentPlaylist's order. The indicator, the stored preference and the optional toast
	 * follow.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		
		Playlist serviceList = null;
		
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean foundSameList = false;
				
				if (currentPlaylist != null) {
					foundSameList = serviceList.hasSameOrder(currentPlaylist); 
				}
				
				if (!foundSameList) {
					serviceList.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null) { 
				ed.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				ed.commit();
			}
		}
		
		if ((toastText != null)
				&& (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	/**
	 * The stored preference wins; its default is OFF's name, so whenever preferences are available
	 * the result is never null. valueOf throws for a stored name that is not a constant. The
	 * playlist, the service and finally OFF are consulted only when preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			mode
				= Playlist.RepeatMode.valueOf(
					prefs.getString(
						REPEAT_MODE_KEY,
						Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}
	
	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			mode
				= Playlist.ShuffleMode.valueOf(
					prefs.getString(
						PLAYLIST_MODE_KEY,
						Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}
    
	/**
	 * A named preferences file, separate from the getPreferences store that holds the list
	 * position.
	 */
	private SharedPreferences getActivityPrefs() {
		return Audio519828.this.getSharedPreferences(
				"com.melbetor.ringtones_2019.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	@Override
    protected void onStop() {
        super.onStop();

		// Skipped while the manager is already saving or expanding, so two writes of the playlist
		// file do not overlap.
		if (playlistExpandable
				&& (!Audio519828_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding also covers a bind that was requested but never connected; both flags are
		// reset so the next onStart binds again.
		if (serviceBound || serviceBindRequested) {
		    unbindService(playerConnection);

		    serviceBound = false;
		    serviceBindRequested = false;
		}
		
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
		
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// The time label is forced back to visible so a stop in mid-blink does not leave it
		// hidden.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Cached views are dropped so they are looked up afresh after the activity restarts.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	/**
	 * The playlist reaches the manager through its static setter, not the intent, so the setter
	 * runs before the service is started; the intent only names the file.
	 */
	private void savePlaylist() {
		Intent intent
			= new Intent(
					"com.melbetor.ringtones_2019.Audio519828.PlaylistManager.action.SAVE",
					null,
					this,
					Audio519828_PlaylistManager.class);
		intent.putExtra(
				"com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME",
				"Audio519828_playlist.json");
		Audio519828_PlaylistManager.setCurrentPlaylist(currentPlaylist);
	
		startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	/**
	 * A swatch id of -1 leaves the control bar background as it is; the theme colour is applied
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(
			int swatchColorId, int themeColorId) {
		if (swatchColorId != -1) {
			toolbarColor = swatchColorId;

			LinearLayout inner = (LinearLayout)findViewById(
				R.id.music_controls);
			if (inner != null) {
				inner.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarTheme(themeColorId);
	}

	/**
	 * False when the cache service is not connected or the path is null or empty; otherwise it
	 * checks whether the service's file for that path exists.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Reconciles the cache entry of every playlist item with the cache settings and the files on
	 * disk, and marks the service's current item as playing, streaming or paused. It returns
	 * whether anything changed so onPostExecute can redraw the list. The activity field must be
	 * set before execute, and the activity's fields are read from the background thread.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio519828 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			boolean result = false;
			
			if ((playlist != null)
					&& (activity.cacheService != null)) {
				boolean cacheAll = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean serviceIsPlayingCurrentPlaylist
						= activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceItem
						= serviceIsPlayingCurrentPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					// isCancelled is checked on each item, so a cancel from onStop ends the loop
					// between items.
					for (int i = 0, n = activity.currentPlaylist.size();
							(i < n) && (!isCancelled()); ++i) {
						AudioItem currentItem = activity.currentPlaylist.getItem(i);
						
						if (currentItem != null) {
							String url = currentItem.url;
							boolean isMatch = currentItem.isSameAs(serviceItem);
							
							if (activity.cacheService.isInCache(url)) {
								CacheItem item = activity.cacheService.getItem(url);

								// An item flagged as cached loses the flag unless caching is on
								// and its file exists. A downloaded but unflagged item gains the
								// flag under the same condition, or else is reset to NONE.
								// Example: caching off and state DOWNLOADED gives NONE.
								if (item.cached) {
									if (!(cacheAll
											&& activity.cacheFileExists(item.fileName))) {
										activity.cacheService.setItemFlag(
											url,
											false);
										result = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAll
											&& activity.cacheFileExists(item.fileName)) {
										activity.cacheService.setItemFlag(
											url,
											true);
									} else {
										activity.cacheService.setItemState(
											url,
											CacheItem.CacheState.NONE);
									}
									result = true;
								}
								
								CacheItem.CacheState state = item.state;
								
								// Queued items start downloading only with auto download on and
								// only if downloadable and not live. Any other item still marked
								// PLAYING or STREAMING that is not the service's current item is
								// set to STOPPED.
								if (autoDownload
										&& state == CacheItem.CacheState.QUEUED) {
									if (currentItem.isDownloadable()
											&& (!currentItem.trackType.isLive())) {
										activity.cacheService.downloadFile(currentItem.url);
									}
								} else if (((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING))
										&& !(serviceIsPlayingCurrentPlaylist && isMatch)) {
									activity.cacheService.setItemState(
											url,
										CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							
							// The service's current item gets STREAMING or PLAYING while it plays
							// and PAUSED while paused; in any other state it is left alone.
							if (serviceIsPlayingCurrentPlaylist
									&& isMatch) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState newState =
										(activity.audioService.isStreaming())
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
									activity.cacheService.setItemState(url, newState);
									result = true;
								} else if (activity.audioService.isPaused()) {
									CacheItem.CacheState newState =
										CacheItem.CacheState.PAUSED;
									activity.cacheService.setItemState(url, newState);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a service only the cached flag and the DOWNLOADED/NONE state are
					// reconciled; playback states are not touched.
					for (int i = 0, n = activity.currentPlaylist.size();
							(i < n) && (!isCancelled()); ++i) {
						AudioItem currentItem = activity.currentPlaylist.getItem(i);

						if (currentItem != null) {
							String url = currentItem.url;

							if (activity.cacheService.isInCache(url)) {
								CacheItem item = activity.cacheService.getItem(url);

								if (item.cached) {
									if (cacheAll
											&& activity.cacheFileExists(item.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAll
											&& activity.cacheFileExists(item.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(
											url,
											CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.cacheService;
			}
			
			return new Boolean(result);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean success = (Boolean)result;

			// The list redraws only when the task was not cancelled and at least one entry
			// changed.
			if (!isCancelled()
					&& success
					&& activity.recyclerView != null) {
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
			}
		}
		
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every broadcast is ignored while the service holds a different playlist, so another
			// screen's playback never changes these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED".equals(
	        			action)) {
			    String stateStr = intent.getStringExtra("com.melbetor.ringtones_2019.extra.STATE");
			    
			    intent.getIntExtra(
			    		"com.melbetor.ringtones_2019.extra.PLAYER_TYPE",
			    		0);
			
			    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
			
				switch (state) {
					// A new track is loading: the title is taken from the service, pause is shown,
					// blinking stops, and the progress goes back to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(
									audioService.getNowPlayingText());
						}
		        		updatePlayPauseButtons(true);
	                    resetBlink();
	                    if (seekBar != null) {
		                    seekBar.setProgress(0);
	                    }
	                    setCurrentTime("0:00");
						break;
					// The title is cleared unless it already reads no_track, so the no-track
					// message stays.
					case Stopped:
			            if (seekBar == null) {
			    			seekBar = (SeekBar)findViewById(R.id.seekbar);
		            	}
            			if (seekBar != null) {
            				seekBar.setProgress(0);
            			}
                        setCurrentTime("0:00");
		        		updatePlayPauseButtons(false);
	                    resetBlink();
						if (statusText != null
								&& (!statusText.equals(
								getString(R.string.no_track)))) {
        		    		setTrackTitle("");
        		    	}
						break;
					// A full refresh sets the duration and restarts the once-a-second progress
					// updates.
					case Playing:
						refreshPlayerUi();
		        		updatePlayPauseButtons(true);
	                    resetBlink();
						break;
					case Paused:
		        		updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

	            // Rows are redrawn after every state change so the list shows which item is
	            // active.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
			} else if ("com.melbetor.ringtones_2019.broadcast.POSITION_CHANGED".equals(
			    		action)) {
			    // seekBar is set only by refreshPlayerUi and the Stopped branch, so position
			    // updates arriving earlier are dropped.
			    if (seekBar != null) {
				    int seekPosition = intent.getIntExtra("com.melbetor.ringtones_2019.extra.SEEK_POSITION", 0);
					
				    seekBar.setProgress(seekPosition);
				    setCurrentTime(TimeFormatter.format(seekPosition));
			    }
			} else if ("com.melbetor.ringtones_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
						action)) {
			    String trackTitle = intent.getStringExtra("com.melbetor.ringtones_2019.extra.NOW_PLAYING_TEXT");
			    
			    // An empty text becomes no_track. Example: the service is stopped and the title
			    // shows something other than no_track, so the new text is replaced by an empty
			    // title.
			    if ((trackTitle == null)
			    		|| (trackTitle.length() == 0)) {
    		    	trackTitle = getString(R.string.no_track);
    		    } else if ((audioService != null
    		    		&& audioService.getState() == AudioService.PlaybackState.Stopped)
    		    		&& (statusText != null
    		    			&& (!statusText.equals(
    		    				getString(R.string.no_track))))) {
    		    	trackTitle = "";
    		    }
			    
    		    setTrackTitle(trackTitle);
			} else if ("com.melbetor.ringtones_2019.broadcast.ERROR".equals(
						action)) {
			    String errorText = intent.getStringExtra(
			    	"com.melbetor.ringtones_2019.extra.ERROR_MESSAGE");
			    
			    if (errorText != null) {
    		    	setTrackTitle(errorText);
    		    }
			}
		}
		
	}

	/**
	 * Asks the manager to load the saved JSON playlist no older than maxAge. It answers with
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent
			= new Intent(
					"com.melbetor.ringtones_2019.Audio519828.PlaylistManager.action.LOAD",
					null,
					this,
					Audio519828_PlaylistManager.class);
		intent.putExtra(
				"com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME",
				"Audio519828_playlist.json");
		intent.putExtra(
				"com.melbetor.ringtones_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	
		startService(intent);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
            if ("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melbetor.ringtones_2019.SetRingtoneService.ERROR".equals(action)) {
            }
		}
		
	}
	
	/**
	 * Handles the playlist manager's outcomes: a loaded or expanded list replaces the shown one, a
	 * failed load starts expansion, and errors stop the spinner only for expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Starts true and becomes false when the service is missing or holds a different
			// non-null playlist. It is worked out against the old currentPlaylist, before the new
			// list replaces it.
			boolean isPlaying = true;
			
			if ("com.melbetor.ringtones_2019.Audio519828.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				if (audioService == null
						|| ((audioService.getPlaylist() != null)
								&& !audioService.getPlaylist().isSamePlaylist(
									currentPlaylist))) {
					isPlaying = false;
	        	}
		
                // Modes are read before the swap so the loaded list takes the user's current
                // choices, not those stored with it.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

	        	Playlist newList = Audio519828_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    currentPlaylist = newList;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;

                    // The service is synced first so its current track is carried over, then the
                    // view is refreshed; refreshPlaylistView may also start autoplay.
                    syncServicePlaylist(currentPlaylist);

					refreshPlaylistView();
		        	
		        	updateShuffleIndicator(getShuffleMode());
		        	updateRepeatIndicator(getRepeatMode());
					
					// The loaded list is written back through the manager right away.
					savePlaylist();
					
		        	if (isPlaying) {
	        			audioService.setPlaylist(currentPlaylist);
		            	audioService.startPosition = 0;
	    		    }

		        	refreshPlayerUi();

					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
                }
			} else if ("com.melbetor.ringtones_2019.Audio519828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.melbetor.ringtones_2019.Audio519828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| ((audioService.getPlaylist() != null)
								&& !audioService.getPlaylist().isSamePlaylist(
									currentPlaylist))) {
					// Same handling as a load, except there is no save here (the expand intent
					// already asked the manager to save), and the spinner stops even when no list
					// arrived.
					isPlaying = false;
	        	}
		
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

	        	Playlist newList = Audio519828_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    currentPlaylist = newList;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(currentPlaylist);

					refreshPlaylistView();
		        	
		        	updateShuffleIndicator(getShuffleMode());
		        	updateRepeatIndicator(getRepeatMode());
					
		        	if (isPlaying) {
	        			audioService.setPlaylist(currentPlaylist);
		            	audioService.startPosition = 0;
	    		    }
                }
	        
	        	stopRefreshAnimation();
			} else if ("com.melbetor.ringtones_2019.Audio519828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action)) {
				// Nothing to do once the playlist has been saved.
			} else if ("com.melbetor.ringtones_2019.Audio519828.PlaylistManager.broadcast.ERROR".equals(
					action)) {
			    String statusStr = intent.getStringExtra(
			    		"com.melbetor.ringtones_2019.PlaylistManager.extra.STATUS");
	
			    if (statusStr != null) {
				    // The status arrives as an enum name; only an expansion error has something to
				    // undo, the spinner.
				    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
		            switch (status) {
		            	case ERROR_SAVING:
		            	case ERROR_LOADING:
		            		break;
		            	case ERROR_EXPANDING:
		            		stopRefreshAnimation();
        		    		break;
		            	default:
		            		break;
        		    }
    		    }
			}
		}
		
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable(
				GETTING_TRACK_INFO_KEY,
				gettingTrackInfo);
		}
		
		savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBad7Html);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is captured only while the detail dialog is showing; otherwise the key
		// is absent and onCreate reads the default 0.
		if (showingTrackInfo
				&& trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		savedInstanceState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }
    
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

    /**
     * If the refresh menu item does not exist yet, the spinner is deferred: onCreateOptionsMenu
     * sees startProgressWhenReady and starts it once the item is found.
     */
    private void startRefreshAnimation() {
        boolean startLater;

        if (refreshMenuItem != null) {
		    android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
		    startLater = false;
		} else {
		    startLater = true;
		}

		startProgressWhenReady = startLater;
    }

    
    /**
     * Also clears any deferred start, so a later menu creation does not show a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
		    android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Gives the manager an empty playlist with this screen's id, modes and owner through the
	 * static setter, then sends the resource array ids and the file name with
	 * SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED or as an ERROR with status
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent
			= new Intent(
					"com.melbetor.ringtones_2019.Audio519828.PlaylistManager.action.EXPAND",
					null,
					getApplicationContext(),
					Audio519828_PlaylistManager.class);
    	
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
			this);
		expander.id = "Audio519828/playlist_959208_828914_519828";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
        Audio519828_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.melbetor.ringtones_2019.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio519828_track_files);
		intent.putExtra(
				"com.melbetor.ringtones_2019.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio519828_track_titles);
		intent.putExtra(
				"com.melbetor.ringtones_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio519828_track_descriptions);
		intent.putExtra(
				"com.melbetor.ringtones_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio519828_track_types);
		intent.putExtra(
				"com.melbetor.ringtones_2019.PlaylistManager.extra.FILENAME",
				"Audio519828_playlist.json");
		intent.putExtra(
				"com.melbetor.ringtones_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
		startService(intent);
		startRefreshAnimation();
	}

    /**
     * Update the playlist view to reflect the changes to the playlist.
     */
	private void refreshPlaylistView() {
		// Without the list view there is nothing to show, and autoplay is not attempted either.
		if (recyclerView == null) {
			return;
		}
		
        // The first call creates the adapter with this activity as its context and as both
        // listeners; later calls only swap the playlist so the adapter is kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
        		new PlaylistAdapter(
        			this,
        			this,
        			this,
        			currentPlaylist,
        			R.layout.audio_list_row_audio519828));
        } else {
            PlaylistAdapter playlistAdapter
            	= (PlaylistAdapter)recyclerView.getAdapter();
            
            if (playlistAdapter != null) {
            	playlistAdapter.setPlaylist(
            		currentPlaylist);
            }
        }

		// The saved first visible row is scrolled to after every refresh.
		SharedPreferences prefs
			= getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			int index
				= prefs.getInt(LIST_INDEX_KEY, 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(
					index);
			}
		}
		
		// Runs the one-time autoplay with the same rule as onServiceConnected: only when the
		// service is stopped, or paused on another playlist. When the service has not connected
		// yet, this is left for onServiceConnected.
		if (currentPlaylist != null
				&& audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist =
					currentPlaylist.isSamePlaylist(
				    	audioService.getPlaylist());
				    
				if ((audioService.isStopped())
						|| (audioService.isPaused()
							&& !samePlaylist)) {
				    playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayFirst) {
				return;
			} else {
				final boolean samePlaylist =
					currentPlaylist.isSamePlaylist(
				    	audioService.getPlaylist());
				
				if ((audioService.isStopped())
						|| (audioService.isPaused()
							&& !samePlaylist)) {
				    playTrack(0);
				}
			}
			
			autoPlayFirst = false;
		}
	}
	
	/**
	 * The seek bar is looked up again on each call. While the service holds this playlist it
	 * enables the bar, sets the maximum, title, position and total time (a -1 from the service
	 * shows 0:00), starts progress updates while playing, and installs the seek listener.
	 * Otherwise it resets every control to the no-track state.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null
					&& isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					// The now-playing text is written only when no title view is cached, no status
					// exists, or the title shows no_track, so an error message set earlier is
					// kept.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(
								audioService.getNowPlayingText());
					}
    		    	
                    int seekPosition
                    	= audioService.getCurrentPosition();

					String timeStr = "";
					
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                    	timeStr = TimeFormatter.format(seekPosition);
                    } else {
	            		seekBar.setProgress(0);
                    	timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    
					int duration = audioService.getDuration();
                    
                    timeStr
                    	= (duration != -1)
                    		? TimeFormatter.format(duration)
                    		: "0:00";
                    setTotalTime(timeStr);

                    if (audioService.isPlaying()) {
                    	// Starts the progressUpdater loop one second later; it keeps reposting
                    	// itself while the service plays.
                    	seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                	seekBar.setProgress(0);
                }
	
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
				    @Override
				    public final void onProgressChanged(
				    		SeekBar seekBar, int progress,
				    		boolean fromUser) {
					    // Only user drags seek; the service is told only when it holds this
					    // playlist, while the time label follows the thumb either way.
					    if (fromUser) {
					        if (audioService != null) {
					        	if (isPlayingCurrentPlaylist()) {
				                    audioService.seekTo(progress);
					        	}
                                setCurrentTime(TimeFormatter.format(progress));
			        		}
					    }
			        }
				
				    @Override
				    public final void onStartTrackingTouch(SeekBar seekBar) {
			        }
				
				    @Override
				    public final void onStopTrackingTouch(SeekBar seekBar) {
			        }
				});
	
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
			    setCurrentTime("0:00");
			    setTotalTime("0:00");
			    setTrackTitle(getString(R.string.no_track));

                resetBlink();
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
			}
		}
	}
	
    /**
     * Updates the bar and the time label from the service's position, then reposts itself every
     * 1000 ms while the service plays. The loop ends once playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

		@Override
        public final void run() {
			if (audioService != null) {
			    if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
	            		seekBar.setProgress(seekPosition);
                    	setCurrentTime("0:00");
                    }
                    
    			    if (audioService.isPlaying()) {
    				    seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
			}
		}
		
	};
	
    /**
     * Does nothing until the time view has been found, because there would be no view to make
     * visible.
     */
    private void resetBlink() {
		if (blinkTimer == null
				|| currentTimeView == null) {
			return;
		}
		
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned as an always-visible action with its icon; otherwise the item is
		// removed.
		if (showShareAction) {
		    MenuItem item = menu.findItem(R.id.share);
		    if (item != null) {
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (item != null) {
		            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            item.setIcon(R.drawable.ic_share_black_24dp);
		        }
		    }
		} else {
		    menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. Its reference lets
		// start/stopRefreshAnimation swap in a progress bar, and a deferred start is honoured
		// here.
		if (needRefreshAction) {
            refreshMenuItem
            	= menu.findItem(
            			R.id.refresh);
		    if (startProgressWhenReady) {
		    	startRefreshAnimation();
		    }
		} else {
		    refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
    /**
     * Checks the submenu entries matching the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item
        	= menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            
            if (submenu != null) {
        	    MenuItem child
        	    	= submenu.findItem(
	        	    	getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
	        	    		? R.id.shuffle_mode_off
	        	    		: R.id.shuffle_mode_on);
                
        	    if (child != null) {
        		    child.setChecked(true);
        	    }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);

        if (item != null ) {
            SubMenu submenu = item.getSubMenu();
            
            if (submenu != null) {
        	    int resId;
        	    Playlist.RepeatMode mode = getRepeatMode();
        	    
        	    switch (mode) {
        		    // default is placed before OFF so any unknown mode checks the OFF entry.
        		    default:
        		    case OFF:
                	    resId = R.id.repeat_mode_off;
                	    break;
        		    case ONE_TRACK:
                	    resId = R.id.repeat_mode_single;
                	    break;
        		    case ALL_TRACKS:
                	    resId = R.id.repeat_mode_all;
                	    break;
        	    }
        	    
        	    MenuItem child = submenu.findItem(resId);
                
        	    if (child != null) {
        		    child.setChecked(true);
        	    }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
        // Shuffle choices leave handled false, so the superclass also sees them. Repeat choices
        // act only when a playlist exists.
        switch (item.getItemId()) {
        	case R.id.shuffle_mode_on:
        		setShuffleMode(
        				Playlist.ShuffleMode.SHUFFLE,
        				null);
        		break;
        	case R.id.shuffle_mode_off:
        		setShuffleMode(
        				Playlist.ShuffleMode.SEQUENTIAL,
        				null);
        		break;
        	case R.id.repeat_mode_off:
        		if (currentPlaylist != null) {
	        		setRepeatMode(
	        				Playlist.RepeatMode.OFF,
	        				null);
                    handled = true;
        		}
        		break;
        	case R.id.repeat_mode_single:
        		if (currentPlaylist != null) {
	        		setRepeatMode(
	        				Playlist.RepeatMode.ONE_TRACK,
	        				null);
                    handled = true;
        		}
        		break;
        	case R.id.repeat_mode_all:
        		if (currentPlaylist != null) {
	        		setRepeatMode(
	        				Playlist.RepeatMode.ALL_TRACKS,
	        				null);
                    handled = true;
        		}
        		break;
    		case R.id.refresh:
		        // The scroll position is saved before expansion so refreshPlaylistView can restore
		        // it when the expanded list arrives.
		        saveListState();
                expandPlaylist();
                handled = true;
                
                String eventName = getEventName();
                String eventLabel = getActivityTitleForAnalytics();
    			break;
	        case R.id.goto_current_track:
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
				break;
            case R.id.share:
                {
                    String itemText = "";
                    
                    // While the service is prepared, the text comes from its now-playing text plus
                    // the url when sharing it is allowed; otherwise it comes from the playlist's
                    // current item. With neither, the app name is used.
                    if (audioService != null
                            && audioService.isPrepared()) {
                        String trackTitle
                    		= audioService.getNowPlayingText();
                        
    		            if (trackTitle != null
    				            && trackTitle.length() > 0
    				            && (!trackTitle.equals(getString(R.string.no_track)))) {
                            itemText
                        		= getString(R.string.listening_to, trackTitle);
    		            }
    		          
    		            AudioItem currentServiceItem
    		            	= audioService.getCurrentItem();
    		            if (currentServiceItem != null
    		            		&& currentServiceItem.shouldShareUrl()) {
    		            	if (itemText.length() > 0) {
    		            		itemText += " ";
    		            	}
    		            	itemText += currentServiceItem.url;
    		            }
                    } else if (currentPlaylist != null
                    		&& currentPlaylist.getCurrentIndex() != -1) {
                    	itemText = buildListeningText(currentPlaylist.getCurrentItem());
                    }
 
                    if (itemText.length() == 0) {
                    	itemText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                    }
                    
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, itemText);
                    startActivity(intent);
                    
                    handled = true;
                }
                break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent
						= new Intent(
								audioService.getStopAction(),
								null,
								Audio519828.this,
								audioService.getClass());
					startService(stopIntent);
				}
                handled = true;
				break;
	        default:
	            break;
		}
        
		if (handled) {
			return true;
		} else if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// When coming back to an expandable playlist, the manager's last status decides: EXPANDED
		// expands again, SAVED reloads the file with the one-day limit, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.reset();

	    	PlaylistStatus status = Audio519828_PlaylistManager.readStatus(this);
	    	
	    	if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	    	} else if (status == PlaylistStatus.SAVED) {
	    		long maxAge = EXPIRES_MS;
	        	
	            loadPlaylist(maxAge);
	    	}
		}
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Leaving the activity needs no extra handling here.
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance  = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    /**
     * Dialog 2 inflates a fresh trackInfoView each time it is created, and both its OK button and
     * cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running task and removes the dialog, so the next showDialog(3) rebuilds it and
     * starts a new fetch.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
        	case 2:
    			android.support.v7.app.AlertDialog.Builder dialogBuilder = null;
    			
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
    			
				dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
    			
				return dialogBuilder.create();
    		case 3:
                ProgressDialog progressDialog =
                		new ProgressDialog(this);

                progressDialog.setMessage(getString(
                		R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
            		new DialogInterface.OnCancelListener() {

            		@Override
            		public void onCancel(
            				DialogInterface dialog) {
            			// Without a running task, cancelling only dismisses the dialog, and the
            			// pending item is kept.
            			if (trackInfoTask != null) {
            				trackInfoTask.cancel(true);
            				trackInfoTask = null;
            				gettingTrackInfo = null;
            				removeDialog(3);
            			}
            		}

            	});

                return progressDialog;
    	}

    	return super.onCreateDialog(id);
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

    	switch (id) {
        	case 2:
        		// Fills the detail dialog only while it is meant to be showing. Each section's
        		// heading, divider and text appear only when its value is non-empty and are
        		// otherwise hidden; an empty title shows the track_has_no_title text.
        		if (!showingTrackInfo
        				|| (trackInfoView == null)) {
        	        return;
        		}
        		
        		TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
        		
        		if (titleTextView != null) {
        			String dialogTitle = getString(R.string.track_has_no_title);
        			
        			if (trackInfoTitle != null
        					&& trackInfoTitle.length() > 0) {
        				dialogTitle = trackInfoTitle;
        			}
        			
        			titleTextView.setText(dialogTitle);
        		}

        		{
        			View trackInfoArtistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
        			View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
            		TextView trackInfoArtistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    
            		if (trackInfoArtist != null
        					&& trackInfoArtist.length() > 0) {
        				if (trackInfoArtistHeaderView != null) {
        					trackInfoArtistHeaderView.setVisibility(View.VISIBLE);
        				}
        				if (trackInfoArtistLineView != null) {
        					trackInfoArtistLineView.setVisibility(View.VISIBLE);
        				}
        				if (trackInfoArtistTextView != null) {
        					trackInfoArtistTextView.setText(trackInfoArtist);
        					trackInfoArtistTextView.setVisibility(View.VISIBLE);
        				}
        			} else {
        				if (trackInfoArtistHeaderView != null) {
        					trackInfoArtistHeaderView.setVisibility(View.GONE);
        				}
        				if (trackInfoArtistLineView != null) {
        					trackInfoArtistLineView.setVisibility(View.GONE);
        				}
        				if (trackInfoArtistTextView != null) {
        					trackInfoArtistTextView.setVisibility(View.GONE);
        				}
        			}
        		}
    
        		{
        			View trackInfoAlbumHeaderView = trackInfoView.findViewById(R.id.album_heading);
        			View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
            		TextView trackInfoAlbumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
    
            		if (trackInfoAlbum != null
        					&& trackInfoAlbum.length() > 0) {
        				if (trackInfoAlbumHeaderView != null) {
        					trackInfoAlbumHeaderView.setVisibility(View.VISIBLE);
        				}
        				if (trackInfoAlbumLineView != null) {
        					trackInfoAlbumLineView.setVisibility(View.VISIBLE);
        				}
        				if (trackInfoAlbumTextView != null) {
        					trackInfoAlbumTextView.setText(trackInfoAlbum);
        					trackInfoAlbumTextView.setVisibility(View.VISIBLE);
        				}
        			} else {
        				if (trackInfoAlbumHeaderView != null) {
        					trackInfoAlbumHeaderView.setVisibility(View.GONE);
        				}
        				if (trackInfoAlbumLineView != null) {
        					trackInfoAlbumLineView.setVisibility(View.GONE);
        				}
        				if (trackInfoAlbumTextView != null) {
        					trackInfoAlbumTextView.setVisibility(View.GONE);
        				}
        			}
        		}
    
        		{
        			View trackInfoYearHeaderView = trackInfoView.findViewById(R.id.year_heading);
        			View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
            		TextView trackInfoYearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
    
            		if (trackInfoYear != null
        					&& trackInfoYear.length() > 0) {
        				if (trackInfoYearHeaderView != null) {
        					trackInfoYearHeaderView.setVisibility(View.VISIBLE);
        				}
        				if (trackInfoYearLineView != null) {
        					trackInfoYearLineView.setVisibility(View.VISIBLE);
        				}
        				if (trackInfoYearTextView != null) {
        					trackInfoYearTextView.setText(trackInfoYear);
        					trackInfoYearTextView.setVisibility(View.VISIBLE);
        				}
        			} else {
        				if (trackInfoYearHeaderView != null) {
        					trackInfoYearHeaderView.setVisibility(View.GONE);
        				}
        				if (trackInfoYearLineView != null) {
        					trackInfoYearLineView.setVisibility(View.GONE);
        				}
        				if (trackInfoYearTextView != null) {
        					trackInfoYearTextView.setVisibility(View.GONE);
        				}
        			}
        		}
    
        		{
        			View trackInfoShoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
        			View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            		TextView trackInfoShoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    
            		if (trackInfoShoutcast != null
        					&& trackInfoShoutcast.length() > 0) {
        				if (trackInfoShoutcastHeaderView != null) {
							trackInfoShoutcastHeaderView.setVisibility(View.VISIBLE);
        				}
        				if (trackInfoShoutcastLineView != null) {
							trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
        				}
        				if (trackInfoShoutcastTextView != null) {
							trackInfoShoutcastTextView.setText(trackInfoShoutcast);
        					trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
        				}
        			} else {
        				if (trackInfoShoutcastHeaderView != null) {
							trackInfoShoutcastHeaderView.setVisibility(View.GONE);
        				}
        				if (trackInfoShoutcastLineView != null) {
							trackInfoShoutcastLineView.setVisibility(View.GONE);
        				}
        				if (trackInfoShoutcastTextView != null) {
							trackInfoShoutcastTextView.setVisibility(View.GONE);
        				}
        			}
        		}
    
        		{
        			View trackInfoDescriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
        			View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
            		TextView trackInfoDescriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
    
            		if (trackInfoDescription != null
        					&& trackInfoDescription.length() > 0) {
        				if (trackInfoDescriptionHeaderView != null) {
							trackInfoDescriptionHeaderView.setVisibility(View.VISIBLE);
        				}
        				if (trackInfoDescriptionLineView != null) {
							trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
        				}
        				if (trackInfoDescriptionTextView != null) {
							trackInfoDescriptionTextView.setText(trackInfoDescription);
							trackInfoDescriptionTextView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a posted runnable so it takes
							// effect after the new text has been laid out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							        
							if (scrollView != null) {
							    scrollView.post(new Runnable() {

									@Override
									public void run() {
								        scrollView.scrollTo(0, trackInfoScrollY);
									}

								});
							}
        				}
        			} else {
        				if (trackInfoDescriptionHeaderView != null) {
							trackInfoDescriptionHeaderView.setVisibility(View.GONE);
        				}
        				if (trackInfoDescriptionLineView != null) {
							trackInfoDescriptionLineView.setVisibility(View.GONE);
        				}
        				if (trackInfoDescriptionTextView != null) {
							trackInfoDescriptionTextView.setVisibility(View.GONE);
        				}
        			}
        		}
        		break;
    		case 3:
		    	// Starts the fetch that matches the item. A live stream uses StreamMetadataTask
		    	// unless its url equals lastBad7Html, in which case empty metadata is shown at
		    	// once. An asset file uses AssetInfoTask, and any other url uses MetadataTask.
		    	// Each task's callback ends in showTrackInfo.
		    	final AudioItem trackInfoItem = gettingTrackInfo;
		    	
		    	if (trackInfoItem != null) {
                    if (trackInfoItem.trackType.isLive()) {
                    	if (differsFromLastHtml(trackInfoItem.url)) {
					    	gettingTrackInfo = trackInfoItem;

							final Audio519828$16 taskCallback = new Audio519828$16(this, trackInfoItem);
							StreamMetadataTask metadataTask = new StreamMetadataTask(taskCallback);
							trackInfoTask = metadataTask;
				    		metadataTask.execute(new String[] {
									trackInfoItem.url
								});
						} else {
						    showTrackInfo(trackInfoItem, TrackMetadata.empty());
						}
                    } else {
				    	gettingTrackInfo = trackInfoItem;
				    	
						final Audio519828$17 taskCallback = new Audio519828$17(this, trackInfoItem);
					    if (trackInfoItem.isAsset()) {
						    AssetInfoTask assetInfoTask
						    	= new AssetInfoTask(taskCallback);
						    trackInfoTask = assetInfoTask;
						    try {
						    	String uri = trackInfoItem.url;
						    	String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
						    	// An empty folder counts as none. Example: folder "sounds" and url
						    	// "a.mp3" open the asset "sounds/a.mp3".
						    	if (folder != null
						    			&& !"".equals(folder)) {
						    		uri = folder + "/" + uri;
						    	}
						    	
				        		AssetFileDescriptor afd
					        		= getAssets().openFd(uri);
	
				        		assetInfoTask.execute(new AssetFileDescriptor[] {
				        				afd
				        			});
						    } catch (IOException e) {
						    	// If the asset cannot be opened, the fetch state is cleared and a
						    	// runnable is posted to the handler instead of starting a task.
						    	e.printStackTrace();
			    				trackInfoTask = null;
			    	        	gettingTrackInfo = null;
		
			    	            if (handler != null) {
			    	            	handler.post(new Audio519828$18(this, trackInfoItem));
			    	            }
						    }
					    } else {
						    MetadataTask urlInfoTask = new MetadataTask(taskCallback);
						    trackInfoTask = urlInfoTask;
			    			urlInfoTask.execute(new String[] {
			    					trackInfoItem.url
			    				});
					    }
                    }
		    	} else {
		            // A null item is possible when the dialog is prepared again with nothing left
		            // to fetch; a runnable is posted instead.
		            if (handler != null) {
		            	handler.post(new Audio519828$19(this));
		            }
                }
		    	break;
    	}
    }

    /**
     * May be called from a task's thread: the fetch state is cleared at once, and the dialog work
     * is posted to the main-thread handler. There it closes the progress dialog, builds the title
     * and the stream status block from the metadata, leaves artist, album and year empty, takes
     * the description from the item, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final TrackMetadata metadata) {
    	gettingTrackInfo = null;
    	trackInfoTask = null;

        if (handler != null) {
        	handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast = null;
					String artist = "";
					String album = "";
					String year = "";
					String description = trackInfoItem.description;
					
					// The shared empty instance is detected by identity and treated like missing
					// metadata: plain title and an empty status block.
					if (metadata != null
							&& (metadata != TrackMetadata.empty())) {
						String newline = System.getProperty("line.separator");
						
						// Example: title "Radio" with stream title "Live" gives "Radio", two line
						// separators, then "Live"; an empty stream title leaves just "Radio".
						trackInfoTitle
							= (metadata.getStreamTitle().length() > 0)
								? trackInfoItem.title + newline + newline + metadata.getStreamTitle()
								: trackInfoItem.title;

						shoutcast = getString(
								metadata.status != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline)
								+ newline
								+ getString(
									R.string.metadata_current_listeners,
									Integer.valueOf(metadata.currentListeners),
									Integer.valueOf(metadata.uniqueListeners))
								+ newline
								+ getString(
										R.string.metadata_peak_listeners,
										Integer.valueOf(metadata.peakListeners))
								+ newline
								+ getString(
										R.string.metadata_max_listeners,
										Integer.valueOf(metadata.maxListeners))
								+ newline
								+ getString(
										R.string.metadata_bitrate,
										Integer.valueOf(metadata.bitrate));
					} else {
						trackInfoTitle = trackInfoItem.title;
						shoutcast = "";
					}
						
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					differsFromLastHtml(trackInfoItem.url);
				}

	        });
        }
	}

	/**
	 * True only for a non-null value that differs from lastBad7Html; null counts as not different.
	 */
	private boolean differsFromLastHtml(String html) {
		return (html != null)
				&& (!html.equals(lastBad7Html));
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
		gettingTrackInfo = null;
	}

	/**
	 * Set by playerConnection and cleared in onDestroy; every use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Created when the activity is constructed, on the main thread, so posted runnables run on the
	 * main thread and may touch views.
	 */
	private final Handler handler = new Handler();

    @Override
    protected void onActivityResult(
    		int requestCode,
    		int resultCode,
    		Intent data) {
        // Code 50 returns from the write-settings screen. If the grant was given and a request is
        // pending, the storage-permission step resumes; otherwise the pending request is dropped.
        // Every result is still passed to the superclass.
        switch (requestCode) {
        	// Request code 50 is used for the write settings screen.
    		case 50: {
    			if (canWriteSettings()) {
                	if (pendingType != -1
                			&& pendingPosition != -1) {
                		setSoundWithPermission(
                				pendingType,
                				pendingPosition);
                	}
    			} else {
		    		pendingType = -1;
		    		pendingPosition = -1;
    			}
    		} break;
    	}
    	
    	super.onActivityResult(
    			requestCode,
    			resultCode,
    			data);
    }

	/**
	 * Stores the pending request, then asks through a dialog. OK opens the system write-settings
	 * screen for this app's package with request code 50, and any other answer drops the request.
	 */
	private void requestWriteSettings(
    		int type,
    		int position) {
        pendingType = type;
        pendingPosition = position;
        
        DialogInterface.OnClickListener okListener =
        		new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
						DialogInterface dialog,
						int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent
								= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						    intent.setData(
						    	Uri.parse(
						    		"package:com.melbetor.ringtones_2019"));
						    startActivityForResult(
						    	intent,
						    	50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
		    				pendingType = -1;
		    				pendingPosition = -1;
							break;
						default:
		    				pendingType = -1;
		    				pendingPosition = -1;
					}
				}
        };
        
        DialogInterface.OnCancelListener cancelListener =
        		new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(
					DialogInterface dialog) {
    				pendingType = -1;
    				pendingPosition = -1;
			}
        	
        };
        
        showPermissionDialog(
        		getString(R.string.write_settings_permission_request),
        		okListener,
        		cancelListener);
	}

    @Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isDetailActivity() {
        return false;
	}

	/**
	 * Asks the shared checker whether the parent screen can be reached for the "material"
	 * argument.
	 */
	@Override
	protected boolean isParentReachable() {
		boolean result = parentChecker.isReachable(this, "material");
		
		return result;
	}

	/**
	 * Loads the content ad again into the same layout once the superclass's delayed load has run.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
    public void onClick(View v) {
    	if (v == null) {
    		return;
    	}
    	
    	final int viewId = v.getId();

		// Play hands the playlist to the service and starts its current index, or index 0 when
		// there is no playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;
				
				Intent intent
					= new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
				intent.putExtra(
						"com.melbetor.ringtones_2019.extra.TRACK_INDEX",
						currentPlaylist != null
							? currentPlaylist.getCurrentIndex()
							: 0);
				intent.putExtra(
	        			"com.melbetor.ringtones_2019.extra.PLAYER_TYPE",
	        			0);
				startService(intent);

		        String eventName = getEventName();
		        String eventLabel = getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent
					= new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
				startService(pauseIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent
					= new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
				startService(stopIntent);
			}
		} else if (viewId == R.id.prev) {
			// While the service holds this playlist, prev and next go to the service. Otherwise
			// only the selection in our playlist moves and the list redraws, without starting
			// playback.
			if (isPlayingCurrentPlaylist()) {
				Intent intent
					= new Intent(
							audioService.getPrevAction(),
							null,
							this,
							audioService.getClass());
				startService(intent);
			} else if (currentPlaylist != null) {
				currentPlaylist.previous();
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
			} else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent
					= new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
				startService(intent);
			} else if (currentPlaylist != null) {
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
			} else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			
			// Each tap moves the repeat mode on one step: OFF to ONE_TRACK to ALL_TRACKS and back
			// to OFF.
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
    }
	
	@Override
	protected void onDestroy() {
		// Cancels any running info fetch so its callback does not arrive after the activity is
		// gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}
}
