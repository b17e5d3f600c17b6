/*
 * Shows one radio station's playlist in a RecyclerView and drives the bound AudioService player
 * through intents, keeping the play, pause, time and title views in step with the service's local
 * broadcasts. The playlist is either built straight from resource arrays or loaded, expanded and
 * saved by Radio100567_PlaylistManager, which passes playlists through a static holder and reports
 * back by broadcast to PlaylistManagerReceiver; that result is then reconciled with the playlist
 * the player already holds. Row context menus lead to sharing, cache downloads, ringtone setting
 * after storage and write-settings permission steps, and a track-info dialog filled by background
 * tasks. Binding and receiver registration happen in onStart and are undone in onStop, while
 * dialog contents, refresh progress and status text survive recreation in the instance-state
 * bundle.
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
 * Acts as its own click listener for the control buttons and as the row-click and row-context-menu
 * listener; refreshPlaylistView passes this same instance three times to the PlaylistAdapter
 * constructor.
 */
public class Radio100567 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.OnItemContextMenuListener {

	/** Context menu groups, also used as permission request codes. */
	private static final int SET_RINGTONE_REQUEST = 1;
	/**
	 * The values 1, 2 and 3 equal the numbers later passed to startSetRingtone (1, 2 and 4 are
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM), and
	 * onRequestPermissionsResult maps these same codes back to those types.
	 */
	private static final int SET_NOTIFICATION_REQUEST = 2;
	private static final int SET_ALARM_REQUEST = 3;
	private static final int SHARE_REQUEST = 4;

	/**
	 * Dialog IDs for the managed showDialog, onCreateDialog and onPrepareDialog calls; they are a
	 * separate numbering from the menu groups, so sharing the value 2 with
	 * SET_NOTIFICATION_REQUEST causes no clash.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult recognises the return by this value.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, well within int range; it is passed to loadPlaylist as the
	 * maximum age of the saved playlist file.
	 */
	private final int ONE_DAY_MILLISECONDS = 1000 * 60 * 60 * 24;

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not resolved yet; onCreate fills it from StationNames, and the share actions use it
	 * to name the station when no track text is available.
	 */
	int appNameRes = -1;

	/** Pending actions to retry after permission request. */
	private int pendingRequestType = -1;
	/**
	 * pendingRequestType and pendingItemIndex carry a ringtone request (menu group and row
	 * position) across a permission dialog or the settings screen; -1 in both means nothing is
	 * pending, and every refusal, cancel or completed request resets both.
	 */
	private int pendingItemIndex = -1;

	/** Manages BroadcastReceiver registrations */
	private LocalBroadcastManager broadcastManager;

	/** Receives notifications from AudioService */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Replaced in onStart with the value stored in PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last palette swatch reported by onToolbarSwatchReady; it only changes when a swatch other
	 * than -1 arrives.
	 */
	private int swatchColor;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing a second toast.
	 */
	private Toast toast = null;

	/**
	 * Both colors start as white with 0xDF alpha and are overwritten by applyThemeColors, which
	 * onCreate calls once the views exist.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	private SetRingtoneReceiver ringtoneReceiver;

	/** Handles Playlist load/expand/save operations and notifications. */
	private PlaylistManagerReceiver playlistReceiver;
	/** Holds current list of tracks on screen. */
	private Playlist playlist;

	private AudioCacheBinder pendingLoader;

