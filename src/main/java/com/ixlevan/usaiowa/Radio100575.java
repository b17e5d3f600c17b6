/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with play, pause and stop buttons, a time readout and a track title that local broadcasts keep
 * current. onCreate builds the playlist in one of two ways: straight from string-array resources,
 * or by asking a playlist manager service to load, expand and save it as JSON, in which case
 * PlaylistManagerReceiver installs the result in the shared playlist field. onStart binds the
 * audio service and registers three local receivers, and onStop undoes each of these, saves an
 * expandable playlist and stops the blink and progress callbacks. Long-pressing a row opens a
 * context menu whose group ids lead to setting a system sound behind permission steps, sharing,
 * track info dialogs, cache downloads and per-track playback commands. Shuffle and repeat modes
 * are stored in app preferences and copied to both the local playlist and the service's playlist.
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

public class Radio100575 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Read when the playback service connects: when false, the connect handler skips the
	 * now-playing refresh.
	 */
	private static boolean nowPlayingEnabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

	/**
	 * Ids passed to showDialog; onCreateDialog builds the dialog for each id once and
	 * onPrepareDialog fills it every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Permission request codes. setAsSound also switches on them to pick the tone type, and they
	 * are kept in pendingRequestCode while a permission prompt is open.
	 */
	private static final int REQUEST_WRITE_STORAGE_SET_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_STORAGE_SET_ALARM_SOUND = 3;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group and reads the row index
	 * from the item id. Groups 15 to 18 are matched there by literal values.
	 */
	private static final int GROUP_ID_SET_RINGTONE = 1;
	private static final int GROUP_ID_SET_NOTIFICATION = 2;
	private static final int GROUP_ID_SET_ALARM = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_MENU_CACHE_DOWNLOAD = 11;
	private static final int GROUP_ID_MENU_CACHE_ADD_QUEUE = 12;
	private static final int GROUP_ID_MENU_CACHE_REMOVE_QUEUE = 13;
	private static final int GROUP_ID_MEDIA_PLAY = 14;
	private static final int GROUP_ID_MENU_CACHE_DELETE_FILE = 19;

	/**
	 * -1 until onCreate fills in the default station id; the share actions use it for their
	 * fallback text.
	 */
	int stationId = -1;
	private int toolbarColor;
	/**
	 * Carry a sound request across the rationale dialog, the system permission prompt or the
	 * write-settings screen; -1 in both means nothing is pending. pendingRequestType holds the row
	 * index that setAsSound received as its second argument.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * Last text set on the title view; it is saved in the instance state and compared against the
	 * no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Created once and reused, so each new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	// Color used for playlist tint & other color-changing UI elements
	private int defaultColor = -536870913;

	// Background color behind that last view
	private int themeColor = -536870913;

	/**
	 * Set by playbackConnection and cleared in onDestroy; most methods null-check it because the
	 * bind completes after onCreate.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true on connection. serviceStarting is true from the bindService call
	 * until onStop. Together they stop onStart from binding twice and tell onStop whether to
	 * unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Each receiver is non-null only between registration in onStart and unregistration in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Gate the context menu entries and their handlers; with these values only share is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Set through cacheConnection; while audioCacheService is null, the cache actions fall back to
	 * startService intents.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheBinder serviceBinding;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Radio100575.CacheSyncTask cacheSyncTask;

	/**
	 * Inflated when the track info dialog is created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Content of the track info dialog, kept as fields and saved in the instance state so the
	 * dialog can be rebuilt after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up. Restoring a non-null value
	 * makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info fetch; cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL whose last info fetch failed with code -1 or -3. isNewBadHtml returns false for
	 * it, so the next request shows an empty result instead of fetching again.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes through the playlist manager; it decides whether onStop saves
	 * the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True on a fresh launch that did not come from a notification. Whichever of
	 * refreshPlaylistView or onServiceConnected first has both a playlist and a service consumes
	 * it, playing from track 0.
	 */
	private boolean autoPlayPending;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	/**
	 * Alternates on each blinker tick between showing and hiding the time view.
	 */
	private boolean blinkOn = false;
	/**
	 * Used to post dialog changes from info fetch callbacks to the thread that created the
	 * activity.
	 */
	final private Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton, pauseButton, stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Non-null only while the inflated options menu kept the refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu applies it.
	 */
	private boolean progressPending;

	/**
	 * True while the track info dialog should show; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	private int displayRotation = -1;

	/**
	 * The activity's playlist. When it matches the service's playlist it may be replaced by the
	 * service's own object, so that both share one index and state.
	 */
	private Playlist playlist;

	/**
	 * Row index from the AutoPlayTrack intent extra, or -1; it takes priority over autoPlayPending
	 * and is consumed once.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Takes the service from the binder, refreshes the now-playing views and restarts the
		// blinker if our playlist is paused. It then reconciles playlists: an empty service
		// playlist receives ours, while an equal one replaces ours and the adapter's. Pending
		// autoplay requests run last, once the service holds the playlist.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// serviceRef.get() may yield null, which is why every later use checks audioService.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			if (nowPlayingEnabled) updateNowPlaying();

			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) progressBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A service with nothing loaded takes our playlist without starting playback;
				// setAutoPlay(false) keeps it idle.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// When both describe the same playlist, the service's object is adopted so its
					// current index and playback state show in the list.
					boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
					if (samePlaylist) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit autoplay track takes priority over the generic play-from-start
				// request. Both flags are cleared so a later reconnect does not restart playback.
				// As in the list refresh, it plays only when the service is stopped, or paused on
				// another playlist.
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) Radio100575.this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) Radio100575.this.playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotNotFound("Radio100575_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceBinding = null;
		}
	};

	/**
	 * Runs repeatedly while playback is paused. The first tick hides the time view because blinkOn
	 * starts false, and later ticks alternate between hiding and showing it.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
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
	 * Mirrors the service position onto the seek bar and time text, then reposts itself one second
	 * later while the service is still playing. A position of -1 shows "0:00". The chain stops by
	 * itself once playback ends, and updateNowPlaying or onStop remove pending runs.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						Radio100575.this.setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						Radio100575.this.setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio100575.this.progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						Radio100575.this.setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						Radio100575.this.setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(Radio100575.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds "Title (Album, Artist, Year)" and leaves out empty parts. Example: title "Song", no
	 * album, artist "Band", year "1999" gives "Song (Band, 1999)". A current item also gets its
	 * name appended after a space. With no title, the name alone is used. A non-empty result is
	 * wrapped in the listening_to string; an empty one, or a null item, gives "".
	 */
	private String getNowPlayingText(AudioItem item) {
		if (item != null) {
			String text = item.title;
			if (text != null && text.length() > 0) {
				String albumTitle = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbumTitle = albumTitle != null && albumTitle.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveAlbumTitle || haveArtist || haveYear) {
					text += " (";
					if (haveAlbumTitle) {
						text += albumTitle;
						if (haveArtist) text += ", " + artist;
						if (haveYear) {
							text += ", ";
							text += year;
						}
					} else if (haveArtist) {
						text += artist;
						if (haveYear) {
							text += ", ";
							text += year;
						}
					} else if (haveYear) text += year;

					text += ")";
				}
				// The uri is added only for remote items: title "Song", no other fields and uri u
				// give "Song u".
				if (item.isRemote()) {
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			} else {
				String name = item.uri;
				if (name != null && name.length() > 0) text = item.uri;
				else text = "";
			}
			return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
		}
		return "";
	}

	/**
	 * If storage permission is granted, it dispatches straight away on requestCode to
	 * setTrackAsSound with the row index and clears the pending pair. Otherwise it either shows a
	 * rationale dialog whose OK button makes the request, or requests directly; the answer then
	 * comes back through onRequestPermissionsResult. An unknown requestCode sets nothing but still
	 * clears the pending pair.
	 */
	private void setAsSound(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingRequestType = type;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {

							case AlertDialog.BUTTON_POSITIVE:
								// Uses the stored code, because the listener runs after this
								// method has returned.
								ActivityCompat.requestPermissions(Radio100575.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case AlertDialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			}	else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_WRITE_STORAGE_SET_RINGTONE:
					setTrackAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_WRITE_STORAGE_SET_NOTIFICATION_SOUND:
					setTrackAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_WRITE_STORAGE_SET_ALARM_SOUND:
					setTrackAsSound(type, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the cutoff as
	 * MAX_AGE_MILLISECS. The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void schedulePlaylistLoad(long loadCutoffMillis) {
		final Intent intent =
			new Intent("com.ixlevan.usaiowa.Radio100575.PlaylistManager.action.LOAD",
					null,
					Radio100575.this,
					Radio100575_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
			"Radio100575_playlist.json"
		);
		((Intent)intent).putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", loadCutoffMillis);
		this.startService(intent);
	}

	/**
	 * Callback for stream info results, which may arrive away from the UI thread, so all dialog
	 * work is posted to the handler. The fetch state is cleared first so that a later request
	 * starts fresh. With a result, the song title goes two line breaks below the item title and
	 * the listener stats fill the extra section. Artist, album and year are always blank for
	 * streams.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		gettingTrackInfo = null;
		trackInfoTask = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastInfo = "";
					if (result != null && result != TrackResult.empty()) {
						String delim = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							Radio100575.this.trackInfoTitle = item.title + delim + delim + result.getSongTitle();
						} else {
							Radio100575.this.trackInfoTitle = item.title;
						}
						// A non-zero status selects the online text; each statistic goes on its
						// own line.
						shoutcastInfo =
							getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + delim +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + delim +
							getString(R.string.metadata_max_listeners, result.maxListeners) + delim +
							getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						Radio100575.this.trackInfoTitle = item.title;
					}

					Radio100575.this.trackInfoShoutcast = shoutcastInfo;
					Radio100575.this.trackInfoArtist = "";
					Radio100575.this.trackInfoAlbum = "";
					Radio100575.this.trackInfoYear = "";
					Radio100575.this.trackInfoDescription = item.description;
					Radio100575.this.trackInfoScrollY = 0;

					Radio100575.this.showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Radio100575.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by the which argument; a dismissal
	 * without a button goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, dialogListener)
			.setNegativeButton(android.R.string.cancel, dialogListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The pause button shows only while the service is playing our own playlist; otherwise the
	 * play button shows. Views are looked up lazily, because they come from a stub inflated in
	 * onCreate.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlaylistActive();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null url gives false, so the caller shows an empty result without fetching.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Stores the request and opens the system write-settings screen for this package with request
	 * code 50. onActivityResult then checks canWriteSettings and resumes through setAsSound, which
	 * may still need the storage permission.
	 */
	private void requestWriteSettingsPermission(int setToneType, int ringtoneType) {
		pendingRequestCode = setToneType;
		pendingRequestType = ringtoneType;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case AlertDialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
						startActivityForResult(intent, 50);
						break;
					case AlertDialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected when possible.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no service playlist, the new one is handed over as it stands, without copying
			// an index or a state.
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's playlist is a different one that is not the same as newPlaylist
				// either, nothing is handed over.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
					// The service's own index is kept when it still points at the service's
					// current item. Otherwise the item is looked up in newPlaylist, first by item
					// and then by uri. For example, an item playing at index 4 that sits at index
					// 2 in the new list makes 2 current.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service state so the list can mark the playing row before any
				// broadcast arrives.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Sets the mode on both playlists and stores its enum name under PLAYLIST_MODE with a
	 * synchronous commit, so getPlaylistMode can read it on a later launch. A null or empty
	 * message skips the toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String showMessage) {
		if (playlist != null) playlist.shuffleMode = shuffleMode;
		if (audioService != null) {
			Playlist sPlaylist = audioService.getPlaylist();
			if (sPlaylist != null) sPlaylist.shuffleMode = shuffleMode;
		}

		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (showMessage != null && showMessage.length() > 0) showToast(showMessage);
	}

	/**
	 * Goes through the service setter and the local playlist, and stores the enum name under
	 * REPEAT_MODE, which the playlist receiver reads back on load.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (showMessage != null && showMessage.length() > 0) showToast(showMessage);
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(Radio100575.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Checks in order: mounted storage, a playlist, a valid row, a non-live item, and, for
	 * ringtones only, a phone radio. The first failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the tone type, and reports
	 * back through SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int trackIndex, int toneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && toneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", toneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Radio100575.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up on first use and caches it; nothing happens while the controls are absent.
	 */
	private void setCurrentTimeText(String textTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(textTime);
	}

	/**
	 * -1 means derive the color from the toolbar theme's primary color; if that theme attribute
	 * does not resolve, defaultColor keeps its value. themeColor becomes the theme's accent color
	 * with defaultColor as the fallback. Then the play, pause and stop icons and both text views
	 * are tinted.
	 */
	private void applyThemeColors(int theColor) {
		if (theColor == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				theColor = defaultColor;
			}
		} else {
			defaultColor = theColor;
		}
		themeColor = defaultColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), defaultColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(defaultColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(defaultColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Keeps the text in statusText so it survives recreation, even while the view is missing.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * The item comes from the adapter, so no adapter or no service means nothing plays. The
	 * playlist goes to the service before the play intent carries the index. trackTitleView is
	 * cleared because updateNowPlaying sets the title only while that field is null. If the
	 * service is not bound yet, the same intent binds it and the connection handler refreshes the
	 * views.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio100575.this, audioService.getClass());
				intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", index);
				this.startService(intent);
				trackTitleView = null;
				if (!this.serviceBound) {
					serviceStarting = true;
					bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
	 */
	private String getSoundTypeName(int toneType) {
		int resId;
		switch (toneType) {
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
				throw new IllegalArgumentException("Invalid type: " + toneType);
		}
		return getString(resId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventPrefix() {
		return ("Radio" + "_event").toLowerCase();
	}

	/**
	 * Puts a source playlist with a fixed id, the current shuffle mode, repeat off and this class
	 * as owner into the manager's static slot. It then sends EXPAND with the track resource arrays
	 * and asks the manager to save afterwards. Refresh progress shows until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING broadcast hides it.
	 */
	private void createPlaylist() {
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100575.PlaylistManager.action.EXPAND",
			null,
			this.getApplicationContext(),
			Radio100575_PlaylistManager.class
		);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Radio100575/radio_playlist_27";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		final Playlist sourcePlaylist = builder.build();
		Radio100575_PlaylistManager.setCurrentPlaylist(sourcePlaylist);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100575_track_files);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100575_track_titles);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100575_track_descriptions);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100575_track_types);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100575_playlist.json");
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. Autoplay runs only when the service is stopped, or paused on another
	 * playlist. Without a service the flags stay set, so onServiceConnected can act on them later.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Radio100575.this, Radio100575.this, Radio100575.this, playlist, R.layout.audio_list_row_radio100575));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean samePlaylist;
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					Radio100575.this.playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) return;
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					Radio100575.this.playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * App-level preferences holding PLAYLIST_MODE and REPEAT_MODE; the list position uses the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getAppPreferences() {
		return this.getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", Context.MODE_PRIVATE);
	}


	/**
	 * Resolves in order: local playlist, service, saved PLAYLIST_MODE, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else {
				// With neither, the mode saved by setPlaylistMode is used.
				SharedPreferences prefs = getAppPreferences();
				String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
				shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved by saveListState, or to 0 when none was saved.
	 */
	private void restoreListPosition() {
		int listIndex = 0;
		SharedPreferences mLastPlayed = this.getPreferences(Context.MODE_PRIVATE);
		if (mLastPlayed != null) {
			listIndex = mLastPlayed.getInt("listIndex", listIndex);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, along with the
	 * playlist's state name and current index. It commits synchronously, because it runs from
	 * onPause and before a refresh.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;

			SharedPreferences mLastPlayed = this.getPreferences(Context.MODE_PRIVATE);
			if (mLastPlayed != null) {
				SharedPreferences.Editor editor = mLastPlayed.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Central test used by most UI updates: true only when the service is holding the same
	 * playlist as this screen.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API level 23 the write-settings permission needs no runtime grant, so this returns
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view if the menu exists. Otherwise it sets
	 * progressPending, so onCreateOptionsMenu shows the progress once the item appears.
	 */
	private void showRefreshAction() {
		boolean needRefresh = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needRefresh = false;
		}
		progressPending = needRefresh;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	/**
	 * Acts only while our playlist is active. The title is set only when trackTitleView is null,
	 * which playTrack and onStop arrange. When playing, any queued updater run is removed before a
	 * new one is posted a second later, so only one update chain runs.
	 */
	private void updateNowPlaying() {
		if (audioService != null) {
			if (isPlaylistActive()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

					int pos = audioService.getPosition();
					if (pos != -1) setCurrentTimeText(TimeFormatter.format(pos));
					else setCurrentTimeText("0:00");

					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.removeCallbacks(progressUpdater);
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
	 * The playlist must be placed in the manager's static slot before SAVE is sent, because the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100575.PlaylistManager.action.SAVE",
			null,
			Radio100575.this,
			Radio100575_PlaylistManager.class
		);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
			"Radio100575_playlist.json"
		);
		Radio100575_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int itemIndex) {
		if (itemIndex < 0) return;
		playTrack(itemIndex);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * The row index becomes the menu item id, so onContextItemSelected can read it back. Rows with
	 * no item get a generic header and no track info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			final AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_ID_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(GROUP_ID_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(GROUP_ID_SET_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(GROUP_ID_SET_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(GROUP_ID_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio100575_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 comes back from the write-settings screen. If the grant now holds, a pending
	 * request resumes through setAsSound; otherwise the pending pair is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				boolean ok = canWriteSettings();
				if (ok) {
					if (pendingRequestCode != -1 && pendingRequestType != -1) {
						setAsSound(pendingRequestCode, pendingRequestType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play restarts from the playlist's current index. Previous and next go to the service when
	 * our playlist is active, and otherwise only move the local selection and redraw the list.
	 * Shuffle toggles between two modes. Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and
	 * back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, Radio100575.this, audioService.getClass());
					intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
					Radio100575.this.startService(intent);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, Radio100575.this, audioService.getClass());
					Radio100575.this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, Radio100575.this, audioService.getClass());
					Radio100575.this.startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					intent = new Intent(audioService.getPreviousAction(), null, Radio100575.this, audioService.getClass());
					Radio100575.this.startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = Radio100575.this.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else Toast.makeText(Radio100575.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode toggleValue = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (toggleValue) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * An item id of -1 is not a row and goes to the superclass. Every group handled here returns
	 * true, even when a check inside fails and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		switch (groupId) {
			case GROUP_ID_SET_RINGTONE:
				// Storage permission is handled inside setAsSound, so the write-settings grant is
				// checked first here.
				if (ringtoneEnabled) {
					final boolean hasWritePermission = canWriteSettings();
					if (hasWritePermission) {
						setAsSound(REQUEST_WRITE_STORAGE_SET_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_SET_RINGTONE, index);
					}
				}
				return true;

			case GROUP_ID_SET_NOTIFICATION:
				if (notificationEnabled) {
					final boolean hasWritePermission = canWriteSettings();
					if (hasWritePermission) {
						setAsSound(REQUEST_WRITE_STORAGE_SET_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_SET_NOTIFICATION_SOUND, index);
					}
				}
				return true;

			case GROUP_ID_SET_ALARM:
				if (alarmEnabled) {
					final boolean hasWritePermission = canWriteSettings();
					if (hasWritePermission) {
						setAsSound(REQUEST_WRITE_STORAGE_SET_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_SET_ALARM_SOUND, index);
					}
				}
				return true;

			case GROUP_ID_SHARE:
				if (shareEnabled) {
					Intent sendable = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String share = getNowPlayingText(audioItem);
							// An item without a usable title or uri shares the station name
							// instead.
							if (share.length() == 0) {
								share = this.getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
							sendable = new Intent(Intent.ACTION_SEND);
							sendable.setType("text/plain");
							sendable.putExtra(Intent.EXTRA_TEXT, share);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (sendable != null) startActivity(sendable);
				}
				return true;

			case GROUP_ID_MENU_CACHE_DOWNLOAD:
				if (playlist != null && playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem != null) {
						// Only downloadable, non-live items are cached.
						final boolean cacheable = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
						if (cacheable) {
							// Each PendingIntent gets its own request code from IdGenerator, so
							// earlier download intents are not replaced by this one.
							final int writeRequestCode = IdGenerator.next();
							Playlist tmpPlaylist = playlist;
							final String name = audioItem.title;
							final String myKey = audioItem.uri;
							// Played when the download completes: the same row in this playlist,
							// identified by playlist id and manager prefix. A nested pending
							// intent reloads the saved playlist first.
							Intent afterIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class);
							afterIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", index);
							afterIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
							if (tmpPlaylist != null) {
								afterIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", tmpPlaylist.id);
							}
							final String managerPrefix = Radio100575_PlaylistManager.getActionPrefix();
							afterIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
							if (name != null && !name.isEmpty()) {
								afterIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", name);
							}
							Intent loadIntent = Radio100575_PlaylistManager.createLoadIntent(this, "Radio100575_playlist.json");
							PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							afterIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT", loadPending);
							PendingIntent afterPending = PendingIntent.getService(this, writeRequestCode, afterIntent, 0);

							// With no bound cache service, the download is started by intent and
							// carries the autoplay intent as an extra.
							if (afterPending != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(myKey, false, true, afterPending);
								} else {
									Intent intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
									intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", afterPending);
									this.startService(intent);
								}

								getEventPrefix();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				return true;

			case GROUP_ID_MENU_CACHE_ADD_QUEUE:
				if (playlist != null && playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						final boolean cacheable = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
						if (cacheable) {
							if (audioCacheService != null) {
								audioCacheService.downloadDefault(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
								this.startService(cacheIntent);
							}
						}
					}
				}
				return true;

			// Cancelling needs the bound cache service; without it nothing happens.
			case GROUP_ID_MENU_CACHE_REMOVE_QUEUE:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;

			case GROUP_ID_MENU_CACHE_DELETE_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							final String key = audioItem.uri;
							audioCacheService.deleteCacheFile(key);
						} else {
							Intent intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
					}
				}
				return true;

			// Only shows the progress dialog; onPrepareDialog starts the actual fetch.
			case GROUP_ID_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						gettingTrackInfo = audioItem;
						Radio100575.this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			case GROUP_ID_MEDIA_PLAY:
			case 15:
				playTrack(index);
				getEventPrefix();
				getActivityTitleForAnalytics();
				return true;

			// Pauses only when the row is the current one of the playlist the service is playing.
			case 16:
				if (audioService != null && playlist != null) {
					Playlist sPlaylist = audioService.getPlaylist();
					boolean isActive = playlist.isSamePlaylist(sPlaylist);
					final boolean isSelected = isActive && playlist.isCurrentIndex(index);
					if (isSelected) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
						return true;
					}
				}
				return true;

			case 17:
				if (audioService != null && playlist != null) {
					Playlist sPlaylist = audioService.getPlaylist();
					final boolean isActive = playlist.isSamePlaylist(sPlaylist);
					final boolean isSelected = isActive && playlist.isCurrentIndex(index);
					if (isSelected) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
				return true;

			// Stops the selected active row, and in every case resets the row's cache progress to
			// 0 when the cache service is bound; the list redraws only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					Playlist sPlaylist = audioService.getPlaylist();
					final boolean isActive = playlist.isSamePlaylist(sPlaylist);
					final boolean isSelected = isActive && playlist.isCurrentIndex(index);
					boolean stopped = false;
					if (isSelected) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null && audioCacheService != null) {
							final String myKey = playlist.getUri(index);
							audioCacheService.setCacheProgress(myKey, 0);
						}
						stopped = true;
					} else if (audioCacheService != null && audioCacheService != null) {
						final String myKey = playlist.getUri(index);
						audioCacheService.setCacheProgress(myKey, 0);
						stopped = true;
					}
					if (stopped) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls, the list and the saved dialog state, then obtains the playlist. If the
	 * manager is idle, an expandable playlist is loaded through it; otherwise the playlist is
	 * built directly from resources and shown. If the manager is busy, only the flags are
	 * recomputed and refresh progress is shown while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio100575_activity_title);

		final ViewStub textControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (textControlsStub != null) {
			textControlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the ids of the inflated layout, so findViewById still finds play, pause
			// and stop.
			textControlsStub.setInflatedId(View.NO_ID);
			final View inflatedView = textControlsStub.inflate();
			if (inflatedView == null) {
				textControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton) this.findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton) this.findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultStationId(this);
		}

		boolean hadStartActivity = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress before recreation is restarted by onPrepareDialog once
			// the restored dialog shows.
			hadStartActivity = gettingTrackInfo != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Saved state or a notification launch means the user is returning, so the first track
		// does not autoplay.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		if (!Radio100575_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100575_track_types, R.array.Radio100575_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A dialog being restored forces a max age of 0; otherwise it is one day, 24 × 60
				// × 60 × 1000 = 86,400,000 ms.
				final long loadCutoffMillis = showingTrackInfo || hadStartActivity ? 0 : 24 * 60 * 60 * 1000;
				schedulePlaylistLoad(loadCutoffMillis);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Radio100575/radio_playlist_27";
				builder = builder.withResources(
					this,
					R.array.Radio100575_track_files,
					R.array.Radio100575_track_titles,
					R.array.Radio100575_track_descriptions,
					R.array.Radio100575_track_types
				);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100575_track_types, R.array.Radio100575_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio100575_PlaylistManager.isExpanding(this)) showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		// Rotation at creation, kept in displayRotation.
		final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means use theme colors until onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	}

	/**
	 * Built once per id by the activity's managed-dialog mechanism. Cancelling the progress dialog
	 * cancels the fetch only when a task has started. OK and cancel on the info dialog clear
	 * showingTrackInfo, so the dialog is not saved as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog popup;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(Radio100575.this);
				popup = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							Radio100575.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(Radio100575.this).inflate(R.layout.audio_track_info, null);
				popup = new AlertDialog.Builder(Radio100575.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							Radio100575.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Radio100575.this.showingTrackInfo = false;
						}
					})
					.create();
				break;
			default:
				popup = super.onCreateDialog(id);
				break;
		}
		return popup;
	}

	/**
	 * Share is forced into the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a deferred progress request is applied now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Retries the ad load in the content layout when the superclass signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch so its callback cannot show dialogs on a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * changed marks the item as handled here; the shuffle cases leave it false, so the superclass
	 * also sees them. Share prefers the service's now-playing text, ignoring the no_track
	 * placeholder and adding the uri for remote items. It then tries the playlist's current item,
	 * then the station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean changed = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				changed = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					changed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					changed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					changed = true;
				}
				break;
			case R.id.refresh:
				this.saveListState();
				createPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
				changed = true;
				break;
			case R.id.share:
				String sharing = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(this.getString(R.string.no_track))) {
							sharing = this.getString(R.string.listening_to, title);
						}
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (sharing.length() > 0) sharing = sharing + " ";

						sharing = sharing + item2.uri;
					}
				} else if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						AudioItem item2 = playlist.getCurrentItem();
						sharing = getNowPlayingText(item2);
					}
				}
				if (sharing.length() == 0) {
					sharing = this.getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				Intent sendable = new Intent(Intent.ACTION_SEND);
				sendable.setType("text/plain");
				sendable.putExtra(Intent.EXTRA_TEXT, sharing);
				startActivity(sendable);
				changed = true;
				break;
			case R.id.stop:
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				changed = true;
				break;
		}
		return changed || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}

	/**
	 * Runs every time a managed dialog shows. The info dialog shows only the sections with
	 * non-empty text. The progress dialog starts the fetch that fits the item: stream stats, tags
	 * from an asset, or tags from a remote file. With no item to fetch, the progress dialog
	 * dismisses itself.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog popup) {
		super.onPrepareDialog(id, popup);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (t != null) {
						t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved offset applies after the new text is laid
								// out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				if (gettingTrackInfo != null) {
					final AudioItem trackInfoItem = gettingTrackInfo;
					if (trackInfoItem.type.isLiveStream()) {
						// A stream that failed before skips the network and shows the dialog with
						// an empty result.
						if (isNewBadHtml(trackInfoItem.uri)) {
							gettingTrackInfo = trackInfoItem;
							final StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
								@Override
								public final void onResult(TrackResult result) {
									showTrackInfo(trackInfoItem, result);
								}

								@Override
								public final void onError(String url, int code) {
									// An unreachable or unreadable 7.html is not fetched again.
									if (code == -1 || code == -3) {
										lastBadHtml = url;
									}
									showToast(getString(R.string.unable_to_get_track_info));
								}
							};
							final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(trackInfoItem.uri);
						} else {
							showTrackInfo(trackInfoItem, TrackResult.empty());
						}
					} else {
						gettingTrackInfo = trackInfoItem;
						final TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public final void onTrackInfo(TrackInfo tags) {
								// An unreadable file has no tags.
								TrackInfo info = tags != null ? tags : new TrackInfo();
								trackInfoTask = null;
								gettingTrackInfo = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoTitle = trackInfoItem.title;
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
								trackInfoShoutcast = "";
								trackInfoDescription = trackInfoItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						if (trackInfoItem.isAsset()) {
							final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try {
								String fileName = trackInfoItem.uri;
								final String folder = playlist != null ? playlist.folder : null;
								// For example, folder "music" and uri "a.mp3" open "music/a.mp3";
								// a null or empty folder leaves the uri as the path.
								if (folder!= null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor afd = this.getAssets().openFd(fileName);
								assetInfoTask.execute(afd);
							} catch (IOException ioe) {
								ioe.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Radio100575.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(trackInfoItem.uri);
						}
					}
				} else {
					// Happens when the dialog is restored without an item; dismissal is posted
					// because the dialog is still being prepared.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * pendingRequestType holds the row index from setAsSound. The pending pair is cleared after
	 * any result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_WRITE_STORAGE_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_WRITE_STORAGE_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * For expandable playlists only: an EXPANDED status expands again, and a SAVED status reloads
	 * with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onRestart();
			final PlaylistStatus status = Radio100575_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				createPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long loadCutoffMillis = 24 * 60 * 60 * 1000;
				schedulePlaylistLoad(loadCutoffMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog shows. Otherwise the
	 * last stored offset is written only through the field, not the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", (boolean) showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with START and player type 3, guarded so a connection already bound or in progress is
	 * not bound twice. Each receiver registers once, and the views are refreshed in case the
	 * service is already bound.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			final Intent intent =
				new Intent("com.ixlevan.usaiowa.audio.action.START",
					null,
					Radio100575.this,
					AudioService.class);
			intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.Radio100575.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.usaiowa.Radio100575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usaiowa.Radio100575.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usaiowa.Radio100575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usaiowa.Radio100575.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache sync task. It unbinds whenever a bind was started, clears the flags and
	 * unregisters the receivers. The title and seek bar views are cleared so they are looked up
	 * again next time.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio100575_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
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

		// The blinker and the progress updates restart when the service connects again.
		if (progressBlinker != null) progressBlinker.stop();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A background of -1 leaves the controls uncolored; the foreground color is still applied, and
	 * -1 there again means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int foregroundColor) {
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;

			final LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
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
	 * Handles updates to current track position & duration, current track metadata, and media player state, from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service is playing our playlist. Each state change
		 * resets the controls and blinker for that state, then redraws the list so the row icons
		 * follow.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isPlaylistActive()) return;

			String action = intent.getAction();
			if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState st = AudioService.PlaybackState.valueOf(stateStr);
				switch (st) {
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (progressBlinker != null) {
							if (currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// The title is blanked on stop unless it already shows the no_track
						// placeholder.
						if (Radio100575.this.statusText != null && !Radio100575.this.statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (progressBlinker != null) {
							if (currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (progressBlinker != null) {
							if (currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) progressBlinker.start();
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track placeholder. While the service is stopped and
				// the title is not already that placeholder, the text is replaced by "".
				final String trackInfo = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
				final String retTitle;
				if (trackInfo != null && trackInfo.length() != 0) {
					retTitle = audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						Radio100575.this.statusText != null && !Radio100575.this.statusText.equals(getString(R.string.no_track)) ? ""
					 : trackInfo;
				} else {
					retTitle = getString(R.string.no_track);
				}

				setTrackTitle(retTitle);

			} else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes are shown through the state and now-playing broadcasts.
			} else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies results from the playlist manager. LOADED and EXPANDED install the manager's
	 * playlist with the saved repeat mode and the current shuffle mode, sync it into the service
	 * and redraw the list; LOADED also saves it again. NOT_LOADED falls back to expanding, and an
	 * ERROR_EXPANDING error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usaiowa.Radio100575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylist = true;
				// Computed before playlist is replaced, so the comparison is against the old
				// playlist. It is false when there is no service and true when the service holds
				// no playlist.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					samePlaylist = false;

				Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAppPreferences());
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio100575_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Repeat takes the saved REPEAT_MODE on load, OFF when none.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					Radio100575.this.refreshPlaylistView();
					Radio100575.this.savePlaylist();
					// Only when samePlaylist is true is audioService known to be non-null here.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) progressBlinker.start();
						}
					}
				}
			} else if ("com.ixlevan.usaiowa.Radio100575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Radio100575.this.createPlaylist();
			} else if ("com.ixlevan.usaiowa.Radio100575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					samePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAppPreferences());
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio100575_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					Radio100575.this.refreshPlaylistView();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				Radio100575.this.hideRefreshAction();
			} else if ("com.ixlevan.usaiowa.Radio100575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to update once the playlist has been saved.
			} else if ("com.ixlevan.usaiowa.Radio100575.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String extra = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
				if (extra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_EXPANDING:
							Radio100575.this.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Results of setting a ringtone are not reported to the user.
			if ("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles each playlist row's cache entry with the cached file on disk and with playback,
	 * and returns whether any entry changed so onPostExecute redraws the list. Rows whose file is
	 * missing or whose caching is disabled lose their cached flag. Finished downloads gain the
	 * flag or fall back to NONE. With a service, the playing row is marked PLAYING, STREAMING or
	 * PAUSED and stale playing marks are set to STOPPED. Cancellation is checked before each row.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio100575 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean chysInfoChanged = false;

			Playlist currentPlaylist = activity.playlist;
			final int count;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				final boolean enableCache = CacheSettings.isCacheEnabled();
				final boolean enableAutoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean serviceList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is compared so that
					// no row matches.
					final AudioItem playingItem = serviceList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					AudioItem item;
					count = activity.playlist.size();
					for (int progressState = 0; progressState < count && !isCancelled(); ++progressState) {
						item = activity.playlist.getItem(progressState);
						if (item != null) {
							String myKey = item.uri;
							final boolean sameTrack = item.isSameAs(playingItem);
							if (activity.audioCacheService.hasCacheEntry(myKey)) {
								CacheItem cacheItem2 = activity.audioCacheService.getCacheItem(myKey);
								if (cacheItem2.cached) {
									// The cached flag is dropped when caching is disabled, the
									// file name is empty or the file no longer exists.
									if (!(enableCache && activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem2.fileName))).exists())) {
										activity.audioCacheService.setCacheFlag(myKey, false);
										chysInfoChanged = true;
									}
								} else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
									if (enableCache && activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem2.fileName))).exists()) {
										activity.audioCacheService.setCacheFlag(myKey, true);
									} else {
										activity.audioCacheService.setCacheStatus(myKey, CacheItem.CacheState.NONE);
									}
									chysInfoChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem2.state;
								// With auto-download on, queued downloadable non-live items are
								// started here.
								if (enableAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadDefault(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
									if (!serviceList || !sameTrack) {
										activity.audioCacheService.setCacheStatus(myKey, CacheItem.CacheState.STOPPED);
										chysInfoChanged = true;
									}
								}
							}
							// The service's playing state overrides whatever state the cache entry
							// had for the current row.
							if (serviceList && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setCacheStatus(myKey, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setCacheStatus(myKey, CacheItem.CacheState.PLAYING);
									}
									chysInfoChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setCacheStatus(myKey, CacheItem.CacheState.PAUSED);
									chysInfoChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; the playback marks stay as they
					// are.
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String myKey = item.uri;
							if (activity.audioCacheService.hasCacheEntry(myKey)) {
								CacheItem cacheItem2 = activity.audioCacheService.getCacheItem(myKey);
								if (cacheItem2.cached) {
									final boolean enabled = enableCache && activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem2.fileName))).exists();
									if (!enabled) {
										activity.audioCacheService.setCacheFlag(myKey, false);
										chysInfoChanged = true;
										continue;
									}
								} else {
									if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
										if (enableCache && activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem2.fileName))).exists()) {
											activity.audioCacheService.setCacheFlag(myKey, true);
										} else {
											activity.audioCacheService.setCacheStatus(myKey, CacheItem.CacheState.NONE);
										}
										chysInfoChanged = true;
										continue;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService2 = activity.audioCacheService;
			}
			return chysInfoChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object chysInfoChanged2) {
			Boolean chysInfoChanged = (Boolean) chysInfoChanged2;
			// A cancelled task leaves the list alone even if it changed entries.
			if (!isCancelled() && chysInfoChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
