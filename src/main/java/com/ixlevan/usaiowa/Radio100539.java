package com.ixlevan.usaiowa;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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

import com.ixlevan.usaiowa.Playlist.RepeatMode;
import com.ixlevan.usaiowa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and, through setupPlaylistView, as both the
 * row-click and the row-context-menu listener of the PlaylistAdapter, so one instance receives
 * every user action on the screen.
 */
public class Radio100539 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	/**
	 * Dialog ids.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this id does not only put up a progress dialog: onPrepareDialog starts the metadata
	 * fetch for trackInfoItem, and the fetch result later removes it and shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Shared music track info view.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view; onSaveInstanceState reads it from the live
	 * view, onCreate restores it, and onPrepareDialog posts a scrollTo with it. Each fresh
	 * metadata result resets it to 0.
	 */
	int trackInfoScrollY;
	
	/**
	 * Shared music track info data.
	 */
	String trackInfoTitle;
	/**
	 * These text fields feed onPrepareDialog for DIALOG_TRACK_INFO; a section is shown only when
	 * its field is non-empty, and all of them are written to and read back from the saved instance
	 * state.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set when a metadata fetch starts and cleared when its result is shown or the progress dialog
	 * is cancelled, so a non-null value means a fetch is pending; onSaveInstanceState parcels it
	 * and onCreate treats its presence as a fetch in progress.
	 */
	AudioItem trackInfoItem;

	/**
	 * The single instance of the metadata info download task.
	 */
	TrackInfoTask infoTask;
	
	/**
	 * Tells whether the track info dialog is showing and should be restored
	 * across configuration changes.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The last shoutcast metadata URL that failed.
	 */
	volatile String lastBadUrl;	
	
	private static boolean sharedFlag = true;
	
	/**
	 * Static activity reachability checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Current display station ID.
	 */
	int stationId = -1;
	
	/**
	 * The swatch color used for the music controls background.
	 */
	private int secondaryColor;

	/**
	 * Persisted flag that indicates whether the playlist can be expanded (dynamic)
	 * or not (static).
	 */
	private boolean playlistExpandable;
	
	/**
	 * Persisted flag to indicate whether the activity should start playing when
	 * the playlist is loaded, assuming that conditions allow for an auto-play.
	 */
	private boolean startPlayOnLoad;
	
	/**
	 * Flag that is set if the onRetainCustomNonConfigurationInstance()
	 * is called.
	 */
	private boolean retainingConfig;
	
	/**
	 * Reference to the playlist view in this activity's layout.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Layout manager for the above recyclerView.
	 */	 
	protected LinearLayoutManager layoutManager;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on first creation only; -1
     * means no request. It is reset to -1 once used, whether or not playback could start.
     */
    private int autoPlayTrack = -1;
    
    /**
     * These three codes double as runtime-permission request codes and as pendingRequestType
     * values, and each maps to one RingtoneManager type in requestStorageAndSetRingtone and
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it before
     * resuming the pending ringtone operation.
     */
    private static final int REQUEST_APP_WRITE_SETTINGS_DIALOG = 50;
    
    /** Accent color associated with the current theme swatch. */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Derived in applyToolbarTheme: it starts from accentColor and is replaced by the toolbar
     * theme's accent color whenever that theme attribute resolves.
     */
    private int toolbarColor = 0xDFFFFFFF;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, which is why startRefreshSpinner must
	 * fall back to the startProgressWhenReady flag when it is called earlier.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Flag used to start the progress spinner within onCreateOptionsMenu().
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * Flag to indicate that the options menu should contain the refresh action.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Broadcast receiver for audio service -> activity communications.
	 */
	private AudioServiceReceiver audioReceiver;
	
	/**
	 * Broadcast receiver for ringtone set operations.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Broadcast receiver for playlist operations.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * In-process broadcaster used to register and unregister the three receivers; the service and
	 * the playlist manager report back to the activity through it.
	 */
	private LocalBroadcastManager localBroadcast;

	/**
	 * The copy of the playlist that we're using.
	 */
	private Playlist playlist;
		
	/**
	 * Pending permission request type and track index (-1 when nothing is pending).
	 */
	private int pendingRequestType = -1;
	/**
	 * Paired with pendingRequestType: both are set before any asynchronous permission step and
	 * both return to -1 on every outcome, and onActivityResult resumes only when both differ from
	 * -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Listener that will be notified when binding to the cache service occurs.
	 */
	private AudioCacheBinder cacheListener;

	/**
	 * Taken from the binder's serviceRef in onServiceConnected and cleared only in onDestroy, so
	 * it can still hold the last service after onStop unbinds; every use checks it for null.
	 */
	private AudioService audioService;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack uses
	 * it to decide whether it must bind before updating the UI.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested in onStart or playTrack and cleared only by onStop, so it stays
	 * true after the connection completes; onStart binds only when both this and serviceBound are
	 * false.
	 */
	private boolean serviceBinding = false;

	/**
	 * Reference to the cache service obtained through cacheServiceConnection; context-menu actions
	 * call it directly when non-null and otherwise send intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Background reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * These flags gate the context-menu entries twice: onCreateItemContextMenu adds an entry only
	 * when its flag is set, and onContextItemSelected checks the same flag before acting. Only
	 * sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareIconVisible = true;
		
    /**
     * Model and type of media player engine encapsulated in the audio service.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    
    /**
     * Toast instance for more efficient use.
     */
    private Toast toast = null;
        
    /**
     * Registered in onStart for the state, position, now-playing, track and error broadcasts and
     * unregistered in onStop. Every broadcast is dropped unless the service is playing this
     * activity's playlist, so events about another playlist never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(intentAction)) {
				String state = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
				
				intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
				
				// valueOf throws NullPointerException when the STATE extra is missing and
				// IllegalArgumentException when it is not an exact PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// A new track is being prepared: refresh the title from the service, show the
				// pause control, stop any pause blinking and reset the position display to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayControls(true);
					blinkOff();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
					
				case Stopped:
					// onStop sets seekBar to null, so the view is looked up again before it is
					// reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					
					setTimeText("0:00");
					updatePlayControls(false);
					blinkOff();
					
					// statusText mirrors the title view; the title is blanked unless it already
					// shows the no-track text, which is kept.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}	
					
					break;

				case Playing:
					// updatePlaybackUi restarts the once-a-second progress updates that end by
					// themselves when playback pauses or stops.
					updatePlaybackUi();
					updatePlayControls(true);
					blinkOff();
					break;
				
				case Paused:
					updatePlayControls(false);
					// While paused the blinker toggles the time text between visible and invisible
					// until blinkOff stops it.
					if (blinker != null) {
						blinker.start();
					}
					break;

				default:
					break;
				}
				
				// Rows are redrawn after every state change so per-row playing indicators follow
				// the service; recyclerView is assigned in onCreate before any receiver is
				// registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// The position extra defaults to 0; the time text is updated even when no seek bar
				// exists.
				if (seekBar != null) {	
					int seekPosition = intent.getIntExtra(
							"com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(
							"com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}  else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlaying = intent
						.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
				
				// An empty or missing text becomes the no-track string. Otherwise, when the
				// service is stopped and the title shows something other than the no-track text,
				// the title is blanked, matching the Stopped state handling; for example, a late
				// "Song A" broadcast after stopping leaves the title empty.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				} 
				
				setTrackTitle(nowPlaying);				
			} else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(intentAction)) {
				// nothing to do
			} else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(intentAction)) {
				// A missing message leaves the current title untouched.
				String errorMessage = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
				
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
    /**
     * Broadcast receiver for AudioCacheService intents.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
    
    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop,
     * like the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			
			if ("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				
			} else if ("com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(intentAction)) {

			}
		}
	}
        
    /**
     * Receives results of the LOAD, EXPAND and SAVE requests this activity sends to
     * Radio100539_PlaylistManager; the playlist itself is read from the manager's static current
     * playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        	 
        	@Override
        	public void onReceive(Context context, Intent intent) {
        		
        		String action = intent.getAction();
        		
        		if ("com.ixlevan.usaiowa.Radio100539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {		 
        			
        			// The service gets the loaded playlist if it has none or already uses this one.
					boolean keepAudioServicePlaylist = audioService != null
							&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

					// Repeat mode comes from saved preferences, while shuffle mode comes from
					// getPlaylistMode, which prefers the playlist currently held by the activity
					// before the loaded one replaces it.
					RepeatMode repeatMode =  getSavedRepeatMode(getAudioPrefs());

        			ShuffleMode shuffleMode = getPlaylistMode();
        			
        			Playlist loadedPlaylist = Radio100539_PlaylistManager.getCurrentPlaylist();
        			
        			if (loadedPlaylist != null) {
        				// keepAudioServicePlaylist was computed above from the previous playlist;
        				// it must be read before this assignment because isSamePlaylist then
        				// compares against the old copy.
        				playlist = loadedPlaylist;
        				playlist.repeatMode = repeatMode;
        				playlist.shuffleMode = shuffleMode;
						// syncServicePlaylist carries the service's current track and playback
						// state over to the loaded copy, and returns without handing it over when
						// the service holds an unrelated playlist.
						syncServicePlaylist(playlist);
        				
        	            // set up the playlist view	            
        	            setupPlaylistView();
        			
        				// save the playlist to internal storage
        				savePlaylist();

		        	  	// When the service had no playlist or held the previous copy of this one,
		        	  	// it is switched to the freshly loaded instance so both sides share one
		        	  	// object.
		        	  	if (keepAudioServicePlaylist) {
				            audioService.setPlaylist(playlist);
				            audioService.playerType = 3;
		        	  	}
        			
						// The playback UI and the pause blinker are refreshed here because the
						// state broadcast may have arrived while no playlist was loaded and been
						// ignored.
						updatePlaybackUi();
										
						if (audioService != null && isPlayingPlaylist()
								&& audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}	
						}
        	        }         
        	    }  else if ("com.ixlevan.usaiowa.Radio100539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	    	
        	    	// expand the playlist
        	    	expandPlaylist();
        		}  else if ("com.ixlevan.usaiowa.Radio100539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {      	    	   		

        	   		// Same hand-over as for PLAYLIST_LOADED but without savePlaylist, since
        	   		// expandPlaylist asks the manager to save after expanding; the spinner is
        	   		// stopped even when no playlist came back.
        	   		boolean keepAudioServicePlaylist = audioService != null
        	   				&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        	   		RepeatMode repeatMode = getSavedRepeatMode(getAudioPrefs());
                    ShuffleMode shuffleMode = getPlaylistMode();
                    
                    Playlist expandedPlaylist = Radio100539_PlaylistManager.getCurrentPlaylist();
                    
                    if (expandedPlaylist != null) {
                    	playlist = expandedPlaylist;
                    	playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
                        
        	            // set up the playlist view
        	            setupPlaylistView();
			
		        	  	if (keepAudioServicePlaylist) {
				            audioService.setPlaylist(playlist);
				            audioService.playerType = 3;
		        	  	}
                    }  
                    
                    // stop the spinner
                    stopRefreshSpinner();

        		} else if ("com.ixlevan.usaiowa.Radio100539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
        	    	
        		} else if ("com.ixlevan.usaiowa.Radio100539.PlaylistManager.broadcast.ERROR".equals(action)) {
        			// The status extra must be a PlaylistStatus name or valueOf throws; only
        			// ERROR_EXPANDING is acted on, by stopping the spinner that expandPlaylist
        			// started.
        			String statusStr = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
        			if (statusStr != null) {
        				PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
        				switch(status) {
        				case ERROR_EXPANDING:
        					// stop the spinner
        					stopRefreshSpinner();
        					break;
        				default:
        					break;
        				}
        			}
        		}
        		 
        	 }   	
        }
    		 
	/**
	 * The service connection for the main media player service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// Called after bindService in onStart or playTrack; the binder is cast to ServiceBinder,
		// so the bound service must return one.
		@Override
		public final void onServiceConnected(final ComponentName className,
			    final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// Refreshing the UI here restarts the progress updates and the blinker that onStop
			// stopped.
			updatePlaybackUi();
			
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}	
			}	

			// Service may not exist when this activity is created and the
			// playlist loaded, so this is a chance for us to replace the view
			// adapter's playlist.
			if (playlist != null && audioService != null) {
				// Three outcomes: the service gets this playlist when it has none or an empty one,
				// the activity adopts the service's instance when both describe the same playlist,
				// and otherwise the service keeps its own.
				Playlist serviceList = audioService.getPlaylist();
				
				if (serviceList == null || serviceList.size() == 0) {
					// Service didn't know about the playlist before
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    
				} else if (playlist.isSamePlaylist(serviceList)) {
					// Use the service's instance of the same playlist
					playlist = serviceList;
					// Adopting the service's object makes the current index and playback state
					// shared, and the adapter is pointed at it so rows reflect the service's
					// progress.
					audioService.playerType = 3;	
                    audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				
                // A track from the launch intent wins over start-on-load. Both are cleared so that
                // a later reconnect does not start playback again. As on load, playback starts only
                // when the service is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: with the service paused on this same playlist, canAutoPlay is false, so
                // reopening the screen does not restart from a launch track; paused on another
                // playlist, it is true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                	if (canAutoPlay) {
                		playTrack(autoPlayTrack);
                	}
                	autoPlayTrack = -1;
                	startPlayOnLoad = false;
                } else if (startPlayOnLoad == true) {
                	// startPlayOnLoad is used to get playing immediately upon startup
                	if (canAutoPlay) {
                		playTrack(0);
                	}

                	startPlayOnLoad = false;
                }
			}				
		}
				
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
    
	/**
	 * Service connection for cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className,
			    final IBinder service) {
			// The service reference comes from the same ServiceBinder pattern as the audio
			// service; the current file is named before the activity's own cache file is loaded.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotNotFound("Radio100539_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			// audioCacheService keeps its last reference here, so context-menu actions may still
			// call it directly.
			cacheListener = null;
		}
	};
    		
	/**
	 * The track title text.
	 */
	private TextView trackTitleView;
	
	/**
	 * Text last given to setTrackTitle, kept even when the view is missing; it is saved across
	 * recreation and compared with the no-track string to decide whether to blank the title.
	 */
	private String statusText;
	
	/**
	 * Time text.
	 */
	private TextView timeCurrentView;
	
	/**
	 * Seek bar that indicates position in the current track.
	 */
	private SeekBar seekBar;
	
	/**
	 * Looked up lazily by onCreate and updatePlayControls; play and pause are shown alternately,
	 * the stop button keeps its visibility.
	 */
	private ImageButton playButton, pauseButton, stopButton;
	
	/**
	 * Handler for various timed operations.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Blinker instance that toggles the time text while paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {		
		// Each tick applies blinkOn and then flips it; starting from false, the first tick hides
		// the time text and the next shows it again.
		@Override
		public void run() {
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;				
			}
		}});
	
	/**
	 * Progress updater that reschedules itself while playing.
	 */	
	private Runnable progressRunnable = new Runnable() {
		
		// Shows the service position once and reposts itself one second later only while the
		// service reports playing, so the chain ends on its own after a pause or stop. A position
		// of -1 shows "0:00".
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						// The chain is posted on the seek bar when one exists and on the time view
						// otherwise; updatePlaybackUi removes pending posts before starting a new
						// chain.
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}	
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}	
				} 

			}
		}
	};
	
	/**
	 * Shared blink state.
	 */
	private boolean blinkOn = false;
	
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
		
    /**
     * Constructs the "Now playing: <whatever>" text for the given audio item.
     * @param item
     * @return
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, performer, album)" from the non-empty parts, where the local
        // named performer holds item.year; for example title "Song", artist "A", year "1999" and
        // no album give "Song (A, 1999)".
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String performer = item.year;
            String album = item.album;
            
            if (title != null && title.length() > 0) {
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean havePerformer = performer != null && performer.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                
                // title (artist, performer, album)
            
                nowPlaying = title;
                
                // The parenthesis is added only when at least one of the three extra parts is
                // non-empty, so a bare title stays bare.
                if (haveArtist || havePerformer || haveAlbum) {
                    nowPlaying += " (";
                    
                    if (haveArtist) {
                        nowPlaying += artist;
                        
                        if (havePerformer) {
                            nowPlaying += ", " + performer;
                        }
                        
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                    } else if (havePerformer) {
                        nowPlaying += performer;
                        
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                    }
                    nowPlaying += ")";
                }
                
                // Remote items get their URI appended after a space, so a shared message also
                // carries the stream address.
                if (item.isRemote()) {
                	if (nowPlaying.length() > 0) {
                		nowPlaying += " ";
                	}
                	
                	nowPlaying += item.uri;
                }
            } else {
                // no title, use the url
            	String desc = item.uri;
            	
    			// Without a title, the text is only the URL, or empty when there is none. Only a
    			// non-empty text is passed to the listening_to format.
    			if (desc != null && desc.length() > 0) {
    				// Without a title the text is the URI alone; with neither title nor URI the
    				// text stays empty.
    				nowPlaying = item.uri;
    			}
            }
        }
        
        // An empty result is returned as "" instead of being formatted, which lets callers detect
        // it and fall back to the station name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }
    
    /**
     * Called by onContextItemSelected() when the user desires to set a ringtone.
     * Checks for WRITE_EXTERNAL_STORAGE and, if not granted, will show a
     * rationale and/or request it.  Otherwise, goes straight to setting
     * the ringtone.
     * @param requestCode
     * @param trackIndex
     */
    private void requestStorageAndSetRingtone(int requestCode, int trackIndex) {
        // The pending request is stored before any check because the rationale dialog and the
        // permission callback run later and read these fields instead of the arguments.
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
          PackageManager.PERMISSION_GRANTED) {
      
            // Permission already granted, so set the ringtone and reset the
            // pending data to nothing.
            switch (requestCode) {
            // With storage access already granted the request code maps straight to a ringtone
            // type and the operation runs now; any other code does nothing.
            case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            
            default:
                break;
            }
            
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        } else {
            // When the platform asks for a rationale, a confirmation dialog is shown first; OK
            // requests the permission with pendingRequestType as the request code, while Cancel,
            // back or tapping outside clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                      Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation asynchronously
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio100539.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        // pendingRequestType and pendingTrackIndex will
                                        // get reset in the callback when the permission
                                        // check completes
                                        break;
                                    
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });                
            } else {
                // No explanation needed; request the permission asynchronously
                // (result will be received in the callback)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }
    
    /**
     * Shows an ok/cancel confirmation dialog with the given message and
     * associated listeners.
     * 
     * @param message confirmation dialog message
     * @param clickListener listener for both buttons
     * @param cancelListener listener for cancellation
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument; the
        // cancel listener covers dismissal by back or an outside tap, so every path reaches caller
        // code.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * Callback that handles result of a permission check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        
        // The track index comes from pendingTrackIndex, not from the callback, and the pending
        // fields are reset after every code, including codes passed to the superclass. An empty
        // grantResults array, as on cancellation, sets nothing.
        switch (requestCode) {
        case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        
        case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        
        case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);            
            }
            break;
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Asks the user to grant WRITE_SETTINGS, keeping track of what we're trying
     * to do so we can do it after the result has been received in
     * onActivityResult().
     * 
     * @param requestCode
     * @param trackIndex
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        // The pending operation is stored before the dialog so onActivityResult can resume it
        // after the system settings screen returns.
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;
        
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the write-settings page for this package only, through a
                            // package: URI.
                            intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                            startActivityForResult(intent, REQUEST_APP_WRITE_SETTINGS_DIALOG);
                            break;
                            
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                    }
                }                
            );
    }
    
    /**
     * Callback for the write settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Grant is judged by canWriteSettings rather than resultCode. On grant the operation
        // restarts through requestStorageAndSetRingtone, which may still ask for storage access;
        // otherwise the pending fields are cleared.
        if (requestCode == REQUEST_APP_WRITE_SETTINGS_DIALOG) {
            if (canWriteSettings()) {
                // User granted write settings, so initiate the pending operation
                // anew.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetRingtone(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queuing; null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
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
     * Applies the toolbar swatch theme to the activity layout.
     */
    private void applyToolbarTheme(int accentColor) {
        // -1 means derive the accent from the toolbar theme's primary color; if that theme
        // attribute resolves to 0, the previous accentColor stays. onCreate passes -1 and
        // onToolbarSwatchReady passes the swatch body text color.
        if (accentColor == -1) {
	        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	        
	        if (theme != 0) {
	            accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
	            this.accentColor = accentColor;
	        }
	    } else {
	        this.accentColor = accentColor;
	    }
	
	    toolbarColor = this.accentColor;
	    
	    int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	    
	    if (theme != 0) {
	        toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.accentColor);
	    }
	    
	    // The accent tints the play, pause and stop images and colors the title and time texts;
	    // views absent from the layout are skipped.
	    ImageView playImage = (ImageView) findViewById(R.id.play);
	    
	    if (playImage != null) {
	        playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
	    }

	    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
	    
	    if (pauseImage != null) {
	        pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    // Text elements	    
	    TextView titleText = (TextView) findViewById(R.id.track_title);
	    
	    if (titleText != null) {
	        titleText.setTextColor(this.accentColor);
	    }
	    
	    TextView timeText = (TextView) findViewById(R.id.time_current);
	    
	    if (timeText != null) {
	        timeText.setTextColor(this.accentColor);
	    }
        
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
	}
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Items carry the track position as their id and the action as their group id, matching
		// onCreateItemContextMenu; an id of -1 has no track and goes to the superclass.
		int positionSelected = item.getItemId();

		if (positionSelected == -1) {
			return super.onContextItemSelected(item);
		}
		
		Intent sendIntent = null;
		Intent service = null;
		
		switch (item.getGroupId()) {
			
		// Track info: the item is stored and the progress dialog shown; onPrepareDialog for that
		// dialog starts the actual fetch.
		case 6: // track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(positionSelected);
							
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				} 
			}
			handled = true;
			break;
		// Cache and play applies only to downloadable items that are not live streams; playback is
		// deferred until the download finishes.
		case 11: // cache and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(positionSelected);
				
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// played via pending intent after the cache download finishes
					int requestCode = IdGenerator.next();
					// The playlist reference is captured so its id can go into the play intent,
					// which the service receives after the download, possibly after this activity
					// has gone.
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					
					Intent playIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY",
							null, this, AudioService.class);
					
					playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX",
							positionSelected);
					
					// The play intent carries the track index, player type, playlist id, manager
					// action prefix and, when non-empty, the title, so the service can start the
					// right track without this activity.
					playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
					
					if (currentPlaylist != null) {
						playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					
					playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
							Radio100539_PlaylistManager.getActionPrefix());
					
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
					}
					
					// The playlist is reloaded before the play intent is sent
					// after the cache download finishes.
					Intent reload = Radio100539_PlaylistManager.createLoadIntent(
							this, "Radio100539_playlist.json");
					
					// A pending LOAD intent for the saved playlist file rides along so the
					// playlist is reloaded before the play intent is sent.
					playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), reload, 0));
					
					// Each PendingIntent uses its own request code from IdGenerator; with flags 0,
					// an equal intent under the same code would return the existing PendingIntent
					// with its old extras instead of a new one.
					PendingIntent pendingIntent = PendingIntent.getService(
							this, requestCode, playIntent, 0);
					
					if (pendingIntent != null) {
						// A bound cache service is called directly; otherwise the same download is
						// requested by starting AudioCacheService with the DOWNLOAD action, the
						// URI and the pending play intent.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false, true,
									pendingIntent);
						} else {
							service = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							
							service.putExtra("com.ixlevan.usaiowa.extra.FROM_URI",
									audioItem.uri);
							
							service.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
							
							service.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(service);
						}
						
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();					
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}		
				}		
			}
			handled = true;
			break;
		// Queue downloads the item without playing it afterwards, through the bound service or a
		// DOWNLOAD intent with AUTOPLAY false.
		case 12: // queue
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(positionSelected);
				
				if (audioItem != null && audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadDefault(audioItem.uri);
					} else {
						service = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						
						service.putExtra("com.ixlevan.usaiowa.extra.FROM_URI",
								audioItem.uri);
						
						service.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
						startService(service);
					}
				}	
			}
			
			handled = true;
			break;
		// Dequeue needs a bound cache service; without one nothing is cancelled.
		case 13: // dequeue
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(positionSelected);
			
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			
			handled = true;
			break;
		// Both play groups start the track at the selected position through playTrack.
		case 14: // play
		case 15: // play package
			playTrack(positionSelected);
			
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
			
			handled = true;
			break;
		// Pause and stop act only when the selected row is the current index of the playlist the
		// service is playing; other rows are ignored.
		case 16: // service pause
			if (audioService != null && playlist != null) {
				boolean isPlayingCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(positionSelected);
				
				if (isPlayingCurrentItem) {
					audioService.playerType = 3;
                    audioService.setAutoPlay(false);
					service = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(service);
				}
			}
			
			handled = true;
			break;
		case 17: // service stop
			if (audioService != null && playlist != null) {
				boolean isPlayingCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(positionSelected);
				
				if (isPlayingCurrentItem) {
					audioService.playerType = 3;
                    audioService.setAutoPlay(false);
					service = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(service);
				}
			}
			
			handled = true;
			break;
		// Reset resume position: the current track is stopped before its cached progress is set to
		// 0; for other tracks only the progress is reset, and only with a bound cache service.
		case 18: // reset resume position
			if (audioService != null && playlist != null) {
				boolean cacheStateChanged = false;
				boolean isPlayingCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(positionSelected);
				
				if (isPlayingCurrentItem) {
					audioService.playerType = 3;
                    audioService.setAutoPlay(false);
					audioService.stopPlayback();
					
					if (audioCacheService != null) {
						audioCacheService.setCacheProgress(playlist.getUri(positionSelected), 0);
					}
					cacheStateChanged = true;
				} else if (audioCacheService != null) {
					audioCacheService.setCacheProgress(playlist.getUri(positionSelected), 0);
					cacheStateChanged = true;					
				}
			
				// Rows are redrawn only when some state was changed, so an unbound cache service
				// on a non-current row causes no refresh.
				if (cacheStateChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}	
			
			handled = true;
			break;
		case 19: // delete
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(positionSelected);
				
				if (audioItem != null) {
					if (audioCacheService == null) {
						service = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);

						service.putExtra("com.ixlevan.usaiowa.extra.FROM_URI",
								audioItem.uri);
						startService(service);
					} else {
						audioCacheService.deleteCacheFile(audioItem.uri);
					}			
				}
			}
			
			handled = true;
			break;
		// Write-settings access is checked before storage access; without it the settings request
		// runs first and, once granted, onActivityResult restarts the storage step.
		case 1: // ringtone
			if (ringtoneAllowed) {
			    if (canWriteSettings()) {
			        requestStorageAndSetRingtone(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, positionSelected);
			    } else {
			        requestWriteSettingsAndSet(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, positionSelected);
			    }
			}
			handled = true;
			break;
		case 2: // notification
			if (notificationAllowed) {
	             if (canWriteSettings()) {
	                 requestStorageAndSetRingtone(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, positionSelected);
	             } else {
	                 requestWriteSettingsAndSet(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, positionSelected);
	             }
			}		
			handled = true;
			break;
		case 3: // alarm
			if (alarmAllowed) {
	             if (canWriteSettings()) {
	                 requestStorageAndSetRingtone(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, positionSelected);
	             } else {
	                 requestWriteSettingsAndSet(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, positionSelected);
	             }
			}	
			handled = true;
			break;
		// Sharing uses the track's own now-playing text and falls back to the station name when
		// that text is empty.
		case 4: // share selected track
			if (shareAllowed) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(positionSelected);
                    
                    if (audioItem != null) {
                        String nowPlaying = buildNowPlayingText(audioItem);

                        // fall back to the station name
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
			handled = true;
			break;
		default:
			return super.onContextItemSelected(item);
		}
						
		// Every listed group reports handled, even when nothing could be done.
		return handled;
	}
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // The broadcast manager is fetched first because onStart registers every receiver with it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio100539_activity_title);
        
        // The control bar is inflated from a stub; setInflatedId(-1) passes View.NO_ID, so the
        // inflated root keeps the id from its own layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(-1);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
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
	    
	    if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
        		
		// recyclerView must exist in the layout; later code, including the receivers, uses it
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        
		// A station id already set is kept; otherwise the default station id names the share
		// fallback text.
		if (stationId == -1) {
        	stationId = StationNames.getDefaultStationId(this);
		}
		
		boolean gettingTrackInfo = false;
			
		if (savedInstanceState != null) {
			
			// The restore keys match onSaveInstanceState; a non-null parcelled trackInfoItem means
			// a metadata fetch was pending when the activity was destroyed.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);	
			
			// Restoring the status text puts the last title back before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");		
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}	
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");			
		}
		
		Intent intent = getIntent();
		boolean fromNotification = false;
		
        if (intent != null) {
			// -1 means the launch intent asked for no particular track. Only the first creation
			// reads it, so a recreated activity does not start the launch track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			// Launches from a notification never trigger start-on-load, so returning to the screen
			// does not restart playback.
			fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        
        // Basically "onFirstCreate()".
        startPlayOnLoad = savedInstanceState == null && !fromNotification;		
		
		// When the manager is idle the activity chooses between loading a saved expandable
		// playlist and building a static one now; while it is busy the result will arrive by
		// broadcast, so only the refresh flags and spinner are set up.
		if (!Radio100539_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio100539_track_types,
					R.array.Radio100539_track_files);
			
			// An expandable playlist is loaded with a maximum age of 0 when the info dialog is
			// showing or a fetch was pending, and of 86400000 ms (24 hours) otherwise.
			if (playlistExpandable) {
				needRefreshAction = true;
				
                // Loads a saved playlist, or initiates a new expansion if the
                // saved one is missing or too old.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
			} else {
				// Static playlist built from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The static playlist uses the same id string that expandPlaylist gives the
				// expanded one, along with automatic source, saved shuffle mode and repeat off.
				expander.id = "Radio100539/radio_playlist_4";
		
				Playlist.PlaylistExpander tracks = expander
						.withResources(this, R.array.Radio100539_track_files,
								R.array.Radio100539_track_titles,
								R.array.Radio100539_track_descriptions,
								R.array.Radio100539_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				// setupPlaylistView may start playback right away only if the service is already
				// bound; otherwise onServiceConnected handles the auto-play flags.
				playlist = tracks.build();
				
				setupPlaylistView();
			}
		}  else {
			// On recreation during a load or expansion the saved flags are kept; only a first
			// creation computes expandability here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio100539_track_types,
						R.array.Radio100539_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Radio100539_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));	
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 tells applyToolbarTheme to take the accent from the toolbar theme, since no swatch
        // has been computed yet.
        applyToolbarTheme(-1);
	}
    
    @Override
    public void onStart() {
        super.onStart();
        
        // The player type preference is reread on every start.
        streamMode = PodcastPreferences.getPlayerType(this);
       
        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
        // type extra go with the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            
            Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START",
                    null, this, AudioService.class);
            
            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so every start registers each receiver once.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, audioFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
		
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
        
        if (playlistManagerReceiver == null) {
    		IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usaiowa.Radio100539.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		playlistFilter.addAction("com.ixlevan.usaiowa.Radio100539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixlevan.usaiowa.Radio100539.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		playlistFilter.addAction("com.ixlevan.usaiowa.Radio100539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		playlistFilter.addAction("com.ixlevan.usaiowa.Radio100539.PlaylistManager.broadcast.ERROR");
    		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new PlaylistManagerReceiver();
    		 
    		if (playlistManagerReceiver != null) {
    			 localBroadcast.registerReceiver(playlistManagerReceiver, playlistFilter);
    		 }
        }
        
        // Refreshes the UI from a service reference that may survive from an earlier binding; on
        // the first start audioService is still null and nothing happens.
        updatePlaybackUi();		
    }

	@Override
	public void onResume() {
        super.onResume();
    }
	
    @Override
    public void onPause() {
    	super.onPause();
            	
        // Saves the list scroll position and the playlist's current index and state to this
        // activity's preferences; restoreListScroll reads the position back.
        saveListState();
        
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	// Only an expandable playlist is refreshed after a restart: an EXPANDED status runs a new
    	// expansion, and SAVED reloads the file with a maximum age of 86400000 ms.
    	if (playlistExpandable) { 
    		PlaylistStatus status;
    		
    		AdHelper.onRestart();
    			
    		status = Radio100539_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    		    loadPlaylist(86400000L);
    		}        			
    	}
    	
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // A pending fetch item is parcelled so onCreate can tell a fetch was under way.
        if (trackInfoItem != null) {
        	outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadUrl);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// stored field is not written.
		if (showingTrackInfo) {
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
				
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
    
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only records that a non-configuration instance was requested; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Radio100539_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
        // Cancel any running cache check task.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Unbinding resets both flags so the next onStart() binds again. A bind still pending is
        // unbound too.
        if (serviceBound || serviceBinding) {
            // Unbinding resets both flags, including a bind still waiting for its connection, so
            // the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
    	
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

        if (playlistManagerReceiver != null) {
    		localBroadcast.unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}	
        
        // The blinker and the progress runnable stop here; onServiceConnected restarts them.
        if (timeCurrentView != null) {
            // Progress updates and blinking stop here; onServiceConnected and updatePlaybackUi
            // restart them.
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        blinkOff();

        // Dropping the cached views makes the next lookups use the current layout, and a null
        // title view lets updatePlaybackUi set the title again.
        trackTitleView = null;
        seekBar = null;
        
		// stop the spinner
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
    	// A running metadata task is cancelled so its result is not delivered to a destroyed
    	// activity.
    	if (infoTask != null) {
    		infoTask.cancel(true);
    		infoTask = null;
    	}
    	
    	trackInfoItem = null;
        
		audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {	
        super.onBackPressed();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
	
		// The share item is forced to show as an icon; when sharing is hidden it is removed from
		// the menu.
		if (shareIconVisible) {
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
	
		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {    
            // Go to current track only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                
                handled = true;
                break;

            // Saves the list position before expanding so the rebuilt list can scroll back to it.
            case R.id.refresh:        	
            	saveListState();
            	expandPlaylist();
            	getAnalyticsEventName();
            	getActivityTitleForAnalytics();
            	
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                	setRepeatMode(RepeatMode.ALL_TRACKS, null);
                	handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                	setRepeatMode(RepeatMode.OFF, null);
                	handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                	setRepeatMode(RepeatMode.ONE_TRACK, null);
                	handled = true;
                }
                break;
            
            // Prefers the service's now-playing text, skipping the no-track text, and appends the
            // stream URI for remote items; without a service track it uses the playlist's current
            // item, and failing both the station name.
            case R.id.share:
                String nowPlaying = "";
                
                if (audioService != null && audioService.hasTrack()) {
                    String current = audioService.getNowPlayingText();
                    
                    if (current != null && current.length() > 0 && !current.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, current);
                    }
                    
                    AudioItem item2 = audioService.getCurrentItem();
                    
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                
                // fall back to the station name when nothing is playing
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                
                handled = true;
                break;
            
            // The shuffle items leave handled false, so the superclass also receives them through
            // the return expression.
            case R.id.shuffle_mode_off:
            	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            	break;

            case R.id.shuffle_mode_on:
            	setShuffleMode(ShuffleMode.SHUFFLE, null);
            	break;

            // Stop sends the service's stop action; without a service nothing is sent.
            case R.id.stop:
            	if (audioService != null) {
            		Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                	startService(svc);
            	}
            	handled = true;
            	break;
            default:
                break;
        }
        
        // The superclass is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100539_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    /**
     * Produces "radio_event" by lowercasing the type string that getActivityTypeForAnalytics also
     * returns.
     */
    private static String getAnalyticsEventName() {
    	return "Radio".toLowerCase() + "_event";
    }
        
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        // The checker is static, so every instance of this activity shares it.
        return parentChecker.isReachable(this, "material");
    }
    
    /**
     * Called on tap of a track within the playlist.
     */
	@Override
	public final void onItemClick(int clickedPosition) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (clickedPosition < 0) {
			return;
		}
		
		playTrack(clickedPosition);
			
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}	

	/**
	 * Builds the context menu for a long-pressed track.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Entries use the action as group id and the position as item id, which
		// onContextItemSelected decodes; invalid positions get no menu entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs telephony; hasTelephony reports true when no
			// TelephonyManager is available.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		// -1 means no swatch color; then the control bar keeps its background but the text color
		// is still applied.
		if (swatchColor != -1) {
	        secondaryColor = swatchColor;
	        LinearLayout subBar = (LinearLayout) findViewById(R.id.music_controls);
	
	        if (subBar != null) {
	            subBar.setBackgroundColor(secondaryColor);
	        }
	    }
		
		applyToolbarTheme(bodyTextColor);
	}		

	private void setTrackTitle(String text) {
		// statusText is updated before the view lookup so the text survives recreation even when
		// no title view exists yet.
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks the time view up lazily because onStop and the layout may leave the field null.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Stops blinking and leaves the time text visible.
	 */
	private void blinkOff() {
		// Does nothing until the time view has been looked up, because the blinker only toggles
		// that view.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private void playTrack(int index) {
		if (playlist != null) {
			// The playlist's current index is set first, so even when no service is bound the list
			// shows the chosen track as current.
			playlist.setCurrentIndex(index);
		}
		
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; without an adapter, an item at that index or a
        // service, nothing is started.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        
		if (audioItem != null && audioService != null) {	
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
	
	        // The service gets this playlist before the play action, and the intent carries only
	        // the track index within it.
	        Intent playIntent = new Intent(audioService.getPlayAction(),
	                null, this, audioService.getClass());
	
	        playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX",
	                index);
	
	        startService(playIntent);
	        
	        // Force the track title text view to be picked up again and have
	        // its text reset.
	        trackTitleView = null;
                
            // When unbound, the play intent is also used to bind, and onServiceConnected updates
            // the UI; when bound, the UI updates now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent,
                    audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
	    }		
	}
	
    /**
     * Handles click events.
     */
    @Override
    public void onClick(View v) { 	    	
        if (v != null)
        {
            switch (v.getId()) {
            case R.id.play:
            	if (audioService != null) {
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 3;
                    
            		Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                	
                	// Play resumes at the playlist's current index, or 0 when no playlist is
                	// loaded.
                	svc.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX",
                			playlist != null ? playlist.getCurrentIndex() : 0);

                	svc.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                	
        			startService(svc);
        			
        			getAnalyticsEventName();
        			getActivityTitleForAnalytics();
            	}
                break;
            case R.id.pause:
            	if (audioService != null) {
            		Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                	startService(svc);
            	}
                break;
                
            case R.id.stop:
            	if (audioService != null) {
            		Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                	startService(svc);
            	}
                break;

            case R.id.prev:
            	// While the service plays this playlist, previous and next go through the service;
            	// otherwise they only move the local index and redraw the rows.
            	if (isPlayingPlaylist()) {
            		startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            	} else if (playlist != null) {
            		playlist.previous();
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if (adapter != null) {
            			adapter.notifyDataSetChanged();
            		}
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            	break;

            case R.id.next:
            	if (isPlayingPlaylist()) {
            		startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            	} else if (playlist != null) {
            		playlist.advance(Playlist.AdvanceReason.MANUAL);
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if (adapter != null) {
            			adapter.notifyDataSetChanged();
            		}
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            	break;

            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode and shows a
            // toast for the new mode.
            case R.id.indicator_shuffle:
            	if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
            		setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	} else {
            		setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            	break;

            case R.id.indicator_repeat:
            	// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
            	// the cycle starts from OFF.
            	RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            	switch (repeatMode) {
            	case OFF:
            		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            		break;
            	case ONE_TRACK:
            		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            		break;
            	case ALL_TRACKS:
            		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            		break;
            	default:
            		break;
            	}
            	break;
                
            default:
            	break;
            }

        }
    }

    /**
     * Persists the playlist through the playlist manager.
     */
    private void savePlaylist() {
        // The SAVE intent carries only the file name; the playlist travels through the manager's
        // static current playlist, which is set before the service starts.
        Intent activityIntent = new Intent(
        	"com.ixlevan.usaiowa.Radio100539.PlaylistManager.action.SAVE", 
            null,
            this,
            Radio100539_PlaylistManager.class
            );
        
        activityIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100539_playlist.json");
                    
        Radio100539_PlaylistManager.setCurrentPlaylist(playlist);
        startService(activityIntent);  
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// The info dialog is filled from the trackInfo fields; each section's heading, rule and
		// text are shown only when its field is non-empty and hidden with GONE otherwise.
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			// title

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			
			// An empty title falls back to the no-title string, so the title line is always
			// filled.
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
			}
			
			View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
			View artistRule = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
	
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeader != null) {
					artistHeader.setVisibility(View.VISIBLE);
				}
				
				if (artistRule != null) {
					artistRule.setVisibility(View.VISIBLE);
				}
			
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeader != null) {
					artistHeader.setVisibility(View.GONE);
				}
				
				if (artistRule != null) {
					artistRule.setVisibility(View.GONE);
				}
			
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			
			// album
			
			View albumHeader = trackInfoView.findViewById(R.id.album_heading);
			View albumRule = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
		
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeader != null) {
					albumHeader.setVisibility(View.VISIBLE);
				}
				
				if (albumRule != null) {
					albumRule.setVisibility(View.VISIBLE);
				}
				
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeader != null) {
					albumHeader.setVisibility(View.GONE);
				}
				
				if (albumRule != null) {
					albumRule.setVisibility(View.GONE);
				}
				
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			
			// year

			View yearHeader = trackInfoView.findViewById(R.id.year_heading);
			View yearRule = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
		
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeader != null) {
					yearHeader.setVisibility(View.VISIBLE);
				}
				
				if (yearRule != null) {
					yearRule.setVisibility(View.VISIBLE);
				}
			
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeader != null) {
					yearHeader.setVisibility(View.GONE);
				}
				
				if (yearRule != null) {
					yearRule.setVisibility(View.GONE);
				}
			
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			
			// shoutcast
			
			View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeader != null) {
					shoutcastHeader.setVisibility(View.VISIBLE);
				}
				
				if (shoutcastRule != null) {
					shoutcastRule.setVisibility(View.VISIBLE);
				}
			
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeader != null) {
					shoutcastHeader.setVisibility(View.GONE);
				}
				
				if (shoutcastRule != null) {
					shoutcastRule.setVisibility(View.GONE);
				}
			
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			
			// track description
			
			View descHeader = trackInfoView.findViewById(R.id.description_heading);
			View descRule = trackInfoView.findViewById(R.id.description_line);
			TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
			
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descHeader != null) {
					descHeader.setVisibility(View.VISIBLE);
				}
				
				if (descRule != null) {
					descRule.setVisibility(View.VISIBLE);
				}
				
				if (descText != null) {
					descText.setText(trackInfoDescription);
					descText.setVisibility(View.VISIBLE);
					
					// The saved scroll offset is posted so it is applied after the dialog has laid
					// out its content; it is restored only when a description is shown.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					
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
				if (descHeader != null) {
					descHeader.setVisibility(View.GONE);
				}
				
				if (descRule != null) {
					descRule.setVisibility(View.GONE);
				}
				
				if (descText != null) {
					descText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The progress dialog is being prepared, so the fetch starts here; the callbacks
			// remove the progress dialog and show the info dialog with the result.
			final AudioItem audioItem = trackInfoItem;

			if (audioItem != null) {
			
				// live streams get shoutcast metadata
				if (audioItem.type.isLiveStream()) {
					// A live stream whose URI equals lastBadUrl skips the network and gets empty
					// metadata; for example, after a failed lookup of one stream, asking again for
					// that stream shows only title and description.
					boolean newUrl = isNewBadUrl(audioItem.uri);
					
					if (newUrl) {
						String url = audioItem.uri;
						trackInfoItem = audioItem;
						
						// onError records the failed URL, so the next request for it takes the
						// empty-metadata path, and shows a toast; onResult fills the dialog.
						StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
	
							@Override
							public void onError(String failedUrl, int code) {
								// A failed lookup marks the URL as failed for the next request.
								lastBadUrl = failedUrl;
								showToast(getString(R.string.unable_to_get_track_info));
							}

							@Override
							public void onResult(TrackResult result) {
								showTrackInfo(audioItem, result);
							}
						};
						StreamInfoTask infoTask1 = new StreamInfoTask(callback);
						infoTask = infoTask1;
						infoTask1.execute(url);
						// Returning here keeps the progress dialog up until the task reports back.
						return;
					}

					// empty metadata
					showTrackInfo(audioItem, TrackResult.empty());
					return;
				}

				trackInfoItem = audioItem;

				// Non-stream items use a TrackInfoListener; a null info falls back to
				// showTrackInfo with no result, which shows title and description only.
				TrackInfoListener callback = new TrackInfoListener() {
	
					@Override
					public void onTrackInfo(final TrackInfo info) {
						if (info == null) {
							showTrackInfo(audioItem, null);
							return;
						}

						// The task and pending item are cleared before the UI work is posted; the
						// posted runnable then replaces the progress dialog with the filled info
						// dialog.
						infoTask = null;
						trackInfoItem = null;

						handler.post(new Runnable() {
	
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
	
								trackInfoTitle = info.title;
								trackInfoAlbum = info.album;
								trackInfoArtist = info.artist;
								trackInfoYear = info.year;
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;
	
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				};

				// local metadata from an asset
				if (audioItem.isAsset()) {
					// Asset items read metadata from the packaged file, prefixed with the playlist
					// folder when the folder is non-empty, for example folder "music" and "a.mp3"
					// give "music/a.mp3".
					AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;
					
					try {
						String assetName = audioItem.uri;
						String category = playlist != null ? playlist.folder : null;
						
						if (category != null && !"".equals(category)) {
							assetName = category + "/" + assetName;
						}
						
						AssetFileDescriptor afd = getAssets().openFd(assetName);
						task.execute(afd);
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the pending state is cleared and the
						// dialog shows the title and description alone.
						e.printStackTrace();

						infoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									showTrackInfo(audioItem, null);
								}
							});
						}
						return;
					}
				}

				// Any other item is fetched remotely by its URI.
				RemoteInfoTask task = new RemoteInfoTask(callback);
				infoTask = task;
				task.execute(audioItem.uri);
				return;
						
			}

			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// through the handler.
			if (handler != null) {
				handler.post(new Runnable() {
	
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			
			// OK and cancel both clear showingTrackInfo so the dialog is not restored after
			// recreation.
			return new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					showingTrackInfo = false;
				}})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}}).create();
			
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			
			// Cancelling the progress dialog cancels the running task and forgets the pending
			// item, then removes the managed dialog.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}});
			return progressDialog;
		}
		
		return super.onCreateDialog(id);
	}

	@Override
	public void onDelayedAdLoad(){      
		super.onDelayedAdLoad();
		// finally, load the ad
		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Called when the metadata query has finished; fills in the track info
	 * fields and shows the track info dialog.
	 * 
	 * @param item
	 * @param result
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
        // The task and pending item are cleared immediately on the calling thread; the dialog work
        // is posted to the handler.
        infoTask = null;
        trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// A null result or the object returned by TrackResult.empty(), compared by
					// reference, takes the plain path with only title and description.
					if (result != null && result != TrackResult.empty()) {
						String nl = System.getProperty("line.separator");
						
						// When the stream reports a song, the title shows the item title, a blank
						// line and then the song; for example "Station", blank line, "Song A".
						trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + nl + nl + result.getSongTitle() : item.title;

						// The stream block lists, one per line, online or offline status (online
						// when status is non-zero), current and unique listeners, peak listeners,
						// maximum listeners and bitrate.
						trackInfoShoutcast = "" + getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + 
								nl + getString(R.string.metadata_peak_listeners, result.peakListeners) + 
								nl + getString(R.string.metadata_max_listeners, result.maxListeners) + 
								nl + getString(R.string.metadata_bitrate, result.bitrate);

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Stream metadata has no artist, album or year, so those sections are emptied
					// and hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewBadUrl(item.uri);					
				}
			});
		}
	}
	
	/**
     * Returns whether the given URL differs from the last URL whose metadata
     * request failed.
     * 
     * @param url shoutcast metadata request URL
     * @return true if the url is __not__ the same as last bad URL
     */
    private boolean isNewBadUrl(String url) {
    	// A null URL is never new; with no failure recorded, any non-null URL is new; otherwise
    	// only a URL different from the last failed one is.
    	if (url != null && !url.equals(lastBadUrl)) {
    		return true;
    	}
    	
    	return false;
    }

    /**
     * Returns true if the cache file with the given name exists.
     */
    private boolean cacheFileExists(String fileName) {
        // Checks the service's cache path for the name; a missing service or an empty name counts
        // as no file.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the
     * current track if the service is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; a service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist != null) {
                Playlist.prepare();
                
                // When the service's playlist does not match the activity's playlist field, the
                // new copy is handed over only if it is the same playlist as the service's;
                // otherwise the method returns and the service keeps its own.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    
                    // The service's current index is trusted only if its item is the service's
                    // current item; otherwise the current item is looked up in the new copy, first
                    // as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    
                    // Example: the service is on index 3 and its current item sits at index 5 of
                    // the reloaded list; the lookup yields 5 and the new copy starts there. An
                    // index not valid in the new copy is ignored.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                
                // The playback state is copied even when no index was carried, so the list shows
                // the service's state.
                newPlaylist.playbackState = audioService.getState();
            }
            
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns true if the audio service is playing the playlist loaded in this
     * activity.
     * @return
     */
	private boolean isPlayingPlaylist() {
		// True only with a service and a playlist that isSamePlaylist accepts as the service's;
		// the UI receivers use it to ignore other playlists.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
        // Before API 23 (Marshmallow) there is no per-app write-settings permission, so writing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }
	
	/**
	 * Returns false if telephony is confirmed unavailable.
	 * @return
	 */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        if (telephonyManager == null) {
            return true;
        } 
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Indicates whether external storage is available.
     */
    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or absent storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private void updatePlayControls(boolean playing) {
    	// The pause button shows only when playing and the service plays this playlist; in every
    	// other case the play button shows.
    	boolean playingPlaylist = playing && isPlayingPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
	
    /**
     * Returns the human-friendly String version of the given ringtone type
     * constant.
     * 
     * @param type
     * @return
     */
    private String getRingtoneTypeName(int type) {
		int nameResId;
		
		// Only the three RingtoneManager types used by the context menu are accepted; any other
		// throws IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
		
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
    	
		return getString(nameResId);
	}
    
    /**
     * Sets the given track as a ringtone.
     * 
     * @param trackIndex zero-based index of track to set
     * @param type ringtone type
     */
    private void setAsRingtone(int trackIndex, int type) {
        // Checks run in order: mounted storage, a loaded playlist, a valid index, a non-stream
        // item, and telephony for the ringtone type only; each failure shows a toast.
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
        	
        	if (playlist != null)
        	{
	        	if (playlist.isValidIndex(trackIndex)) {
	        		audioItem = playlist.getItem(trackIndex);
	        	}
	
	        	if (audioItem != null) {
	        		if (audioItem.type.isLiveStream()) {
	            		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
	                            Toast.LENGTH_LONG).show();
	            		return;
	            	}
	        		
	        		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
	        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            		return;
	        		}
	        		
	        		// The actual write is done by SetRingtoneService, which gets the item, the
	        		// playlist folder and the ringtone type.
	        		Intent intent = new Intent(this, SetRingtoneService.class);
	        		intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", audioItem);
	        		intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        		intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", type);
	        		startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
        	} 
        	else 
        	{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
		}
        else 
        {
        		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
	}
    
    /**
     * Starts the refresh action bar spinner, or remembers to start it once the
     * menu item exists.
     */
    private void startRefreshSpinner() {
        // With the refresh item present the spinner starts now; otherwise the flag makes
        // onCreateOptionsMenu start it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh action bar spinner if it started.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        // Clearing the flag keeps a later menu creation from starting a spinner for finished work.
        startProgressWhenReady = false;
    }
    
    private void expandPlaylist() {
    	
		// Kick off the expansion; this activity receives the result as a
		// broadcast.
		Intent activityIntent = new Intent(
				"com.ixlevan.usaiowa.Radio100539.PlaylistManager.action.EXPAND", 
	            null,
	            getApplicationContext(), 
	            Radio100539_PlaylistManager.class
	            );
            	            	
	    // The expander carries only the id and modes; the resource arrays with files, titles,
	    // descriptions and types go to the manager as extras.
	    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    
	    expander.id = "Radio100539/radio_playlist_4";
	
	    expander.source = Playlist.PlaylistSource.AUTOMATIC;
	    expander.shuffleMode = getPlaylistMode();
	    expander.repeatMode = RepeatMode.OFF;
	    expander.ownerClassName = getClass().getName();
	
	    Playlist currentPlaylist = expander.build();
	    
	    // The manager reads this static playlist when it handles the EXPAND intent, so it must be
	    // set before startService.
	    Radio100539_PlaylistManager.setCurrentPlaylist(currentPlaylist);
	    
		activityIntent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio100539_track_files);
		
		activityIntent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio100539_track_titles);
		
		activityIntent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio100539_track_descriptions);
		
		activityIntent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio100539_track_types);
		
		activityIntent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100539_playlist.json");
		
		// Saving after expansion is requested here, which is why the PLAYLIST_EXPANDED handler
		// does not save.
		activityIntent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(activityIntent);

        startRefreshSpinner();
    } 	
    	
	private void setupPlaylistView() {  
	
		// Without a list view nothing is set up and the auto-play flags stay pending.
		if (recyclerView == null) {
		    	return;
		}
	            
        // The adapter is created once; later playlists are swapped into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100539);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
		        
        // Auto-play runs here only when the service is already bound; otherwise the flags wait for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
        	
	    	boolean samePlaylist = playlist.isSamePlaylist(audioService
	    			.getPlaylist());

	    	// The launch track wins over start-on-load; playback starts only when the service is
	    	// stopped, or paused on another playlist.
	    	if (autoPlayTrack >= 0) {
	    		if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
	    			playTrack(autoPlayTrack);
	    		}
	    		
	    		autoPlayTrack = -1;
	    	} else if (startPlayOnLoad) {
	    		if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
	    			playTrack(0);
	    		}
	    	} else {
	    	    // With neither request pending there is nothing to clear.
	    	    return;
	    	}
	    	
	    	// Reached after either auto-play branch, so start-on-load cannot fire again on a later
	    	// playlist result.
	    	startPlayOnLoad = false;
        }
    }   
	
	/**
     * Updates the track title, time text and play controls from the audio
     * service state.
     */
    private void updatePlaybackUi() {
    	// Does nothing unless the service plays this playlist; with no track loaded only the time
    	// is reset.
    	if (audioService != null && isPlayingPlaylist()) {
            // The title is set only when the view reference is null, which is why onStop and
            // playTrack null it to force a refresh.
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
    
                int seekPosition = audioService.getPosition();
                
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                // Pending posts are removed before a new one so only one once-a-second chain runs.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
    	}
    }
    
    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE under their enum names.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", MODE_PRIVATE);
    }


    /**
     * The mode goes to the activity's playlist, the service's playlist (which may be the same
     * object) and preferences, so a later getPlaylistMode or reload sees it.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before the toast is shown.
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through its setter, and the mode is also saved for getSavedRepeatMode
     * when a playlist loads.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        SharedPreferences prefs = getAudioPrefs();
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
	 * Reads the row saved by saveListState from this activity's preferences, defaulting to the
	 * first row.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
	    if (prefs != null) {	    		      
	    	int index = prefs.getInt("listIndex", 0);
	    		      
	        if (layoutManager != null) {          
	        	layoutManager.scrollToPosition(index);
	        }
	    }
	}

	private ShuffleMode getPlaylistMode() {
        ShuffleMode shuffleMode = null;
        
        if (shuffleMode == null) {
            // Precedence: the activity's playlist, then the service, then the saved name, then
            // SEQUENTIAL; a saved name that is not a ShuffleMode constant makes valueOf throw.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                SharedPreferences prefs = getAudioPrefs();
                String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : ShuffleMode.SEQUENTIAL;
            }
        }
    
        return shuffleMode;
    }
	
	/**
	 * The manager decides from the maximum age whether the saved file is used, and reports
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED by broadcast.
	 */
	private void loadPlaylist(final long maxAgeMs) {
		Intent activityIntent = new Intent(
	        	"com.ixlevan.usaiowa.Radio100539.PlaylistManager.action.LOAD", 
	            null, this,
	            Radio100539_PlaylistManager.class);
		
		activityIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100539_playlist.json");
		activityIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
	    startService(activityIntent);
	}
	
	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is fully visible.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
	    	if (prefs != null) {
	    		
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null) {
			    	
	    			editor.putInt("listIndex", index);
					if (playlist != null){
						// The playlist's playback state name and current index are stored next to
						// the scroll position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
	    		}
	        }
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the cache
	 * files and the audio service state.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Runs off the main thread and returns a Boolean telling whether any cache state changed;
		 * the loops check isCancelled on each item so onStop can stop them early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			
			if (playlist != null && audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
				
				if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Only with the same playlist is there a current item; otherwise an empty item
					// is used so no row is treated as current.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							
							if (audioCacheService.hasCacheEntry(url)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								
								// A flagged item loses its flag when caching is disabled or its
								// file is gone; a DOWNLOADED item without the flag gets it if the
								// file exists and falls back to NONE otherwise. For example, a
								// downloaded file deleted outside the app ends as NONE.
								if (cacheItem.cached) {
									if (!(storageAvailable && cacheFileExists(cacheItem.fileName))) {
										audioCacheService.setCacheFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && cacheFileExists(cacheItem.fileName)) {
										audioCacheService.setCacheFlag(url, true);
									} else {
										audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								
								// With auto-download enabled, queued downloadable non-stream items
								// are requested again; a PLAYING or STREAMING mark on any item
								// other than the current one becomes STOPPED.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										audioCacheService.downloadDefault(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									audioCacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (samePlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setCacheStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setCacheStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setCacheStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						
						if (audioItem != null) {
							String url = audioItem.uri;
							
							if (audioCacheService.hasCacheEntry(url)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								
								// Without a service only the cached flag and DOWNLOADED entries
								// are checked, and consistent entries are skipped so changed stays
								// false for them.
								if (cacheItem.cached) {
									if (storageAvailable && cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setCacheFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && cacheFileExists(cacheItem.fileName)) {
										audioCacheService.setCacheFlag(url, true);
									} else {
										audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only when something changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
