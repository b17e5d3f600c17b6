/*
 * Shows a radio station's track list with play, pause and stop controls, and drives playback
 * through a bound AudioService. onCreate either builds the list from resource arrays or asks
 * Radio100584_PlaylistManager to load or expand it. The manager's broadcasts reach
 * PlaylistManagerReceiver, which replaces the list and passes it to the service. onStart binds the
 * service and registers local receivers, and onStop unbinds and unregisters them. While bound,
 * playbackConnection reconciles the activity's list with the service's and performs any pending
 * auto-play, and AudioServiceReceiver keeps the title, time, seek bar and buttons in step. Row
 * context menus open track-info dialogs filled by background tasks, share a track, run cache and
 * download actions, or set a track as ringtone, notification or alarm sound after a permission
 * flow whose request waits in pendingPermissionRequest and pendingPermissionResult.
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
 * Serves as its own click listener for the transport buttons and as the PlaylistAdapter's
 * row-click and row-context-menu listener, so list rows and buttons all lead into the methods
 * below.
 */
public class Radio100584 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private static boolean defaultEnabled = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is absent. It is saved
	 * across recreation and compared with the no_track string to decide whether a stop or a new
	 * now-playing text should blank the title.
	 */
	private String statusText;

	/**
	 * Set from the binder in playbackConnection and cleared in onDestroy. Nearly every playback
	 * path tests it for null because the bind only completes some time after onStart.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;

	/**
	 * While this is null, the cache actions in onContextItemSelected fall back to starting
	 * AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop so a background cache pass does not keep running after the
	 * activity stops.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog and
	 * onSaveInstanceState; it stays null until that dialog is first created.
	 */
	private View trackInfoView;

	int trackInfoScrollY;      // scroll position of track info description
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast; // shoutcast metadata
	String trackInfoDescription;

	AudioItem pendingTrackItem; // track whose info is being fetched

	/**
	 * The info fetch now running. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo and by the tag listener when a result
	 * arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URI of the last stream whose info lookup failed or came back empty. hasHtmlChanged compares
	 * against it so that stream is not queried again, and it is carried through saved instance
	 * state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track list must come from the playlist manager service by load or expansion
	 * rather than be built directly from resource arrays. It decides whether onStop saves the list
	 * and whether onRestart reloads it.
	 */
	private boolean playlistIsExpandable;

	/**
	 * True only on a fresh launch not opened from a notification. Whichever of playbackConnection
	 * and refreshPlaylistView first has both a playlist and a service may start track 0 and then
	 * clears it.
	 */
	private boolean autoPlayFirstTrack;

	/**
	 * Set when the instance is retained for a configuration change and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action item. It is null before the menu is created and whenever
	 * needRefreshAction is false, and then starting or stopping the animation only touches
	 * startProgressWhenActionReady.
	 */
	private MenuItem refreshItem;

	/**
	 * Records a request to show the refresh animation that came before refreshItem existed.
	 * onCreateOptionsMenu replays it, and it is kept across recreation.
	 */
	private boolean startProgressWhenActionReady;

	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be open. Its OK button or a cancel clears it,
	 * and it is saved so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's own track list. After playbackConnection or a manager broadcast it may be the
	 * same object the service holds, so changes to one show in the other.
	 */
	private Playlist playlist;

	private AudioCacheBinder audioCacheHandle;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView trackTitleView;

	private ImageButton startButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * -1 until onCreate substitutes the default station; used only for the station-name share
	 * text.
	 */
	int stationId = -1;

	/**
	 * Ringtone request code waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, or
	 * -1 when nothing is pending.
	 */
	private int pendingPermissionRequest = -1;

	/**
	 * Playlist index for the pending ringtone request, or -1. It is the second half of the pair
	 * above, and every path that resets one resets both.
	 */
	private int pendingPermissionResult = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast, so successive messages replace its text rather than
	 * queue up.
	 */
	private Toast toast = null;

	private int toolbarThemeColor = -536870913;

	private int toolbarTextColor = -536870913;

	/**
	 * Bind state for playbackConnection: serviceBinding is set when bindService is called and
	 * serviceBound when the connection arrives. onStart binds only when both are false, and onStop
	 * unbinds when either is true and then clears both.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	/**
	 * These flags decide which context menu entries appear and which selections act; with the
	 * values set here only sharing is enabled.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	/**
	 * When true the share item is shown as an action in the options menu; when false it is
	 * removed.
	 */
	private boolean showShareAction = true;

	/**
	 * The next visibility the blinker applies to the time view; it flips on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Used to post dialog updates from the info-task callbacks onto the thread that created the
	 * activity.
	 */
	private final Handler mainHandler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. It takes precedence over autoPlayFirstTrack and is reset once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Links the activity to AudioService. On connect it records the service, refreshes the
	 * controls, reconciles the two playlists and performs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service is read through the binder's reference, and the steps below test
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update the view
			updatePlaybackUi();

			// On reconnecting to a paused track of this playlist, the time display starts blinking
			// again, so the paused state shows after the activity returns.
			if (null != audioService &&
					isCurrentPlaylistActive() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service already holds a non-empty list that is the same playlist, the
			// activity adopts the service's object so both share one current index and state. If
			// the service has no list or an empty one, it is given this one. A different non-empty
			// list is left as it is.
			if (null != playlist && null != audioService) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (null != servicePlaylist &&
						servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launching intent wins. It is played, and both
				// auto-play requests are cleared so refreshPlaylistView will not start anything
				// later.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
					return;
				}
				if (autoPlayFirstTrack) {
					// Track 0 starts only when the service is stopped or is paused on another
					// playlist, so a paused track from this playlist is not restarted from the
					// top.
					if (audioService.isStopped() ||
							(audioService.isPaused() &&
							(!playlist.isSamePlaylist(audioService.getPlaylist())))) {
						playTrack(0);
					}
					autoPlayFirstTrack = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// serviceBinding keeps its value, so onStop still unbinds after an unexpected
			// disconnect.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Once the cache service is connected, it selects the cache data file and loads this
			// activity's cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotNotFound("Radio100584_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheHandle = null;
		}
	};

	// Toggles the time display while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time view between visible and invisible. stopBlinking and onStop
			// force it back to visible so it is not left hidden.
			if (null != currentTimeView) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the playback position once a second. It reposts itself only while the service reports
	 * playing, so a pause or stop ends the loop until updatePlaybackUi posts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (null != audioService) {
				// With a seek bar, the bar and the time text both follow the position; without
				// one, only the time text does. A position of -1 puts -1 on the bar and 0:00 in
				// the text.
				if (seekBar != null) {
					// Update the seek bar progress
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				// Update the time display
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" from the parts present. For example, title "Song",
	 * artist "A" and year "1999" give "Song (A, 1999)". Remote items add " " plus the URI. With no
	 * title the URI alone is used, and with no item an empty string. A non-empty result is wrapped
	 * in listening_to.
	 */
	private String buildListeningText(AudioItem p) {
		String positionText = "";
		if (null != p &&
				null != p.title &&
				p.title.length() > 0) {
			positionText = p.title;
			String element1 = p.artist;
			String element2 = p.album;
			String element3 = p.year;
			boolean hasElement1 = (null != element1 && element1.length() > 0);
			boolean hasElement2 = (null != element2 && element2.length() > 0);
			boolean hasElement3 = (null != element3 && element3.length() > 0);
			// Only the parts that are present go inside the brackets, joined with ", ". With only
			// an album "Live", the result is "Song (Live)".
			if (hasElement1 || hasElement2 || hasElement3) {
				positionText += " (";
				if (hasElement1) {
					positionText += element1;
					if (hasElement2) {
						positionText += ", " + element2;
					}
					if (hasElement3) {
						positionText += ", " + element3;
					}
				} else
				if (hasElement2) {
					positionText += element2;
					if (hasElement3) {
						positionText += ", " + element3;
					}
				} else
				if (hasElement3) {
					positionText += element3;
				}
				positionText += ")";
			}
			// For a remote item the URI is added after a space, so the shared text names the
			// stream address even when a title exists.
			if (p.isRemote()) {
				positionText = positionText.length() > 0 ? positionText + " " : positionText;
				positionText += p.uri;
			}
		} else {
			if (null != p &&
				null != p.uri &&
				p.uri.length() > 0) {
				positionText = p.uri;
			}
		}
		if (positionText.length() > 0) {
			positionText = getString(R.string.listening_to, positionText);
		}
		return positionText;
	}

	/**
	 * requestCode 1, 2 or 3 selects ringtone, notification or alarm, and also serves as the
	 * runtime-permission request code that onRequestPermissionsResult maps back to the same types;
	 * seq is the playlist index. Both are stored first so a later permission callback or settings
	 * result can finish the job.
	 */
	private void setRingtoneWithPermission(int requestCode, int seq) {
		// Store the pending operation in case we have to run through the permission flow
		pendingPermissionRequest = requestCode;
		pendingPermissionResult = seq;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the user declined before, a rationale dialog comes first, and the system request
			// follows only after its OK. Cancel or the negative button drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain before asking again
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingPermissionResult = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									// pendingPermissionRequest still holds requestCode here, so
									// the system answer returns with the same code.
									ActivityCompat.requestPermissions(Radio100584.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
									return;
								default:
									pendingPermissionRequest = -1;
									pendingPermissionResult = -1;
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// User cancelled the dialog
							pendingPermissionRequest = -1;
							pendingPermissionResult = -1;
						}
					});
				return;
			}
			// No rationale is needed, so the request goes out at once and
			// onRequestPermissionsResult finishes the operation.
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Permission has already been granted
		switch (requestCode) {
			case 1:
				setRingtoneFromItem(seq, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(seq, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(seq, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionResult = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillisecs
	 * on to it. Callers pass 0 or 86400000, which is 24 × 60 × 60 × 1000, one day. The answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100584.PlaylistManager.action.LOAD", null, this, Radio100584_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100584_playlist.json");
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Called from the info-task listeners. The task fields are cleared at once, and the dialog
	 * work is posted to mainHandler: remove progress dialog 3, fill the fields, reset the scroll
	 * and show dialog 2.
	 */
	void showTrackInfo(final AudioItem p, final TrackResult m) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (null != mainHandler) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(p, m);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasHtmlChanged(p.uri);
				}
			});
		}
	}

	/**
	 * The mode goes to both the activity's playlist and the service's, which may be separate
	 * objects, and is saved under PLAYLIST_MODE, where getPlaylistMode reads it when neither
	 * playlist exists. A null or empty message skips the toast, which is what the options menu
	 * passes.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its setter, while the activity's playlist field is written
	 * directly. The name is saved under REPEAT_MODE in the same preferences that
	 * PlaylistManagerReceiver passes to getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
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
	 * With a non-empty stream result, the title becomes the item title, a blank line and the song
	 * title, so item "News" with song "Live Hour" shows "News", an empty line, then "Live Hour".
	 * The Shoutcast block lists status, current and unique listeners, peak, maximum and bitrate,
	 * one per line. With no result, the plain title is used and the block is empty, so
	 * onPrepareDialog hides it.
	 */
	private void fillTrackInfo(AudioItem p, TrackResult m) {
		String shoutcast;
		if (null != m && m != TrackResult.empty()) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = m.getSongTitle().length() > 0 ? p.title + eol + eol + m.getSongTitle() : p.title;
			// A nonzero status reads as online, zero as offline.
			shoutcast = getString(m.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					eol +
					getString(R.string.metadata_current_listeners, m.currentListeners, m.uniqueListeners) +
					eol +
					getString(R.string.metadata_peak_listeners, m.peakListeners) +
					eol +
					getString(R.string.metadata_max_listeners, m.maxListeners) +
					eol +
					getString(R.string.metadata_bitrate, m.bitrate);
		} else {
			trackInfoTitle = p.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are blanked here; the file-tag listener in onPrepareDialog fills
		// them after calling this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = p.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * cancelListener handles a dialog dismissed by back or an outside touch.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playing is true and the service is on this activity's
	 * playlist; otherwise play shows. When both views exist, exactly one of them is visible. Each
	 * view is looked up the first time it is needed.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Show the play or pause button based on whether it's playing
		boolean isPlaying =
				playing &&
				isCurrentPlaylistActive();
		if (startButton == null) {
			startButton = (ImageButton) findViewById(R.id.play);
		}
		if (startButton != null) {
			if (isPlaying) {
				startButton.setVisibility(View.GONE);
			} else {
				startButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Returns false without a cache service or for a null or empty name. Otherwise it checks that
	 * the path the cache service gives for the name exists on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * A null URI gives false, which sends the caller straight to an empty info result.
	 */
	private boolean hasHtmlChanged(String s) {
		// Return true if not the same as the last URL that returned no HTML
		return s != null && !s.equals(lastBadHtml);
	}

	/**
	 * Used on API 23 and later when the app may not yet modify system settings. After the
	 * explanation, OK opens the system WRITE_SETTINGS page for this package with request code 50,
	 * and onActivityResult resumes the stored request if the right was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int seq) {
		// Store the pending operation in case we have to run through the permission flow
		pendingPermissionRequest = requestCode;
		pendingPermissionResult = seq;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionResult = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
							startActivityForResult(intent, 50);
							return;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionResult = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// User cancelled the dialog
					pendingPermissionRequest = -1;
					pendingPermissionResult = -1;
				}
			});
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list does not match the activity's but is the same playlist
				// as the new one, the current track carries over. The service index is kept if it
				// still points at the service's current item; otherwise the item is found in the
				// new list with indexOf and then by URI. For example, index -1 with a current item
				// whose URI is at position 2 of the new list selects 2. A service list of a
				// different playlist ends the method without handing anything over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the new list reports the same state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no list yet, which simply gives it the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty text is ignored. The Toast is created once and its text replaced, so rapid
	 * calls show only the latest message.
	 */
	private void showToast(String text) {
		if (null != text &&
				text.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A themeColor of -1 means the color is read from the toolbar_theme attribute; if that
	 * attribute does not resolve, the stored color stays. The text color starts as that color and
	 * becomes the themed accent when the attribute resolves. The play, pause and stop icons and
	 * the title and time texts are then tinted with the theme color.
	 */
	private void applyToolbarColor(int themeColor) {
		if (-1 == themeColor) {
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (0 != resId) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
				this.toolbarThemeColor = themeColor;
			}
		}
		else {
			this.toolbarThemeColor = themeColor;
		}
		toolbarTextColor = this.toolbarThemeColor;
		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (0 != resId) {
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.toolbarThemeColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (null != view) {
			view.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (null != view) {
			view.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(this.toolbarThemeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(this.toolbarThemeColor);
		}
		// Theme the stop button
		view = (ImageView) findViewById(R.id.stop);
		if (null != view) {
			view.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist loaded, a valid index with an
	 * item, not a live stream, and, for the ringtone type, a phone radio. Each failure ends with a
	 * long toast naming the reason. SetRingtoneService does the actual change from the item, the
	 * playlist folder and the type.
	 */
	private void setRingtoneFromItem(int seq, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (null != playlist) {
				AudioItem p = null;
				if (playlist.isValidIndex(seq)) {
					p = playlist.getItem(seq);
				}
				if (null != p) {
					if (p.type.isLiveStream()) {
						String unableToSet = getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", p);
					intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					   Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
				   Toast.LENGTH_LONG).show();
			return;
		}
		String unableToSet = getString(
				R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType));
		Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is looked up on first use, and the write is skipped while it cannot be found.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Selects the index on the activity's list, gives that list to the service and sends a play
	 * intent carrying the index. If the service is not bound yet, the same intent is used to bind,
	 * and playbackConnection refreshes the controls when it arrives. Nothing is sent when the
	 * adapter has no item at that position.
	 */
	private void playTrack(int seq) {
		if (null != playlist) {
			playlist.setCurrentIndex(seq);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem p =
				null != adapter ?
				(AudioItem) adapter.getItem(seq) :
				null;
		if (null != p && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", seq);
			startService(playIntent);
			// Dropping the title view makes updatePlaybackUi look it up again and rewrite the
			// title, since it only sets the title when that reference is null.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// Update the view
			updatePlaybackUi();
		}
	}

	/**
	 * statusText is updated even when no title view exists, so saved state and stop handling see
	 * the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types used by the context menu are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist descriptor with the fixed id and the current shuffle mode and hands it to
	 * the manager. It then asks the manager to expand it from the track resource arrays and save
	 * it to the JSON file. The result arrives as PLAYLIST_EXPANDED or an ERROR_EXPANDING status,
	 * and both stop the refresh animation started here.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100584.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100584_PlaylistManager.class);
		Playlist.PlaylistExpander sourcePlaylist = new Playlist.PlaylistExpander(this);
		sourcePlaylist.id = "Radio100584/radio_playlist_36";
		sourcePlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
		sourcePlaylist.shuffleMode = getPlaylistMode();
		sourcePlaylist.repeatMode = Playlist.RepeatMode.OFF;
		sourcePlaylist.ownerClassName = getClass().getName();
		Radio100584_PlaylistManager.setCurrentPlaylist(sourcePlaylist.build());
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100584_track_files);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100584_track_titles);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100584_track_descriptions);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100584_track_types);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100584_playlist.json");
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the saved position. The auto-play below mirrors playbackConnection: when the service is
	 * not bound yet the flags stay set, so the connection performs it instead.
	 */
	private void refreshPlaylistView() {
		if (null == recyclerView) {
			return;
		}
		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100584));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (null != playlist &&
			null != audioService) {
			// Auto-play if a track was specified
			if (autoPlayTrack >= 0) {
				boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
						(!matchingPlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Auto-play first track if requested
				if (!autoPlayFirstTrack) {
					// No auto-play was requested.
					return;
				}
				boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
						(!matchingPlaylist))) {
					playTrack(0);
				}
			}
			autoPlayFirstTrack = false;
		}
	}

	/**
	 * Private preferences that hold the shuffle and repeat keys. They are separate from the
	 * activity's getPreferences file, which stores the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", 0);
	}


	/**
	 * Order of precedence: the activity's playlist, then the service, then the name saved under
	 * PLAYLIST_MODE, and SEQUENTIAL when nothing is saved.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else if (null != audioService) {
				mode = audioService.getShuffleMode();
			} else {
				SharedPreferences prefs = getAudioPreferences();
				String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
				mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the saved first visible row, or to row 0 if none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}

	/**
	 * Stores the first fully visible row; -1, meaning no row is fully visible, is stored as 0. The
	 * playlist's playback state name and current index are stored with it.
	 */
	private void saveListPosition() {
		if (null == layoutManager) {
			return;
		}
		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisiblePosition == -1) {
			firstVisiblePosition = 0;
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Visibility is forced back on, since the last tick may have left the time hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Guards most UI updates. It is true only when both the service and the activity's list exist
	 * and the service is on the same playlist, so broadcasts about another playlist are ignored.
	 */
	private boolean isCurrentPlaylistActive() {
		return null != audioService &&
				null != playlist &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime check for writing system settings.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	private void resetSeekBar() {
		if (null == seekBar) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * A device without a TelephonyManager counts as having telephony. One that reports
	 * PHONE_TYPE_NONE does not, which hides and blocks the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present, its action view is expanded to show loading; otherwise the
	 * request is stored for onCreateOptionsMenu to replay.
	 */
	private void startRefreshAnimation() {
		boolean state;
		if (null != refreshItem) {
			// Set the refresh action to loading state
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			state = false;
		} else {
			state = true;
		}
		startProgressWhenActionReady = state;
	}

	/**
	 * The stored request is cleared too, so a later menu creation does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (null != refreshItem) {
			// Cancel the refresh action from loading state
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Acts only for this activity's playlist. The title is written only when its view reference
	 * was dropped, and the time shows the position or 0:00. While playing, the progress loop is
	 * restarted, with pending posts removed first so only one loop runs.
	 */
	private void updatePlaybackUi() {
		if (null != audioService && isCurrentPlaylistActive()) {
			// Get the position of the playing track
			if (audioService.hasTrack()) {
				if (null == trackTitleView) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ?
						TimeFormatter.format(position) :
						"0:00");
				if (audioService.isPlaying() && null != currentTimeView) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist object goes through the manager's static current-playlist slot before the SAVE
	 * intent, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100584.PlaylistManager.action.SAVE", null, this, Radio100584_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100584_playlist.json");
		Radio100584_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row position as its item id and the action as its group id: 6 track
	 * info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected decodes the
	 * same numbers. Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio.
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100584_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used when opening the system settings page. The stored ringtone request
		// resumes only if settings can now be written and both pending values are set; otherwise
		// it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionResult);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionResult = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.play:
			// Play gives the activity's list to the service and starts its current index, or 0
			// when there is no list.
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (null != audioService) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.stop:
			if (null != audioService) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.prev:
			// Previous and next go to the service only when it plays this playlist. Otherwise only
			// the activity's list moves its index and redraws, and no playback starts.
			if (isCurrentPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (null != playlist) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					   Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isCurrentPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (null != playlist) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					   Toast.LENGTH_LONG).show();
			}
			break;
		// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
		case R.id.indicator_shuffle:
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing
			// playlist as OFF.
			switch (null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position; -1 marks an item not built by this list, which
		// goes to the superclass.
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info stores the item and shows the progress dialog; onPrepareDialog for dialog 3
		// then starts the fetch.
		if (groupId == 6) {
			// Track info
			if (null != playlist) {
				AudioItem p = playlist.getItem(id);
				if (null != p) {
					pendingTrackItem = p;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				// Ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				break;
			case 2:
				// Notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3:
				// Alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				break;
			case 4:
				// Share
				if (shareAllowed) {
					Intent shareIntent = null;
					if (null != playlist) {
						AudioItem p = playlist.getItem(id);
						if (null != p) {
							String positionText = buildListeningText(p);
							// buildListeningText is empty when the item has no title or URI, and the
							// station name is shared instead.
							if (positionText.length() == 0) {
								positionText = getString(R.string.listening_to,
										StationNames.getName(this, stationId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, positionText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Builds a PendingIntent that plays this track from this playlist for the cache
			// service to fire when it auto-plays. It carries the playlist id, the manager action
			// prefix, the title and a pending intent that reloads the saved playlist. Each
			// PendingIntent gets its own IdGenerator request code, since with flags 0 an equal
			// existing PendingIntent would be returned with its old extras.
			case 11:
				// Pin track and play it once downloaded
				if (null != playlist) {
					AudioItem p = playlist.getItem(id);
					if (null != p && p.isDownloadable() && !p.type.isLiveStream()) {
						int eventId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = p.title;
						Intent playIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
						if (null != currentPlaylist) {
							playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
								Radio100584_PlaylistManager.getActionPrefix());
						if (null != title && !title.isEmpty()) {
							playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
						}
						Intent loadIntent = Radio100584_PlaylistManager.createLoadIntent(this, "Radio100584_playlist.json");
						playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent play = PendingIntent.getService(this, eventId, playIntent, 0);
						if (null != play) {
							// A bound cache service is called directly; otherwise the same request
							// goes through a DOWNLOAD intent with AUTOPLAY set and the pending
							// play intent attached.
							if (null != audioCacheService) {
								audioCacheService.downloadFile(p.uri, false, true, play);
							}
							else {
								Intent intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", p.uri);
								intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", play);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								   Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download selected track
				if (null != playlist) {
					AudioItem p = playlist.getItem(id);
					if (null != p && p.isDownloadable() && !p.type.isLiveStream()) {
						// The same two download routes, without auto-play.
						if (null == audioCacheService) {
							Intent intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", p.uri);
							intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.downloadDefault(p.uri);
						}
					}
				}
				break;
			case 13:
				// Cancel selected track download
				if (null != playlist && null != audioCacheService) {
					AudioItem p = playlist.getItem(id);
					if (null != p) {
						audioCacheService.cancelDownload(p.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Play selected track in list
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause selected track in list
				if (null != audioService && null != playlist
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop selected track in list
				if (null != audioService && null != playlist
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Clear the cache progress of the selected track
				if (null != audioService && null != playlist) {
					// If the selected row is the track now playing from this playlist, playback
					// stops before its cache progress is reset to 0. The list redraws only when a
					// reset happened.
					boolean clear = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (null != audioCacheService) {
							audioCacheService.setCacheProgress(playlist.getUri(id), 0);
						}
						clear = true;
					} else if (null != audioCacheService) {
						audioCacheService.setCacheProgress(playlist.getUri(id), 0);
						clear = true;
					}
					if (clear) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete selected track from cache
				if (null != playlist) {
					AudioItem p = playlist.getItem(id);
					if (null != p) {
						// Deletion goes directly to a bound cache service, or through a DELETE
						// intent otherwise.
						if (null == audioCacheService) {
							Intent intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", p.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteCacheFile(p.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100584_activity_title);

		// Layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The control bar is inflated in place of the stub. An inflated id of -1 lets the
			// inflated root keep its own id, and a failed inflate hides the stub.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (null == startButton) {
			startButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != startButton) {
			startButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		if (null == stopButton) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The default station is chosen only while none is set.
		if (-1 == stationId) {
			stationId = StationNames.getDefaultStationId(this);
		}

		// Get any saved state
		boolean keepTrackInfo;
		// When restoring, keepTrackInfo becomes true if the dialog was open or a fetch was
		// pending. The playlist load below then passes 0 instead of the one-day age.
		if (savedInstanceState != null) {
			keepTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = keepTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				keepTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			keepTrackInfo = false;
		}

		// Check if started from notification of new track
		boolean startedFromNotification;
		Intent startIntent = getIntent();
		if (startIntent != null) {
			if (savedInstanceState == null) {
				// Read only on a fresh start, so recreation after rotation does not play the track
				// again.
				autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			}
			startedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
		} else {
			startedFromNotification = false;
		}

		// Auto-play the first track on a fresh start that did not come from a notification
		autoPlayFirstTrack = savedInstanceState == null && !startedFromNotification;

		// When the manager is idle, an expandable playlist is requested from it and the refresh
		// item is enabled, while a fixed one is built at once from the four resource arrays and
		// shown. When the manager is busy, its broadcast will deliver the list. Only a fresh start
		// recomputes the flags, and the animation shows if it is expanding.
		if (!Radio100584_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio100584_track_types,
					R.array.Radio100584_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(!showingTrackInfo && !keepTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander sourcePlaylist = new Playlist.PlaylistExpander(this);
				sourcePlaylist.id = "Radio100584/radio_playlist_36";
				Playlist.PlaylistExpander tracks = sourcePlaylist.withResources(this,
						R.array.Radio100584_track_files,
						R.array.Radio100584_track_titles,
						R.array.Radio100584_track_descriptions,
						R.array.Radio100584_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			if (null == savedInstanceState) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio100584_track_types,
						R.array.Radio100584_track_files);
			}
			if (Radio100584_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad
		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			// The display rotation is recorded at creation.
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take the color from the theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows the track info view, and both ways of closing it clear showingTrackInfo.
		// Dialog 3 is an indeterminate progress dialog; cancelling it stops a running fetch and
		// removes the dialog, so the next showDialog(3) creates it afresh.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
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

		// Share is always shown as an action with its icon when showShareAction is set, and
		// removed otherwise.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needRefreshAction is set. A request stored before the
		// menu existed is replayed now that refreshItem is set.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshAnimation();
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
		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any running fetch and drops the pending item and the service reference before
		// the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// This item only reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					   Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// Saving the scroll position first lets refreshPlaylistView restore it after the
				// expanded list arrives.
				saveListPosition();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.share:
				String positionText = "";
				// Uses the service's now-playing text unless it is the no_track placeholder, and
				// adds the URI for a remote current item. Without a service track it describes the
				// playlist's current item, and with nothing usable it falls back to the station
				// name.
				if (null != audioService &&
						audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (null != title && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						positionText = getString(R.string.listening_to, title);
					}
					AudioItem p = audioService.getCurrentItem();
					if (p != null &&
							p.isRemote()) {
						positionText = positionText.length() > 0 ? positionText + " " : positionText;
						positionText += p.uri;
					}
				}
				else
				if (null != playlist &&
						playlist.getCurrentIndex() != -1) {
					// The last song played, or the current song
					positionText = buildListeningText(playlist.getCurrentItem());
				}
				if (positionText.length() == 0) {
					positionText = getString(R.string.listening_to,
							StationNames.getName(this, stationId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, positionText);
				startActivity(shareIntent);
				result = true;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle items leave result false, so the superclass also sees them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position each time the activity leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Dialog 2 is filled from the trackInfo fields, and only when showingTrackInfo is set
			// and the view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			// Set track info title

			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (null != textView) {
				// A null or empty title shows the track_has_no_title text instead.
				if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

			// Set track info artist

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each optional section (artist here, then album, year, Shoutcast and description)
			// shows its heading, divider and text only when its value is non-empty, and hides all
			// three otherwise.
			if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
				if (null != heading) {
					heading.setVisibility(View.VISIBLE);
				}
				if (null != line) {
					line.setVisibility(View.VISIBLE);
				}
				if (null != textView) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != heading) {
					heading.setVisibility(View.GONE);
				}
				if (null != line) {
					line.setVisibility(View.GONE);
				}
				if (null != textView) {
					textView.setVisibility(View.GONE);
				}
			}

			// Set track info album

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
				if (null != heading) {
					heading.setVisibility(View.VISIBLE);
				}
				if (null != line) {
					line.setVisibility(View.VISIBLE);
				}
				if (null != textView) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != heading) {
					heading.setVisibility(View.GONE);
				}
				if (null != line) {
					line.setVisibility(View.GONE);
				}
				if (null != textView) {
					textView.setVisibility(View.GONE);
				}
			}

			// Set track info year

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (null != trackInfoYear && trackInfoYear.length() > 0) {
				if (null != heading) {
					heading.setVisibility(View.VISIBLE);
				}
				if (null != line) {
					line.setVisibility(View.VISIBLE);
				}
				if (null != textView) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != heading) {
					heading.setVisibility(View.GONE);
				}
				if (null != line) {
					line.setVisibility(View.GONE);
				}
				if (null != textView) {
					textView.setVisibility(View.GONE);
				}
			}

			// Set Shoutcast metadata

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
				if (null != heading) {
					heading.setVisibility(View.VISIBLE);
				}
				if (null != line) {
					line.setVisibility(View.VISIBLE);
				}
				if (null != textView) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != heading) {
					heading.setVisibility(View.GONE);
				}
				if (null != line) {
					line.setVisibility(View.GONE);
				}
				if (null != textView) {
					textView.setVisibility(View.GONE);
				}
			}

			// Set track info description

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
				if (null != heading) {
					heading.setVisibility(View.VISIBLE);
				}
				if (null != line) {
					line.setVisibility(View.VISIBLE);
				}
				if (null != textView) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Scroll the description into view
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog has laid out the text,
						// restoring the saved offset, which is 0 for a freshly opened dialog.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (null != heading) {
					heading.setVisibility(View.GONE);
				}
				if (null != line) {
					line.setVisibility(View.GONE);
				}
				if (null != textView) {
					textView.setVisibility(View.GONE);
				}
			}
		} else
		if (id == 3) {
			// Dialog 3 starts a fetch for pendingTrackItem chosen by its kind. Live streams query
			// stream info, assets read tags through a file descriptor, and other items read remote
			// tags.
			final AudioItem p = pendingTrackItem;
			if (null != p) {
				if (p.type.isLiveStream()) {
					// Get stream info
					if (hasHtmlChanged(p.uri)) {
						pendingTrackItem = p;
						StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
							@Override
							public void onError(String url, int code) {
								// An unreachable or unreadable 7.html is not fetched again.
								if (code == -1 || code == -3) {
									lastBadHtml = url;
								}
								showToast(getString(R.string.unable_to_get_track_info));
							}

							@Override
							public void onResult(TrackResult result) {
								// Remember the stream that returned no usable info
								if (null == result || result == TrackResult.empty()) {
									lastBadHtml = p.uri;
								}
								showTrackInfo(p, result);
							}
						};
						StreamInfoTask task = new StreamInfoTask(streamListener);
						trackInfoTask = task;
						task.execute(p.uri);
						return;
					}
					showTrackInfo(p, TrackResult.empty());
					return;
				}
				// The item stays pending so onSaveInstanceState stores it while the fetch runs.
				pendingTrackItem = p;
				TrackInfoListener fileListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo tags) {
						// An unreadable file has no tags.
						TrackInfo info = tags != null ? tags : new TrackInfo();
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
						fillTrackInfo(p, null);
						trackInfoArtist = info.artist;
						trackInfoAlbum = info.album;
						trackInfoYear = info.year;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (p.isAsset()) {
					// Get asset file info
					AssetInfoTask task = new AssetInfoTask(fileListener);
					trackInfoTask = task;
					try {
						String assetFile = p.uri;
						String folder = null != playlist ? playlist.folder : null;
						// A playlist folder is put in front of the asset name, so folder "audio"
						// with URI "a.mp3" opens "audio/a.mp3".
						if (null != folder && !"".equals(folder)) {
							assetFile = folder + "/" + assetFile;
						}
						AssetFileDescriptor afd = getAssets().openFd(assetFile);
						task.execute(afd);
						return;
					}
					catch (IOException e) {
						// When the asset cannot be opened, the info dialog still opens, with only
						// the title and description.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (null != mainHandler) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(p, TrackResult.empty());
								}
							});
						}
						return;
					}
				}
				// Get remote file info
				RemoteInfoTask task = new RemoteInfoTask(fileListener);
				trackInfoTask = task;
				task.execute(p.uri);
				return;
			}
			// With no pending item, the progress dialog is removed again, posted so it happens
			// after the current prepare call returns.
			if (null != mainHandler) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Codes 1 to 3 are the sound-type codes that setRingtoneWithPermission used as request
		// codes. A grant resumes with the stored index, and every outcome clears the pending pair.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionResult = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react. A stored EXPANDED status triggers a new expansion and a
		// SAVED one a load with the one-day age; other statuses do nothing.
		if (playlistIsExpandable) {
			AdHelper.onRestart();
			PlaylistStatus status = Radio100584_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// See if the server version of the playlist has been updated
				startPlaylistLoad(86400000L);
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
		// Called when orientation change is to be applied
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// Save the pending track
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save the flag for showing track info
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position
		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor binding, sending START with player type 3.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Bind to the service
			Intent serviceIntent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the state change receiver
		if (null == audioServiceReceiver) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Create the ringtone receiver
		if (null == setRingtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Create the playlist receiver
		if (null == playlistReceiver) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.Radio100584.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaiowa.Radio100584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaiowa.Radio100584.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaiowa.Radio100584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaiowa.Radio100584.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls at once in case the service is already connected.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistIsExpandable && !Radio100584_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the service to dispose of its notification
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (null != audioServiceReceiver) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistReceiver) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blinker and the progress updates restart when the service reconnects after onStart.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Cached views are dropped so the next use looks them up again, and any stored refresh
		// request is cleared.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int themeColor) {
		// -1 means no swatch color, and the control bar keeps its background. The icons and texts
		// are retinted from themeColor either way.
		if (-1 != toolbarSwatchColor) {
			toolbarColor = toolbarSwatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (null != layout) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(themeColor);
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
			if (!"com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded list replaces the activity's, a missing
	 * saved list triggers expansion from resources, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usaiowa.Radio100584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: true when the service has no playlist or
				// holds the same playlist as the old one. In that case the new list is also given
				// to the service directly after syncServicePlaylist.
				boolean stopPlayback = (null != audioService &&
						(null == audioService.getPlaylist() ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				// Get the loaded playlist
				Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAudioPreferences());
				// getPlaylistMode still sees the old playlist here, so its shuffle choice carries
				// over to the loaded list.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio100584_PlaylistManager.getCurrentPlaylist();
				if (null != p) {
					playlist = p;
					// Repeat mode is the saved one, OFF if none. Shuffle mode is taken from
					// getPlaylistMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded list is saved again straight away.
					savePlaylist();
					if (stopPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					if (null != audioService &&
							isCurrentPlaylistActive() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.ixlevan.usaiowa.Radio100584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was found, so one is built by expansion.
				startPlaylistExpand();
				return;
			}
			if ("com.ixlevan.usaiowa.Radio100584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean stopPlayback = (null != audioService &&
						(null == audioService.getPlaylist() ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				// Get the expanded playlist
				Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAudioPreferences());
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio100584_PlaylistManager.getCurrentPlaylist();
				if (null != p) {
					// Unlike a load, no save follows here, because the expand request already
					// asked the manager to save after expanding.
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (stopPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// Only ERROR broadcasts are examined, and among their statuses only ERROR_EXPANDING
			// has an effect.
			if (!"com.ixlevan.usaiowa.Radio100584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlevan.usaiowa.Radio100584.PlaylistManager.broadcast.ERROR".equals(action)) {
				String sName = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
				if (sName != null) {
					switch (PlaylistStatus.valueOf(sName)) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from service broadcasts, ignoring all of them unless the service plays
	 * this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistActive()) {
				return;
			}
			if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
				String sName = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(sName)) {
					// Preparing shows the new title and the pause button, stops blinking and
					// zeroes the bar and time.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						// Stopped resets the bar and shows play. It blanks a real title but leaves
						// the no_track text as it is.
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (null != statusText &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing restarts the progress loop through updatePlaybackUi.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Paused shows play and starts the blinking time.
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so the list reflects the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
				// A seek moves the bar when one exists and always updates the time text.
				if (null != seekBar) {
					int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(seekPosition));
				return;
			}
			if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Get the (possibly scrolling) now playing text to display
				String newText = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. New text that arrives while stopped with a real title
				// showing becomes blank, so the stopped display keeps an empty title.
				if (null != newText && newText.length() != 0) {
					if (null != audioService &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							null != statusText &&
							!statusText.equals(getString(R.string.no_track))) {
						newText = "";
					}
				}
				else {
					newText = getString(R.string.no_track);
				}
				setTrackTitle(newText);
				return;
			}
			// Only ERROR carries a message to show as the title; a TRACK_CHANGED broadcast has no
			// effect here.
			if (!"com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
				// Audio service has encountered an error, show it
				String newText = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
				if (newText != null) {
					setTrackTitle(newText);
				}
			}
		}
	}

	// Reconciles the cache state of each playlist track with the files and the playback state
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute, because the background pass reads the owner's playlist,
		 * services and settings directly.
		 */
		Radio100584 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean updated = false;
			if (null != ownerPlaylist &&
					null != owner.audioCacheService) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With a playback service, the pass also syncs play status. The current item is
				// the service's only when it plays this playlist; otherwise an empty item matches
				// no row.
				if (null != owner.audioService) {
					boolean matchingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentPlayed = matchingPlaylist ?
							owner.audioService.getCurrentItem() :
							AudioItem.empty();
					int count = owner.playlist.size();
					for (int seq = 0; seq < count && !isCancelled(); seq++) {
						AudioItem p = owner.playlist.getItem(seq);
						if (null == p) {
							continue;
						}
						String trackFile = p.uri;
						boolean current = p.isSameAs(currentPlayed);
						if (owner.audioCacheService.hasCacheEntry(trackFile)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackFile);
							// A pinned entry whose file is gone, or with caching disabled, loses
							// its pin. A DOWNLOADED entry becomes pinned when its file exists and
							// falls back to NONE otherwise.
							if (cacheItem.cached) {
								// Check for pinned file existence
								if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
									owner.audioCacheService.setCacheFlag(trackFile, false);
									updated = true;
								}
							} else
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Check for cache file existence
								if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
									owner.audioCacheService.setCacheFlag(trackFile, true);
								} else {
									owner.audioCacheService.setCacheStatus(trackFile, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							// A QUEUED track is downloaded when auto-download is on and the track
							// is downloadable and not live. A PLAYING or STREAMING mark left on
							// any track other than the current one becomes STOPPED.
							CacheItem.CacheState cacheState = cacheItem.state;
							if (autoDownload &&
									cacheState == CacheItem.CacheState.QUEUED) {
								if (p.isDownloadable() && !p.type.isLiveStream()) {
									owner.audioCacheService.downloadDefault(p.uri);
								}
							}
							else
							if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!matchingPlaylist || !current)) {
								owner.audioCacheService.setCacheStatus(trackFile, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// The current track gets STREAMING or PLAYING while playing, PAUSED while
						// paused, and keeps its state in any other service state.
						if (matchingPlaylist &&
								current) {
							CacheItem.CacheState playState;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									playState = CacheItem.CacheState.STREAMING;
								} else {
									playState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!owner.audioService.isPaused()) {
									continue;
								}
								playState = CacheItem.CacheState.PAUSED;
							}
							owner.audioCacheService.setCacheStatus(trackFile, playState);
							updated = true;
						}
					}
				}
				else {
					// Without a playback service only the file checks run, and each entry they
					// change sets updated.
					int count = owner.playlist.size();
					for (int seq = 0; seq < count && !isCancelled(); seq++) {
						AudioItem p = owner.playlist.getItem(seq);
						if (null == p) {
							continue;
						}
						String trackFile = p.uri;
						if (owner.audioCacheService.hasCacheEntry(trackFile)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackFile);
							if (cacheItem.cached) {
								// Check for pinned file existence
								if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								owner.audioCacheService.setCacheFlag(trackFile, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								// Check for cache file existence
								if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
									owner.audioCacheService.setCacheFlag(trackFile, true);
								} else {
									owner.audioCacheService.setCacheStatus(trackFile, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}
			// True when any entry was changed; onPostExecute uses it to decide whether to redraw.
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// Redraws the list only after a pass that finished uncancelled and changed something.
			if (!isCancelled() && updated && null != owner.recyclerView) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
