/*
 * An Android screen that lists a single radio playlist, plays it through a bound AudioService and
 * offers per-track actions: track info, sharing, ringtone and alarm sounds, and cache downloads.
 * onCreate either builds the playlist straight from resource arrays or, when the playlist is
 * expandable, asks Radio100538_PlaylistManager to load or expand it; PlaylistManagerReceiver later
 * adopts the result. onStart binds AudioService and registers local broadcast receivers.
 * onServiceConnected then gives the service this screen's playlist, or takes over the service's
 * copy, and runs any pending auto-play. onStop saves, unbinds, unregisters and stops the UI
 * timers. Track-info text, list position, and shuffle and repeat modes survive recreation through
 * the instance Bundle and SharedPreferences.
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for the PlaylistAdapter, so all three callback paths end in methods of
 * this class.
 */
public class Radio100538 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable passes it this activity and the "material" key
	 * to decide whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	/**
	 * True while track-info dialog 2 is open. Its OK and cancel handlers set it back to false. It
	 * is saved in the Bundle, onPrepareDialog fills the dialog only while it is set, and onCreate
	 * uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 means not yet set; onCreate replaces it with StationNames.getDefaultStationId, and the
	 * share actions pass it to StationNames.getName for the fallback text.
	 */
	int accentColor = -1;

	/**
	 * Together with pendingTrackIndex, holds a ringtone request (type 1, 2 or 3) across the
	 * permission dialogs, the system permission prompt and the write-settings screen; -1 in both
	 * means nothing is pending, and every outcome resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The list the screen shows. It can be replaced by the service's instance in
	 * onServiceConnected, or by the manager's loaded or expanded playlist in
	 * PlaylistManagerReceiver, so code must not hold an older reference to it.
	 */
	private Playlist playlist;

	/**
	 * Created once by showToast and then reused, so each new message replaces the text of the same
	 * Toast.
	 */
	private Toast toast = null;
	/**
	 * Stays null until onCreateOptionsMenu keeps the refresh item; while it is null,
	 * showRefreshAction only records the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Placeholder value that applyToolbarColor overwrites from the theme or from the toolbar
	 * swatch.
	 */
	private int defaultToolbarColor = -536870913;
	private int secondaryControlColor = -536870913;
	private int toolbarColor;

	/**
	 * Inflated in onCreateDialog(2), filled in onPrepareDialog, and read in onSaveInstanceState
	 * for its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, restored after layout in onPrepareDialog and saved
	 * only while the dialog is showing.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is set before showDialog(3), cleared when the
	 * fetch ends or is cancelled, and parcelled into the Bundle so a recreated activity knows a
	 * fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The background info fetch currently running; the progress dialog's cancel handler and
	 * onDestroy cancel it.
	 */
	TrackInfoTask fetchTask;
	/**
	 * URL of a stream whose info fetch failed with code -1 or -3; isNewHtml returns false for it
	 * so that stream is not fetched again. It is volatile so a write from the stream listener is
	 * visible to later reads, and it survives recreation through the Bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The last text passed to setTitleText, kept even when no title view exists so it can be saved
	 * and restored; the receivers compare it with the no_track string.
	 */
	private String statusText;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu replays the
	 * request once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * autoPlayPending asks to start track 0, and autoPlayTrack (>= 0) names an explicit track from
	 * the launch intent. Both are consumed by onServiceConnected or refreshPlaylistView, whichever
	 * finds both a playlist and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * The controls are looked up lazily and kept; onStop drops trackTitleView and seekBar so that
	 * later calls look them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;

	private boolean boundToCacheService;
	private AudioCacheService audioCacheService;
	/**
	 * When the cache service connects, it is pointed at the audio_cache.dat file and
	 * loadIfNotNotFound is called with this screen's cache file name; disconnecting clears the
	 * bound flag and the pending connection.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder ibinder) {
			// The binder hands over the service through serviceRef; the result is stored as is,
			// and later code checks audioCacheService for null before use.
			audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
			boundToCacheService = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotNotFound("Radio100538_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			boundToCacheService = false;
			pendingCacheConnection = null;
		}
	};

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheBinder pendingCacheConnection;

	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind twice while
	 * a connection is in flight; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The service may already hold a playlist from an earlier session, so the connection decides
	 * which Playlist object both sides share before any auto-play runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder ibinder) {
			audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
			serviceBound = true;

			// Controls are refreshed first, so they reflect the service's state even when no
			// playlist has loaded yet.
			updatePlaybackUi();
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An idle service with no tracks gets this screen's playlist, with player type 3
				// and auto-play off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track from the launch intent wins over the generic auto-play of
				// track 0. Both flags are cleared so a later reconnect does not start playback
				// again. As in setupAdapter, playback starts only when the service is stopped, or
				// paused on another playlist.
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: a service paused on another playlist gives canAutoPlay true, so the
				// launch track starts; a service paused on this playlist gives false, so the
				// user's paused position is kept.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistMatch);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	// takes over the service's current track and state when the loaded playlist is the one it plays
	private void matchPlaylistToService(Playlist loadedPlaylist) {
		// Nothing happens until both the service and a loaded playlist exist; when the service has
		// no playlist at all, the loaded one is still handed over at the end.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service already plays the activity's current playlist, no index mapping
				// is needed and only the playback state is copied; a service playing some
				// unrelated playlist keeps it, because of the early return.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service playlist's own index is used when it points at the item the
					// service is playing. Otherwise the loaded playlist is searched, first by item
					// and then by URI. Example: service index 4 holding a different item, with the
					// item found at URI position 2, gives index 2; not found gives -1, and the
					// current index is left unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied so the list can mark the playing or paused row
				// correctly.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Each run toggles the elapsed-time view between visible and invisible; it is started while
	 * playback of this playlist is paused and stopped by stopBlinking.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Polls the service position once a second. It reposts itself only while the service is
	 * playing, so it ends on its own after a pause or stop. A position of -1 shows "0:00". The
	 * repost goes through the seek bar when one exists, otherwise through the time view.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					}
					else {
						seekBar.setProgress(seekPos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private int displayRotation = -1;
	private boolean shareMenuVisible = true;
	private boolean shareAllowed = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private static String getAnalyticsEventName() {
		// Lowercasing "Radio" gives "radio", so the result is always "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service maps it to. It takes the activity as a parameter so CacheSyncTask can call
	 * it.
	 */
	private static boolean isCacheFilePresent(Radio100538 activity, String cacheFileName) {
		return (activity.audioCacheService != null) &&
				(cacheFileName != null) &&
				(cacheFileName.length() > 0) &&
				(new File(activity.audioCacheService.getCachedPath(cacheFileName)).exists());
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopBlinking() {
		// After stopping, the time view is forced visible so a pause that ends mid-blink does not
		// leave it hidden; nothing happens while the view has not been found.
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again if onStop dropped it, then zeroes both the bar and the time
	 * text.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty tags, for example "Song (A, 1999)"
	 * with no album, or "Song (B, 1999)" with album B and no artist; a remote item also gets " "
	 * plus its URI. Without a title, the URI alone is used. Empty text returns "" instead of a
	 * listening_to string, so callers can substitute the station name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				nowPlaying = title;
				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying += " (";
					if (haveArtist) {
						String artistInfo = artist;
						if (haveAlbum) {
							artistInfo += ", " + album;
						}
						if (haveYear) {
							artistInfo += ", " + year;
						}
						nowPlaying += artistInfo;
					}
					else {
						if (haveAlbum) {
							String albumInfo = album;
							if (haveYear) {
								albumInfo += ", " + year;
							}
							nowPlaying += albumInfo;
						}
						else if (haveYear) {
							nowPlaying += year;
						}
					}
					nowPlaying += ")";
				}
				if (item.isRemote()) {
					String urlSuffix = item.uri;
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += urlSuffix;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				nowPlaying = item.uri;
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
	 * onRequestPermissionsResult can map the answer back to a RingtoneManager type. If storage
	 * access is already granted, the ringtone is set at once and the pending values are cleared.
	 */
	private void setRingtoneWithPermission(final int type, final int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRingtoneType equals the type passed in, so the request
								// code matches the direct request in the else branch.
								ActivityCompat.requestPermissions(Radio100538.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission; the request code is the type.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Permission has already been granted.
			switch (type) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// reset
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the age limit in
	 * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100538.PlaylistManager.action.LOAD",
				null,
				this,
				Radio100538_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100538_playlist.json");
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Callback from the stream-info fetch. The fetch state is cleared at once, and the dialog work
	 * is posted to the handler so it runs on the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		fetchTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String statusInfo = "";
					// TrackResult.empty() is compared by reference, so only that object selects
					// the title-only branch. With a song title, the dialog title becomes the item
					// title, two line separators and the song title. The status block has five
					// lines: online or offline, current and unique listeners, peak, maximum and
					// bitrate.
					if (result != null && result != TrackResult.empty()) {
						String nl = System.getProperty("line.separator");
						trackInfoTitle = (result.getSongTitle().length() > 0)
							? item.title + nl + nl + result.getSongTitle()
							: item.title;

						StringBuilder sb = new StringBuilder();
						sb.append(getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl);
						sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(nl);
						sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(nl);
						sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(nl);
						sb.append(getString(R.string.metadata_bitrate, result.bitrate));
						statusInfo = sb.toString();
					}
					else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = statusInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Progress dialog 3 is removed before dialog 2 is shown, so the two dialogs
					// never overlap.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button argument; dismissing
	 * the dialog without a button goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(this);
		ab.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The mode is applied to the activity's playlist and to the service's playlist, which may be
	 * different objects, then stored by enum name under PLAYLIST_MODE. currentShuffleMode reads it
	 * back with valueOf.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the mode is stored before any later read.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service, the activity's playlist and the preferences (REPEAT_MODE, by enum name) are all
	 * updated; an empty or null message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pause is shown only when the caller reports an active player and the service is playing this
	 * screen's playlist; otherwise play is shown, so at most one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playerActive) {
		boolean active = playerActive && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for null and for the URL whose fetch last failed, which makes onPrepareDialog show
	 * empty info instead of fetching again.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * The pending type and track are kept while the user visits the system write-settings page;
	 * request code 50 brings the answer back to onActivityResult, which resumes the ringtone flow.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is opened for this package.
						intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}

	private void showToast(String text) {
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

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void applyToolbarColor(int color) {
		// -1 means use the primary color of the toolbar theme attribute. If that attribute is
		// missing, defaultToolbarColor keeps its previous value. The accent color is derived from
		// the same theme, with the default color as fallback.
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				defaultToolbarColor = color;
			}
		}
		else {
			defaultToolbarColor = color;
		}
		secondaryControlColor = defaultToolbarColor;

		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), defaultToolbarColor);
		}

		// SRC_IN keeps each icon's shape and replaces its color, so the play, pause and stop icons
		// take the toolbar color.
		PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(defaultToolbarColor, mode);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(defaultToolbarColor, mode);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultToolbarColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(defaultToolbarColor);
		}

		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(defaultToolbarColor, mode);
		}
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony present for the ringtone type. The first failure shows a long toast
	 * and returns. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
					String message = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				// Start the service
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				String message = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.error_no_playlist);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTitleText(String text) {
		// The text is stored first, so it survives in the Bundle even when the title view does not
		// exist yet.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The activity's current index is set before anything else, so a missing item or service still
	 * moves the selection. The item is read through the adapter, so the index refers to adapter
	 * order.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item == null || audioService == null) {
			return;
		}
		// The service gets this playlist and player type 3 with auto-play off before the play
		// intent is sent, so the track index refers to this playlist.
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		// startService starts the service
		Intent intent = new Intent(audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());

		intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
		startService(intent);

		// Dropping the cached title view makes the next updatePlaybackUi look it up again and load
		// the service's now-playing text, because that method sets the title only when the view
		// reference is null.
		trackTitleView = null;

		// bindService starts the service if it's not already running
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else {
			updatePlaybackUi();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other value throws
	 * IllegalArgumentException. setRingtone passes the type through unchanged, and the callers in
	 * this class pass only the three RingtoneManager constants.
	 */
	private String getRingtoneTypeName(int type) {
		int typeNameResId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(typeNameResId);
	}

	/**
	 * Registers a playlist shell with the same id as onCreate as the manager's current playlist,
	 * then asks the manager to fill it from the four resource arrays and save it afterwards. The
	 * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it. The
	 * receiver later replaces repeat OFF with the saved repeat mode.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100538.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio100538_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio100538/radio_playlist_3";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio100538_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100538_track_files);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100538_track_titles);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100538_track_descriptions);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100538_track_types);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100538_playlist.json");
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * The first call creates the adapter with this activity as its click and context-menu
	 * listener; later calls only swap the playlist. The saved scroll row is then restored.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					this.playlist,
					R.layout.audio_list_row_radio100538));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		restoreListPosition();

		if (this.playlist != null && audioService != null) {
			// Same rule as onServiceConnected: play only when the service is stopped, or paused on
			// another playlist. autoPlayTrack is always cleared after a try. autoPlayPending is
			// cleared only after an attempt. With no service yet, both flags stay set for
			// onServiceConnected.
			if (autoPlayTrack >= 0) {
				boolean playlistMatch = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(autoPlayTrack);
				}
				// reset
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean playlistMatch = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(0);
				}
			}
			else {
				return;
			}

			// reset
			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named private preferences file; the list position uses
	 * the activity's own getPreferences file instead.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity",
				Context.MODE_PRIVATE);
	}


	/**
	 * Precedence is the activity's playlist, then the service, then the saved PLAYLIST_MODE name,
	 * then SEQUENTIAL. valueOf requires the saved text to be an exact enum name.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				SharedPreferences prefs = getAudioPreferences();
				String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
				mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the row saved under "listIndex", or to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, with NO_POSITION counted as 0, together with the
	 * playlist's playback state name and current index. Nothing is written before the layout
	 * manager exists.
	 */
	private void saveListState() {
		int index = 0;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
		}
		else {
			return;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.playbackState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound and plays a playlist that isSamePlaylist reports as this
	 * screen's; most UI updates and all service broadcasts depend on it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports a device
	 * without telephony, which blocks the ringtone item and action.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view as a progress indicator if the menu item exists; otherwise
	 * it sets a flag for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred flag is cleared even when no menu item exists, so a later menu creation does
	 * not start the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Runs only for this screen's playlist. The title is reloaded only when the view reference was
	 * dropped. The progress poller is removed before being posted, so repeated calls leave at most
	 * one pending run.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}

				int seekPos = audioService.getPosition();
				String posText = (seekPos != -1) ?
						TimeFormatter.format(seekPos) :
						"0:00";
				setTimeText(posText);

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is published to the manager's static slot before the SAVE request, so the
	 * manager saves this exact object to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ixlevan.usaiowa.Radio100538.PlaylistManager.action.SAVE",
				null,
				this,
				Radio100538_PlaylistManager.class);

		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100538_playlist.json");
		Radio100538_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Negative positions are ignored; any other row starts playback of that row through playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu item id is the row position and the group id selects the action (6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. The
	 * ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist == null) {
			return;
		}
		if (!this.playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = this.playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && isTelephonyAvailable()) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		final String activityTitle = getString(R.string.Radio100538_activity_title);
		return activityTitle;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent class names come from the activity_000_classes string array.
	 */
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
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 returns from the write-settings page. If writing is now allowed, the flow resumes
	 * with the storage check in setRingtoneWithPermission; otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				// reset
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play resends the playlist and resumes at its current index, or 0 when there is none. Prev
	 * and next go through the service only when it plays this playlist; otherwise they move the
	 * local selection and redraw the list without starting playback.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra(
						"com.ixlevan.usaiowa.extra.TRACK_INDEX",
						((playlist != null) ? playlist.getCurrentIndex() : 0));
				intent.putExtra(
						"com.ixlevan.usaiowa.extra.PLAYER_TYPE",
						3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
			Playlist.ShuffleMode current = currentShuffleMode();
			if (current == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist, the
			// current mode is taken as OFF, so the next mode is ONE_TRACK.
			Playlist.RepeatMode current = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (current) {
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
	 * The item id carries the row position and the group id carries the action. Id -1 and unknown
	 * groups go to super; every handled group returns true even when its guard lets nothing
	 * happen.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();

		switch (groupId) {
			// Track info only stores the item and opens progress dialog 3; the fetch itself starts
			// in onPrepareDialog.
			case 6: {
				// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 1: {
				if (ringtoneAllowed) {
					// The write-settings permission is checked first; the storage permission
					// follows in setRingtoneWithPermission.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}
			case 4: {
				if (shareAllowed) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(itemId);
						if (selectedItem != null) {
							String nowPlaying = buildNowPlayingText(selectedItem);
							// With no usable tags or URI, the station name from accentColor is
							// shared instead.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, StationNames.getName(this, accentColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			// Applies only to remote items that are not live streams.
			case 11: {
				// download, then play
				if (this.playlist == null) {
					break;
				}
				final AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// A fresh request code from IdGenerator keeps this PendingIntent distinct from
					// earlier ones, since PendingIntents with equal intents and request codes are
					// reused.
					final int requestCode = IdGenerator.next();

					// The local copy shadows the field, so the intent is built from the playlist
					// as it was when the menu item was chosen.
					final Playlist playlist = this.playlist;
					final String title = audioItem.title;

					Intent playIntent = new Intent(
							"com.ixlevan.usaiowa.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
					if (playlist != null) {
						playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX", Radio100538_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
					}

					// The play intent carries a second PendingIntent for the manager's load
					// request on the saved JSON file, with its own generated request code.
					final Intent loadPlaylist = Radio100538_PlaylistManager.buildLoadIntent(this, "Radio100538_playlist.json");
					playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));

					final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoPlayIntent != null) {
						// A bound cache service downloads directly; otherwise a DOWNLOAD intent
						// with auto-play and the play PendingIntent starts the cache service.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
						} else {
							Intent serviceIntent = new Intent(
									"com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", autoPlayIntent);

							startService(serviceIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Plain download, without auto-play, again only for remote non-live items; a bound
			// service uses downloadDefault, otherwise a DOWNLOAD intent is sent.
			case 12: {
				// download
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent(
									"com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							audioCacheService.downloadDefault(audioItem.uri);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it this action does nothing.
			case 13: {
				// cancel download
				if (this.playlist != null && audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			case 16: {
				// pause
				if (audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				// stop
				if (audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			// The cache progress for the row's URI is reset to 0. The service is also stopped when
			// that row is the current track. The list is redrawn only when something changed.
			case 18: {
				// stop and rewind
				if (audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes through the bound cache service, or sends a DELETE intent when it is not
			// bound.
			case 19: {
				// delete cached file
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent(
									"com.ixlevan.usaiowa.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
						else {
							audioCacheService.deleteCacheFile(audioItem.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * The controls stub must be inflated before the play, pause and stop buttons can be found.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance((this));

		setToolbarTitle(R.string.Radio100538_activity_title);

		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(-1);
			View vsInflated = vs.inflate();

			if (vsInflated == null) {
				vs.setVisibility(View.GONE);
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
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationNames.getDefaultStationId(this);
		}

		boolean trackInfoPending;
		// Restoring a fetch in progress counts as pending track info, which later forces a fresh
		// playlist load instead of accepting a day-old one.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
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
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent launchIntent = getIntent();
		boolean fromNotification = false;
		if (launchIntent != null) {
			// A recreated activity does not take the launch track again.
			if (savedInstanceState == null) {
				autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		// depend on manager to handle load requests if launched from notification
		boolean loading = Radio100538_PlaylistManager.isLoading(this);
		// When the manager is already loading, no new request is sent; its broadcast will deliver
		// the playlist.
		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100538_track_types, R.array.Radio100538_track_files);
			if (playlistExpandable) {
				this.needRefreshAction = true;

				// a playlist up to a day old is fine unless track info is shown or pending
				long maxAge = (!this.showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;

				loadPlaylist(maxAge);
			}
			else {
				// A playlist that cannot be expanded is built directly from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio100538/radio_playlist_3";
				Playlist.PlaylistExpander pe = expander.withResources(this,
						R.array.Radio100538_track_files,
						R.array.Radio100538_track_titles,
						R.array.Radio100538_track_descriptions,
						R.array.Radio100538_track_types);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = currentShuffleMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.ownerClassName = getClass().getName();
				playlist = pe.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh launch during loading, expandability is worked out here, because no
				// Bundle supplied it.
				this.needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100538_track_types, R.array.Radio100538_track_files);
			}
			if (Radio100538_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// stream only
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.load(this, adLayout);

		// The current display rotation is recorded when a default display is available.
		WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the theme's toolbar color until onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog whose cancel handler stops the fetch. Dialog 2
	 * hosts the track-info layout; its OK and cancel clear showingTrackInfo. Other ids go to
	 * super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		switch (id) {
			case 3: {
				// progress while track info is fetched
				final ProgressDialog progress = new ProgressDialog(this);
				dlg = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (fetchTask != null) {
							fetchTask.cancel(true);
							fetchTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			case 2: {
				// track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(this);
				dlg = ab.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}
			default:
				dlg = super.onCreateDialog(id);
				break;
		}

		return dlg;
	}

	/**
	 * Share is pinned to the action bar or removed. Refresh is kept only for expandable playlists,
	 * and a spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.load(this, adLayout);
	}

	/**
	 * The fetch is cancelled and the service reference dropped before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (fetchTask != null) {
			fetchTask.cancel(true);
			fetchTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items left with pressed false also reach super; this includes the two shuffle items, which
	 * change the mode first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean pressed = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				saveListState();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					pressed = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					pressed = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					pressed = false;
				}
				break;
			}
			// Prefers the service's now-playing text, skipping the no_track placeholder and
			// appending the URI of a remote item. Otherwise it uses the playlist's current item,
			// and finally the station name.
			case R.id.share: {
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						String urlSuffix = audioItem.uri;
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += urlSuffix;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem nextItem = this.playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(nextItem);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(shareIntent);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				pressed = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				pressed = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			default:
				pressed = false;
				break;
		}

		return pressed || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position and playback state are saved on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		retainingConfig = false;
	}

	/**
	 * Dialog 2 is refilled each time it is shown. Each of the five sections hides its heading,
	 * line and text when its value is empty. Dialog 3 starts the fetch that matches the item type.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView infoText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (infoText != null) {
					infoText.setText(
							((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
									trackInfoTitle :
									getString(R.string.track_has_no_title));
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoYear);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog lays out the
							// description; scrolling before layout would have no height to scroll
							// through.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Radio100538.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// Live streams use StreamInfoTask unless their URL already failed, in which case
				// empty info is shown at once.
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;

						final StreamInfoTask.Listener infoListener = new StreamInfoTask.Listener() {
							@Override
							public void onResult(final TrackResult result) {
								showTrackInfo(trackItem, result);
							}

							@Override
							public void onError(String url, int code) {
								// An unreachable or unreadable 7.html is not fetched again.
								if (code == -1 || code == -3) {
									lastBadHtml = url;
								}
								showToast(getString(R.string.unable_to_get_track_info));
							}
						};

						final StreamInfoTask infoTask = new StreamInfoTask(infoListener);
						fetchTask = infoTask;
						infoTask.execute(new String[] {trackItem.uri});
					}
					else {
						showTrackInfo(trackItem, TrackResult.empty());
					}
					return;
				}

				pendingTrackItem = trackItem;

				final TrackInfoListener infoListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo tags) {
						// An unreadable file has no tags.
						TrackInfo info = tags != null ? tags : new TrackInfo();
						fetchTask = null;
						pendingTrackItem = null;

						trackInfoTitle = info.title;
						trackInfoArtist = info.artist;
						trackInfoAlbum = info.album;
						trackInfoYear = info.year;
						trackInfoShoutcast = "";
						trackInfoDescription = trackItem.description;

						// Fetch state is cleared in the callback itself; the dialog swap is posted
						// to the handler.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				// Assets are opened relative to the playlist folder. Example: folder "tracks" and
				// URI "a.mp3" open "tracks/a.mp3"; a null or empty folder opens "a.mp3".
				if (trackItem.isAsset()) {
					final AssetInfoTask infoTask = new AssetInfoTask(infoListener);
					fetchTask = infoTask;
					try {
						String fileName = trackItem.uri;
						String playlistFolder = this.playlist != null ? this.playlist.folder : null;
						String assetFileName =
								playlistFolder != null && !"".equals(playlistFolder) ?
										playlistFolder + "/" + fileName :
										fileName;
						infoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFileName)});
					} catch (final IOException e) {
						e.printStackTrace();

						fetchTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);

									trackInfoTitle = trackItem.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;

									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
					return;
				}

				// Any other item is fetched by URI through RemoteInfoTask with the same listener.
				final RemoteInfoTask infoTask = new RemoteInfoTask(infoListener);
				fetchTask = infoTask;
				infoTask.execute(new String[] {trackItem.uri});
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);

							Toast.makeText(
									Radio100538.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the ringtone type passed in setRingtoneWithPermission. A grant sets the
	 * sound for the stored track. The pending values are cleared afterwards whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// reset
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, a manager status of EXPANDED triggers a new expansion; SAVED
	 * reloads the file with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onRestart();

			PlaylistStatus status = Radio100538_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				long daysOld = 86400000L;
				loadPlaylist(daysOld);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the dialog is showing; otherwise the
	 * last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * The bind carries a START action with player type 3. Each receiver is registered only if it
	 * is null, and onStop nulls them, so there is one registration per start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.Radio100538.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.usaiowa.Radio100538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usaiowa.Radio100538.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usaiowa.Radio100538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usaiowa.Radio100538.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving. The controls are
	 * dropped so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio100538_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still pending is unbound too.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			// set to false here as well to prevent race condition between service disconnect and actual unbind
			serviceBound = false;
			serviceBinding = false;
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

		// The blinker and the progress runnable stop here; onServiceConnected restarts them.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		stopBlinking();

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int extColor, int textColor) {
		if (extColor != -1) {
			toolbarColor = extColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;
			}

			// Preparing resets the seek display and shows pause; Stopped resets it and blanks the
			// title unless the title already shows no_track; Playing refreshes from the service;
			// Paused starts the blinking time. The list is redrawn after any state change.
			if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);

						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);

						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
				int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);

				if (seekBar != null) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText(TimeFormatter.format(position));
				}

				return;
			}

			if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. A stopped service blanks any other title
				// instead of showing stale text.
				if (extra == null || extra.length() == 0) {
					extra = getString(R.string.no_track);
				}
				else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
						extra = "";
					}
				}
				setTitleText(extra);

				return;
			}

			if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and the service's
	 * playback, in the background, and returns whether anything changed. The activity field must
	 * be set before execute, because doInBackground reads the playlist and both services from it.
	 * The loop checks isCancelled on each item.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio100538 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean dirty = false;

			if (playlist != null && activity.audioCacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays another playlist, the current item is a placeholder
					// from AudioItem.empty().
					boolean maintainCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = maintainCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem == null) {
							continue;
						}

						final String uri = listItem.uri;
						final boolean currentItemMatches = listItem.isSameAs(currentItem);

						if (activity.audioCacheService.hasCacheEntry(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A cached flag is cleared when caching is off or the file is missing.
							// A DOWNLOADED entry without the flag is flagged if its file exists,
							// otherwise reset to NONE.
							if (cacheItem.cached) {
								if (!(cacheEnabled && isCacheFilePresent(activity, cacheItem.fileName))) {
									activity.audioCacheService.setCacheFlag(uri, false);
									dirty = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && isCacheFilePresent(activity, cacheItem.fileName)) {
									activity.audioCacheService.setCacheFlag(uri, true);
								}
								else {
									activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
								}
								dirty = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							// Queued remote non-live items start downloading when auto-download is
							// on. A PLAYING or STREAMING mark on any item other than the service's
							// current one becomes STOPPED.
							if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
								if (listItem.isRemote() && !listItem.type.isLiveStream()) {
									activity.audioCacheService.downloadDefault(listItem.uri);
								}
							}
							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!maintainCurrent || !currentItemMatches)) {
								activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
								dirty = true;
							}
						}

						// The current item takes its status from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; in any other state the item is left
						// unchanged.
						if (maintainCurrent && currentItemMatches) {
							CacheItem.CacheState status;
							if (activity.audioService.isPlaying()) {
								status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused()) {
								status = CacheItem.CacheState.PAUSED;
							}
							else {
								continue;
							}

							activity.audioCacheService.setCacheStatus(uri, status);
							dirty = true;
						}
					}
				}
				else {
					// With no service, only the cached flags are reconciled; playback marks are
					// left alone.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem == null) {
							continue;
						}

						final String uri = listItem.uri;
						if (activity.audioCacheService.hasCacheEntry(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (cacheEnabled && isCacheFilePresent(activity, cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setCacheFlag(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && isCacheFilePresent(activity, cacheItem.fileName)) {
									activity.audioCacheService.setCacheFlag(uri, true);
								}
								else {
									activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							dirty = true;
						}
					}
				}
			}
			return dirty;
		}

		@Override
		protected final void onPostExecute(final Object dirty) {
			Boolean result = (Boolean) dirty;
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playlistMatch is worked out before the playlist is replaced, so it reflects whether
			// the service had no playlist or the old one. currentShuffleMode also reads the old
			// playlist's mode. The loaded playlist gets the saved repeat mode, is matched to the
			// service, shown and saved again.
			if ("com.ixlevan.usaiowa.Radio100538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean playlistMatch = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAudioPreferences());
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist mgrPlaylist = Radio100538_PlaylistManager.getCurrentPlaylist();
				if (mgrPlaylist != null) {
					playlist = mgrPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					matchPlaylistToService(playlist);
					refreshPlaylistView();
					savePlaylist();

					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.ixlevan.usaiowa.Radio100538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a usable saved file, the playlist is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.ixlevan.usaiowa.Radio100538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as a load, without saving here, since the expand request already
				// asked for a save; the spinner is then hidden.
				final boolean playlistMatch = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAudioPreferences());
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist mgrPlaylist = Radio100538_PlaylistManager.getCurrentPlaylist();
				if (mgrPlaylist != null) {
					playlist = mgrPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					matchPlaylistToService(playlist);
					refreshPlaylistView();

					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.ixlevan.usaiowa.Radio100538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlevan.usaiowa.Radio100538.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status changes anything: it hides the refresh spinner.
				String statusString = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Listens for the ringtone service's success and error broadcasts; neither branch acts on
	 * them.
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

}
