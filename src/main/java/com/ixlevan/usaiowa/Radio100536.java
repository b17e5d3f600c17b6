/*
 * Shows a radio station playlist in a list with play, pause and stop controls, and binds to
 * AudioService, which does the playback. The playlist comes straight from resource arrays, or from
 * Radio100536_PlaylistManager, which loads, expands and saves it in the background and reports
 * back through local broadcasts handled by PlaylistManagerReceiver. onStart binds the playback
 * service and registers the receivers; onServiceConnected matches the activity's playlist with the
 * service's and runs any pending auto-play; AudioServiceReceiver keeps the title, time, buttons
 * and list rows in step with the service. The playlist, audioService, the auto-play fields, the
 * pending permission fields and the track info fields are shared across these callbacks, and the
 * track info fields also survive recreation through the saved instance state.
 */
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

import java.io.File;
import java.io.IOException;

/**
 * Activity for one radio playlist; it listens for clicks on the control buttons and for row clicks
 * and row context menus from PlaylistAdapter, and all the playback commands it sends go to
 * AudioService as intents.
 */
public class Radio100536 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Stamped on audioService.playerType and on play intents each time this activity hands the
     * service a playlist or a command.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    private int toolbarColor;
	private String statusText;
	/**
	 * Stays -1 until onCreate fetches the default station id from StationNames; the share actions
	 * pass it to StationNames.getName as the fallback text when no track can be described.
	 */
	int defaultIconRes = -1;
	
    private static boolean enabled = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private LocalBroadcastManager broadcastManager;
	
	// Dialog parameters
	private static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog pass between
	 * them.
	 */
	private static final int PROGRESS_DIALOG_ID = 3;
	
	// Pending permission request parameters
	private int pendingPermissionType = -1;
	/**
	 * Together with pendingPermissionType, holds a ringtone, notification or alarm request (types
	 * 1, 2, 3) while the user is in a permission dialog or the system settings screen; -1 in both
	 * means nothing is pending, and every path that ends a request resets both to -1.
	 */
	private int pendingPermissionTrack = -1;
	
	// Audio playback members
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * The playlist this activity shows; onServiceConnected can swap it for the service's own
	 * instance, after which index and state changes made by the service show up here directly.
	 */
	private Playlist playlist;
	/**
	 * Kept and reused so that a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	private int iconColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * serviceBinding is set before bindService and serviceBound in onServiceConnected; onStop
	 * unbinds when either is true, so a bind that has not yet connected is still released.
	 */
	private boolean serviceBound = false;   // Playback service binding controls
	private boolean cacheBound;
	private boolean serviceBinding = false;
	/**
	 * These three start false and nothing in this class sets them, so onCreateItemContextMenu adds
	 * none of the ringtone, notification or alarm items.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Flipped on each tick of blinkTimer to make the current time blink while playback is paused.
	 */
	private boolean blinkVisible = false;   // Blinking animation value
	private SeekBar seekBar;
	/**
	 * Created with the activity and used to post dialog work from task callbacks back to this
	 * handler's thread.
	 */
	private final Handler handler = new Handler();
    /**
     * Set in onCreate from the default display's rotation.
     */
    private int displayRotation = -1;
	
	// Audio service and receiver references
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	// Playlist refresh action bar data
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
	 * checks it and starts the progress once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only when the
	 * playlist can be expanded from resources.
	 */
	private boolean needRefreshAction;
	
	// Caching data
    private AudioCacheBinder cacheBinding;
    private CacheSyncTask cacheSyncTask;
	
	// Expandable playlist data
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; onServiceConnected or
	 * refreshPlaylistView use it up once and then clear it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	
	// Track info dialog data
    boolean showingTrackInfo;
    /**
     * The track whose info the progress dialog is fetching; it is saved in the instance state so
     * that a recreated activity treats the fetch as still running.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because StreamInfoTask's error callback writes it; isNewHtml compares a stream uri
     * against it so that a stream that just failed is not queried again.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog, saved and restored so that rotation keeps the
	 * description in place.
	 */
	int trackInfoScrollY;
    private View trackInfoView;
	/**
	 * Track index requested by the launching intent's AutoPlayTrack extra; -1 means none, and it
	 * is reset to -1 once it has been acted on.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Connection to AudioService; besides recording the service it settles which playlist both
	 * sides use and runs any auto-play that was waiting for the service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// Connect to the AudioService and hand it the playlist
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();

			// Update blink data
			if ( audioService != null  &&  isPlayingPlaylist()  &&  audioService.getState() == AudioService.PlaybackState.Paused ) {
				if ( blinkTimer != null )
					blinkTimer.start();
			}

			// Update the Service if it is empty or it has a different Playlist than the Activity
			if ( playlist != null  &&  audioService != null ) {
				// A non-empty playlist in the service wins only when it is the same list: the
				// activity then adopts the service's instance. A different list in the service is
				// left alone, so another station keeps playing.
				Playlist playlistCopy = audioService.getPlaylist();
				if ( playlistCopy != null  &&  playlistCopy.size() != 0 ) {
					if ( playlist.isSamePlaylist(playlistCopy) ) {
						playlist = playlistCopy;				// Lock Activity to Playlist that the Service is already playing
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( playlistAdapter != null ) {
							playlistAdapter.setPlaylist(playlistCopy);
						}
					}
				}
				else {
					// The service has no playlist or an empty one, so this activity's list is
					// handed over and auto-play is turned off so the service does not start by
					// itself.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(false);
				}

				// Auto-play specified track, or track zero if not being restored from a rotation.
				// Like refreshPlaylistView, it plays only when the service is stopped, or paused on
				// another list.
				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				// Example: the service is paused on this same list, so canAutoPlay is false and
				// coming back to the screen does not restart from track 0; paused on another
				// station's list, it is true.
				boolean canAutoPlay = audioService.isStopped() || ( audioService.isPaused()  &&  ! samePlaylist );
				// A track from the launching intent takes priority; the return skips the
				// track-zero case below, and both auto-play markers are cleared even when playback
				// could not start.
				if (autoPlayTrack >= 0) {
					if ( canAutoPlay )
						playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if ( autoPlayPending ) {
					if ( canAutoPlay )
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		// Disconnect from the AudioService
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Connection to AudioCacheService; on connect it keeps the service and gives it its current
	 * file name and this activity's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Connect to the AudioCacheService
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile( "audio_cache.dat" );
			audioCacheService.loadIfNotNotFound( "Radio100536_cache.dat" );
		}

		// Disconnect from the AudioCacheService
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};
	
	// Current time blink timer
	private Blinker blinkTimer = new Blinker( new Runnable() {
		@Override
		public final void run() {
			// Runs on each blink tick; it shows or hides the time view according to blinkVisible
			// and then flips the flag.
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE  );
				blinkVisible = !blinkVisible;
			}
		}
	} );
	
	// Progress bar update runner
	private Runnable progressRunner = new Runnable() {
		@Override
		public final void run() {
			// Refreshes the seek bar (when there is one) and the time text from the service
			// position, with -1 shown as 0:00, and reposts itself every 1000 ms only while the
			// service is playing, so the chain ends by itself on pause or stop.
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getPosition();
					if ( position != -1 ) {
						seekBar.setProgress(position);
						setTimeText( TimeFormatter.format(position) );
					}
					else {
						seekBar.setProgress(position);
						setTimeText( "0:00" );
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunner, 1000);
				}
				else {
					int position = audioService.getPosition();
					if ( position != -1 ) {
						setTimeText( TimeFormatter.format(position) );
					}
					else {
						setTimeText( "0:00" );
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunner, 1000);
				}
			}
		}
	};

    /**
     * Shared preferences file that holds the PLAYLIST_MODE and REPEAT_MODE choices read and
     * written by this class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "com.ixlevan.usaiowa.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Takes the shuffle mode from the activity's playlist, then the service, then the saved
     * preference, and falls back to SEQUENTIAL; a saved name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if ( playlistMode == null ) {
            if ( playlist != null )
                playlistMode = playlist.shuffleMode;
            else if ( audioService != null )
                playlistMode = audioService.getShuffleMode();
            else {
                SharedPreferences prefs = getPrefs();
                String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }


    /**
     * Reads the list index from the activity's own preferences (getPreferences, not getPrefs) and
     * scrolls there, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null ) {
            int position = prefs.getInt("listIndex", 0);
            if ( layoutManager != null )
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
     * playback state and current index; commit writes synchronously, so the values are on disk
     * before the method returns.
     */
    private void saveScrollPosition() {
        if ( layoutManager != null ) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( position == RecyclerView.NO_POSITION )
                position = 0;
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if ( prefsEd != null ) {
                    prefsEd.putInt("listIndex", position);
                    if ( playlist != null ) {
                        prefsEd.putString("playerState", playlist.playbackState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }
	
	/**
	 * Null or empty text is ignored; otherwise the single Toast is created once and its text
	 * replaced.
	 */
	private void showToast(String s) {
		if ( s != null  &&  s.length() > 0 ) {
			if ( toast == null )
				toast = Toast.makeText(this, "" , Toast.LENGTH_SHORT);
			if ( toast != null ) {
				toast.setText(s);
				toast.show();
			}
		}
	}

    /**
     * A color of 0xFFFFFFFF (which is also the int -1 that onCreate passes) means none was given,
     * so the toolbar theme's primary color is used; if the theme attribute is missing, iconColor
     * keeps its earlier value. The accent color starts as the icon color and is then taken from
     * the toolbar theme, and the play, pause and stop icons and both text views are tinted with
     * iconColor.
     */
    private void applyThemeColor(int color) {
	    if ( color == 0xFFFFFFFF ) {
	        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme );
	        if ( toolbarTheme != 0 ) {
	            Context toolbarStyle = ThemeUtils.getThemedContext(this, toolbarTheme);
	            color = ThemeUtils.getPrimaryColor(toolbarStyle);
	            iconColor = color;
            }
        }
	    else {
		    iconColor = color;
	    }
	    // Default accent color if not set is same as icon color
	    accentColor = iconColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 ) {
            Context toolbarStyle = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getAccentColor(toolbarStyle, iconColor);
        }

        ImageView playV = (ImageView)findViewById(R.id.play);
        if ( playV != null )
            playV.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseV = (ImageView)findViewById(R.id.pause);
        if ( pauseV != null )
            pauseV.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

	    TextView titleV = (TextView)findViewById(R.id.track_title);
	    if ( titleV != null )
	        titleV.setTextColor(iconColor);

	    TextView timeV = (TextView)findViewById(R.id.time_current);
	    if ( timeV != null )
	        timeV.setTextColor(iconColor);

	    ImageView stopV = (ImageView)findViewById(R.id.stop);
	    if ( stopV != null )
	        stopV.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

	/**
	 * True only for a non-null value that differs from lastBadHtml; example: a stream uri that
	 * failed with code -1 earlier gives false, and onPrepareDialog then shows the info without
	 * querying the stream.
	 */
	private boolean isNewHtml(String html) {
        return (html != null) && ! html.equals(lastBadHtml);
    }
	
	/**
	 * Looks the time view up only on first use or after onStop cleared the references.
	 */
	private void setTimeText(String timeText) {
		if ( currentTimeView == null )
			currentTimeView = (TextView)findViewById( R.id.time_current );
		if ( currentTimeView != null )
			currentTimeView.setText(timeText);
	}
	
	/**
	 * The pause button shows only when forcePause is true and the service is playing this
	 * activity's list; example: the service is playing another station's list, so the play button
	 * stays visible even while forcePause is true.
	 */
	private void updatePlayPauseButtons(boolean forcePause) {
		boolean pause = forcePause  &&  isPlayingPlaylist();
		if ( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);
		if ( playButton != null )
			playButton.setVisibility( pause ? View.GONE : View.VISIBLE );
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if ( pauseButton != null )
			pauseButton.setVisibility( pause ? View.VISIBLE : View.GONE );
	}
	
	/**
	 * Moves the playlist cursor, then hands the playlist to the service and starts it with the
	 * track index; nothing reaches the service when the adapter, the track or the service is
	 * missing.
	 */
	private void playTrackAt(int trackIndex) {
		if ( playlist != null )
			playlist.setCurrentIndex(trackIndex);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter != null)? (AudioItem)adapter.getItem(trackIndex) : null;
		if ( track != null  &&  audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Clearing the cached title view makes updateNowPlayingUi fetch the now-playing text
			// again, because it only sets the title when this reference is null.
			trackTitleView = null;
			// Without a connection, binding with the same play intent leads to onServiceConnected,
			// which refreshes the UI; when already connected the UI is refreshed right away.
			if ( ! serviceBound ) {
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}
	
	/**
	 * Does nothing unless the service is playing this activity's list; it sets the title only when
	 * the cached title view is null, shows the position, and restarts the progress chain after
	 * removing any pending run, so only one chain posts at a time.
	 */
	private void updateNowPlayingUi() {
		if ( audioService == null  ||  ! isPlayingPlaylist() )
			return;
		
		if ( audioService.hasTrack() ) {
			if ( trackTitleView == null )
				setTrackTitle( audioService.getNowPlayingText() );
			
			String timeStr = "0:00";
			int position = audioService.getPosition();
			if ( position != -1 ) {
				timeStr = TimeFormatter.format(position);
			}
			setTimeText(timeStr);
			if ( audioService.isPlaying()  &&  currentTimeView != null ) {
				currentTimeView.removeCallbacks(progressRunner);
				currentTimeView.postDelayed(progressRunner, 1000);
			}
		}
		else {
			setTimeText("0:00");
		}
		updatePlayPauseButtons( audioService.isPlaying() );
	}
	
	private void setTrackTitle(String title) {
		// statusText is kept for the instance state and for the comparisons with the no_track
		// string made when playback stops.
		statusText = title;
		if ( trackTitleView == null )
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if ( trackTitleView != null )
			trackTitleView.setText(title);
	}
	
	// Builds "title (album, artist, year) path" and wraps it in the "listening to" text
	private String describeTrack( AudioItem track ) {
		// Example: title "Song", artist "B", year "1999", no album gives "Song (B, 1999)". Only a
		// year gives "Song (1999)". With no title, only the path is used. A null track, or one
		// with neither title nor path, yields an empty string.
		String displayTitle = "";
		if ( track != null ) {
			String trackTitle = track.title;
			if ( trackTitle != null  &&  trackTitle.length() > 0 ) {
				String trackAlbum = track.album;
				String trackArtist = track.artist;
				String trackYear = track.year;
				boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
				boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
				if ( hasAlbum || hasArtist || hasYear ) {
					String details = trackTitle + " (";
					if ( hasAlbum ) {
						details += trackAlbum;
						if ( hasArtist )
							details += ", " + trackArtist;
						if ( hasYear )
							details += ", " + trackYear;
					}
					else if ( ! hasArtist ) {
						if ( hasYear )
							details += trackYear;
					}
					else {
						details += trackArtist;
						if ( hasYear )
							details += ", " + trackYear;
					}
					trackTitle = details + ")";
				}
				// Remote tracks also show their uri after a space, so shared text carries the
				// stream address.
				if ( track.isRemote() )
					displayTitle = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + track.uri;
				else
					displayTitle = trackTitle;
			}
			else {
				// No track title
				String path = track.uri;
				if ( path != null && path.length() > 0 ) {
					displayTitle = track.uri;
				}
			}
		}
		// An empty description stays empty instead of being wrapped, which lets callers fall back
		// to the station name.
		return displayTitle.length() > 0 ? getString(R.string.listening_to, displayTitle ) : "";
	}
	
	/**
	 * Records the request, then asks the user; OK opens the system screen for changing settings
	 * for this package with request code 50, and onActivityResult checks again whether writing
	 * settings is allowed. Cancel, the negative button or dismissing the dialog clears the pending
	 * request.
	 */
	private void requestWriteSettings( int type, int trackIndex ) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		
		String prompt = getString( R.string.write_settings_permission_request );
		showConfirmDialog( prompt,
                new DialogInterface.OnClickListener() {
					@Override
                    public final void onClick(DialogInterface dialog, int which) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                                startActivityForResult(intent, 50 );
								break;
                            }
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
            );
	}
	
	/**
	 * Needs permission to write external storage before a sound can be set; it shows the rationale
	 * dialog when the platform asks for one, and otherwise requests directly. The request type
	 * doubles as the permission request code, which onRequestPermissionsResult maps back to a
	 * sound type.
	 */
	private void handleSoundRequest( int type, int trackIndex ) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				String prompt = getString( R.string.file_save_permission_request );
				showConfirmDialog( prompt,
                        new DialogInterface.OnClickListener() {
							@Override
                            public final void onClick(DialogInterface dialog, int which) {
								switch ( which ) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses pendingPermissionType as the request code, which
										// still holds the same type that was passed in.
										ActivityCompat.requestPermissions( Radio100536.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType );
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
									    break;
                                    }
								}
							}
                        },
                        new DialogInterface.OnCancelListener() {
							@Override
                            public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
                        }
                );
			}
			else {
				ActivityCompat.requestPermissions( this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
			}
		}
		else {
			// Request types 1, 2, 3 map to sound types ringtone (1), notification (2), alarm (4)
            switch ( type ) {
				// Request type 3 becomes sound type 4, the only value getSoundTypeName accepts for
				// alarms.
				case 1:
                    setAsSound( trackIndex, 1 );
					break;
				case 2:
                    setAsSound( trackIndex, 2 );
					break;
				case 3:
                    setAsSound( trackIndex, 4 );
					break;
				default:
					break;
			}

			// The request is finished here, so the pending fields are cleared right after the
			// sound is sent.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	private boolean canWriteSettings() {
		// Before Android M no runtime check exists, so the answer is always true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	private boolean hasPhoneService() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
		// false, which blocks ringtones on devices without a phone.
		return telManager == null  ||  (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }
	
	/**
	 * With a refresh menu item, its action view is expanded right away; without one, the flag asks
	 * onCreateOptionsMenu to do it later.
	 */
	private void startRefreshProgress() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears the deferred flag too, so a menu built later will not show stale progress.
	 */
	private void stopRefreshProgress() {
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
	
	/**
	 * The playlist goes to the manager through the static setLoadedPlaylist rather than in the
	 * intent, so it must be set before startService; the manager writes it to the named JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent( "com.ixlevan.usaiowa.Radio100536.PlaylistManager.action.SAVE", null, this, Radio100536_PlaylistManager.class );
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100536_playlist.json");
		
		// Hand the Playlist to the manager for saving
        Radio100536_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}
	
	/**
	 * Builds an empty playlist that carries only the id, modes and owner class, and asks the
	 * manager to fill it from the four resource arrays and save it afterwards; the refresh
	 * progress stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent( "com.ixlevan.usaiowa.Radio100536.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100536_PlaylistManager.class );

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio100536/radio_playlist_1";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		// The repeat mode set here is replaced by the saved repeat mode when
		// PlaylistManagerReceiver takes the expanded list.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// Counts and arrays will be expanded from the resources
		Radio100536_PlaylistManager.setLoadedPlaylist(expander.build());
		
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100536_track_files );
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100536_track_titles );
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100536_track_descriptions );
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100536_track_types );
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100536_playlist.json");
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService(intent);
		startRefreshProgress();
	}
	
	/**
	 * Creates the adapter the first time and only swaps its playlist after that, then restores the
	 * scroll position. Auto-play follows the same rule as onServiceConnected; while no service is
	 * connected the pending markers are left for onServiceConnected to handle.
	 */
	private void refreshPlaylistView() {
		if ( recyclerView == null ) {
			return;
        }
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100536 ));
		}
		else {
	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		
		if ( playlist != null  &&  audioService != null ) {
			// A requested track wins over track zero; after either branch control falls through
			// and clears autoPlayPending, while the else return keeps the markers when nothing was
			// pending.
			if ( autoPlayTrack >= 0 ) {
				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) ) {
					playTrackAt( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else
			if ( autoPlayPending ) {
				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() ||
					 ( audioService.isPaused()  &&  ! samePlaylist ) ) {
					playTrackAt(0);
				}
			}
			else
				return;
			autoPlayPending = false;
		}
	}
	
	/**
	 * Asks the manager for the saved playlist file, passing the age limit; a PLAYLIST_NOT_LOADED
	 * reply makes the receiver expand the list from resources.
	 */
	private void loadPlaylist( long maxAgeInMilliseconds ) {
		Intent intent = new Intent( "com.ixlevan.usaiowa.Radio100536.PlaylistManager.action.LOAD", null, this, Radio100536_PlaylistManager.class );
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100536_playlist.json");
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}
	
	/**
	 * Sets the mode on both the activity's list and the service's list (which may be the same
	 * object) and saves its name; a null mode would throw on name().
	 */
	private void setShuffleMode( Playlist.ShuffleMode playlistMode, String toastText ) {
		if ( playlist != null )
			playlist.shuffleMode = playlistMode;
		Playlist serviceList = (audioService != null)? audioService.getPlaylist() : null;
		if ( serviceList != null )
			serviceList.shuffleMode = playlistMode;
		
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor ed = prefs.edit();
            if ( ed != null ) {
				ed.putString("PLAYLIST_MODE", playlistMode.name() );
				ed.commit();
            }
        }

		if ( toastText != null  &&  toastText.length() > 0 )
			showToast(toastText);
	}
	
	/**
	 * The service gets the repeat mode through its setter while the activity's list is written
	 * directly; the name is saved for getSavedRepeatMode to read when a list is loaded.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastText ) {
		if ( audioService != null )
			audioService.setRepeatMode( repeatMode );
		if ( playlist != null )
			playlist.repeatMode = repeatMode;
		
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor ed = prefs.edit();
            if ( ed != null ) {
				ed.putString("REPEAT_MODE", repeatMode.name() );
				ed.commit();
            }
        }

		if ( toastText != null  &&  toastText.length() > 0 )
			showToast(toastText);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; tapping
	 * outside reaches the cancel listener.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener ) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener )
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
    /**
     * Can be called from a task callback, so the dialog work is posted to the handler; the task
     * and pending track are cleared first so that a saved state no longer counts as fetching.
     */
    void showTrackInfo( final AudioItem track, final TrackResult metadata ) {
	    trackInfoTask = null;
	    pendingTrack = null;

		if ( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public final void run() {
					removeDialog(PROGRESS_DIALOG_ID);
					// TrackResult.empty() is compared by identity and treated as having no
					// metadata.
					if ( metadata != null && metadata != TrackResult.empty() ) {
						String nl = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? track.title + nl + nl + metadata.getSongTitle() : track.title;
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners )
                                + nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, metadata.maxListeners )
                                + nl + getString(R.string.metadata_bitrate, metadata.bitrate );
					}
					else {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(track.uri);
                }
            });
        }
    }

	// Point the service at this playlist, keeping the service's current track selected
	private void syncServicePlaylist( Playlist newPlaylist ) {
		if ( audioService != null  &&  newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.prepare();
				// matches compares against the playlist field, which callers have already set to
				// newPlaylist; when it does not match, the index is worked out again below.
				if ( ! servicePlaylist.matches( (Object) playlist ) ) {
					if ( ! servicePlaylist.isSamePlaylist(newPlaylist) )
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item the service is
					// playing; otherwise that item is looked up in newPlaylist by identity, then
					// by uri. Example: the service plays the uri stored at row 5 of the new list,
					// so row 5 becomes current.
					if ( index == -1  ||  ! AudioItem.areSame( servicePlaylist.getItem(index), audioService.getCurrentItem() ) ) {
						AudioItem current = audioService.getCurrentItem();
						if ( current != null ) {
							index = newPlaylist.indexOf(current);
							if ( index == -1 )
								index = newPlaylist.indexOfUri(current.uri);
						}
						else {
							index = -1;
						}
					}
					if ( newPlaylist.isValidIndex(index) )
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	/**
	 * False when the cache service is not connected or the name is empty; otherwise the file is
	 * checked at the path the cache service builds from the name.
	 */
	private boolean cachedFileExists( String cachePath ) {
		return audioCacheService != null  &&  cachePath != null  &&  cachePath.length() > 0
				&&  new File( audioCacheService.getCachedPath(cachePath) ).exists();
	}
	
	private static String getEventName() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		// Handle Ringtone/Notification Sound Success/Error
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			}
			else if ( "com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Every broadcast is ignored while the service is playing another list, so this screen
	 * reflects only its own playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {	// Handle STATE_CHANGED and others
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( ! isPlayingPlaylist() )
				return;
			if ( "com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action) ) {
				String stateName = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0 );
				// The state arrives as an enum name; a missing or unknown name makes valueOf
				// throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch ( state ) {
					// A new track is starting: refresh the title, show pause, stop blinking with
					// the time visible, and reset the bar and time to zero.
					case Preparing:
						if ( audioService != null )
							setTrackTitle( audioService.getNowPlayingText() );
						updatePlayPauseButtons(true);
						if ( blinkTimer != null && currentTimeView != null ) {
							blinkTimer.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
						if ( seekBar != null )
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if ( blinkTimer != null  &&  currentTimeView != null ) {
							blinkTimer.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
						break;
					// Paused shows the play button and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						if ( blinkTimer != null )
							blinkTimer.start();
						break;
					// The seek bar may have been cleared in onStop, so it is looked up again
					// before being reset.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ( blinkTimer != null  &&  currentTimeView != null ) {
							blinkTimer.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
						// If not "No track", then clear track title
						if ( statusText != null  &&  ! statusText.equals(getString(R.string.no_track)) )
							setTrackTitle("");
						break;
					default:
						break;
				}
				// Rows show playback state, so the whole list is redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
				if ( "com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action) ) {
					if ( seekBar != null ) {
						int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
						seekBar.setProgress( position );
						setTimeText( TimeFormatter.format(position) );
					}
					else {
						int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
						setTimeText( TimeFormatter.format(position) );
					}
				}
				else if ( "com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
					String text = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string; a real text is dropped while the
					// service is stopped unless the title already reads no_track.
					if ( text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else {
						// Stopped with a title other than "No track" clears the title
						if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
							if ( statusText != null  &&  ! statusText.equals(getString(R.string.no_track)) )
								text = "";
						}
					}
					setTrackTitle(text);
				}
				else if ( "com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action) ) {
				}
				else if ( "com.ixlevan.usaiowa.broadcast.ERROR".equals(action) ) {
					// The error text replaces the track title; a missing message leaves the title
					// as it was.
					String message = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
					if ( message != null )
						setTrackTitle(message);
				}
		}
	}
    
    /**
     * Handles the manager's replies: a loaded or expanded list replaces the activity's list, and a
     * failed load triggers expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {	// Handle PLAYLIST_LOADED and others
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.ixlevan.usaiowa.Radio100536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Hand the loaded playlist to the service only if it has none or the same list
				boolean attachToService = ! ( audioService == null || (audioService.getPlaylist() != null  &&  ! audioService.getPlaylist().isSamePlaylist(playlist) ) );
				Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPrefs());
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio100536_PlaylistManager.getLoadedPlaylist();

				if ( loadedPlaylist != null ) {
					// A loaded list always starts with the saved repeat mode and the activity's
					// playlist mode, whatever was stored in the file.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);

					// Refresh playlist UI
					refreshPlaylistView();
					// Saves at once so the file holds the repeat and shuffle modes just applied.
					savePlaylist();
					if ( attachToService ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					// The blink check below restarts the blinking time if the service is paused on
					// this list.
					updateNowPlayingUi();

					// Update blink data
					if ( audioService != null  &&  isPlayingPlaylist()  &&  audioService.getState() == AudioService.PlaybackState.Paused ) {
						if ( blinkTimer != null )
							blinkTimer.start();
					}
				}
			}
			else if ( "com.ixlevan.usaiowa.Radio100536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No saved list could be used, so the list is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ( "com.ixlevan.usaiowa.Radio100536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean attachToService = ! ( audioService == null || (audioService.getPlaylist() != null  &&  ! audioService.getPlaylist().isSamePlaylist(playlist) ) );
				Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPrefs());
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio100536_PlaylistManager.getLoadedPlaylist();

				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);

					// Refresh playlist UI
					refreshPlaylistView();
					if ( attachToService ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}
				// The progress ends whether or not a list came back.
				stopRefreshProgress();
			}
			else if ( "com.ixlevan.usaiowa.Radio100536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			}
			else
			if ( "com.ixlevan.usaiowa.Radio100536.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// The status is sent as an enum name; only ERROR_EXPANDING ends the refresh
				// progress, and other statuses change nothing here.
				String statusStr = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
				if ( statusStr != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch ( status ) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
        }
    }

    /**
     * Background check that brings the cache service's entries in line with the playlist and the
     * files on disk; the activity field must be set before execute, and the Boolean result says
     * whether any entry changed, so onPostExecute knows to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Gives the background work access to the activity's playlist and services.
         */
        Radio100536 activity;

        @Override
        protected final Object doInBackground( Object[] params ) {
            boolean refresh = false;
            // Synchronize source playlist with cached items
            if ( activity.playlist != null  &&  activity.audioCacheService != null ) {
                // Both cache settings are read once per run; with caching disabled every cached
                // flag is cleared, because a valid download needs keepCached.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if ( activity.audioService != null ) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // isCurrent matters only when samePlaylist is true, so the placeholder for
                    // another list never marks any row current.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    refresh = false;
                    // The loop checks for cancellation on each row, so onStop's cancel ends the
                    // work at the next track.
                    for ( int index = 0; index < playlistSize && ( ! isCancelled()); ++index ) {
                        AudioItem currentTrack = activity.playlist.getItem(index);
                        if ( currentTrack != null ) {
                            String path = currentTrack.uri;
                            boolean isCurrent = currentTrack.isSameAs(current);
                            if ( activity.audioCacheService.hasCacheEntry(path) ) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // An entry marked cached loses the flag when its file is gone or
                                // caching is off.
                                if ( cacheItem.cached ) {
                                    boolean validDownload = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if ( ! validDownload ) {
                                        activity.audioCacheService.setCacheFlag(path, false);
                                        refresh = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean validDownload = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if ( validDownload )
                                        activity.audioCacheService.setCacheFlag(path, true);
                                    else
                                        activity.audioCacheService.setCacheStatus(path, CacheItem.CacheState.NONE);
                                    refresh = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on,
                                // and never for live streams or tracks that cannot be downloaded.
                                if ( autoDownload && cacheStatus == CacheItem.CacheState.QUEUED ) {
                                    if ( currentTrack.isDownloadable() && ! currentTrack.type.isLiveStream() )
                                        activity.audioCacheService.downloadDefault(currentTrack.uri);
                                }
                                else if ( cacheStatus == CacheItem.CacheState.PLAYING  ||  cacheStatus == CacheItem.CacheState.STREAMING ) {
                                    if ( (! samePlaylist) || ! isCurrent ) {
                                        activity.audioCacheService.setCacheStatus(path, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // Update cache entry to current playing status
                            if ( samePlaylist && isCurrent ) {
                                if ( activity.audioService.isPlaying() ) {
                                    activity.audioCacheService.setCacheStatus(path, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
                                    refresh = true;
                                }
                                else if ( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setCacheStatus(path, CacheItem.CacheState.PAUSED );
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Check Playlist against cache if audio service is not running
                    int playlistSize = activity.playlist.size();
                    refresh = false;
                    for (int index = 0; index < playlistSize && (!isCancelled()); ++index) {
                        AudioItem currentTrack = activity.playlist.getItem(index);
                        if (currentTrack != null) {
                            String path = currentTrack.uri;
                            if (activity.audioCacheService.hasCacheEntry(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if ( cacheItem.cached ) {
                                    boolean validDownload = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if ( ! validDownload ) {
                                        activity.audioCacheService.setCacheFlag(path, false);
                                        refresh = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean validDownload = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if ( validDownload ) {
                                        activity.audioCacheService.setCacheFlag(path, true);
                                        refresh = true;
                                    }
                                    else {
                                        activity.audioCacheService.setCacheStatus(path, CacheItem.CacheState.NONE);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null ) {
                AudioCacheService service = activity.audioCacheService;
            }
            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( Object ret ) {
            // Nothing is redrawn after cancellation or when no entry changed.
            Boolean success = (Boolean)ret;
            if ( isCancelled() || ! success )
                ;
            else if ( activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }
	
	/**
	 * True only when a service is connected and its playlist is the same list as this activity's;
	 * most UI updates depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null  &&  playlist.isSamePlaylist( audioService.getPlaylist() );
	}
	
	/**
	 * Only 1, 2 and 4 are valid sound types; anything else throws IllegalArgumentException.
	 */
	private String getSoundTypeName( int soundType ) {
		int msgID;
		switch ( soundType ) {
			case 1:
				msgID = R.string.ringtone;
				break;
			case 2:
				msgID = R.string.notification_sound;
				break;
			case 4:
				msgID = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(msgID);
	}
	
	/**
	 * Checks in order that storage is mounted, the playlist exists, the index is valid, the track
	 * is not a live stream, and (for ringtones only) that the device has phone service; each
	 * failure shows a long toast and returns. Otherwise the track, the playlist folder and the
	 * sound type go to SetRingtoneService.
	 */
	private void setAsSound( int trackIndex, int soundType ) {
		if ( ! isStorageMounted() ) {
			Toast.makeText( Radio100536.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType) ), Toast.LENGTH_LONG).show();
			return;
		}
		if ( playlist == null ) {
			Toast.makeText( Radio100536.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if ( track == null ) {
			Toast.makeText( Radio100536.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if ( track.type.isLiveStream() ) {
			Toast.makeText( Radio100536.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType) ), Toast.LENGTH_LONG).show();
			return;
		}
		if ( ! hasPhoneService() ) {
			if ( soundType == 1 ) {
				Toast.makeText( Radio100536.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		}
		Intent intent = new Intent( Radio100536.this, SetRingtoneService.class);
		intent.putExtra( "com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", track );
		intent.putExtra( "com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
		intent.putExtra( "com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", soundType );
		startService(intent);
	}
	
	/**
	 * Request code 50 comes from requestWriteSettings; the result code is ignored and the
	 * permission is checked again, and if it is now allowed, the pending request goes on to the
	 * storage permission step.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == 50 ) {
			if ( canWriteSettings() ) {
				if (pendingPermissionType != -1  &&  pendingPermissionTrack != -1)
					handleSoundRequest(pendingPermissionType, pendingPermissionTrack);
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }   // onBackPressed()

    /**
     * Dispatches on the view id; play, pause and stop go to the service, while previous and next
     * go to the service only when it plays this list and otherwise just move the playlist cursor
     * and redraw the rows.
     */
    @Override
    public void onClick(View view) {
		if ( view == null )
			return;
		int id = view.getId();
		
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				// Set the current playlist into the audioService playlist and send the play intent
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;
				Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				// The current index of the activity's list decides where playback starts, or 0
				// when there is no list.
				int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", startIndex);
				playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO );
				startService(playIntent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
			if ( id == R.id.pause ) { 				
				if ( audioService != null ) {
					Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService(pauseIntent);
				}
			}
			else
				if ( id == R.id.stop ) { 				
					if ( audioService != null ) {
						Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService(stopIntent);
					}
				}
				else
					if ( id == R.id.prev ) {
						if ( isPlayingPlaylist() ) {
							Intent prevIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
							startService(prevIntent);
						} else {
							if ( playlist != null ) {
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if ( adapter != null )
									adapter.notifyDataSetChanged();
							} else {
                                Toast.makeText(Radio100536.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					}
					else
						if ( id == R.id.next ) {
							if ( isPlayingPlaylist() ) {
								Intent nextIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
								startService(nextIntent);
							} else {
								if ( playlist != null ) {
									playlist.advance( Playlist.AdvanceReason.MANUAL );
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if ( adapter != null )
										adapter.notifyDataSetChanged();
								} else {
                                    Toast.makeText(Radio100536.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
							if ( id == R.id.indicator_shuffle ) { // Toggle shuffle, and show feedback
                                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast
                                // naming the new state.
                                if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
								else
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
							}
							else
								if ( id == R.id.indicator_repeat ) { // Click to cycle through repeat modes, and show feedback
									// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
									// back to OFF; with no playlist it is treated as OFF.
									Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
									switch ( repeatMode ) {
										case OFF :
											setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
											break;
										case ONE_TRACK :
											setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
											break;
										case ALL_TRACKS :
											setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
											break;
                                        default:
                                            break;
									}
								}
    }   // onClick()

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// Local broadcasts reach the receivers registered in onStart through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100536_activity_title);
		
		// Expand and initialize ViewStub
		ViewStub contentView = (ViewStub) findViewById(R.id.music_controls);
		if ( contentView != null ) {
			contentView.setLayoutResource( R.layout.radio_controls );
			contentView.setInflatedId(-1);
			View v = contentView.inflate();
			if ( v == null )
				contentView.setVisibility(View.GONE);
		}
		
		// Buttons are looked up once and this activity receives their clicks.
		if ( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);
		if ( playButton != null )
			playButton.setOnClickListener(this);
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);
		if ( stopButton == null )
			stopButton = (ImageButton)findViewById(R.id.stop);
		if ( stopButton != null )
			stopButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
			
		if ( defaultIconRes == -1 )
			defaultIconRes = StationNames.getDefaultStationId(this);
		// Restore track info
		boolean gettingInfo = false;	// Track info is showing or being retrieved
		// Restores the track info state; a saved pendingTrack means a fetch was running, so
		// gettingInfo becomes true even when no dialog was showing.
		if ( savedInstanceState != null ) {
			gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingTrack != null )
				gettingInfo = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Prevent playback from starting automatically (track resumed from Notification)
		boolean fromNotification = false;
		Intent intent = getIntent();
		if ( intent != null ) {
			// -1 means no track was requested. A recreated activity does not take the track again.
			if ( savedInstanceState == null )
				autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Auto-play waits for the service only on a first launch that did not come from the
		// notification.
		if ( savedInstanceState == null  &&  ! fromNotification )
			autoPlayPending = true;
		
		// When the manager is already loading or expanding, no new request is sent and the list
		// arrives through the receiver; expandability is worked out only on a first launch, since
		// a restored state carries it.
		if ( Radio100536_PlaylistManager.isLoadingOrExpanding(this) ) {
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Radio100536_track_types, R.array.Radio100536_track_files );
                needRefreshAction = playlistExpandable;
			}
			if ( Radio100536_PlaylistManager.isExpanding(this) )
				startRefreshProgress();
		}
		else {
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio100536_track_types, R.array.Radio100536_track_files );
			if ( playlistExpandable ) {
				// 86400000 ms is 24 hours; 0 is passed instead while track info is showing or
				// being fetched.
				long maxAgeMillisecs = gettingInfo ? 0L : 86400000L;
				needRefreshAction = true;
				loadPlaylist( maxAgeMillisecs );
			}
			else {
				// A list that cannot be expanded is built at once from the resource arrays and
				// shown without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio100536/radio_playlist_1";
				Playlist.PlaylistExpander resourceExpander = expander.withResources( this, R.array.Radio100536_track_files, R.array.Radio100536_track_titles,
								R.array.Radio100536_track_descriptions, R.array.Radio100536_track_types );
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		
		// Volume keys control the music stream
		setVolumeControlStream( android.media.AudioManager.STREAM_MUSIC );
		
		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the starting display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }
        // -1 equals 0xFFFFFFFF, so the icons start with the toolbar theme's primary color.
        applyThemeColor(-1);
	}
	
	/**
	 * Builds each managed dialog once; onPrepareDialog fills it in each time it is shown, and
	 * removeDialog forces the next showDialog to build it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch ( id ) {
			// The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
			// can reach its fields and scroll position; OK or cancel clear showingTrackInfo.
			case TRACK_INFO_DIALOG_ID: {
				trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null );

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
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
				break;
			}
			case PROGRESS_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and forgets the pending
				// track so it is not restarted.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// Share button
		if ( shareMenuShown ) {
			// shareMenuShown is true from the start and never changes here, so the share action is
			// always shown with its icon.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if ( shareMenuItem != null ) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareMenuItem != null ) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable playlists; once it is found, progress that
		// was requested earlier is started.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			// Remove the menu item if the Playlist will not be expanding
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}   // onCreateOptionsMenu()
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// onSaveInstanceState has already run before onDestroy, so clearing the pending track here
		// does not remove it from the saved state.
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}   // onDestroy()

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false;

        int id = item.getItemId();
		// Shuffle choices leave handled false, so the superclass also receives those items.
		if ( id == R.id.goto_current_track ) {
			Toast.makeText(Radio100536.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else
			if ( id == R.id.shuffle_mode_off ) {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			else
				if ( id == R.id.shuffle_mode_on ) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				}
				else
			if ( id == R.id.repeat_mode_off ) {
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			else
				if ( id == R.id.repeat_mode_all ) {
					if ( playlist != null ) {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						handled = true;
					}
				}
				else
					if ( id == R.id.repeat_mode_single ) {
						if ( playlist != null ) {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
							handled = true;
						}
					}
					else
						if ( id == R.id.refresh ) {
							// The scroll position is saved before expansion replaces the list, and
							// refreshPlaylistView restores it afterwards.
							saveScrollPosition();
							expandPlaylist();

							getEventName();
							getActivityTitleForAnalytics();
                            handled = true;
						}
						else
                if ( id == R.id.stop ) {
                    if ( audioService != null ) {
                        Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService(stopIntent);
                    }
                    handled = true;
                }
                else
							if ( id == R.id.share ) {
								String messageText = "";
								// Share text prefers whatever the service is playing, with the uri
								// added for remote tracks; otherwise it describes the playlist's
								// current track, and if both are empty it names the default
								// station.
								if ( audioService != null && audioService.hasTrack() ) {
                                    String title = audioService.getNowPlayingText();
                                    if ( title != null  &&  title.length() > 0 &&  ! title.equals(getString(R.string.no_track)) )
                                        messageText = getString(R.string.listening_to, title );
                                    AudioItem audioItem = audioService.getCurrentItem();
									if ( audioItem != null && audioItem.isRemote() ) {	// Has path
										if ( messageText.length() > 0 )
											messageText += " ";
										messageText += audioItem.uri;
									}
								}
								else
									if ( playlist != null  &&  playlist.getCurrentIndex() != -1 ) {
										messageText = describeTrack( playlist.getCurrentItem() );
									}
								if ( messageText.length() == 0 )
									messageText = getString(R.string.listening_to, StationNames.getName(this, defaultIconRes) );

								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);

								startActivity(shareIntent);

								handled = true;
							}

        if ( ! handled )
            handled = super.onOptionsItemSelected(item);

        return handled;
    }   // onOptionsItemSelected()

    @Override
    public void onPause() {
        super.onPause();
		
		// Saves the list position and current track each time the activity leaves the foreground.
		saveScrollPosition();
		retainingInstance = false;
    }   // onPause()
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if ( id == TRACK_INFO_DIALOG_ID ) {
			// Each section (artist, album, year, Shoutcast, description) shows its heading,
			// divider and text only when its value is non-empty, so an empty field hides all three
			// views.
			if ( showingTrackInfo ) {
				if ( trackInfoView != null ) {
					// Title
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if ( textView != null )
						textView.setText(trackInfoTitle != null  &&  trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title) );
					
					// Artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ( trackInfoArtist != null  &&  trackInfoArtist.length() > 0 ) {
						if ( heading != null )
							heading.setVisibility(View.VISIBLE);
						if ( line != null )
							line.setVisibility(View.VISIBLE);
						if ( textView != null ) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if ( heading != null )
							heading.setVisibility(View.GONE);
						if ( line != null )
							line.setVisibility(View.GONE);
						if ( textView != null )
							textView.setVisibility(View.GONE);
					}
					
					// Album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ( trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0 ) {
						if ( heading != null )
							heading.setVisibility(View.VISIBLE);
						if ( line != null )
							line.setVisibility(View.VISIBLE);
						if ( textView != null ) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if ( heading != null )
							heading.setVisibility(View.GONE);
						if ( line != null )
							line.setVisibility(View.GONE);
						if ( textView != null )
							textView.setVisibility(View.GONE);
					}
					
					// Year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ( trackInfoYear != null  &&  trackInfoYear.length() > 0 ) {
						if ( heading != null )
							heading.setVisibility(View.VISIBLE);
						if ( line != null )
							line.setVisibility(View.VISIBLE);
						if ( textView != null ) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if ( heading != null )
							heading.setVisibility(View.GONE);
						if ( line != null )
							line.setVisibility(View.GONE);
						if ( textView != null )
							textView.setVisibility(View.GONE);
					}
					
					// Shoutcast
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ( trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0 ) {
						if ( heading != null )
							heading.setVisibility(View.VISIBLE);
						if ( line != null )
							line.setVisibility(View.VISIBLE);
						if ( textView != null ) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if ( heading != null )
							heading.setVisibility(View.GONE);
						if ( line != null )
							line.setVisibility(View.GONE);
						if ( textView != null )
							textView.setVisibility(View.GONE);
					}
					
					// Description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ( trackInfoDescription != null  &&  trackInfoDescription.length() > 0 ) {
						if ( heading != null )
							heading.setVisibility(View.VISIBLE);
						if ( line != null )
							line.setVisibility(View.VISIBLE);
						if ( textView != null ) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if ( scrollView != null ) {
								// Posted so the scroll runs after the view has laid out the new
								// text; scrolling before layout would have no height to scroll
								// within.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if ( heading != null )
							heading.setVisibility(View.GONE);
						if ( line != null )
							line.setVisibility(View.GONE);
						if ( textView != null )
							textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else
			if ( id == PROGRESS_DIALOG_ID ) {
				// Starts the fetch for the pending track: StreamInfoTask for live streams,
				// AssetInfoTask for bundled assets, RemoteInfoTask otherwise. With no pending
				// track the dialog is removed on a later turn of the handler's message loop.
				final AudioItem track = pendingTrack;
				if ( track != null ) {
					if ( track.type.isLiveStream() ) {
						if ( isNewHtml(track.uri) ) {
                            pendingTrack = track;
                            StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                                @Override
                                public void onResult( TrackResult metadata ) {
                                    showTrackInfo(track, metadata );
                                }

                                @Override
                                public void onError( String html, int code ) {
                                    // Codes -1 and -3 record the stream as bad so isNewHtml skips
                                    // it next time; other codes allow a retry.
                                    if ( code == -1 || code == -3 )
                                        lastBadHtml = html;
                                    showToast(getString(R.string.unable_to_get_track_info));
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask( callback );
                            trackInfoTask = task;
                            // Get current track info
                            task.execute( new String[] { track.uri } );
                            return;
						}
						// A stream that failed before gets the dialog straight away, without
						// listener figures.
						showTrackInfo(track, TrackResult.empty() );
						return;
					}
					pendingTrack = track;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo( TrackInfo metadata ) {
                            // An unreadable file has no tags.
                            TrackInfo info = metadata != null ? metadata : new TrackInfo();
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                            trackInfoTitle = track.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };
                    if ( track.isAsset() ) {
                        AssetInfoTask task = new AssetInfoTask( callback );
                        trackInfoTask = task;
                        // Get current track info
                        try {
                            String fileName = track.uri;
                            // Asset tracks live under the playlist folder when it has one, for
                            // example folder "music" and uri "a.mp3" gives "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if ( folder != null  &&  ! "".equals(folder) )
                                fileName = folder + "/" + fileName;
                            task.execute( new AssetFileDescriptor[] { getAssets().openFd(fileName) } );
                        }
                        catch ( IOException e ) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if ( handler != null ) {
                                handler.post( new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(track, TrackResult.empty() );
                                    }
                                } );
                            }
                        }
                        return;
                    }
                    RemoteInfoTask task = new RemoteInfoTask( callback );
                    trackInfoTask = task;
                    // Get current track info
                    task.execute( new String[] { track.uri } );
				}
				else {
					if ( handler != null ) {
						handler.post( new Runnable() {
							@Override
							public final void run() {
								removeDialog(PROGRESS_DIALOG_ID);
							}
						} );
					}
				}
			}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}   // onPrepareOptionsMenu()

	/**
	 * The request codes are the request types from handleSoundRequest; type 3 again becomes sound
	 * type 4. A denied request does nothing, and the pending fields are cleared in every case.
	 */
	@Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        switch ( requestCode ) {
            case 1:
                if ( grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsSound( pendingPermissionTrack, 1 );
                break;
            case 2:
                if ( grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsSound( pendingPermissionTrack, 2 );
                break;
            case 3:
                if ( grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsSound( pendingPermissionTrack, 4 );
                break;
            default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
    }

    @Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are checked: a status of EXPANDED expands again, SAVED reloads the
		// file with the 24-hour limit, and other statuses change nothing.
		if ( playlistExpandable ) {
			AdHelper.onRestart();
			PlaylistStatus status = Radio100536_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED )
				loadPlaylist( 86400000L );
		}
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    public void onResume() {
        super.onResume();
    }   // onResume()

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }	// onRetainCustomNonConfigurationInstance

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);  // Save custom values into the Bundle

        // The keys here must match the ones onCreate reads back, including "LastBad7Html".
        if ( pendingTrack != null )
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise the key
		// is absent and onCreate restores 0.
		if ( showingTrackInfo ) {
			if ( trackInfoView != null ) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if ( scrollView != null ) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY );
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString("TrackInfoYear", trackInfoYear );
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription );
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}   // onSaveInstanceState()

    @Override
    protected void onToolbarSwatchReady( int toolbarColor, int toolbarTextColor ) {
		// Ignore no color value
		if ( toolbarColor != 0xFFFFFFFF ) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if ( musicLayout != null )
				musicLayout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColor(toolbarTextColor);
    }   // onToolbarSwatchReady()

    @Override
    public void onStart() {
		super.onStart();

        // The player type preference is read again each time the activity starts.
        streamType = PodcastPreferences.getPlayerType(this);

		// Bind to Local Service
		if ( ! serviceBound  &&  ! serviceBinding ) {
			serviceBinding = true;
			Intent playIntent = new Intent( "com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class );
			playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO );
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Intent Filter for Local Broadcasts from Service
		IntentFilter audioFilter = null;
		// Receivers are created and registered only when onStop has cleared them, so no receiver
		// is registered twice.
		if ( audioReceiver == null ) {
			audioFilter = new IntentFilter( "com.ixlevan.usaiowa.broadcast.STATE_CHANGED" );
			audioFilter.addAction( "com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioFilter.addAction( "com.ixlevan.usaiowa.broadcast.POSITION_CHANGED" );
			audioFilter.addAction( "com.ixlevan.usaiowa.broadcast.TRACK_CHANGED" );
            audioFilter.addAction( "com.ixlevan.usaiowa.broadcast.ERROR" );
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Start listening for AudioService broadcasts
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
				broadcastManager.registerReceiver( audioReceiver, audioFilter );
		}
		
		// Intent Filter for Ringtone Setting
		if ( ringtoneReceiver == null ) {
			audioFilter = new IntentFilter( "com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET" );
			audioFilter.addAction( "com.ixlevan.usaiowa.SetRingtoneService.ERROR" );
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Start listening for SetRingtoneService broadcasts
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				broadcastManager.registerReceiver( ringtoneReceiver, audioFilter );
		}
		
		// Intent Filter for Playlist Manager
		if ( playlistReceiver == null ) {
			audioFilter = new IntentFilter( "com.ixlevan.usaiowa.Radio100536.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			audioFilter.addAction( "com.ixlevan.usaiowa.Radio100536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			audioFilter.addAction( "com.ixlevan.usaiowa.Radio100536.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			audioFilter.addAction( "com.ixlevan.usaiowa.Radio100536.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			audioFilter.addAction( "com.ixlevan.usaiowa.Radio100536.PlaylistManager.broadcast.ERROR" );
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Start listening for PlaylistManager broadcasts
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				broadcastManager.registerReceiver( playlistReceiver, audioFilter );
		}

		// Uses any service reference left from an earlier connection; a new connection refreshes
		// the UI again in onServiceConnected.
		updateNowPlayingUi();
    }   // onStart()

    @Override
    public void onStop() {
        super.onStop();
		
		// Save the expandable Playlist unless the manager is busy with it
		if ( playlistExpandable  &&  ! Radio100536_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
		}

		// Cancelling lets the cache loop end at its next cancellation check.
		if ( cacheSyncTask != null ) {
			// Cancel Cache Synchronize task if it is running
			cacheSyncTask.cancel(true);
            cacheSyncTask = null;
		}

		// Unbind Local Service, also while the connection is still pending
		if ( serviceBound  ||  serviceBinding ) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Remove listeners for broadcasts from Service
		if ( audioReceiver != null ) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The blinker and the progress runner stop here; onServiceConnected restarts them.
		if ( blinkTimer != null )
			blinkTimer.stop();
		if ( currentTimeView != null ) {
			currentTimeView.removeCallbacks(progressRunner);
			currentTimeView.setVisibility( View.VISIBLE );
		}
		// The view references are dropped so they are looked up again after the activity restarts.
		trackTitleView = null;
        seekBar = null;
		stopRefreshProgress();
    }   // onStop()

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }   // isToolbarEnabled()

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }   // setContentView()

    @Override
    protected boolean isDetailActivity()  {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities are listed in the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100536_activity_title);
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
    protected void onUserLeaveHint() {
    }   // onUserLeaveHint

    @Override
    public final void onItemClick(int trackIndex) {
		// Negative indices from the adapter are ignored.
		if ( trackIndex < 0 )
			return;
		playTrackAt(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
    }   // onTrackClick()
	
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int trackIndex ) {
		// The item id carries the track index and the group id the action: 6 for track info,
		// Menu.FIRST (1) to Menu.FIRST + 3 for ringtone, notification, alarm and share, each added
		// only when its flag allows it.
		if ( playlist != null  &&  playlist.isValidIndex(trackIndex) ) {
			AudioItem track = playlist.getItem(trackIndex);
			if ( track != null ) {
				menu.setHeaderTitle(track.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if ( ringtoneAllowed  &&  hasPhoneService() )
				menu.add( Menu.FIRST, trackIndex, 0, R.string.audio_context_menu_ringtone );
			if ( notificationAllowed )
				menu.add( Menu.FIRST + 1, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound );
			if ( alarmAllowed )
				menu.add( Menu.FIRST + 2, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound );
			if ( shareAllowed )
				menu.add( Menu.FIRST + 3, trackIndex, Menu.NONE, R.string.audio_context_menu_share );
		}
	}

	// The item id is the track index, the group id selects the action
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		// Items with id -1 do not belong to a track row and go to the superclass.
		if ( trackIndex == -1 )
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Track info sets the pending track and shows the progress dialog; onPrepareDialog then
		// starts the actual fetch.
		if ( groupId == 6 ) {
			// Track info
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ( audioItem != null ) {
					pendingTrack = audioItem;
					showDialog(PROGRESS_DIALOG_ID);
				}
			}
			return true;
		}

		switch ( groupId ) {
			// Each sound request checks the matching flag, then needs write-settings permission
			// before handleSoundRequest checks storage permission.
			case Menu.FIRST: {
				if ( ringtoneAllowed ) {
					if ( canWriteSettings() ) {
						handleSoundRequest( 1, trackIndex );
					}
					else {
						requestWriteSettings( 1, trackIndex );
					}
				}
				break;
			}
			case Menu.FIRST + 1: {
				if ( notificationAllowed ) {
					if ( canWriteSettings() ) {
						handleSoundRequest( 2, trackIndex );
					}
					else {
						requestWriteSettings( 2, trackIndex );
					}
				}
				break;
			}
			case Menu.FIRST + 2: {
				if ( alarmAllowed ) {
					if ( canWriteSettings() ) {
						handleSoundRequest( 3, trackIndex );
					}
					else {
						requestWriteSettings( 3, trackIndex );
					}
				}
				break;
			}
			case Menu.FIRST + 3:
				// Share text describes the chosen track, falling back to the default station name
				// when the description is empty.
				if ( shareAllowed ) {
					Intent shareIntent = null;
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ( audioItem != null ) {
							String messageText = describeTrack(audioItem);
							if ( messageText.length() == 0 )
								messageText = getString(R.string.listening_to, StationNames.getName(this, defaultIconRes) );

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
						}
						else
							Toast.makeText(Radio100536.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(Radio100536.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if ( shareIntent != null )
						startActivity(shareIntent);
				}
				break;
			case 11: {
				// Download the track and play it when ready
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null  &&  audioItem.isDownloadable()  &&  ! audioItem.type.isLiveStream() ) {
						// Separate IdGenerator codes keep the play and load PendingIntents from
						// matching each other, since PendingIntents with the same request code and
						// an equal intent refer to the same underlying intent.
						int alarmRequestCode = IdGenerator.next();
						Playlist thePlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent( "com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex );
						playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO );
						if ( thePlaylist != null )
							playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", thePlaylist.id );
						playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX", Radio100536_PlaylistManager.getPackagePrefix() );
						if ( trackTitle != null && ! trackTitle.isEmpty() )
							playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", trackTitle );

						// The play intent carries a PendingIntent that reloads the saved playlist
						// file, so the service can get the list back when the play intent fires.
						Intent loadPlaylistIntent = Radio100536_PlaylistManager.createLoadIntent( this, "Radio100536_playlist.json" );
						playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadPlaylistIntent, 0 ) );

						PendingIntent alarmIntent = PendingIntent.getService( this, alarmRequestCode, playIntent, 0 );
						if ( alarmIntent != null ) {
							// A connected cache service downloads directly; otherwise a DOWNLOAD
							// intent starts it with the autoplay PendingIntent attached.
							if ( audioCacheService != null ) {
								// Start autoplay process asynchronously (and update cache status)
								audioCacheService.downloadFile( audioItem.uri, false, true, alarmIntent );
							}
							else {
								// Start track caching asynchronously
								Intent cacheIntent = new Intent( "com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",	null, getApplicationContext(), AudioCacheService.class );
								cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri );

								cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true );
								cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", alarmIntent );

								startService( cacheIntent );
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
					}
				}
				break;
			}
			case 12: {
				// Download the track
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null  &&  audioItem.isDownloadable()  &&  ! audioItem.type.isLiveStream() ) {
						// Downloads through the connected cache service when there is one, or by
						// starting it with a DOWNLOAD intent that has autoplay off.
						if ( audioCacheService == null ) {
							Intent cacheIntent = new Intent( "com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri );
							cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false );
							startService( cacheIntent );
						}
						else {
							audioCacheService.downloadDefault(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancel the track download
				if ( playlist != null  &&  audioCacheService != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null ) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				// Play the track
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause the current track
				if ( audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(trackIndex) ) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay( false );
					Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService(pauseIntent);
				}
				break;
			}
			case 17: {
				// Stop the current track
				if ( audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(trackIndex) ) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay( false );
					Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService(stopIntent);
				}
				break;
			}
			case 18: {
				// Forget the playback position, stopping the track if it is current
				if ( audioService != null  &&  playlist != null ) {
					boolean changed = false;
					if ( playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(trackIndex) ) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay( false );
						audioService.stopPlayback();
						if ( audioCacheService != null )
							audioCacheService.setCacheProgress( playlist.getUri(trackIndex), 0 );
						changed = true;
					}
					else if ( audioCacheService != null ) {
						audioCacheService.setCacheProgress( playlist.getUri(trackIndex), 0 );
						changed = true;
					}
					if ( changed ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
				// Delete the cached file
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null ) {
						// Deletes through the connected cache service, or otherwise by starting it
						// with a DELETE intent for the track's uri.
						if ( audioCacheService == null ) {
							Intent deleteIntent = new Intent( "com.ixlevan.usaiowa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							deleteIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri );
							startService(deleteIntent);
						}
						else {
							audioCacheService.deleteCacheFile(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
}