	private CacheUpdateTask cacheTask;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Connection to the cache service; the activity uses cacheService directly when bound and
	 * otherwise falls back to starting AudioCacheService with DOWNLOAD or DELETE intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder, otherwise this cast throws ClassCastException;
			// the service instance itself is read from its serviceRef.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Points the service at its shared cache file first and then asks it to load this
			// activity's own cache file.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfNotNotFound("Radio100567_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
			isCacheEnabled();
		}
	};

	/** True if the player service is being bound */
	private boolean bindingService = false;

	/** True if the player service is bound */
	private boolean serviceBound = false;

	/** Communicates with the player service */
	private AudioService audioService;

	/**
	 * Connection to the player; onStart and playTrack bind with it, and onServiceConnected is
	 * where the service's state is first copied into the UI and where pending auto-play requests
	 * are acted on.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// serviceBound is set here, so the bindingService flag set before bindService stays
			// true until onStop clears both.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			isTimeDisplayEnabled();
			updatePlaybackUi();

			// onStop stops the blinker, so when the service comes back paused on this playlist the
			// paused blinking has to be restarted here.
			if (audioService != null) {
				if (isCurrentPlaylistLoaded()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			}

			// An empty playlist in the service counts as no playlist, so the activity's own
			// playlist is handed over in that case.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean newPlaylist = currentPlaylist == null || currentPlaylist.size() == 0;
				if (!newPlaylist) {
					// Get current playback state from service.
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// When the service already holds the same playlist, the activity adopts
						// the service's object so the current index and playback state shown in
						// the list are the player's; a different non-empty playlist in the service
						// is left alone.
						playlist = currentPlaylist;
						// The value 3 is the same one sent as the PLAYER_TYPE extra everywhere
						// else in this class.
						audioService.playerType = 3;
						// isCacheEnabled always returns false, so the service's auto-play flag is
						// turned off here.
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// Pass playlist to player
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				// Example of the test below, which reads as stopped OR (paused AND different
				// playlist) because && binds tighter than ||: stopped gives true; paused on
				// another playlist gives true; paused on this playlist or playing gives false.
				isCacheEnabled();
				// The auto-play requests are consumed once here. An explicit track from the
				// AutoPlayTrack extra wins over autoPlayFirst, and both are cleared so a later
				// reconnect does not restart playback.
				// As in refreshPlaylistView, playback that is already running is never replaced.
				boolean mayAutoPlay = audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// A specific track from the launch intent is checked before autoPlayFirst; when it
				// is handled, both requests are cleared together.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Refreshes controls from the service, but only when the service holds this activity's
	 * playlist; otherwise the views keep whatever they show.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isCurrentPlaylistLoaded()) {
				if (audioService.hasTrack()) {
					// The title is only re-read while trackTitleView is null; playTrack and onStop
					// clear that field so the next refresh picks up the service's now-playing
					// text.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// A position of -1 means none is known and is shown as 0:00.
					int currentPosition = audioService.getPosition();
					setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

					// While playing, progressUpdater is posted one second later and keeps
					// re-posting itself for as long as the service reports playing.
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Root view of the track-info dialog, created in onCreateDialog and read by onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * These fields are the dialog's content; they are written to the instance-state bundle and
	 * read back in onCreate so a recreated dialog can be refilled by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True from the moment the info dialog is shown until OK or cancel; onCreate uses it to avoid
	 * the one-day reload age while a dialog is being restored.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Last stream URL whose status page could not be fetched; hasNewBadHtml compares against it so
	 * that URL is not queried again. volatile makes a write from one thread visible to reads on
	 * another.
	 */
	volatile String lastBadHtml;

	/**
	 * Decides whether the playlist is saved in onStop, reloaded or re-expanded in onRestart, and
	 * whether the refresh action is offered.
	 */
	private boolean playlistExpandable;

	/**
	 * Track index requested by the AutoPlayTrack intent extra; -1 means no request.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Only true on a fresh launch that did not come from the notification; consumed once by
	 * playerConnection or refreshPlaylistView.
	 */
	private boolean autoPlayFirst;

	private boolean configChanging;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item whose action view is expanded to show expansion progress; null before
	 * the menu exists or when refreshing is not offered.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a progress request made before the menu existed; onCreateOptionsMenu starts the
	 * progress when this is set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Visibility to apply on the next blink tick; each tick applies it and flips it.
	 */
	private boolean blinkVisible = false;

	/** Blinks the current time while playback is paused. */
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The blinker's action toggles the current-time view between visible and invisible;
			// onStop and the non-paused states stop it and force the view back to visible.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run where dialogs can be shown and removed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Mirror of the last title text set through setTrackTitle, kept even if the view is missing so
	 * it can be saved and restored.
	 */
	private String statusText;

	/**
	 * ringtoneAllowed, notificationAllowed and alarmAllowed start false and this class never
	 * assigns them, so those context-menu entries are not added and their handlers do nothing.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	/**
	 * Share is allowed, so every valid row gets a Share entry in its context menu.
	 */
	private boolean shareAllowed = true;

	private boolean shareVisible = true;

	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Builds a one-line description of an item. Example: title "Song", no album, artist "Band",
	 * year "1999" gives "Song (Band, 1999)", and a remote item then gets a space and its uri
	 * appended. With no title the uri alone is used.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean albumKnown =
					album != null && album.length() > 0;
				boolean artistKnown =
					artist != null && artist.length() > 0;
				boolean yearKnown =
					year != null && year.length() > 0;

				// Any one known detail is enough for the parenthesised part; with title only, the
				// text is just the title.
				if (albumKnown || artistKnown || yearKnown) {
					text = title + " (";
					if (albumKnown) {
						text = text + album;
						if (artistKnown) {
							text = text + ", " + artist;
						}
						if (yearKnown) {
							text = text + ", " + year;
						}
					} else if (artistKnown) {
						text = text + artist;
						if (yearKnown) {
							text = text + ", " + year;
						}
					} else if (yearKnown) {
						text = text + year;
					}
					text = text + ")";
				} else {
					text = title;
				}
				// isRemote adds the uri after the details, so a shared remote track carries its
				// address.
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				// A title-less item with an empty uri leaves the text empty.
				String path = audioItem.uri;
				if (path != null && path.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		// An empty result stays "" rather than a formatted sentence, so callers can detect it and
		// fall back to the station name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Entry point for setting a sound once write-settings access is settled. Records the request,
	 * then either asks for storage permission (with an explanation dialog if Android asks for one)
	 * or, if already granted, starts the copy at once; a permission answer arrives in
	 * onRequestPermissionsResult with requestType as its code.
	 */
	private void startSetRingtoneFlow(int requestType, int position) {
		pendingRequestType = requestType;
		pendingItemIndex = position;

		// Checks runtime storage permission; a grant comes back to onRequestPermissionsResult,
		// which uses pendingItemIndex for the row.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK re-requests the permission using the stored pendingRequestType; Cancel or any
				// other button drops the pending request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio100567.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;

							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				// Dismissing the explanation without a button also drops the pending request.
				DialogInterface.OnCancelListener cancelListener
					= new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				};

				// Both buttons of the confirm dialog report to the same listener, which tells them
				// apart by the which value.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					listener, cancelListener);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			}
		} else {
			// Permission has already been granted
			switch (requestType) {
				// Group 1, 2 and 3 map to types 1, 2 and 4; group 4 (share) has no case and only
				// clears the pending request.
				case SET_RINGTONE_REQUEST:
					startSetRingtone(position, 1);
					break;
				case SET_NOTIFICATION_REQUEST:
					startSetRingtone(position, 2);
					break;
				case SET_ALARM_REQUEST:
					startSetRingtone(position, 4);
					break;
			}

			// Cleared only in the granted branch; the other branches keep the pending values for
			// the permission callbacks.
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100567_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Builds the controls and list, restores saved state, reads auto-play requests and then either
	 * builds a fixed playlist at once or asks the playlist manager for the expandable one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts only; the three receivers registered in onStart use this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100567_activity_title);

		// The stub is replaced by the radio_controls layout; setInflatedId(View.NO_ID) leaves the
		// inflated root with the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		/** Inflate ViewStub before get view */
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are optional; each is wired only if the inflated layout contains it.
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

		// The list view is required; the code after this line calls it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// App name style, used for the Share button intent.
		if (appNameRes == -1) {
			// Runs once per instance because the field starts at -1.
			appNameRes = StationNames.getDefaultStationId(this);
		}

		// True if track info was shown or being fetched before the restart.
		boolean trackInfoRequested = false;
		// A non-null pending track item means a metadata fetch was in progress before recreation,
		// so the dialog will be restarted and track info counts as requested.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoRequested = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoRequested = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved status text is shown at once, before the service reconnects and replaces
			// it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These three flags let a pending refresh spinner and the refresh action survive
			// recreation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for auto-play of specific track.
		Intent intent = getIntent();
		// Read so that a launch from the notification does not start playing the first track.
		boolean fromNotification = false;
		if (intent != null) {
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: after a rotation savedInstanceState is non-null, so this is false; a first
		// launch from the launcher gives true.
		autoPlayFirst = savedInstanceState == null && !fromNotification;

		// When the manager is idle a load or build starts here; when it is busy, its pending
		// result will reach PlaylistManagerReceiver once onStart registers it.
		if (!Radio100567_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the track types and files arrays.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio100567_track_types, R.array.Radio100567_track_files);

			if (playlistExpandable) {
				// Use the saved expanded list. Expand automatically if too old.
				needRefreshAction = true;
				// Passes 86,400,000 ms normally and 0 when track info is shown or being fetched.
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? ONE_DAY_MILLISECONDS : 0);
			} else {
				// This playlist never gets expanded.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The fixed id lets isSamePlaylist recognise this playlist in the service across
				// activity instances; expandPlaylist uses the same id.
				builder.id = "Radio100567/radio_playlist_19";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
					R.array.Radio100567_track_files,
					R.array.Radio100567_track_titles, R.array.Radio100567_track_descriptions,
					R.array.Radio100567_track_types);
				// Shuffle comes from getPlaylistMode, which at this point usually falls through to
				// the saved preference because playlist and service are still null; repeat always
				// starts OFF here.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				// The fixed playlist is shown immediately; no manager round trip or saving is
				// involved.
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}

		} else {
			// Get expandable state only if this activity is starting.
			if (savedInstanceState == null) {
				// On recreation the flag comes from the bundle instead, so it is only recomputed
				// for a fresh start.
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio100567_track_types, R.array.Radio100567_track_files);
				// Expandable playlists keep the refresh action in the menu.
				needRefreshAction = playlistExpandable;
			}

			// startRefreshProgress defers the spinner until the menu exists if needed.
			if (Radio100567_PlaylistManager.isExpanding(this)) {
				// Re-create progress indicator.
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.load(this, banner);

		// Get initial orientation.
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// getDefaultDisplay can return null, in which case rotation stays -1.
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the color from the toolbar theme.
		applyThemeColors(-1);
	}

	/** Colors the player controls; -1 derives the color from the toolbar theme. */
	private void applyThemeColors(int colorToUse) {
		// -1 is the sentinel for deriving a color; as an int it equals opaque white 0xFFFFFFFF, so
		// that exact color is also treated as the sentinel. With no toolbar theme attribute,
		// textColor keeps its previous value.
		if (colorToUse == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				colorToUse = ThemeUtils.getPrimaryColor(
					ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = colorToUse;
			}
		} else {
			textColor = colorToUse;
		}
		// The accent defaults to the text color and is replaced only when a toolbar theme exists.
		accentColor = textColor;

		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// textColor is passed along as the fallback for the accent lookup.
			accentColor = ThemeUtils.getAccentColor(
				ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}

		ImageView playControl = (ImageView) findViewById(R.id.play);
		if (playControl != null) {
			playControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseFab = (ImageView) findViewById(R.id.pause);
		if (pauseFab != null) {
			pauseFab.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(textColor);
		}

		ImageView stopFab = (ImageView) findViewById(R.id.stop);
		if (stopFab != null) {
			stopFab.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Called with a palette swatch and matching text color; the pane background changes only for a
	 * real swatch, while the text color is always applied and -1 again means derive from the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// -1 means no swatch was found, so the previous background stays.
		if (swatch != -1) {
			swatchColor = swatch;

			// Change background of control pane to show Palette swatch.
			LinearLayout controlPane = (LinearLayout) findViewById(R.id.music_controls);
			if (controlPane != null) {
				controlPane.setBackgroundColor(swatchColor);
			}
		}

		// Recolors the controls through the same routine onCreate uses.
		applyThemeColors(textColor);
	}

	/**
	 * Stores the first fully visible row, the playback state name and the current track index in
	 * this activity's private preferences; restoreScrollPosition only reads listIndex back.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// NO_POSITION (-1) occurs for an empty or not yet laid-out list and is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the stored row, or row 0 when nothing was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * A row tap plays that row; negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int pos) {
		if (pos < 0) {
			return;
		}
		playTrack(pos);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu; the menu group chooses the action in onContextItemSelected and
	 * the item id carries the row position. Group 6 is track info.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Invalid positions or a missing playlist produce an empty menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The info entry is only offered when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed) {
				// A ringtone also needs a phone radio, checked with hasCellularPhone.
				if (hasCellularPhone()) {
					menu.add(SET_RINGTONE_REQUEST, position, 0,
						R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationAllowed) {
				menu.add(SET_NOTIFICATION_REQUEST, position, 0,
					R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(SET_ALARM_REQUEST, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(SHARE_REQUEST, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The pause button is shown only while playing and while the service holds this playlist; in
	 * every other case the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean display;
		if (playing) {
			if (isCurrentPlaylistLoaded()) {
				display = true;
			} else {
				display = false;
			}
		} else {
			display = false;
		}

		// Buttons are looked up lazily and a missing one is skipped.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (display) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (display) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies a repeat mode to the service, to the activity's playlist and to the shared player
	 * preferences, where getRepeatMode reads it when a loaded playlist arrives. A null or empty
	 * message shows no toast, which is how the options menu calls it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name under REPEAT_MODE; commit writes synchronously.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist object, then
	 * stores it under PLAYLIST_MODE, which getPlaylistMode falls back to when neither playlist nor
	 * service exists.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		// The service's playlist may be the same object as the activity's one, in which case this
		// sets the same field twice.
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Ticks once a second while playing, copying the service position into the seek bar if one was
	 * found and into the time text; it stops re-posting itself as soon as the service reports not
	 * playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// -1 means no position and is shown as 0:00.
					int currentProgress = audioService.getPosition();
					if (currentProgress != -1) {
						seekBar.setProgress(currentProgress);

						setCurrentTimeText(TimeFormatter.format(currentProgress));
					} else {
						seekBar.setProgress(currentProgress);

						setCurrentTimeText("0:00");
					}

					// Rescheduling from the view ties the next tick to that view's message queue.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					isTimeDisplayEnabled();
					int currentProgress = audioService.getPosition();
					if (currentProgress != -1) {
						setCurrentTimeText(TimeFormatter.format(currentProgress));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// The no-seek-bar branch reschedules through the time view instead.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks the time view up lazily and does nothing if the layout has none.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the title line and remembers the text in statusText even when the view is missing, so
	 * it is still saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/** Starts playing the indexed track. */
	private void playTrack(int index) {
		// Plays a row: moves the activity playlist's index, reads the item from the adapter, hands
		// the playlist to the service and sends a play intent carrying TRACK_INDEX. Nothing beyond
		// the index change happens while the service is not connected.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;

		// The item is taken from the adapter, so the row must exist in the adapter's playlist.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			// Auto-play is switched off before the explicit play request is sent.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", index);
			// startService, not just binding, keeps the service running after this activity
			// unbinds in onStop.
			startService(intent);
			// Forces updatePlaybackUi to fetch the new now-playing text from the service.
			trackTitleView = null; // Force update.

			// If not bound yet, binding runs playerConnection, which refreshes the UI once
			// connected.
			if (!serviceBound) {
				bindingService = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/** Saves the current playlist. */
	private void savePlaylist() {
		// Asks the manager to write the playlist to Radio100567_playlist.json; the playlist itself
		// travels through the static setCurrentPlaylist holder, and completion is broadcast as
		// PLAYLIST_SAVED.
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100567.PlaylistManager.action.SAVE",
			null, this, Radio100567_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
			"Radio100567_playlist.json");
		Radio100567_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Requests loading of the saved playlist with the given maximum age. */
	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the manager to read the saved JSON; the result comes back as PLAYLIST_LOADED, or as
		// PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100567.PlaylistManager.action.LOAD",
			null, this, Radio100567_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
			"Radio100567_playlist.json");
		// The age limit travels as a long extra.
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliseconds);
		startService(intent);
	}

	/** Forces re-expansion of the playlist. */
	private void expandPlaylist() {
		// Uses the application context for the intent target; the manager answers with
		// PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100567.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio100567_PlaylistManager.class);

		// The skeleton playlist carries the same fixed id and modes as the one built in onCreate,
		// so the expanded result matches the service's playlist by id.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Radio100567/radio_playlist_19";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// Passed through the static holder rather than in the intent, like savePlaylist.
		Radio100567_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
			"com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio100567_track_files);
		intent.putExtra(
			"com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio100567_track_titles);
		intent.putExtra(
			"com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio100567_track_descriptions);
		intent.putExtra(
			"com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio100567_track_types);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
			"Radio100567_playlist.json");
		// The manager is asked to save after expanding, which is why the EXPANDED branch of the
		// receiver does not call savePlaylist itself.
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Spinner starts now, or as soon as the menu exists; it stops on EXPANDED, on
		// ERROR_EXPANDING and in onStop.
		startRefreshProgress();
	}

	/** Start refresh progress in the action bar. */
	private void startRefreshProgress() {
		// Expanding the refresh item's action view is the progress indicator.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			// Cleared here and set in the else branch, so the request is never lost before the
			// menu appears.
			startProgressWhenReady = false;
		} else {
			// Start when menu item exists.
			startProgressWhenReady = true;
		}
	}

	/** Stop refresh progress */
	private void stopRefreshProgress() {
		// Always clears the deferred request, even when no menu item exists yet.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/** Update display after expanding or loading the Playlist. */
	private void refreshPlaylistView() {
		// Shows the current playlist and then acts on any auto-play request once the service is
		// connected; without a service the requests stay for playerConnection.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_radio100567);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the row stored by saveListState.
		restoreScrollPosition();

		// Optionally play a track that was just expanded.
		if (playlist != null) {
			// Auto-play needs the service; the flags are left untouched otherwise.
			if (audioService != null) {
				// Same rule as in playerConnection: play only when the service is stopped, or
				// paused on a different playlist.
				if (autoPlayTrack >= 0) {
					Playlist currentPlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
					if (audioService.isStopped() ||
							audioService.isPaused() && !samePlaylist) {
						playTrack(autoPlayTrack);
					}
					// The track request is consumed whether or not it played.
					autoPlayTrack = -1;
				} else if (autoPlayFirst) {
					Playlist currentPlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
					if (audioService.isStopped() ||
							audioService.isPaused() && !samePlaylist) {
						playTrack(0);
					}
				} else {
					// No pending request, so autoPlayFirst (already false) is left alone.
					return;
				}
				// Reached only after one of the two requests was considered, so the first-track
				// request is consumed.
				autoPlayFirst = false;
			}
		}
	}

	/** Handle play and pause requests. */
	@Override
	public void onClick(View view) {
		// Dispatches by view id: play, pause and stop go to the service as intents; previous and
		// next go to the service when it holds this playlist and otherwise move the local index;
		// shuffle and repeat cycle their modes.
		int id;

		if (view == null) {
			return;
		}
		id = view.getId();
		// Play also hands the playlist over first, so the service plays from this activity's list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				// The current index of the activity's playlist chooses the track; 0 is used only
				// when there is no playlist.
				int position = 0;
				if (playlist != null) {
					position = playlist.getCurrentIndex();
				}
				intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", position);
				intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// isCurrentPlaylistLoaded guarantees audioService is non-null in this branch.
			if (isCurrentPlaylistLoaded()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Without the service the index moves locally and the whole list is redrawn to
				// show the new highlight.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistLoaded()) {
				Intent intent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two modes; any mode other than SEQUENTIAL is treated as on and
			// turns shuffle off.
			Playlist.ShuffleMode mode = getPlaylistMode();
			int message;
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				message = R.string.audio_shuffle_is_on;
				mode = Playlist.ShuffleMode.SHUFFLE;
			} else {
				message = R.string.audio_shuffle_is_off;
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			setShuffleMode(mode, getString(message));
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle starts
			// from OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	/**
	 * Handles the return from the system write-settings screen by re-checking the permission
	 * itself; the result code is not consulted.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// Re-enters the flow with the stored request, which then moves on to the
					// storage permission step.
					if (pendingRequestType != -1 && pendingItemIndex != -1) {
						startSetRingtoneFlow(pendingRequestType, pendingItemIndex);
					}
				} else { // Permission denied or canceled
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Runs the action chosen in a row's context menu; the item id is the row position and the
	 * group selects the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Items with no id are left to the superclass.
		if (id != View.NO_ID) {
			int groupId = item.getGroupId();
			// Group 6 is track info; every other group goes through the switch.
			if (groupId != 6) {
				switch (groupId) {
					case SET_RINGTONE_REQUEST: {
						if (ringtoneAllowed) {
							// Write-settings access is settled first; the storage permission is
							// handled afterwards in startSetRingtoneFlow.
							if (canWriteSettings()) {
								startSetRingtoneFlow(SET_RINGTONE_REQUEST, id);
							} else {
								requestWriteSettingsPermission(SET_RINGTONE_REQUEST, id);
							}
						}
						break;
					}

					case SET_NOTIFICATION_REQUEST: {
						if (notificationAllowed) {
							if (canWriteSettings()) {
								startSetRingtoneFlow(SET_NOTIFICATION_REQUEST, id);
							} else {
								requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, id);
							}
						}
						break;
					}

					case SET_ALARM_REQUEST: {
						if (alarmAllowed) {
							if (canWriteSettings()) {
								startSetRingtoneFlow(SET_ALARM_REQUEST, id);
							} else {
								requestWriteSettingsPermission(SET_ALARM_REQUEST, id);
							}
						}
						break;
					}

					case SHARE_REQUEST: {
						if (shareAllowed) {
							// Shares a text line about the chosen row through any app that accepts
							// plain text.
							Intent intent = null;

							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(id);
								if (audioItem != null) {
									String text = getNowPlayingText(audioItem);
									// An empty description falls back to "listening to" the
									// station name.
									if (text.length() == 0) {
										text = getString(R.string.listening_to,
											StationNames.getName(this, appNameRes));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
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
					}

					// Downloads a track and plays it when the download finishes; live streams and
					// non-downloadable items are skipped.
					case 11: {
						// Download the file, then play it.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null &&
									audioItem.isDownloadable() &&
									!audioItem.type.isLiveStream()) {
								// Each PendingIntent gets a new request code from IdGenerator, so
								// two pending plays for different tracks are kept as separate
								// PendingIntents.
								int requestCode = IdGenerator.next();
								Playlist playlistToLoad = playlist;
								String title = audioItem.title;

								// The play intent carries the index, player type, playlist id and
								// manager prefix so the player can find and load the playlist even
								// if this activity is gone.
								Intent playIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY",
									null, this, AudioService.class);
								playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", id);
								playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);

								if (playlistToLoad != null) {
									playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", playlistToLoad.id);
								}
								playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
									Radio100567_PlaylistManager.getActionPrefix());

								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
								}

								// A second PendingIntent with its own request code lets the
								// service reload the saved playlist file.
								Intent loadIntent = Radio100567_PlaylistManager.createLoadIntent(this,
									"Radio100567_playlist.json");
								playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(),
												loadIntent, 0));

								PendingIntent playPendingIntent =
									PendingIntent.getService(this, requestCode, playIntent, 0);
								// With no PendingIntent the audio service cannot be started, and
								// the user is told so.
								if (playPendingIntent != null) {
									// Direct call when the cache service is bound, otherwise the
									// same request goes out as a DOWNLOAD intent with AUTOPLAY
									// set.
									if (cacheService != null) {
										cacheService.downloadFile(audioItem.uri,
											false, true, playPendingIntent);
									} else {
										Intent dloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
										dloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
										dloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
										dloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", playPendingIntent);

										startService(dloadIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}

					// Download only, with no auto-play; same item rules as group 11.
					case 12: {
						// Download the file.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null &&
									audioItem.isDownloadable() &&
									!audioItem.type.isLiveStream()) {
								// Unbound cache service: start it with a DOWNLOAD intent; bound:
								// call it directly.
								if (cacheService == null) {
									Intent cacheIntent = new Intent(
										"com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);

									startService(cacheIntent);
								} else {
									cacheService.downloadDefault(audioItem.uri);
								}
							}
						}
						break;
					}

					// Cancelling needs the bound cache service; without it nothing happens.
					case 13: {
						if (playlist != null && cacheService != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					}

					// Groups 14 and 15 both play the row.
					case 14:
					case 15: {
						playTrack(id);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					}

					// Pause only applies when the row is the service's current track in this same
					// playlist.
					case 16: {
						if (audioService != null && playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
							startService(intent);
						}
						break;
					}

					// Stop follows the same rule as pause.
					case 17: {
						if (audioService != null && playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
							startService(intent);
						}
						break;
					}

					// Resets a track: the current track in the service is also stopped; otherwise
					// only its cache progress is reset, which needs the bound cache service.
					case 18: {
						boolean updateUi = false;
						if (audioService != null && playlist != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							// Holds whether the service's playlist is this one, not a playlist
							// object.
							boolean currentPlaylist = playlist.isSamePlaylist(servicePlaylist);
							if (currentPlaylist && playlist.isCurrentIndex(id)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								audioService.stopPlayback();

								// Cache progress for the track's uri goes back to 0.
								if (cacheService != null) {
									cacheService.setCacheProgress(playlist.getUri(id), 0);
								}
								updateUi = true;
							} else {
								if (cacheService != null) {
									cacheService.setCacheProgress(playlist.getUri(id), 0);
									updateUi = true;
								}
							}

							if (updateUi) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}

					// Deletes the cached copy, through the bound service or with a DELETE intent.
					case 19: {
						// Delete the cached file.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								if (cacheService == null) {
									Intent intent = new Intent(
										"com.ixlevan.usaiowa.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);

									startService(intent);
								} else {
									cacheService.deleteCacheFile(audioItem.uri);
								}
							}
						}
						break;
					}

					// Unknown groups go to the superclass, which decides the return value.
					default: {
						return super.onContextItemSelected(item);
					}
				}
			} else if (playlist != null) {
				// Get track info and display in a dialog.
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					// Stored before showDialog because onPrepareDialog reads the item from this
					// field to start the fetch.
					pendingTrackItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}

			// Handled groups report true even when nothing was done.
			return true;
		}

		// Reached only for items with no id.
		return super.onContextItemSelected(item);
	}

	/**
	 * Cancels a running metadata fetch and drops service references; the pending item was already
	 * written out by onSaveInstanceState, so clearing it here does not lose a restart.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Clearing these keeps late task callbacks from referring to this instance's state.
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved on every pause so the scroll position and current track survive a restart.
		saveListState();

		configChanging = false; // reset for next pause.
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; the dialog's scroll offset is read from the live view
	 * only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only present while a fetch is running, so its presence alone tells onCreate to restart
		// the fetch.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Without the showing dialog the last trackInfoScrollY is not written and onCreate reads
		// 0.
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

		// These restore a pending refresh spinner and the refresh action after recreation.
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
	 * Refreshes an expandable playlist when the activity comes back from the stopped state; other
	 * playlists need nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are checked against the manager's status.
		if (playlistExpandable) {
			AdHelper.onRestart();
			// EXPANDED re-expands; SAVED reloads with the one-day age limit; any other status
			// changes nothing.
			PlaylistStatus status = Radio100567_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MILLISECONDS);
			}
		}
	}

	/**
	 * Binds the player, registers the three local receivers and refreshes the controls; onStop
	 * undoes each of these.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The stored player type is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		/*
		 * Start and bind the playing service if it is not already running, and
		 * register to receive notifications from it.
		 */
		if (!serviceBound) {
			// bindingService stays true until onStop, so repeated onStart calls before the
			// connection arrives do not bind twice.
			if (!bindingService) {
				bindingService = true;
				Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START",
					null, this, AudioService.class);
				intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
				// Binding with BIND_AUTO_CREATE creates the service if needed; only play intents
				// sent through startService keep it running after unbinding.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}

		// Each receiver is created only when none exists; onStop sets them back to null so the
		// next start registers fresh ones.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
			// Local broadcasts matched by action and the default category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Setup listeners to receive messages related to the ringtone.
		if (ringtoneReceiver == null) {
			// Receives the ringtone service's success and error broadcasts.
			IntentFilter filter2 = new IntentFilter(
				"com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
			filter2.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
			filter2.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter2);
			}
		}

		// Set up playlist manager receiver.
		if (playlistReceiver == null) {
			// Receives every result the playlist manager broadcasts for this playlist.
			IntentFilter filter3 = new IntentFilter(
				"com.ixlevan.usaiowa.Radio100567.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter3.addAction("com.ixlevan.usaiowa.Radio100567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter3.addAction("com.ixlevan.usaiowa.Radio100567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter3.addAction("com.ixlevan.usaiowa.Radio100567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter3.addAction("com.ixlevan.usaiowa.Radio100567.PlaylistManager.broadcast.ERROR");
			filter3.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter3);
			}
		}

		// Has an effect only when the service is already bound and holds this playlist.
		updatePlaybackUi();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Detach services. */
	@Override
	public void onStop() {
		// Saves an expandable playlist, cancels cache work, unbinds the player, unregisters the
		// receivers and resets views that are looked up again later.
		super.onStop();

		// Playlist is probably modified. Save now.
		if (playlistExpandable) {
			// Skips the save while the manager is saving or expanding; an expansion saves its own
			// result.
			if (!Radio100567_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// cancel(true) interrupts the background loop, which also checks isCancelled on each item.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A completed or still pending binding is undone here.
		if (serviceBound || bindingService) {
			// Both flags are cleared so onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindingService = false;
		}

		// Local receivers are unregistered and nulled so onStart registers new ones.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the views are looked up again and the title is refreshed after restart.
		trackTitleView = null;
		seekBar = null;
		// Stopping the spinner also drops any deferred request to show it.
		stopRefreshProgress();

		// The blinker restarts when the service reconnects after the next start.
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		// Leaves the time visible in case the blinker stopped it mid-blink while hidden.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the options menu: share is shown as an always-visible action, and refresh is kept
	 * only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The same item is set to always-show twice; the second block also sets its share icon.
		if (shareVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeping the item lets deferred or restored refresh progress start now that the menu
		// exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			// Not refreshable
			refreshItem = null;
			// Without refresh, refreshItem stays null so startRefreshProgress defers instead of
			// expanding a removed item.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs an options action; actions that leave result false are passed to the superclass as
	 * well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle actions and repeat actions without a playlist leave this false.
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before re-expansion replaces the list.
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			// The repeat actions need a playlist and send no toast.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			// Shuffle actions apply even without a playlist, since setShuffleMode also stores the
			// mode.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.share: {
				String text = "";
				// Prefers the service's now-playing text when a track is loaded, then falls back
				// to the current playlist item, then to the station name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The service's "no track" text counts as no text, so it is never shared.
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					// Remote items get their uri appended, as in getNowPlayingText.
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Playlist fallback only applies when the playlist has a current index.
					AudioItem currentItem = playlist.getCurrentItem();
					text = getNowPlayingText(currentItem);
				}
				// Example: no service track and no current item leaves the text empty, so
				// "listening to" plus the station name is shared.
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
						StationNames.getName(this, appNameRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				result = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent2);
				}
				result = true;
				break;

			default:
				break;
		}

		// Handled items return true without calling the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Starts the work behind the progress dialog and fills the info dialog from the stored fields
	 * each time it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// Reads the item stored by onContextItemSelected or restored in onCreate; live
			// streams, assets and remote files each take a different fetch path.
			case GETTING_TRACK_INFO_DIALOG: {
				// Captured in a final local so the listeners still refer to this item after the
				// field is cleared.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// Live streams report station status instead of file tags.
					if (trackItem.type.isLiveStream()) {
						// The status page is only queried when this URL is not the last one that
						// failed; otherwise empty info is shown at once.
						if (hasNewBadHtml(trackItem.uri)) {
							pendingTrackItem = trackItem;
							// A result fills the dialog through showTrackInfo; an error shows a
							// toast and leaves the progress dialog to be cancelled.
							StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
								@Override
								public void onResult(TrackResult message) {
									showTrackInfo(trackItem, message);
								}

								@Override
								public void onError(String url, int code) {
									// An unreachable or unreadable 7.html is not fetched again.
									if (code == -1 || code == -3) {
										lastBadHtml = url;
									}
									Toast.makeText(Radio100567.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							};

							// The task is stored so onDestroy and the progress dialog's cancel can
							// stop it.
							StreamInfoTask task = new StreamInfoTask(streamListener);
							trackInfoTask = task;
							task.execute(trackItem.uri);
							return;
						}
						// A known failing URL still opens the dialog, with the title and
						// description but no stream status.
						showTrackInfo(trackItem, TrackResult.empty());
						return;
					}

					// Non-stream items read artist, album and year tags.
					pendingTrackItem = trackItem;
					// The callback may come from the task; the dialog swap is posted to the
					// main-thread handler.
					TrackInfoListener infoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo audioInfo) {
							final AudioItem savedItem = trackItem;
							trackInfoTask = null;
							pendingTrackItem = null;
							// Task and pending item are cleared first so a later save does not
							// restart a finished fetch.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// The progress dialog is removed before the info dialog is
										// shown.
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										trackInfoTitle = savedItem.title;
										trackInfoShoutcast = "";
										if (audioInfo != null) {
											trackInfoArtist = audioInfo.artist;
											trackInfoAlbum = audioInfo.album;
											trackInfoYear = audioInfo.year;
										} else {
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
										}
										trackInfoDescription = savedItem.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					};

					// Assets are opened from the APK under the playlist's folder.
					if (trackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoListener);
						trackInfoTask = task;
						try {
							String filename = trackItem.uri;
							String basePath = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
							// or empty folder uses "a.mp3" alone.
							String path = basePath != null && !"".equals(basePath)
								? basePath + "/" + filename : filename;
							// openFd throws IOException for a missing asset or one that cannot be
							// opened as a descriptor.
							AssetFileDescriptor assetFd = getAssets().openFd(path);
							task.execute(assetFd);
							return;
						} catch (IOException e) {
							// On failure the fetch is abandoned and the progress dialog is removed
							// on the next main-loop pass.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							// Posted rather than removed directly, since this runs while the
							// dialog is being prepared.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
									}
								});
							}
							return;
						}
					}

					// Anything not a stream or asset is fetched by its uri.
					RemoteInfoTask task = new RemoteInfoTask(infoListener);
					trackInfoTask = task;
					task.execute(trackItem.uri);
				} else if (handler != null) {
					// With no item to query the progress dialog is simply removed.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
				break;
			}

			// Fills the info layout from the trackInfo fields; each optional section (heading,
			// divider and text) is hidden when its value is empty.
			case TRACK_INFO_DIALOG: {
				// trackInfoView is set in onCreateDialog, so preparing works only after the dialog
				// has been created.
				if (showingTrackInfo && trackInfoView != null) {
					// Show title, or a placeholder if none exists
					TextView titleText = (TextView)
						trackInfoView.findViewById(R.id.title_text);
					// An empty title shows the "no title" placeholder rather than hiding the line.
					if (titleText != null) {
						String s = trackInfoTitle;
						if (s == null || s.length() <= 0) {
							s = getString(R.string.track_has_no_title);
						}
						titleText.setText(s);
					}

					// Show artist if it exists
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)
						trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, stream status and description all follow the same
					// show-or-hide rule below.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					// Show album if it exists
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)
						trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					// Show year if it exists
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)
						trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					// Show shoutcast track info if it exists
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)
						trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					// Show description if it exists
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)
						trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll offset is only restored when a description is present.
							final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the dialog has laid out its
								// contents.
								scrollView.post(new Runnable() {
										@Override
										public void run() {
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Creates the two managed dialogs; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case GETTING_TRACK_INFO_DIALOG: {
				// An indeterminate progress dialog is shown while metadata is fetched.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and discards the pending item so
				// it is not restarted after recreation.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// If the task already finished, the cancel does nothing more.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			case TRACK_INFO_DIALOG: {
				// Inflated without a parent because the AlertDialog hosts it; kept in a field for
				// onPrepareDialog and onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both end the showing state, so the dialog is not restored
						// after recreation.
						showingTrackInfo = false;
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};

				// Only an OK button; dismissing by back or outside touch goes through the cancel
				// listener.
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, listener)
					.setOnCancelListener(cancelListener);
				dialog = builder.create();
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Finishes a storage permission request for ringtone, notification or alarm; a grant starts
	 * the copy for the stored row, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the menu group used in startSetRingtoneFlow.
		switch (requestCode) {
			case SET_RINGTONE_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// An empty grantResults array means the request was cancelled, and nothing
					// starts.
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case SET_NOTIFICATION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case SET_ALARM_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared after every answer, including codes handled by the superclass.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Explains the need for write-settings access and, on OK, opens the system screen for this
	 * package; the return comes to onActivityResult with PERMISSIONS_REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int position) {
		pendingRequestType = requestType;
		pendingItemIndex = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The system action for managing this app's permission to modify system
						// settings.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
						// The pending request stays set while the user is on the settings screen.
						startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancel or any other button drops the pending request.
						pendingRequestType = -1;
						pendingItemIndex = -1;

						return;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		};

		// A dismissed dialog also drops the pending request through the cancel listener.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			listener, cancelListener);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener responseHandler,
			DialogInterface.OnCancelListener cancelHandler) {
		// Both buttons use the same handler, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, responseHandler)
			.setNegativeButton(android.R.string.cancel, responseHandler)
			.setOnCancelListener(cancelHandler)
			.create()
			.show();
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is answered by the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reloads the banner when the superclass reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.load(this, banner);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * True when the service is connected and its playlist is this one by isSamePlaylist; UI
	 * updates and broadcast handling depend on it.
	 */
	private boolean isCurrentPlaylistLoaded() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Feature switches for this player. */
	private static boolean isSeekBarEnabled() {
		// isSeekBarEnabled is fixed to false; isTimeDisplayEnabled and isNowPlayingTextEnabled are
		// fixed to true.
		return false;
	}

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Fixed to false, so every setAutoPlay(isCacheEnabled()) call turns the service's auto-play
	 * off.
	 */
	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Reads the repeat mode stored by setRepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return getSavedRepeatMode(getPlayerPreferences());
	}

	/**
	 * Example: "Radio" lower-cased gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * False when the cache service is unbound or the path is empty; otherwise checks whether the
	 * file at the service's cached path exists.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getCachedPath(path)).exists();
	}

	/** Adopts the given playlist, keeping the current track and state of the service's playlist. */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Hands a new playlist to the service while keeping the track the service is on. Returns
		// without handing over when the service holds a different playlist; does nothing when
		// there is no service.
		if (audioService != null && newPlaylist != null) {
			// A service with no playlist simply receives the new one, without copying playback
			// state.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers have already assigned the new playlist to the field, so this compares
				// the service's playlist with the new one.
				if (!servicePlaylist.matches(playlist)) {
					// A different playlist in the service is left alone.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if the item at that index is the one it
					// reports as current.
					int index = servicePlaylist.getCurrentIndex();
					// Example: service index 2 holds item X and current is X, so index 2 is kept;
					// if index 2 held Y, X is searched for in the new playlist, first as an item
					// and then by its uri.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// -1 means X is not in the new playlist as an equal item.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own index
					// untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the list shows the player's real
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached whenever the service had no playlist or held the same one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	* Notification of audio service state changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles the player's broadcasts; each is ignored unless the service currently holds this
		 * playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist, such as one started from elsewhere, do not touch
			// these controls.
			if (!isCurrentPlaylistLoaded()) {
				// Ignore update if this is not the current playlist.
				return;
			}

			// The state arrives as an enum name.
			if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);

				// valueOf throws NullPointerException for a missing extra and
				// IllegalArgumentException for a name not in PlaybackState.
				AudioService.PlaybackState state2 = AudioService.PlaybackState.valueOf(value);
				switch (state2) {
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the time.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// The pause button shows even before sound starts.
						updatePlayPauseButtons(true);

						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					}

					// Playing restarts the one-second progress ticks through updatePlaybackUi.
					case Playing: {
						isSeekBarEnabled();
						isTimeDisplayEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					// Paused shows the play button and starts blinking the time.
					case Paused: {
						updatePlayPauseButtons(false);

						if (blinkHelper != null) {
							blinkHelper.start();
						}

						break;
					}

					// Stopped resets position and buttons, stops blinking and clears the title
					// unless it is the "no track" text.
					case Stopped: {
						// Reset seekbar
						if (seekBar == null) {
							// The seek bar is looked up here only when missing.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Example: title "Song" becomes ""; a title equal to the "no track" string
						// is kept.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}

					default:
						break;
				}

				// Every state change redraws all rows so the playing indicator follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);

					seekBar.setProgress(progress);

					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					isTimeDisplayEnabled();
					int startTime = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);

					setCurrentTimeText(TimeFormatter.format(startTime));
				}

			} else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				// An empty text becomes the "no track" string; when the service is stopped and the
				// current title is something else, the title is cleared instead.
				String s = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
				if (s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					s = "";
				}

				setTrackTitle(s);
			} else if (!"com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title as it is.
				String errorStr = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");

				if (errorStr != null) {
					setTrackTitle(errorStr);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles playlist manager results: adopts loaded or expanded playlists, falls back to
	 * expansion when nothing was loaded, and stops the spinner on expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// TRACK_CHANGED-style matching is by exact action string.
			boolean loaded = "com.ixlevan.usaiowa.Radio100567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			// Decides whether the service receives the new playlist directly after syncing.
			boolean updateService = true;
			if (loaded) {
				// Evaluated before the playlist field is replaced: false when there is no service
				// or when the service holds a playlist other than the old one. A service with no
				// playlist still gets updated.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				// Called before the field is replaced, so getPlaylistMode reads the old playlist's
				// shuffle mode, or the service's, or the stored preference.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The loaded playlist comes from the manager's static holder, not from the intent.
				Playlist loadedPlaylist = Radio100567_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Keeps the service's current track and state, then the list is redrawn and
					// saved back.
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					// True here implies audioService is non-null by the check above.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistLoaded()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
					isCacheEnabled();
				}
				return;
			}
			// Nothing could be loaded, so a fresh expansion is started.
			if ("com.ixlevan.usaiowa.Radio100567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same adoption as for a load, except that the manager already saved the expanded
			// playlist.
			if ("com.ixlevan.usaiowa.Radio100567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Read from the same static holder that expandPlaylist filled.
				Playlist expandedPlaylist = Radio100567_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				// The spinner stops even when the holder is empty.
				stopRefreshProgress();
				return;
			}
			// Only ERROR broadcasts reach this block.
			if (!"com.ixlevan.usaiowa.Radio100567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlevan.usaiowa.Radio100567.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name not in
					// PlaylistStatus; only ERROR_EXPANDING has an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	/** Audio stream cache receiver */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Shows stream status for an item: clears the fetch state now and swaps the progress dialog
	 * for the info dialog on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult message) {
		// Cleared immediately so a save before the posted runnable runs does not restart the
		// fetch.
		trackInfoTask = null;
		pendingTrackItem = null;
		// The dialog calls must run on the main thread, so they are posted.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(item, message);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from a stream status result; the empty result leaves only the title
	 * and description.
	 */
	private void setTrackInfo(AudioItem item, TrackResult message) {
		String shoutcastInfo;
		// Compared by reference with TrackResult.empty(), the same value used for the known-bad
		// URL path.
		if (message != null && message != TrackResult.empty()) {
			String newline = System.getProperty("line.separator");

			// Example: title "Station" and song "Tune" give "Station", two line separators, then
			// "Tune"; an empty song keeps just "Station".
			trackInfoTitle = (message.getSongTitle().length() > 0) ?
				(item.title + newline + newline + message.getSongTitle())
					: item.title;

			// Any non-zero status counts as online.
			String status = message.status != 0 ?
				getString(R.string.metadata_status_online) :
				getString(R.string.metadata_status_offline);
			// Status, listener counts, peak, maximum and bitrate are each put on their own line
			// using the platform line separator.
			shoutcastInfo =
				status + newline +
				getString(R.string.metadata_current_listeners,
					message.currentListeners, message.uniqueListeners) + newline +
				getString(R.string.metadata_peak_listeners,
					message.peakListeners) + newline +
				getString(R.string.metadata_max_listeners,
					message.maxListeners) + newline +
				getString(R.string.metadata_bitrate,
					message.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Streams carry no file tags, so these sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True for a non-null URL other than the last failed one. Example: after A fails, A gives
	 * false and B gives true; only one failed URL is remembered at a time.
	 */
	private boolean hasNewBadHtml(String urlString) {
		return urlString != null && !urlString.equals(lastBadHtml);
	}

	/**
	 * Starts SetRingtoneService for a row; requestType is a RingtoneManager type (1, 2 or 4). Each
	 * refusal is reported with a toast naming the sound type.
	 */
	private void startSetRingtone(int itemIndex, int requestType) {
		// External storage must be mounted before anything else is checked.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(requestType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			// Out-of-range rows are treated like missing items.
			if (playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);
			}

			if (item != null) {
				// Live streams cannot become ringtones.
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(requestType)), Toast.LENGTH_LONG).show();
					return;
				}
				// A ringtone needs a phone radio; notification and alarm sounds do not.
				if (!hasCellularPhone() && requestType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// Start the service.
				Intent setToneIntent = new Intent(this, SetRingtoneService.class);
				// The item, the playlist folder and the type are everything the service gets to
				// copy the file out of the APK.
				setToneIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
				// Add information needed to copy file from the APK
				setToneIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setToneIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", requestType);
				startService(setToneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A shared preferences file for repeat and shuffle modes, separate from the activity-private
	 * preferences used by saveListState.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", MODE_PRIVATE);
	}

	/** Get current PlaylistMode value used for saved state. */
	private Playlist.ShuffleMode getPlaylistMode() {
		// Chooses the shuffle mode from the activity's playlist first, then the service, then the
		// stored PLAYLIST_MODE value, and finally SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				// With neither, the mode saved by setShuffleMode is used.
				SharedPreferences prefs = getPlayerPreferences();
				// A null preferences object is treated as no stored value.
				String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
				// valueOf throws IllegalArgumentException for a stored name that is not a
				// ShuffleMode.
				mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Before API 23 no special access is needed, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		// From API 23 Settings.System.canWrite reports whether the user granted system-settings
		// access to this app.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and reused afterwards.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Returns true unless a TelephonyManager exists and reports PHONE_TYPE_NONE; no telephony
	 * service at all counts as having a phone.
	 */
	private boolean hasCellularPhone() {
		boolean hasCellular = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasCellular = false;
			}
		}
		return hasCellular;
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts.
	 */
	private String getRingtoneTypeName(int requestType) {
		int resultId;

		switch (requestType) {
			// Any value other than the three types throws IllegalArgumentException.
			default: throw new IllegalArgumentException("Invalid type: " + requestType);
			case RingtoneManager.TYPE_RINGTONE: resultId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resultId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resultId = R.string.alarm_sound; break;
		}

		return getString(resultId);
	}

	/**
	 * True only when the external storage state is exactly MEDIA_MOUNTED.
	 */
	static private boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Brings the cache states of the playlist items up to date with the files and the player. */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are read by the background pass.
		 */
		Radio100567 activity;

		/**
		 * Walks every playlist item on a background thread, reconciling its cache entry with the
		 * files on disk and with the player's state; returns whether anything changed so
		 * onPostExecute can redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// A missing playlist or unbound cache service makes the pass return false.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Cache storage and auto-download settings are read once per pass.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				// With the player connected, playback states are also corrected; without it only
				// the cached-file flags are.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Items from other playlists are compared with an empty item, so no row counts
					// as current.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked each item, so cancel(true) in onStop ends the walk
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							// Items without a cache entry skip straight to the current-item check.
							if (activity.cacheService.hasCacheEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A cached flag with storage off or the file missing is cleared.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setCacheFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download not flagged yet gets the flag when its
									// file exists, else its state goes back to NONE.
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCacheFlag(uri, true);
									} else {
										activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state is read from the item fetched before the changes
								// above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto-download is allowed and
								// the item can be downloaded.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadDefault(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									// A row still marked playing or streaming that is not the
									// current item is set to STOPPED.
									activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the player: streaming or playing
							// while it plays, paused while paused.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// Neither playing nor paused leaves the current item's state
									// unchanged.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setCacheStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the player only the file flags are reconciled, with the same rules
					// as above.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.hasCacheEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A flagged entry whose file is still there is skipped without
								// counting as a change.
								if (cacheItem.cached) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setCacheFlag(uri, false);
								} else {
									// Only unflagged DOWNLOADED entries need checking.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCacheFlag(uri, true);
									} else {
										activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								// Reached only when a flag or state was written.
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread after the pass and redraws the list only when something changed
		 * and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast succeeds.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
