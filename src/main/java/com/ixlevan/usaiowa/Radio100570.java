/*
 * Shows a radio playlist in a RecyclerView and controls playback by binding to an audio service
 * and sending it action intents. onStart binds the service and registers three local broadcast
 * receivers, and onStop saves an expandable playlist, unbinds and unregisters them, so each start
 * is paired with one stop. The playlist is built straight from resource arrays, or, when those
 * resources call for expansion, comes from a playlist manager service that loads a saved JSON copy
 * or expands a new one and answers with PLAYLIST_* broadcasts. Context menu actions set sounds
 * after permission steps, share text, manage cached downloads and open a track info dialog filled
 * by background tasks. Shuffle and repeat choices are written to shared preferences and read back
 * when a playlist loads.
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

public class Radio100570 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private static boolean debugEnabled = true;

	/**
	 * One checker is shared by every instance of this activity; isParentReachable asks it whether
	 * the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	public void onStart() {
		super.onStart();

		// Read again on each start, so a preference change made while the activity was stopped
		// takes effect on return.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Connect to or start the audio service
		if (!this.serviceBound && ! this.serviceBinding) {
			// Set before bindService so a second onStart, or playTrack, does not bind again before
			// onServiceConnected arrives; onStop unbinds whenever either flag is set, so a bind
			// still pending is also released.
			this.serviceBinding = true;
			// The START action and the player type extra travel with the bind intent;
			// BIND_AUTO_CREATE creates the service if it is not running yet.
			Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to local broadcasts from the audio service
		if (this.audioServiceReceiver == null) {
			// A receiver is registered only while its field is null, and onStop unregisters it and
			// sets the field back to null, so each started period holds exactly one registration
			// per receiver.
			IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		// Connect to local broadcasts from the set ringtone service
		if (this.ringtoneReceiver == null) {
			// Both ringtone actions are listened for; SetRingtoneReceiver receives them while the
			// activity is started.
			IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		// Connect to local broadcasts from the playlist manager service
		if (this.playlistManagerReceiver == null) {
			// These action names carry this activity's prefix, the same prefix that case 11 of
			// onContextItemSelected passes to the audio service as PLAYLIST_MANAGER_PREFIX.
			IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.Radio100570.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaiowa.Radio100570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaiowa.Radio100570.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaiowa.Radio100570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaiowa.Radio100570.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date at once when the service is already bound; before
		// onServiceConnected this returns without change, because updatePlaybackUi needs a service
		// playing this playlist.
		this.updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist
		if (this.playlistExpandable && ! Radio100570_PlaylistManager.isSavingOrExpanding(this)) {
			// Saving is skipped while the manager is still saving or expanding, so a second save
			// does not start on top of a running one.
			this.savePlaylistToFile();
		}

		// Cancel the cache sync task if it is active
		if (this.cacheSyncTask != null) {
			// Passing true interrupts the background thread; doInBackground also checks
			// isCancelled before each item.
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Disconnect from the audio service
		if (serviceBound || serviceBinding) {
			// Both flags are cleared here, so the next onStart binds again from scratch.
			unbindService(this.audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Disconnect from the audio service's local broadcasts
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		// Disconnect from the set ringtone service's local broadcasts
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		// Disconnect from the playlist manager service's local broadcasts
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Stop the blinker and the position updater; they restart when the service reconnects
		if (this.blinker != null) {
			this.blinker.stop();
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.positionUpdater);
			// The time view is made visible again so a stop in the middle of a blink does not
			// leave it hidden.
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

		// Unhook UI references valid only while started
		this.titleView = null;
		// With the title reference cleared, the next updatePlaybackUi sees titleView as null and
		// reloads the now-playing text from the service; setTitleText and the Stopped state look
		// the views up again.
		this.seekBar = null;

		// Collapses the refresh progress and clears startProgressWhenReady so a stopped activity
		// does not show a running spinner later.
		hideRefreshButton();
	}

	/**
	 * -1 means no station chosen yet; onCreate then takes the default station, whose name is used
	 * as the share text when a track gives none.
	 */
	int stationId = -1;

	/**
	 * The three sound request codes serve as permission request codes and as the value kept in
	 * pendingRequestType; REQUEST_WRITE_SETTINGS is only the result code for the system
	 * write-settings screen.
	 */
	private final static int REQUEST_RINGTONE = 1;
	private final static int REQUEST_NOTIFICATION_SOUND = 2;
	private final static int REQUEST_ALARM_SOUND = 3;
	private final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These two hold a sound request while the permission and settings dialogs are shown; -1 in
	 * either means nothing is pending, and every path that finishes or abandons a request resets
	 * both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager localBroadcastManager;

	private Playlist playlist;
	/**
	 * True when the playlist resources call for expansion; then the list comes from the playlist
	 * manager and is saved on stop, rather than being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch that did not come from a notification; refreshList
	 * or onServiceConnected consume it and clear it, so playback starts at most once per launch.
	 */
	private boolean autoPlayOnStart;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColor during onCreate whenever the toolbar theme attribute resolves.
	 */
	private int themeColor = -536870913;
	private int themeColorVariant = -536870913;
	private int toolbarColor;
	/**
	 * serviceBound becomes true in onServiceConnected; serviceBinding marks a bind that has been
	 * requested.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	/**
	 * The last text given to setTitleText, kept so it survives recreation through the instance
	 * state and so the Stopped state can tell a real title from the no_track text.
	 */
	private String statusText;
	/**
	 * Flipped by each blinker run to alternate the time view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so Runnables posted to it run on the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set while the framework retains a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;

	private int displayRotation = -1;

	/**
	 * These flags gate both the context menu entries and the handling of groups 1 to 4 in
	 * onContextItemSelected, so an entry is never acted on unless it could be offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
	 * expandable playlist and is kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh progress is asked for before the menu item exists; onCreateOptionsMenu
	 * then shows it and showRefreshButton clears the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has no
	 * refresh item.
	 */
	private MenuItem refreshMenuItem;

	// Values from Intent Extras
	private int autoPlayTrack = -1;

	// Controls, widgets, containers, adapters, etc.
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// UI dialog status
	boolean showingTrackInfo;
	/**
	 * The info dialog's scroll offset and field texts are saved in onSaveInstanceState and
	 * refilled in onCreate, so a rotated dialog shows the same content at the same place.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null while the progress dialog is up, and saved as
	 * a parcelable so a recreated activity knows a fetch was running.
	 */
	AudioItem pendingInfoItem;
	/**
	 * URL of the last stream whose info request failed with code -1 or -3; isNewHtml returns false
	 * for it, so that stream gets the basic dialog without a new request.
	 */
	volatile String lastBadHtml;
	/**
	 * The inflated body of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The running info task, held so it can be cancelled from the progress dialog or in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	// Data managers, adapters, etc.
	private AudioCacheBinder cacheBinder;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers every receiver through it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100570_activity_title);

		// Initialize views and set listeners
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// The stub is swapped for the radio controls layout; NO_ID leaves the inflated root
			// with the id from its own layout instead of giving it a new one.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			View result = viewStub.inflate();
			// Without an inflated layout the stub is hidden, and the later lookups for the buttons
			// return null and are skipped.
			if (result == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not yet known and gets this activity as its click
		// listener; updatePlayButtons repeats the lookup lazily.
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		// Create a new LinearLayoutManager for the RecyclerView
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its content, so RecyclerView can skip a full relayout
		// when items change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// A station id already set is kept; otherwise the default is used.
		if (this.stationId == -1) {
			this.stationId = StationNames.getDefaultStationId(this);
		}

		// Restore state
		boolean gettingInfo = false;
		// A non-null bundle means recreation, for example after rotation; the keys read here are
		// the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			// Restore the track info dialog state
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState exactly, or the failed URL
			// is lost and the stream is queried again.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the info fetch was still running when the old instance
			// went away; gettingInfo then lets any saved playlist be used below.
			if (this.pendingInfoItem != null) {
				gettingInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// 0 when the key is absent, so the dialog opens at its top.
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the status text
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				// setTitleText also stores the value again, so it is saved on the next
				// onSaveInstanceState.
				setTitleText(this.statusText);
			}

			// Other controller state
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Was the refreshable list set?
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Stays false when there is no launching intent, so auto-play is decided by
		// savedInstanceState alone.
		boolean isNotificationIntent = false;
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launcher asked for no track; a value of 0 or more is played once the
			// service and list are ready.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			// This Intent came from an audio notification, so do not auto-play
			isNotificationIntent = intent.getBooleanExtra("fromNotification", false);
		}

		// Automatically start playing on the first time played
		this.autoPlayOnStart = savedInstanceState == null && ! isNotificationIntent;

		// If the playlist is loading or expanding, wait for it to finish
		if (Radio100570_PlaylistManager.isLoadingOrExpanding(this)) {
			// While the manager is busy, the expandable flag is computed only on first creation;
			// on recreation it comes from the bundle read above, and the manager's broadcast will
			// deliver the list.
			if (savedInstanceState == null) {
				// On the first time around, check to see if it can be expanded
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio100570_track_types,
						R.array.Radio100570_track_files);
				// The refresh item is needed only when the list can be expanded.
				this.needRefreshAction = this.playlistExpandable;
			}
			// While expanding, the spinner is shown; if the menu is not built yet,
			// showRefreshButton records the wish and onCreateOptionsMenu shows it.
			if (Radio100570_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		} else {
			// See if the playlist needs to be expanded
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio100570_track_types,
					R.array.Radio100570_track_files);

			if (this.playlistExpandable) {
				// The load request goes to the manager, which answers with PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED, and the receiver expands the list on the second; 86400000
				// ms is 24 × 60 × 60 × 1000, one day.
				this.needRefreshAction = true;

				/*
				 * Load the saved playlist if it is less than a day old; while
				 * track info is shown or being fetched, accept any saved copy.
				 */
				loadPlaylistIfStale(!this.showingTrackInfo && !gettingInfo ? 86400000L : 0L);
			} else {
				// Use the built-in playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same id string is used by expandPlaylist, so the built-in and the expanded
				// lists carry one id.
				builder.id = "Radio100570/radio_playlist_22";
				// The list is made from four parallel resource arrays of files, titles,
				// descriptions and types.
				Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Radio100570_track_files,
						R.array.Radio100570_track_titles,
						R.array.Radio100570_track_descriptions, R.array.Radio100570_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				// this.playlist is still null here and the service is not bound yet, so
				// getShuffleModeSetting falls through to the saved preference, or SEQUENTIAL when
				// none was saved.
				expander.shuffleMode = getShuffleModeSetting();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				this.playlist = expander.build();
				// Creates the adapter for the new list; auto-play waits, since audioService is
				// still null.
				refreshList();
			}
		}

		// The hardware volume keys then change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation at creation time is recorded; a missing display leaves -1.
			this.displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the primary color of the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public void onDestroy() {
		// Cancelling the task stops its listener from touching dialogs of a destroyed activity;
		// the pending item is dropped so nothing refers to the old fetch.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// false leaves window coloring to this class, which colors the controls itself in
		// onToolbarSwatchReady and applyThemeColor.
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorVariant) {
		// Apply a theme that matches the swatch
		if (colorPrimary != -1) {
			// -1 means the swatch has no primary color; then the toolbar color and controls
			// background stay as they are.
			this.toolbarColor = colorPrimary;

			// Fill the color for the audio controls
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		// A colorVariant of -1 makes applyThemeColor use the toolbar theme's primary color
		// instead.
		applyThemeColor(colorVariant);
	}

	// A color of -1 means: take the primary color of the toolbar theme
	private void applyThemeColor(int themeColor) {
		// With -1, this.themeColor changes only if the toolbar theme resolves; otherwise the value
		// set before is kept.
		if (themeColor == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				this.themeColor = themeColor;
			}
		} else {
			this.themeColor = themeColor;
		}
		// The variant starts as the theme color and becomes the theme's accent color when the
		// theme resolves, with the theme color passed as that lookup's fallback.
		this.themeColorVariant = this.themeColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.themeColorVariant = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.themeColor);
		}

		// Set the theme colors for the LinearLayout controls
		ImageView playButton = (ImageView)findViewById(R.id.play);
		// Play, pause, stop and both texts are tinted with themeColor, not with the variant;
		// SRC_IN keeps each icon's shape and replaces its color.
		if (playButton != null) {
			playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.themeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.themeColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activities are listed by class name in a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// "material" is the style name passed to the shared checker.
		return Radio100570.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// See if there is now a playlist available
		if (this.playlistExpandable) {
			// Only an expandable list can have changed while the activity was stopped, so a
			// built-in list needs no check.
			AdHelper.onRestart();

			// The manager's last status decides: EXPANDED starts a new expansion, SAVED loads the
			// saved copy if it is under a day old, and any other status changes nothing.
			PlaylistStatus status = Radio100570_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the first fully visible row, the playback state and the current track in the
		// activity's preferences for restoreScrollPosition.
		saveScrollPosition();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
		// framework retains an instance.
		this.retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
		public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index: onCreateItemContextMenu adds every entry as
		// menu.add(group, trackIndex, ...), and the group id selects the action.
		int id = menuItem.getItemId();
		// Items without an id belong to the superclass.
		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}

		// Groups 1 to 4 and 6 come from onCreateItemContextMenu; the others act on tracks in the
		// same way by index.
		switch (menuItem.getGroupId()) {
		case 1:
			// Set track as ringtone
			if (this.ringtoneAllowed) {
				// Before API 23 no write-settings grant exists; from API 23 on, canWrite decides
				// whether the storage check runs now or the settings screen is opened first.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
					setSoundWithStorageCheck(REQUEST_RINGTONE, id);
				} else {
					requestWriteSettings(REQUEST_RINGTONE, id);
				}
			}
			break;

		case 2:
			// Set track as notification sound
			if (this.notificationAllowed) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
					setSoundWithStorageCheck(REQUEST_NOTIFICATION_SOUND, id);
				} else {
					requestWriteSettings(REQUEST_NOTIFICATION_SOUND, id);
				}
			}
			break;

		case 3:
			// Set track as alarm sound
			if (this.alarmAllowed) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
					setSoundWithStorageCheck(REQUEST_ALARM_SOUND, id);
				} else {
					requestWriteSettings(REQUEST_ALARM_SOUND, id);
				}
			}
			break;

		case 4:
			if (this.shareAllowed) {
				// intent stays null when there is no playlist or no item at the index, so
				// startActivity below is reached only with a built share intent.
				Intent intent = null;
				String listeningTo = "";
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(id);
					if (item != null) {
						listeningTo = getListeningToText(item);

						// A track without title or URL gives an empty text, so the station name is
						// shared instead.
						if (listeningTo.length() == 0) {
							listeningTo = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;
			}
			break;

		case 6:
			// Show track information
			AudioItem playable = null;
			if (this.playlist != null) {
				playable = this.playlist.getItem(id);
				if (playable != null) {
					// The item is stored first because onPrepareDialog for dialog 3 reads it to
					// start the fetch.
					this.pendingInfoItem = playable;
					showDialog(3);
				}
			}
			break;

		case 11:
			// Cache the item to disk and play it when the download is done
			do {
				// do { } while (false) runs once, and each break leaves the case early when a step
				// fails.
				if (this.playlist == null) break;
				AudioItem item = this.playlist.getItem(id);
				if (item == null) break;

				if (! item.isDownloadable() || item.type.isLiveStream()) break;

				// A fresh request code keeps this PendingIntent apart from earlier ones, since
				// PendingIntents with equal intents and equal request codes are reused by the
				// system.
				int requestCode = IdGenerator.next();

				// Create the action intent
				Playlist current = this.playlist;
				// The title is copied so it can be sent as an extra only when it is non-empty.
				String title = item.title;

				// This PLAY intent is wrapped in a PendingIntent and fired once the download
				// finishes, so the track starts from the cached file.
				Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY",
						null, this, AudioService.class);
				intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", id);
				intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
				if (current != null) {
					intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", current.id);
				}
				intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX", Radio100570_PlaylistManager.getActionPrefix());

				if (title != null && ! title.isEmpty()) {
					intent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
				}

				// Create the playlist load intent
				Intent loadPlaylist = Radio100570_PlaylistManager.createLoadIntent(this, "Radio100570_playlist.json");
				// The load intent is wrapped as a PendingIntent with its own request code and sent
				// along as an extra of the play intent.
				intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));

				// Schedule the download
				PendingIntent playAction = PendingIntent.getService(this, requestCode, intent, 0);
				// A null PendingIntent means the play action cannot be scheduled, so nothing is
				// downloaded.
				if (playAction == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				} else if (this.cacheService != null) {
					this.cacheService.downloadFile(item.uri, false, true, playAction);
				} else {
					intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", item.uri);
					intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
					intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", playAction);
					startService(intent);
				}

				getEventName();
				getActivityTitleForAnalytics();
			} while (false);
			break;

		case 12:
			// Cache the item to disk without playing it
			do {
				// Live streams and items that cannot be downloaded are skipped silently.
				if (this.playlist == null) break;
				AudioItem item = this.playlist.getItem(id);
				if (item == null) break;

				if (! item.isDownloadable() || item.type.isLiveStream()) break;

				Intent intent;
				// Without a bound cache service the download is requested by intent with AUTOPLAY
				// false; otherwise downloadDefault is called on the service.
				if (this.cacheService == null) {
					intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", item.uri);
					intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
					startService(intent);
				} else {
					this.cacheService.downloadDefault(item.uri);
				}
			} while (false);
			break;

		case 13:
			// Cancel caching to disk of file
			do {
				// Cancelling needs the bound cache service; without it the request does nothing.
				if (this.playlist == null) break;
				if (this.cacheService == null) break;
				AudioItem item = this.playlist.getItem(id);
				if (item == null) break;
				this.cacheService.cancelDownload(item.uri);
			} while (false);
			break;

		// Both groups play the track at the given index through playTrack.
		case 14:
		case 15:
			// Play the selected item
			playTrack(id);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case 16:
			// Pausing acts only when the service plays this list and the selected index is its
			// current track, so pausing another row has no effect.
			if (this.audioService == null) break;
			do {
				if (this.playlist == null) break;
				if (! (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(id))) break;

				// The player type and auto-play flag are set on the service before the PAUSE
				// intent is sent.
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);

				// Pause the player
				Intent intent = new Intent(this.audioService.getPauseAction(),
						null, this, this.audioService.getClass());
				startService(intent);
			} while (false);
			break;

		case 17:
			if (this.audioService == null) break;
			do {
				if (this.playlist == null) break;
				if (! (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(id))) break;

				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);

				// Stop the player and release resources
				Intent intent = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
				startService(intent);
			} while (false);
			break;

		case 18:
			// Reset the player and the cache progress of the item
			do {
				// updateUi records whether any cache progress was reset, since only then does the
				// list need a redraw.
				boolean updateUi = false;
				if (this.audioService == null) break;
				if (this.playlist == null) break;
				// For the current track of this list, playback stops first and its cache progress
				// then goes back to 0; for any other row only the progress is reset, and only when
				// the cache service is bound.
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(id)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);

					// Stop the current file of active audio service
					this.audioService.stopPlayback();

					if (this.cacheService != null) {
						this.cacheService.setCacheProgress(this.playlist.getUri(id), 0);
					}

					updateUi = true;
				} else if (this.cacheService != null) {
					this.cacheService.setCacheProgress(this.playlist.getUri(id), 0);
					updateUi = true;
				}
				// The whole list is redrawn so the row shows its reset progress.
				if (updateUi) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} while (false);
			break;

		case 19:
			// Delete any cached file
			do {
				if (this.playlist == null) break;
				AudioItem item = this.playlist.getItem(id);
				if (item == null) break;

				// Without a bound cache service the delete goes to AudioCacheService by intent;
				// with it, the service deletes the file directly.
				if (this.cacheService == null) {
					Intent intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", item.uri);
					startService(intent);
				} else {
					this.cacheService.deleteCacheFile(item.uri);
				}
			} while (false);
			break;

		default:
			// Unknown groups go to the superclass, and its answer is returned.
			return super.onContextItemSelected(menuItem);
		}
		// Every handled group reports the selection as consumed, even when a check above skipped
		// the action.
		return true;
	}

	/**
	 * Builds the share text from one item: title, then the non-empty parts of artist, album and
	 * year in brackets, then the URI for remote items, all wrapped in the listening_to string.
	 */
	private String getListeningToText(AudioItem item) {
		// Stays empty for a null item, or one with neither title nor URI, and is returned
		// unwrapped so callers can detect that case by length 0.
		String listeningTo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// For example, title "Song", artist "A", no album, year "1999" gives "Song (A,
				// 1999)"; with only a title the text is just "Song".
				if (hasArtist || hasAlbum || hasYear) {
					listeningTo = title + " (";
					if (hasArtist) {
						listeningTo += artist;
						if (hasAlbum) {
							listeningTo += ", " + album;
							if (hasYear) {
								listeningTo += ", " + year;
							}
						} else if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasAlbum) {
						listeningTo += album;
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasYear) {
						listeningTo += year;
					}
					listeningTo += ")";
				} else {
					listeningTo = title;
				}
				// A remote item adds its URI after a space, so "Song (A, 1999)" becomes "Song (A,
				// 1999) " followed by the URI.
				if (item.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item.uri;
				}
			} else {
				// With no title, the URI alone is used, and it is not added twice.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		// The format is applied only to a non-empty text, keeping the empty result for the
		// callers' fallback.
		if (listeningTo.length() > 0) {
			listeningTo = getString(R.string.listening_to, listeningTo);
		}
		return listeningTo;
	}

	private void setSoundWithStorageCheck(final int requestType, final int index) {
		// The request is stored first, because the permission result and the dialog listeners know
		// only the request code and must find the track again.
		pendingRequestType = requestType;
		pendingTrackIndex = index;
		// Without write access to external storage, the request waits for a permission result;
		// with it, the sound is set at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the system says an explanation is due, the app shows its own message and
				// requests the permission only if OK is pressed.
				String message = getString(R.string.file_save_permission_request);
		        showConfirmDialog(message,
		        		new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                switch (which) {
		                case DialogInterface.BUTTON_POSITIVE:
		                	// The request code is the stored request type, so
		                	// onRequestPermissionsResult can map it back to a sound type.
		                	ActivityCompat.requestPermissions(Radio100570.this,
		                			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                			pendingRequestType);
		                    break;

		                case DialogInterface.BUTTON_NEGATIVE:
		                default:
		                	// Cancel and any other button drop the pending request.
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
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// The request code maps to the matching RingtoneManager type; any other code sets
			// nothing.
			switch (requestType) {
			case REQUEST_RINGTONE:
				startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION_SOUND:
				startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM_SOUND:
				startSetRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}

			// The pending values are cleared only on this path; the permission paths clear them
			// when the result or cancel arrives.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the request and asks the user to grant write-settings access; the result arrives in
	 * onActivityResult, which then continues with the storage check.
	 */
	private void requestWriteSettings(final int requestType, final int index) {
		pendingRequestType = requestType;
		pendingTrackIndex = index;

		String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
        		new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                	// The system write-settings screen opens for this app's package, and
                	// REQUEST_WRITE_SETTINGS marks its result.
                	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                	intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                	startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE:
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The track index was stored by setSoundWithStorageCheck before the permission
				// dialog appeared.
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_NOTIFICATION_SOUND:
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_ALARM_SOUND:
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared after every result, granted or not, so a later request starts clean.
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings result is handled here; any other result goes to the superclass
		// alone.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// canWrite is checked again, since the result code of the settings screen does not say
			// whether access was granted.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
				// Both values must still be set; a cancel path may have cleared them.
				if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
					setSoundWithStorageCheck(this.pendingRequestType, this.pendingTrackIndex);
				}
			} else {
				// Permission not granted
				this.pendingRequestType = -1;
				// Without the grant the stored request is dropped together with the track index.
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back presses and taps outside.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog 2 shows the track details and dialog 3 is the progress shown while they are
		// fetched; other ids go to the superclass.
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState
			// reads its scroll offset.
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        dialog = new android.support.v7.app.AlertDialog.Builder(this)
	                .setTitle(R.string.track_info_dialog_title)
	                .setView(this.trackInfoView)
	                .setPositiveButton(android.R.string.ok,
			                new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
		                	// Clearing the flag stops the dialog being refilled and kept open
		                	// after a recreation.
		                	Radio100570.this.showingTrackInfo = false;
			            }
			        })
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
			            @Override
			            public void onCancel(DialogInterface dialog) {
			            	Radio100570.this.showingTrackInfo = false;
			            }})
	                .create();
		    break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress stops the running fetch and removes dialog 3, so the next
            // request builds a new progress dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// When no task is running, cancelling only closes the dialog.
					if (Radio100570.this.trackInfoTask != null) {
					    Radio100570.this.trackInfoTask.cancel(true);
		                Radio100570.this.trackInfoTask = null;
					    Radio100570.this.pendingInfoItem = null;
					    Radio100570.this.removeDialog(3);
					}
				}});
            dialog = progressDialog;
            break;

        default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// The dialog is filled only while info is meant to be shown and its view exists.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title text instead of a
					// blank line.
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				// Each field shows its heading, divider and text only when it has content;
				// otherwise all three are GONE, so empty fields leave no gap.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {artistHeading.setVisibility(View.VISIBLE);}
					if (artistLine != null) {artistLine.setVisibility(View.VISIBLE);}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {artistHeading.setVisibility(View.GONE);}
					if (artistLine != null) {artistLine.setVisibility(View.GONE);}
					if (artistText != null) {artistText.setVisibility(View.GONE);}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {albumHeading.setVisibility(View.VISIBLE);}
					if (albumLine != null) {albumLine.setVisibility(View.VISIBLE);}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {albumHeading.setVisibility(View.GONE);}
					if (albumLine != null) {albumLine.setVisibility(View.GONE);}
					if (albumText != null) {albumText.setVisibility(View.GONE);}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {yearHeading.setVisibility(View.VISIBLE);}
					if (yearLine != null) {yearLine.setVisibility(View.VISIBLE);}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {yearHeading.setVisibility(View.GONE);}
					if (yearLine != null) {yearLine.setVisibility(View.GONE);}
					if (yearText != null) {yearText.setVisibility(View.GONE);}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.VISIBLE);}
					if (shoutcastLine != null) {shoutcastLine.setVisibility(View.VISIBLE);}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.GONE);}
					if (shoutcastLine != null) {shoutcastLine.setVisibility(View.GONE);}
					if (shoutcastText != null) {shoutcastText.setVisibility(View.GONE);}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {descriptionHeading.setVisibility(View.VISIBLE);}
					if (descriptionLine != null) {descriptionLine.setVisibility(View.VISIBLE);}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the layout is done
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {@Override public void run() {scrollView.scrollTo(0, Radio100570.this.trackInfoScrollY);}});
						}
					}
				} else {
					if (descriptionHeading != null) {descriptionHeading.setVisibility(View.GONE);}
					if (descriptionLine != null) {descriptionLine.setVisibility(View.GONE);}
					if (descriptionText != null) {descriptionText.setVisibility(View.GONE);}
				}
			}
			break;

		case 3:
			// Examine the type of file this is, and use different methods accordingly
			final AudioItem playable = this.pendingInfoItem;
			// Runs each time dialog 3 is prepared, so a fetch starts whenever the progress dialog
			// is shown for a pending item; without one the dialog is removed below.
			if (playable != null) {
				// Live streams use StreamInfoTask for listener data; files are read for tags.
				if (playable.type.isLiveStream()) {
	                // A URL that failed before, or a null URL, skips the request and shows the
	                // basic dialog with an empty result.
	                if (isNewHtml(playable.uri)) {
		                this.pendingInfoItem = playable;
		            	StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
		            		public void onResult(final TrackResult results) {
		            			showTrackInfo(playable, results);
		            		}
		            		public void onError(String url, int code) {
		            			// An unreachable or unreadable 7.html is not fetched again.
		            			if (code == -1 || code == -3) {
		            				// The URL is recorded only for these two codes, so after other
		            				// failures the stream is queried again next time.
		            				lastBadHtml = url;
		            			}
		            			showToast(getString(R.string.unable_to_get_track_info));
		            		}
		            	};
		                // The task is stored so the progress dialog's cancel and onDestroy can
		                // stop it.
		                StreamInfoTask task = new StreamInfoTask(listener);
		                this.trackInfoTask = task;
		                task.execute(playable.uri);
	                } else {
	                	showTrackInfo(playable, TrackResult.empty());
	                }
				} else {
					this.pendingInfoItem = playable;
					// Tag results fill dialog 2 directly on the listener's callback, without going
					// through showTrackInfo.
					TrackInfoListener listener = new TrackInfoListener() {
						public void onTrackInfo(TrackInfo tags) {
							// An unreadable file has no tags.
							TrackInfo info = tags != null ? tags : new TrackInfo();
							// The fetch is over, so the task and the pending item are cleared and
							// the progress dialog removed before dialog 2 opens.
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
							trackInfoTitle = playable.title;
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							// Files have no listener data, so the shoutcast section stays hidden.
							trackInfoShoutcast = "";
							trackInfoDescription = playable.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Bundled assets are read through an asset file descriptor; anything else goes
					// to RemoteInfoTask by URI.
					if (playable.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
				        this.trackInfoTask = task;
			            String fileName;
						try {
							fileName = playable.uri;
							// A playlist folder is put in front of the asset name, so folder
							// "audio" and URI "a.mp3" open "audio/a.mp3".
							String folder = this.playlist != null ? this.playlist.folder : null;
							if (folder != null && ! "".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							task.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingInfoItem = null;
							// When the asset cannot be opened, the basic dialog is still shown;
							// posting keeps that step out of the onPrepareDialog call.
							if (handler != null) {handler.post(new Runnable() {@Override public void run() {showTrackInfo(playable, TrackResult.empty());}});}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
				        this.trackInfoTask = task;
					    task.execute(playable.uri);
					}
				}
			} else {
				// Posting the removal lets onPrepareDialog finish before the dialog is taken down.
				if (handler != null) {handler.post(new Runnable() {@Override public void run() {removeDialog(3);}});}
			}
			break;
		}
	}

	void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
		// Task and pending item are cleared at once, so a recreation from here on does not restart
		// the fetch.
		Radio100570.this.trackInfoTask = null;
		Radio100570.this.pendingInfoItem = null;
		if (handler != null) {
			// The dialog work is posted to the handler, so a listener called off the main thread
			// still changes dialogs on the activity's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio100570.this.removeDialog(3);
					String shoutcast = "";
					AudioItem track = item;
					TrackResult result = trackResult;
					// A null or empty result shows only the item title, with the shoutcast text
					// left empty.
					if (result == null || result == TrackResult.empty()) {
						Radio100570.this.trackInfoTitle = track.title;
					} else {
						String sep = System.getProperty("line.separator");
						// A song title is placed below the item title after two line separators;
						// an empty song title leaves the item title alone.
						Radio100570.this.trackInfoTitle = result.getSongTitle().length() > 0?
								track.title + sep + sep + result.getSongTitle() : track.title;
						// A non-zero status shows the online text, zero the offline text; the
						// listener, peak, maximum and bitrate lines follow, each after a
						// separator.
						String status = getString(result.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast = status + sep;
						shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep;
						shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + sep;
						shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + sep;
						shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
					}
					Radio100570.this.trackInfoShoutcast = shoutcast;
					// Artist, album and year are emptied, so onPrepareDialog hides those sections
					// for streams.
					Radio100570.this.trackInfoArtist = "";
					Radio100570.this.trackInfoAlbum = "";
					Radio100570.this.trackInfoYear = "";
					Radio100570.this.trackInfoDescription = track.description;
					Radio100570.this.trackInfoScrollY = 0;
					Radio100570.this.showingTrackInfo = true;
					Radio100570.this.showDialog(2);
					Radio100570.this.isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String url) {
		// False for null and for the last failed URL; any other URL may be requested.
		return url != null && ! url.equals(this.lastBadHtml);
	}

	private boolean isCachedFilePresent(String fileName) {
		// True only with a bound cache service, a non-empty name, and a file present at the path
		// the service gives for it.
		return this.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Handle the button click events.
	 *
	 * @param view The view that was clicked
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent;
			int id = view.getId();
			// Play hands this playlist to the service first, so the service plays this list at its
			// current index, or at 0 when there is no playlist.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					intent = new Intent(this.audioService.getPlayAction(),
							null, this, this.audioService.getClass());
					intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", this.playlist != null? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				// Pause the track
				if (this.audioService != null) {
					// Pause, stop, previous and next send the service's own action strings to its
					// class; without a service, pause and stop do nothing.
					intent = new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass());
					startService(intent);
					return;
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					startService(intent);
					return;
				}
			} else if (id == R.id.prev) {
				// Go to the previous track
				if (this.isPlaylistActive()) {
					// When the service plays this list, it moves to the previous track itself.
					intent = new Intent(this.audioService.getPreviousAction(),
							null, this, this.audioService.getClass());
					startService(intent);
					return;
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Skip to the next track
				if (isPlaylistActive()) {
					intent = new Intent(this.audioService.getNextAction(),
							null, this, this.audioService.getClass());
					startService(intent);
					return;
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode
				// getShuffleModeSetting reports.
				if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// mode counts as OFF, so the first press picks ONE_TRACK.
				Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	}

	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			// The local index changes even when playback cannot start below.
			this.playlist.setCurrentIndex(trackIndex);
		}
		AudioItem playable = null;
		// The item comes from the adapter; when the adapter, the item or the service is missing,
		// nothing is sent to the service.
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if (adapter != null) {
			playable = (AudioItem)adapter.getItem(trackIndex);
		}
		if (playable == null || this.audioService == null) {
			return;
		}
		// The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to this
		// list.
		this.audioService.setPlaylist(this.playlist);
		this.audioService.playerType = 3;
		// Auto-play is turned off before an explicit play request is sent.
		this.audioService.setAutoPlay(false);

		// Play this track now
		Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
		intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		// Clearing the title reference makes updatePlaybackUi load the new now-playing text.
		this.titleView = null;

		// Bind to the audio service if not yet connected
		if (! this.serviceBound) {
			// When not bound yet, the PLAY intent doubles as the bind intent and the UI is updated
			// on connect; when bound, the UI is updated at once.
			this.serviceBinding = true;
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int id) {
		// No entries are added for a missing playlist or an invalid index.
		if (this.playlist == null || ! this.playlist.isValidIndex(id)) {
			return;
		}

		// The track title becomes the menu header, and only an existing item offers track info.
		AudioItem playable = this.playlist.getItem(id);
		if (playable != null) {
			menu.setHeaderTitle(playable.title);

			// Show track information
			menu.add(6, id, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		/*
		 * Show if this file can be set as a ringtone.
		 */
		if (this.ringtoneAllowed && hasTelephony()) {
			// The ringtone entry also needs telephony, matching the check in startSetRingtone.
			menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
		}

		/*
		 * Show if this file can be set as a notification sound.
		 */
		if (this.notificationAllowed) {
			menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
		}

		/*
		 * Show if this file can be set as an alarm sound.
		 */
		if (this.alarmAllowed) {
			menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
		}

		/*
		 * Show if this file can be shared.
		 */
		if (this.shareAllowed) {
			menu.add(4, id, 0, R.string.audio_context_menu_share);
		}
	}

	private static String getEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100570_activity_title);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Create the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When shown, the share action always sits in the toolbar with the share icon; otherwise
		// it is removed from the menu.
		if (this.shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner asked for before the
		// menu existed is shown now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshButton();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass finishes the menu with the same inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// The stop item sends STOP only when a service is bound, but is handled either way.
		if (id == R.id.stop) {
			// Stop the player and release resources
			if (this.audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.share) {
			String listeningTo = "";
			// While the service has a track, its now-playing text is shared unless it is the
			// no_track text; a remote item adds its URI after a space.
			if (this.audioService != null && this.audioService.hasTrack()) {
				String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, title);
				}
				AudioItem item2 = this.audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item2.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				// Otherwise the local current item gives the text through getListeningToText.
				listeningTo = getListeningToText(this.playlist.getCurrentItem());
			}

			// With nothing else to say, the station name is shared.
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			// The repeat items count as handled only when a playlist exists; otherwise the
			// superclass also gets them.
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.refresh) {
			// The scroll position is saved first so refreshList can return to it once the expanded
			// list arrives.
			saveScrollPosition();
	  		expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save UI state changes; the bundle is passed back to onCreate
		super.onSaveInstanceState(outState);

		// The pending item is written only while a fetch runs; onCreate treats its presence as a
		// running fetch.
		if (this.pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
		}
		// The key spelling must match the one read in onCreate.
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			// The offset is read live from the dialog's scroll view and saved only while the
			// dialog shows.
			View scrollView = (View)this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as retained before the superclass returns its object.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private SharedPreferences getPlayerPreferences() {
		// Repeat and shuffle modes share this private preference file, separate from the
		// activity's own preferences used for scroll position.
		return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", Context.MODE_PRIVATE);
	}


	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
		// The mode goes to the service, the local playlist and the preferences, so a playlist
		// loaded later starts with it through getSavedRepeatMode.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
	       	SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	        	// The enum name is stored, so the reader can turn it back with valueOf.
	        	editor.putString("REPEAT_MODE", repeatMode.name());
	            // commit writes synchronously on the calling thread before continuing.
	            editor.commit();
	        }
		}
		// Menu choices pass null and show no toast; the toolbar indicator passes a status text.
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	// Shows the refresh progress now, or once the menu item exists
	private void showRefreshButton() {
		// With the menu item present, its action view is expanded and the deferred flag cleared;
		// otherwise the flag makes onCreateOptionsMenu show it later.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshButton() {
		if (this.refreshMenuItem != null) {
			// Collapses the action view if present and always clears the deferred flag, so a
			// spinner requested earlier does not appear later.
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
		// The mode is set on the local playlist and on the service's playlist, which may be a
		// different object.
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist playlist = null;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
	       	SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	        	// Stored by name under PLAYLIST_MODE; getShuffleModeSetting reads it back when
	        	// neither a playlist nor a service is there.
	        	editor.putString("PLAYLIST_MODE", shuffleMode.name());
	            editor.commit();
	        }
		}

		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	private void showToast(String status) {
		if (status != null && status.length() > 0) {
			// One Toast is made and reused, and each status replaces its text before it is shown.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(status);
				this.toast.show();
			}
		}
	}

	private Playlist.ShuffleMode getShuffleModeSetting() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			// The mode comes from the local playlist first, then from the service, then from
			// preferences.
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				// With neither, the mode saved by setShuffleMode is used.
				SharedPreferences preferences = getPlayerPreferences();
				String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
				// A missing preference gives SEQUENTIAL; valueOf throws IllegalArgumentException
				// if the stored name matches no constant, and setShuffleMode stores name(), so its
				// own values read back.
				shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// True unless the device reports no phone radio
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager counts as having telephony; only PHONE_TYPE_NONE reports none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Receive broadcasts from the AudioService that relate to playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is bound and plays this playlist, so
			// another list's playback does not change these controls.
			if (! isPlaylistActive()) {
				return;
			}
			if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
				// The player type extra is read, but only the state decides what happens.
				String state = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);

				// Playing and Preparing show pause and stop the blink; Stopped and Paused show
				// play, and Paused starts the blink.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Playing:
					updatePlaybackUi();
					updatePlayButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Preparing:
					// While preparing, the title comes from the service, and the seek bar and time
					// go back to 0.
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// The seek bar is looked up again here, since onStop cleared the reference.
					if (seekBar == null) {seekBar = (SeekBar)findViewById(R.id.seekbar);}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// A real title is cleared on stop; the no_track text is kept.
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;

				case Paused:
					updatePlayButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				default:
					break;
				}
				// Every state change redraws the list so rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
				// The new position moves the seek bar when it is known and always updates the time
				// text.
				if (Radio100570.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
					Radio100570.this.seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String statusText2 = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped and a real title is
				// shown, the title is cleared instead.
				if (statusText2 == null || statusText2.length() == 0) {
					statusText2 = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
					statusText2 = "";
				}
				// The chosen text also becomes statusText for saving.
				setTitleText(statusText2);
			} else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves it as is.
				String message = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

		/**
		 * Service connection
		 */
	private ServiceConnection audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder's serviceRef yields the service instance, and the activity calls that
				// instance directly from then on.
				ServiceBinder binder = (ServiceBinder)service;
				Radio100570.this.audioService = (AudioService)binder.serviceRef.get();
				// Marks the bind as done; onServiceDisconnected clears this flag again.
				Radio100570.this.serviceBound = true;
				updatePlaybackUi();

				// Check to see if the player was already paused
				if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
					// A service already paused on this list starts the time blink at once.
					if (blinker != null) {
						Radio100570.this.blinker.start();
					}
				}

				// Reconciling needs both a local playlist and the service; without a local list
				// nothing is handed over or auto-played here.
				if (Radio100570.this.playlist != null && Radio100570.this.audioService != null) {
					Playlist newPlaylist = Radio100570.this.audioService.getPlaylist();
					// An empty or missing service list takes this playlist; a list that
					// isSamePlaylist matches is adopted as the local list so both share one
					// object; a different list is left alone.
					if (newPlaylist == null || newPlaylist.size() == 0) {
						// Copy the playlist if none was set
						Radio100570.this.audioService.setPlaylist(Radio100570.this.playlist);
						Radio100570.this.audioService.playerType = 3;
						Radio100570.this.audioService.setAutoPlay(false);
					} else if (Radio100570.this.playlist.isSamePlaylist(newPlaylist)) {
						// The adapter is pointed at the adopted list so rows show the service's
						// index and state.
						Radio100570.this.playlist = newPlaylist;
						Radio100570.this.audioService.playerType = 3;
						Radio100570.this.audioService.setAutoPlay(false);

						// Update the adapter to the new list
						PlaylistAdapter adapter;
						if ((adapter = (PlaylistAdapter)Radio100570.this.recyclerView.getAdapter()) != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
					// A track index from the launching Intent wins over start-up auto-play. Both
					// flags are cleared so a later reconnect does not start playback again. As in
					// the adapter refresh, it plays only when stopped, or paused on another playlist.
					boolean autoPlay = audioService.isStopped() ||
							audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist());
					// For example, a launch with track 3 and a stopped service plays track 3; a
					// service paused on this same list is not started.
					if (Radio100570.this.autoPlayTrack >= 0) {
						if (autoPlay) {
							playTrack(Radio100570.this.autoPlayTrack);
						}
						Radio100570.this.autoPlayTrack = -1;
						Radio100570.this.autoPlayOnStart = false;
					} else if (Radio100570.this.autoPlayOnStart) {
						if (autoPlay) {
							playTrack(0);
						}
						Radio100570.this.autoPlayOnStart = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Radio100570.this.serviceBound = false;
			}
		};

		/**
		 * Receive broadcasts from the SetRingtoneService
		 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		// True only when the external storage state is MEDIA_MOUNTED.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startSetRingtone(int trackNum, int ringtoneType) {
		// The checks run in order — storage mounted, playlist present, valid index, not a live
		// stream, telephony for ringtones — and each failure shows a toast and returns.
		if (! isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// Without a playlist there is no track to set.
		if (this.playlist == null) {
			int message_id = R.string.error_no_playlist;
			Toast.makeText(this, message_id, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		// An invalid index counts as a missing item.
		if (this.playlist.isValidIndex(trackNum)) {
			item = this.playlist.getItem(trackNum);
		}

		if (item == null) {
			int message_id = R.string.error_could_not_get_selected_item;
			Toast.makeText(this, message_id, Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams cannot become sounds.
		if (item.type.isLiveStream()) {
			String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
			int duration = Toast.LENGTH_LONG;
			Toast.makeText(this, message, duration).show();
			return;
		}

		// Ringtones can only be set on devices with telephony
		if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			// Only ringtones need telephony; notification and alarm sounds pass this check on any
			// device.
			int message_id = R.string.unable_to_set_ringtone_on_wifi;
			int duration = Toast.LENGTH_LONG;
			Toast.makeText(this, message_id, duration).show();
			return;
		}

		// SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private String getSoundTypeName(int ringtoneType) {
		int resid;
		// Maps a RingtoneManager type to its display name; callers in this file pass only these
		// three types.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
			resid = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resid = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resid = R.string.alarm_sound;
			break;

		default:
			// Any other type throws IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resid);
	}

	/**
	 * Hands a loaded playlist to the audio service, keeping the current
	 * track selected when the service already plays the same list.
	 */
	private void applyLoadedPlaylist(Playlist loaded) {
		// Needs both a service and a loaded list; otherwise the service keeps its list.
		if (this.audioService != null && loaded != null) {
			// With no service playlist the loaded list is handed over directly, without index or
			// state matching.
			Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service's list does not match the local one, the loaded list replaces
				// it only if isSamePlaylist accepts it, and then inherits the service's current
				// track.
				if (! current.matches((Object) this.playlist)) {
					// A different playlist playing in the service is left untouched.
					if (! current.isSamePlaylist(loaded)) {
						return;
					}
					// The service list's own index is kept when its item is the one the service
					// plays; otherwise the playing item is searched in the loaded list.
					int index = current.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							// The playing item is searched by item first and by URI second; not
							// found leaves -1.
							index = loaded.indexOf(item);
							if (index == -1) {
								index = loaded.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in the loaded list, such as -1, leaves that
					// list's current index unchanged.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The loaded list takes the service's playback state so rows show it.
				loaded.playbackState = this.audioService.getState();
			}
			// The service plays from the loaded list from now on.
			this.audioService.setPlaylist(loaded);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Receive broadcasts from the playlist manager service
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
                if ("com.ixlevan.usaiowa.Radio100570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
					// Computed before the local list is replaced: true when the service has no
					// list or plays the old local one.
					boolean isSame = Radio100570.this.audioService != null &&
						(Radio100570.this.audioService.getPlaylist() == null ||
						Radio100570.this.audioService.getPlaylist().isSamePlaylist(Radio100570.this.playlist));

					// Apply the loaded playlist
					Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPlayerPreferences());
					// Repeat comes from preferences; shuffle comes from the old local list before
					// it is replaced, then the service, then preferences.
					Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
					// The loaded list is handed over through the manager's static field instead of
					// through the broadcast.
					Playlist loadedPlaylist = Radio100570_PlaylistManager.getLoadedPlaylist();
					if (loadedPlaylist != null) {
						// A null loaded list leaves everything unchanged.
						Radio100570.this.playlist = loadedPlaylist;
						// A loaded list starts with the saved repeat mode and the current shuffle
						// setting.
						Radio100570.this.playlist.repeatMode = repeatMode;
						Radio100570.this.playlist.shuffleMode = shuffleMode;
						// applyLoadedPlaylist may return early without handing the list to the
						// service; the isSame step below hands it over anyway.
						applyLoadedPlaylist(Radio100570.this.playlist);

						// Apply the loaded playlist to the list view
						refreshList();

						// Save the playlist
						savePlaylistToFile();
						// When the service had played the old local list, or none, it now plays
						// the new one.
						if (isSame) {
							Radio100570.this.audioService.setPlaylist(Radio100570.this.playlist);
							Radio100570.this.audioService.playerType = 3;
						}
						updatePlaybackUi();
						// A service paused on the new list starts the time blink.
						if (Radio100570.this.audioService != null && isPlaylistActive()
								&& Radio100570.this.audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				} else if ("com.ixlevan.usaiowa.Radio100570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                	// No usable saved copy, so a new expansion starts.
                	expandPlaylist();
				} else if ("com.ixlevan.usaiowa.Radio100570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					// The expanded list goes through the same steps as a loaded one, except that
					// it is not saved here.
					boolean isSame = Radio100570.this.audioService != null &&
						(Radio100570.this.audioService.getPlaylist() == null ||
						Radio100570.this.audioService.getPlaylist().isSamePlaylist(Radio100570.this.playlist));

					// Apply the expanded playlist
					Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPlayerPreferences());
					Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
					// A null result leaves the current list but still hides the spinner below.
					Playlist loadedPlaylist = Radio100570_PlaylistManager.getLoadedPlaylist();
					if (loadedPlaylist != null) {
						Radio100570.this.playlist = loadedPlaylist;
						Radio100570.this.playlist.repeatMode = repeatMode;
						Radio100570.this.playlist.shuffleMode = shuffleMode;
						applyLoadedPlaylist(Radio100570.this.playlist);

						// Apply the loaded playlist to the list view
						refreshList();

						// A service that played the old list, or none, takes the expanded one.
						if (isSame) {
							Radio100570.this.audioService.setPlaylist(Radio100570.this.playlist);
							Radio100570.this.audioService.playerType = 3;
						}
					}

					// Expansion is over either way, so the spinner is hidden.
					hideRefreshButton();
                } else if ("com.ixlevan.usaiowa.Radio100570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.ixlevan.usaiowa.Radio100570.PlaylistManager.broadcast.ERROR".equals(action)) {
					// The status name is turned back into a PlaylistStatus with valueOf.
					String statusValue = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
					if (statusValue != null) {
						// Only ERROR_EXPANDING changes the UI, by hiding the spinner; other error
						// statuses are ignored.
						PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
						switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;

                        default:
                            break;
                        }
					}
				}
			}
		}

	private void refreshList() {
		// Returns when there is no list view yet.
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as its context, click listener
			// and context menu listener; later calls only swap the playlist.
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio100570);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter;
			if ((adapter = (PlaylistAdapter)this.recyclerView.getAdapter()) != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// The saved row from saveScrollPosition is scrolled to after each refresh.
		restoreScrollPosition();

		// Auto-play is tried only with both a list and a service; otherwise the requests are kept
		// for onServiceConnected.
		if (this.playlist != null && this.audioService != null) {
			// A requested track wins over start-up auto-play and is cleared after one attempt.
			if (this.autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Playback starts when the service is stopped, or paused on another list; a
				// service paused on this list is not restarted.
				boolean autoPlay = this.audioService.isStopped();
				if (! autoPlay) {
					autoPlay = this.audioService.isPaused() && ! isSame;
				}
				if (autoPlay) {
					playTrack(this.autoPlayTrack);
				}
				// Cleared after the attempt, whether or not the track played.
				this.autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean isSame = playlist.isSamePlaylist(this.audioService.getPlaylist());
				boolean autoPlay = this.audioService.isStopped();
				if (! autoPlay) {
					autoPlay = this.audioService.isPaused() && ! isSame;
				}
				if (autoPlay) {
					playTrack(0);
				}
			} else {
				// With no pending request, auto-play state is left as it is.
				return;
			}
			// Cleared after either attempt, so a later refresh does not start playback again.
			this.autoPlayOnStart = false;
		}
	}

	private void restoreScrollPosition() {
		int index = 0;
		// Reads the activity's own preferences, where saveScrollPosition stored the row.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing value scrolls to row 0.
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// The first fully visible row is the position kept.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so the top is saved instead.
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						// Playback state and current track are saved only when a playlist exists.
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistActive() {
		// True only when a service is bound, a local list exists and the service plays the same
		// playlist; most UI updates depend on this.
		return this.audioService != null && this.playlist != null &&
			this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private void savePlaylistToFile() {
		// SAVE goes to the manager with the file name that LOAD reads back.
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100570.PlaylistManager.action.SAVE",
				null, this, Radio100570_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100570_playlist.json");
		// The list travels through the static field, so it is set before the service starts.
		Radio100570_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100570.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio100570_PlaylistManager.class);
		// The builder carries the same id and modes as the built-in list, with repeat OFF, and is
		// built before the manager runs.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Radio100570/radio_playlist_22";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleModeSetting();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		// The built list is handed over through the static field before the service starts.
		Radio100570_PlaylistManager.setLoadedPlaylist(builder.build());
		// The four resource arrays go as ids, not contents.
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100570_track_files);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100570_track_titles);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100570_track_descriptions);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100570_track_types);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100570_playlist.json");
		// Asks the manager to save the expanded list to the same file that LOAD reads.
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshButton();
	}

	private void loadPlaylistIfStale(long maxAgeMillis) {
		// LOAD reads the saved file; the manager compares the file's age with maxAgeMillis.
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100570.PlaylistManager.action.LOAD",
				null, this, Radio100570_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100570_playlist.json");
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

		/**
		 * Reconciles the cache entries of the playlist items with the
		 * files on disk and with the state of the audio service.
		 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		/**
		 * Must be set before execute, since every step reads the playlist and services through it.
		 */
		Radio100570 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Object... args) {
			// Becomes true when any cache entry changes, so onPostExecute redraws the list only
			// then.
			boolean anyChanged = false;

			// Without a playlist or a cache service there is nothing to reconcile, and false is
			// returned.
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean diskCaching = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With a service, the entries are also matched against what is playing; without
				// one only file presence is checked.
				if (this.activity.audioService != null) {
					boolean playlistActive = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When this list is not the service's, current is AudioItem.empty(), and the
					// checks below test playlistActive before using sameTrack.
					AudioItem current = playlistActive? this.activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = this.activity.playlist.size();
					for (int index = 0; index < count; ++index) {
						// Checked before each item so cancel in onStop ends the loop early.
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = this.activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean sameTrack = item.isSameAs(current);

						// Only items with a cache entry are reconciled against files.
						if (this.activity.cacheService.hasCacheEntry(url)) {
							CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
							// A kept entry stays kept only when caching is on and its file exists;
							// otherwise the keep flag is dropped.
							if (cacheItem.cached) {
								// Drop the keep flag if the cached file is missing
								if (! (diskCaching && this.activity.isCachedFilePresent(cacheItem.fileName))) {
									this.activity.cacheService.setCacheFlag(url, false);
									anyChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download becomes kept if its file exists; otherwise
								// its state goes back to NONE.
								if (diskCaching && this.activity.isCachedFilePresent(cacheItem.fileName)) {
									this.activity.cacheService.setCacheFlag(url, true);
								} else {
									this.activity.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
								}
								anyChanged = true;
							}

							// The state is read from the entry fetched before the changes above.
							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, a queued entry starts downloading if it can
							// be downloaded and is not live.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && ! item.type.isLiveStream()) {
									this.activity.cacheService.downloadDefault(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (! playlistActive || ! sameTrack)) {
								// An entry still marked playing or streaming, that is not the
								// active list's current track, becomes STOPPED.
								this.activity.cacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
								anyChanged = true;
							}
						}

						// The current track of the active list gets its live state from the
						// service.
						if (playlistActive && sameTrack) {
							// Update the cache status of the current active file
							if (this.activity.audioService.isPlaying()) {
								// Streaming playback is marked STREAMING, playback from a file
								// PLAYING.
								if (this.activity.audioService.isStreaming()) {
									this.activity.cacheService.setCacheStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									this.activity.cacheService.setCacheStatus(url, CacheItem.CacheState.PLAYING);
								}
								anyChanged = true;
							} else if (this.activity.audioService.isPaused()) {
								// A paused service marks the current track PAUSED; a stopped one
								// leaves the entry as it is.
								this.activity.cacheService.setCacheStatus(url, CacheItem.CacheState.PAUSED);
								anyChanged = true;
							}
						}
					}
				} else {
					// Without a service only file presence is reconciled.
					int count = this.activity.playlist.size();
					for (int index = 0; index < count; ++index) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = this.activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						// Items without a cache entry are skipped.
						if (! this.activity.cacheService.hasCacheEntry(url)) {
							continue;
						}
						CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
						// A kept entry whose file is present is left alone; otherwise its keep
						// flag is dropped.
						if (cacheItem.cached) {
							if (diskCaching && this.activity.isCachedFilePresent(cacheItem.fileName)) {
								continue;
							}
							// Drop the keep flag since the cached file is missing
							this.activity.cacheService.setCacheFlag(url, false);
						} else {
							// Uncached entries other than DOWNLOADED are left alone.
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (diskCaching && this.activity.isCachedFilePresent(cacheItem.fileName)) {
								this.activity.cacheService.setCacheFlag(url, true);
							} else {
								this.activity.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
							}
						}
						// Reached only when an entry was changed above.
						anyChanged = true;
					}
				}
			}

			return anyChanged;
		}

		@Override
		protected void onPostExecute(Boolean anyChanged) {
			// A cancelled task or a task with no changes leaves the list as drawn.
			if (! this.isCancelled() && anyChanged && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handle bindings to the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's serviceRef yields the cache service instance.
			ServiceBinder binder = (ServiceBinder)service;
			Radio100570.this.cacheService = (AudioCacheService)binder.serviceRef.get();
			Radio100570.this.cacheBound = true;
			// The cache file name is set before loading the data of this activity's cache file.
			Radio100570.this.cacheService.setCurrentFile("audio_cache.dat");
			Radio100570.this.cacheService.loadIfNotNotFound("Radio100570_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Drops the bound flag and the binder reference; cacheService itself stays set.
			Radio100570.this.cacheBound = false;
			Radio100570.this.cacheBinder = null;
		}
	};

	/**
	 * Receiver class for broadcasts from the audio download service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private void setTitleText(String statusText) {
		// The text is stored even when the title view is missing, so it is saved for recreation.
		this.statusText = statusText;
		// Looked up lazily, since onStop clears the reference.
		if (this.titleView == null) {
			this.titleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(statusText);
		}
	}

	// Toggles the visibility of the time display while paused
	private Blinker blinker = new Blinker(new Runnable() {
		// Each run shows or hides the time text and flips blinkVisible, so repeated runs alternate
		// the two.
		@Override
		public void run() {
			// Nothing changes until the time view has been found.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the service position, shows it, and reposts itself every 1000 ms while the
			// service plays; once playback ends the chain stops.
			if (audioService != null) {
				if (seekBar != null) {
					int currentSeekPosition = audioService.getPosition();
					// -1 means no position is known: the bar gets -1 and the text shows "0:00".
					if (currentSeekPosition != -1) {
						seekBar.setProgress(currentSeekPosition);
						setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
					} else {
						seekBar.setProgress(currentSeekPosition);
						setCurrentTimeText("0:00");
					}
					// Reposted on the seek bar here and on the time view in the branch below.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					// Without a seek bar only the time text is updated.
					int currentSeekPosition = audioService.getPosition();
					if (currentSeekPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	private void updatePlayButtons(boolean isPlaying) {
		// Playing counts only when this list is the service's, so another list's playback shows
		// the play button here.
		if (isPlaying && this.isPlaylistActive()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

		// Looked up lazily, and the play and pause buttons always have opposite visibility.
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		// The time view is found on first use.
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void updatePlaybackUi() {
		// Nothing changes unless the service is bound and plays this list.
		if (this.audioService != null && this.isPlaylistActive()) {
			if (this.audioService.hasTrack()) {
				// The title is reloaded only after onStop or playTrack has cleared the reference,
				// so a title set by a broadcast is not overwritten.
				if (this.titleView == null) {
					setTitleText(this.audioService.getNowPlayingText());
				}
				String timeText;
				int position = this.audioService.getPosition();
				// A position of -1 shows "0:00".
				timeText = position != -1? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(timeText);
				if (this.audioService.isPlaying() && null != this.currentTimeView) {
					// Removing before posting keeps a single updater chain running from this call.
					this.currentTimeView.removeCallbacks(this.positionUpdater);
					this.currentTimeView.postDelayed(this.positionUpdater, 1000);
				}
			} else {
				// Without a track the time shows "0:00".
				setCurrentTimeText("0:00");
			}
			// The buttons follow the service's playing state.
			updatePlayButtons(this.audioService.isPlaying());
		}
	}
}
