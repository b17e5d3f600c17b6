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
 * Acts as the click listener for the transport buttons and mode indicators, the row tap listener,
 * and the row context-menu builder, passing itself to the PlaylistAdapter it creates in
 * refreshPlaylistView.
 */
public class Radio100560 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing the string "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Starts at -1 as "not set"; onCreate replaces that with StationNames.getDefaultStationId, and
	 * both share actions pass the value to StationNames.getName to get their fallback text.
	 */
	int accentColor = -1;
	/**
	 * Display rotation captured in onCreate; stays -1 when no default display is returned.
	 */
	private int lastRotation = -1;
	/**
	 * Set true when the activity hands over a non-configuration instance and back to false on
	 * every onPause.
	 */
	private boolean retaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Permissions request codes
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode, remembers a sound request (1 ringtone, 2 notification,
	 * 3 alarm) and the playlist position it targets while the write-settings screen or the
	 * permission dialog is open; -1 in either means nothing is pending.
	 */
	private int permissionItemId = -1;
	/**
	 * True only on a fresh launch that did not come from a notification; whichever of
	 * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes
	 * and clears it, so startup playback happens at most once per activity instance.
	 */
	private boolean startupAutoPlay;

	// playlist
	private Playlist playlist;							// current playlist
	/**
	 * Set from Playlist.isExpandable over the track type and file arrays; when true the playlist
	 * comes from the manager and is saved again on stop.
	 */
	private boolean playlistExpandable;					// should we check for file list updates?
	/**
	 * The refresh entry of the options menu, or null when onCreateOptionsMenu removed it or has
	 * not run yet; the spinner helpers expand or collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was asked for before refreshItem existed;
	 * onCreateOptionsMenu starts it once the item is there, and the flag is kept across rotation.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true only for
	 * expandable playlists.
	 */
	private boolean needsRefresh;

	// audio service
	private AudioService audioService;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
	 */
	private boolean serviceBound;
	/**
	 * Receives the AudioService from its binder and reconciles the activity's playlist with the
	 * one the service already holds.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from the binder's serviceRef; every later use checks audioService
			// for null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The service receiver ignores broadcasts until audioService is set, so title, time
			// and buttons are pulled once here.
			updateNowPlaying();
			// Resumes the paused-time blink when reconnecting to a service that is paused on this
			// screen's playlist.
			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				// Three cases follow: the service holds a non-empty copy of the same playlist,
				// which the activity adopts so both share one current index and state; the service
				// holds nothing or an empty list, which is replaced by ours; or it holds a
				// different non-empty playlist, which is left playing untouched.
				final Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(oldPlaylist)) {
						// The local instance is dropped in favour of the service's, and the
						// adapter is pointed at it so the highlighted row follows the service.
						playlist = oldPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A track requested by the launching intent wins over startup autoplay. Both flags
				// are cleared so refreshPlaylistView does not start playback a second time. As there,
				// playback starts only when the service is stopped, or paused on a different playlist.
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused on a different
				// playlist. Example: paused on this same playlist gives false, so the listener's
				// paused position is not restarted; a stopped service gives true whatever playlist
				// it holds.
				final boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startupAutoPlay = false;
					// Returning here keeps startup autoplay from also playing track 0.
					return;
				}
				if (startupAutoPlay) {	// start playing on app startup
					if (canAutoPlay) {
						playTrack(0);
					}
					startupAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	// cache service
	private AudioCacheService cacheService;
	private AudioCacheBinder cacheHandle;
	private boolean cacheBound;
	/**
	 * Receives the cache service; the rest of the class falls back to starting AudioCacheService
	 * with an intent whenever cacheService is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The shared cache file name is set before the per-screen cache file is loaded through
			// loadIfNotNotFound.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfNotNotFound("Radio100560_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	// buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// receivers
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * A non-null receiver means it is registered with the local broadcast manager; onStart
	 * registers only null ones and onStop unregisters and nulls them, which keeps each
	 * registration paired.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// track info
	private String statusText;
	/**
	 * Not looked up in onCreate, and nulled by onStop; only the Stopped broadcast finds it again,
	 * so until then progress updates change just the time text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * Kept with trackInfoScrollY and the trackInfo strings so a rotation while dialog 2 is open
	 * can reopen it with the same contents and scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched; non-null while dialog 3's lookup is pending, and
	 * saved so a recreated activity can start the lookup again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running track-details lookup, cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * A stream URL whose details lookup failed with code -3 or -1; isNewUrl rejects it, so
	 * reopening details for that stream shows the stored item at once instead of querying again.
	 */
	volatile String lastBadUrl;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new mode message replaces the previous one instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	private int themeColor = 0xdfffffff;// default controls to almost white
	private int secondaryColor = 0xdfffffff;

	/**
	 * A pending cache reconciliation, cancelled and cleared in onStop.
	 */
	private CacheSyncTask syncTask;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set before bindService so a second onStart does not bind again before the connection
	 * arrives; onStop unbinds when either this or serviceBound is set, since a bind call was made
	 * in both cases.
	 */
	private boolean bindPending = false;

	// set one of these to true to enable the item
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on every Blinker tick, so the time text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Bound to the thread that constructs the activity; task callbacks post their dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once used.
	 */
	private int autoPlayTrack = -1;

	// blinks the current time while paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick applies the stored visibility and then flips it; callers that stop the
				// blinker set VISIBLE themselves so the time is not left hidden.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// With a seek bar the loop reposts on it, otherwise on the time view; it reposts only
			// while isPlaying is true, so a pause or stop ends the loop until updateNowPlaying
			// starts it again. A position of -1 shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100560_activity_title);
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
		// Request code 50 is the one requestWriteSettings uses for the system write-settings
		// screen. When settings can now be written, the remembered sound request continues into
		// the storage-permission step; otherwise the pending request is dropped. Every code still
		// reaches the base class.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemId != -1) {
					requestSoundWithPermission(permissionRequestCode, permissionItemId);
				}
			} else {
				permissionRequestCode = -1;
				permissionItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Transport control clicks
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			// Play always hands this screen's playlist to the service, even if another was
			// playing, and asks for the playlist's current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, the service moves tracks; otherwise
				// only the local cursor moves and the rows are redrawn, so the selection changes
				// without starting playback.
				if (isPlaybackActive()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so each tap lands on one of the two
				// modes.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// current mode reads as OFF, so the first tap picks ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Each key written here is read back under the same name in onCreate, including
		// LastBad7Html, so renaming one side alone loses that value.
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is shown; otherwise no
		// TrackInfoScrollY is written and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		// The spinner-pending flag is stored as StartProgressWhenActionReady.
		bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
		bundle.putBoolean("NeedRefreshAction", needsRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the playlist position,
		// which onContextItemSelected reads back. Track info is offered only when the row has an
		// item, and the ringtone entry also needs a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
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
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id is the playlist position set in onCreateItemContextMenu and the group
		// id selects the action; an id of -1 or an unmatched group falls through to the base
		// class.
		int id = item.getItemId();
		if (id != -1) {
			Intent intent;
			final int position = id;
			switch (item.getGroupId()) {
				case 6:		// track info
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							// Dialog 3 is the progress dialog; its onPrepareDialog starts the
							// lookup for trackInfoItem.
							showDialog(3);
						}
					}
					return true;

				case 11:	// download and play
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						// Only downloadable items that are not live streams can be cached. A play
						// intent for this position is wrapped in a PendingIntent and handed to the
						// cache service to fire after the download; it also carries the playlist
						// id, the manager's action prefix, the title when present, and a second
						// PendingIntent that reloads the saved playlist file.
						if (audioItem != null && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
							// Fresh request codes from IdGenerator.next keep the PendingIntents
							// apart, since the platform matches PendingIntents by request code and
							// intent while ignoring extras, and play intents for different rows
							// differ only in extras.
							final int requestCode = IdGenerator.next();
							final Playlist playlistCopy = playlist;
							final String title = audioItem.title;
							intent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", position);
							intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
							if (playlistCopy != null) {
								intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", playlistCopy.id);
							}
							intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
									Radio100560_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
							}

							final Intent playlistLoadIntent =
									Radio100560_PlaylistManager.createLoadIntent(this, "Radio100560_playlist.json");
							intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
							final PendingIntent playIntent =
									PendingIntent.getService(this, requestCode, intent, 0);
							if (playIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes to AudioCacheService as a DOWNLOAD intent with the
								// autoplay PendingIntent in its extras.
								if (cacheService != null) {
									cacheService.downloadFile(
											audioItem.uri, false, true, playIntent);
								} else {
									final Intent downloadIntent = new Intent(
											"com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					return true;

				case 12:	// download
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
							// Plain download; sent as an intent it carries autoplay set to false.
							if (cacheService == null) {
								intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.downloadDefault(audioItem.uri);
							}
						}
					}
					return true;

				case 13:	// cancel download
					// Cancelling needs the bound cache service; without it this entry changes
					// nothing.
					if (playlist != null && cacheService != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;

				case 19:	// delete download
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Deleting goes through the bound service or, without it, a DELETE
							// intent to AudioCacheService.
							if (cacheService == null) {
								intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								cacheService.deleteCacheFile(audioItem.uri);
							}
						}
					}
					return true;

				case 4:		// share
					// The shared text describes the selected row; when describeNowPlaying gives
					// nothing it falls back to listening to the station name.
					if (shareAllowed) {
						intent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String nowPlayingText = describeNowPlaying(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
					return true;

				case 16:	// pause
					// Pause and stop act only on the row that is current in the playlist the
					// service is playing; on any other row they do nothing.
					if (audioService != null && playlist != null) {
						final boolean playingThisTrack =
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (playingThisTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent2);
						}
					}
					return true;

				case 17:	// stop
					if (audioService != null && playlist != null) {
						boolean playingThisTrack =
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (playingThisTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent2);
						}
					}
					return true;

				case 18:	// cancel playback
					if (audioService != null && playlist != null) {
						boolean playingThisTrack =
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						// The row's cache progress is reset to 0 whenever the cache service is
						// bound, and playback is also stopped when this row is playing; rows are
						// redrawn only if one of these happened.
						boolean needsUpdate = false;
						if (playingThisTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setCacheProgress(playlist.getUri(position), 0);
							}
							needsUpdate = true;
						} else if (cacheService != null) {
							cacheService.setCacheProgress(playlist.getUri(position), 0);
							needsUpdate = true;
						}
						if (needsUpdate) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;

				case 14:
				case 15:	// play
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;

				case 1:		// ringtone
					// Setting a sound needs write-settings access first; without it
					// requestWriteSettings stores the request and onActivityResult resumes it.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestSoundWithPermission(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					return true;

				case 2:		// notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSoundWithPermission(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					return true;

				case 3:		// alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSoundWithPermission(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					return true;

				default:
					break;
			}
		}
		return super.onContextItemSelected(item);
	}

	private boolean isPlaybackActive() {
		// Playback counts as this screen's only when the service's playlist is the same playlist
		// by isSamePlaylist; the receivers, prev/next and the pause button all rely on this test.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Setup order matters: the controls stub is inflated before the buttons are looked up, the
	 * list gets its layout manager before any adapter, saved state is read before the playlist
	 * decision, and startup autoplay is settled before the playlist can be shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100560_activity_title);
		// The stub is replaced by radio_controls; NO_ID as the inflated id leaves the inflated
		// root with the id from its own layout, and a failed inflate hides the stub.
		final ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(View.NO_ID);
			final View inflatedView = controlStub.inflate();
			if (inflatedView == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		// The buttons live in the inflated controls and are looked up only when not already
		// cached.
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
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// track list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = StationNames.getDefaultStationId(this);
		}
		boolean saved = false;	// is a bundle saved from config change etc.?
		// shouldRefetch becomes true when the details dialog was open or a lookup was running,
		// which makes the playlist load below ask for a maximum age of 0 instead of a day.
		boolean shouldRefetch;
		if (savedInstanceState != null) {
			saved = true;
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			shouldRefetch = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				shouldRefetch = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status text is written back into the title at once.
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			shouldRefetch = false;
		}

		final Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a rotation brings a saved bundle, so startup autoplay is off; a fresh launch
		// from the launcher has neither a bundle nor the notification flag, so it is on.
		startupAutoPlay = !saved && !fromNotification;

		// If the manager is idle, an expandable playlist is loaded from its saved file, while a
		// fixed one is built here from the four resource arrays and shown at once. If the manager
		// is busy, its broadcast delivers the playlist later, so only the flags are recomputed on
		// a fresh start and the spinner is shown while it expands.
		if (!Radio100560_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio100560_track_types, R.array.Radio100560_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// 86400000 ms is 24 hours, the maximum age passed to the manager for the saved
				// file.
				loadPlaylist(shouldRefetch ? 0L : 86400000L);
			} else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Radio100560/radio_playlist_12";
				final Playlist.PlaylistExpander filledExpander = playlistExpander.withResources(this,
						R.array.Radio100560_track_files,
						R.array.Radio100560_track_titles,
						R.array.Radio100560_track_descriptions,
						R.array.Radio100560_track_types);
				filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				// In onCreate the playlist is still null and the service not yet bound, so this
				// takes the saved PLAYLIST_MODE preference, or SEQUENTIAL.
				filledExpander.shuffleMode = getPlaylistMode();
				filledExpander.repeatMode = Playlist.RepeatMode.OFF;
				filledExpander.ownerClassName = getClass().getName();
				playlist = filledExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (!saved) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio100560_track_types, R.array.Radio100560_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Radio100560_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyControlColor for the toolbar theme's primary color.
		applyControlColor(-1);
	}

	/**
	 * Dialog 2 shows track details from trackInfoView, inflated here and kept so onPrepareDialog
	 * and onSaveInstanceState can reach its views; both OK and cancel clear showingTrackInfo so a
	 * later rotation does not reopen it. Dialog 3 is an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2:		// track info
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
				break;
			case 3:		// getting track info
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and removes dialog 3 so it is rebuilt next
						// time; without a running task the cancel only closes it.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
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

	/**
	 * For dialog 2, each detail (artist, album, year, stream data, description) shows its heading,
	 * line and text only when its string is non-empty, and hides all three otherwise. For dialog
	 * 3, preparing the dialog is what starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// A null or empty title shows the track_has_no_title string.
						titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog lays out the
								// text; it is restored only when a description is shown.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// A local copy is used because the listeners run later, after trackInfoItem may
				// have been cleared.
				final AudioItem storedItem = trackInfoItem;
				if (storedItem != null) {
					// Live streams query the stream itself unless its URL failed before; a URL
					// equal to lastBadUrl, or a null URL, skips the network and shows the item's
					// own title and description.
					if (storedItem.type.isLiveStream()) {
						if (isNewUrl(storedItem.uri)) {
							trackInfoItem = storedItem;
							final StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
								@Override
								public void onResult(TrackResult result) {
									showTrackInfo(storedItem, result);
								}

								@Override
								public void onError(String url, int code) {
									// Only codes -3 and -1 mark the URL as bad; other failures
									// show the toast and leave a retry possible.
									if (code == -3 || code == -1) {
										lastBadUrl = url;
									}
									Toast.makeText(Radio100560.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							});
							infoTask = streamTask;
							streamTask.execute(new String[]{storedItem.uri});
							return;
						}
						showTrackInfo(storedItem, TrackResult.empty());
						return;
					}
					trackInfoItem = storedItem;
					final TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo tags) {
							// An unreadable file has no tags.
							TrackInfo info = tags != null ? tags : new TrackInfo();
							// The lookup state is cleared and the progress dialog removed before
							// dialog 2 opens with the file's tags; stream data is blanked because
							// files carry none.
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = storedItem.title;
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							trackInfoShoutcast = "";
							trackInfoDescription = storedItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Asset items are opened as file descriptors from the app's assets, while
					// every other item goes to the remote lookup with its URI.
					if (storedItem.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							final String url = storedItem.uri;
							final String dir = playlist != null ? playlist.folder : null;
							// Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							final String path = dir != null && !"".equals(dir) ? dir + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							// If the asset cannot be opened, dialog 3 is still replaced by the
							// item's own details, posted so it happens after the current prepare
							// call returns.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(storedItem, TrackResult.empty());
									}
								});
							}
							return;
						}
					}
					final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
					infoTask = remoteTask;
					remoteTask.execute(new String[]{storedItem.uri});
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Clears the lookup state at once and posts the dialog switch to the handler, so callbacks end
	 * with dialog 3 removed and dialog 2 shown on the handler's thread. Only a result other than
	 * the shared TrackResult.empty instance adds the song title and the listener block.
	 */
	void showTrackInfo(final AudioItem item, TrackResult result) {
		infoTask = null;

		trackInfoItem = null;
		if (handler != null) {
			final TrackResult trackResult = result;

			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo = "";
					if (trackResult != null && trackResult != TrackResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						String title = "";
						if (trackResult.getSongTitle().length() > 0) {
							// Example: item title "Jazz" and song title "Blue" give "Jazz", a
							// blank line, then "Blue"; an empty song title leaves "Jazz".
							title += item.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
						} else {
							title = item.title;
						}
						trackInfoTitle = title;

						// Stream data becomes five lines: online or offline by status, current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						shoutcastInfo = new StringBuilder()
								.append(getString(trackResult.status != 0
										? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(lineSeparator)
								.append(getString(R.string.metadata_current_listeners,
										trackResult.currentListeners, trackResult.uniqueListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_peak_listeners,
										trackResult.peakListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_max_listeners,
										trackResult.maxListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_bitrate,
										trackResult.bitrate))
								.toString();
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Streams have no tag data, so artist, album and year are blanked and
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}	// end runnable.run()
			});	// end new Runnable
		}	// end handler.post
	}	// end showTrackInfo

	private boolean isNewUrl(String urlString) {
		// Null counts as not new, and so does the URL stored in lastBadUrl.
		return urlString != null && !urlString.equals(lastBadUrl);
	}

	/**
	 * The share item is forced onto the toolbar when sharing is enabled and removed otherwise. The
	 * refresh item is kept only when needsRefresh is set, and a spinner requested before the menu
	 * existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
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
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Repeat items count as handled only with a playlist. Shuffle items apply the mode but report
	 * false, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled;
		final Intent intent;
		switch (item.getItemId()) {
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				} else {
					itemHandled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				} else {
					itemHandled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				} else {
					itemHandled = false;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				itemHandled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshPlaylistView can
				// restore it when the new playlist arrives.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				itemHandled = true;
				break;

			case R.id.share:
				// Share text comes from the service when it has a track: its now-playing text
				// unless that is the no_track string, followed by the URI of a remote current
				// item. Without a service track it describes the local playlist's current item,
				// and it falls back to listening to the station name.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = describeNowPlaying(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				itemHandled = true;
				break;

			default:
				itemHandled = false;
				break;
		}

		return itemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the first fully visible row and the playlist cursor each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retaining = false;
	}

	/**
	 * On return from the background an expandable playlist is refreshed: an EXPANDED manager
	 * status starts a new expansion, SAVED reloads the file with a one-day maximum age, and other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// check for new playlist info
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus status = Radio100560_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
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
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the layout the base class installs.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A swatch color of -1 leaves the controls background alone; the text color is applied either
	 * way, and -1 there falls back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColor(textColor);
	}

	// bind the service if it's not already bound
	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// connect to the Radio Player service
		if (!serviceBound && !bindPending) {
			bindPending = true;
			final Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Service broadcasts pass through AudioServiceReceiver, which ignores them unless the
		// service plays this playlist.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// playlist manager
		if (playlistReceiver == null) {
			// Playlist manager results arrive as loaded, not loaded, saved, expanded or error
			// broadcasts.
			IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.Radio100560.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaiowa.Radio100560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaiowa.Radio100560.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaiowa.Radio100560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaiowa.Radio100560.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Does nothing before any service reference exists; since onStop keeps audioService, a
		// restart refreshes the controls from the old reference before the new connection arrives.
		updateNowPlaying();
	}

	/**
	 * Reconciles each playlist item's cache entry with files on disk and with the service's
	 * playback state, in the background. owner must be set before execute, and the task reads the
	 * owner's fields directly.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio100560 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean itemsChanged = false;
			if (owner.playlist != null && owner.cacheService != null) {
				// When isCacheEnabled returns false, fileExists is false below, so flagged entries
				// lose their flag and DOWNLOADED entries return to NONE.
				final boolean verifyOnSync = CacheSettings.isCacheEnabled();
				final boolean autoCacheOnSync = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					// When the service holds another playlist, nowPlaying is AudioItem.empty(),
					// and the state updates at the end of the loop also require
					// givenLocalPlaylistIsCurrent.
					boolean givenLocalPlaylistIsCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem nowPlaying = givenLocalPlaylistIsCurrent ?
							owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Checking for cancellation on each item lets onStop end the loop early.
						if (isCancelled()) break;
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String fromUrl = audioItem.uri;
							boolean audioItemIsCurrent = audioItem.isSameAs(nowPlaying);
							if (owner.cacheService.hasCacheEntry(fromUrl)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(fromUrl);
								// A flagged file that is missing loses its flag; a DOWNLOADED
								// entry without the flag gains it when the file exists or falls
								// back to NONE when it does not.
								if (cacheItem.cached) {
									boolean fileExists = verifyOnSync &&
											owner.isCachedFilePresent(cacheItem.fileName);
									if (!fileExists) {
										owner.cacheService.setCacheFlag(fromUrl, false);
										itemsChanged = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = verifyOnSync &&
											owner.isCachedFilePresent(cacheItem.fileName);
									if (fileExists) {
										owner.cacheService.setCacheFlag(fromUrl, true);
									} else {
										owner.cacheService.setCacheStatus(fromUrl, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued items that can be cached start
								// downloading; a PLAYING or STREAMING mark on any row other than
								// the service's current one becomes STOPPED.
								if (autoCacheOnSync && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										owner.cacheService.downloadDefault(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) &&
										(!givenLocalPlaylistIsCurrent || !audioItemIsCurrent)) {
									owner.cacheService.setCacheStatus(fromUrl, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}
							// The service's current row becomes STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves it unchanged.
							if (givenLocalPlaylistIsCurrent && audioItemIsCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setCacheStatus(fromUrl, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setCacheStatus(fromUrl, CacheItem.CacheState.PLAYING);
									}
									itemsChanged = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setCacheStatus(fromUrl, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run.
					int count = owner.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String fromUrl = audioItem.uri;
							if (owner.cacheService.hasCacheEntry(fromUrl)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(fromUrl);
								if (cacheItem.cached) {
									boolean fileExists = verifyOnSync &&
											owner.isCachedFilePresent(cacheItem.fileName);
									if (!fileExists) {
										owner.cacheService.setCacheFlag(fromUrl, false);
										itemsChanged = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = verifyOnSync &&
											owner.isCachedFilePresent(cacheItem.fileName);
									if (fileExists) {
										owner.cacheService.setCacheFlag(fromUrl, true);
									} else {
										owner.cacheService.setCacheStatus(fromUrl, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.cacheService;
			}
			return itemsChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only when the task was not cancelled and changed at least one
			// entry.
			final boolean itemsChanged = (Boolean)result;
			if (!isCancelled()) {
				if (itemsChanged) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	private boolean isCachedFilePresent(String path) {
		// A null or empty file name counts as absent; otherwise the path is resolved through the
		// cache service and checked on disk.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachedPath(path)).exists();
	}

	private void savePlaylist() {
		// The playlist goes to the manager through the static setLastPlaylist slot, filled before
		// the service starts, while the intent carries only the file name.
		final Intent intent = new Intent("com.ixlevan.usaiowa.Radio100560.PlaylistManager.action.SAVE",
				null, this, Radio100560_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100560_playlist.json");
		Radio100560_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long staleness) {
		// staleness is sent as the maximum age, in milliseconds, of a saved file the manager may
		// use.
		final Intent intent = new Intent("com.ixlevan.usaiowa.Radio100560.PlaylistManager.action.LOAD",
				null, this, Radio100560_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100560_playlist.json");
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", staleness);
		startService(intent);
	}

	private void expandPlaylist() {
		// Stores in the static slot a playlist with this screen's id, source, modes and owner
		// class, and passes the track resource arrays by id so the manager can fill it, save it
		// and broadcast PLAYLIST_EXPANDED; the spinner runs until that or an ERROR_EXPANDING
		// broadcast.
		final Intent intent = new Intent("com.ixlevan.usaiowa.Radio100560.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio100560_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Radio100560/radio_playlist_12";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio100560_PlaylistManager.setLastPlaylist(playlistExpander.build());
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio100560_track_files);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio100560_track_titles);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio100560_track_descriptions);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio100560_track_types);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100560_playlist.json");
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private static String getEventName() {
		// Example: "Radio" lowercased gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// unbind the service and unregister the receivers
	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding it.
		if (playlistExpandable && !Radio100560_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			// cancel(true) may interrupt the task's thread; the loop also checks isCancelled on
			// each item.
			syncTask.cancel(true);
			syncTask = null;
		}

		// unbind service
		if (serviceBound || bindPending) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// the progress loop restarts from updateNowPlaying when the service reconnects
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Nulling these makes the next use look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	// internal broadcast events
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlaybackActive()) {	// filter only the Audio service we're expecting
				return;
			}
			if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
				final String currentState =
						intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the STATE extra is missing or names no PlaybackState.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(currentState);

				switch (state) {
					// Preparing shows the new title, the pause button and a steady 0:00 before
					// playback begins.
					case Preparing:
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
						setTimeText("0:00");
						break;
					case Stopped:
						// Stopped is the only place the seek bar is found again after onStop
						// nulled it; it also blanks a real title, while a title already showing
						// no_track stays.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						// Playing restarts the progress loop through updateNowPlaying and ends any
						// pause blink.
						updateNowPlaying();
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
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

				// Every state change redraws the rows so their playing marks follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position =
							intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					final int position =
							intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying =
						intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped, other text blanks the
				// title unless the title already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTitleText(nowPlaying);
			} else if (!"com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
				String nowPlaying =
						intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
				if (nowPlaying != null) {
					setTitleText(nowPlaying);
				}
			}
		}
	}

	private void setTitleText(String text) {
		// The text is stored in statusText even when no title view exists, so onSaveInstanceState
		// still keeps it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Exactly one of the two buttons is visible when both exist. Example: playing is true but
		// the service plays another playlist, so showPause is false and Play stays visible.
		final boolean showPause = playing && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	void updateNowPlaying() {
		// Does nothing unless the service plays this playlist. The title is set only when
		// trackTitleView is null, as after onStop or playTrack, so a fresh title is pulled then;
		// the pending progress update is removed before reposting so repeated calls keep a single
		// pending update.
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void playTrack(int position) {
		// The local cursor moves first even when playback cannot start. Playback starts only when
		// the adapter has an item at the position and the service is known; nulling trackTitleView
		// makes updateNowPlaying set the new title. When not bound, the play intent also binds,
		// and onServiceConnected refreshes the controls.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	private void refreshPlaylistView() {
		// Creates the adapter the first time and swaps its playlist afterwards, then restores the
		// saved scroll. The autoplay rule matches onServiceConnected; without a playlist or a
		// service nothing plays here and both autoplay values stay set for the connection
		// callback.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100560));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!startupAutoPlay) {
					return;
				}
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			startupAutoPlay = false;
		}
	}

	void restoreScrollPosition() {
		// Reads listIndex from this activity's private preferences, 0 when never saved.
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	void saveScrollPosition() {
		// No fully visible row gives -1, stored as 0. The playlist's playback state name and
		// current index go into the same preferences, and commit writes them synchronously.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void startRefreshSpinner() {
		boolean pending;
		// Without a menu item yet, the request is remembered in refreshPending for
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshPending = pending;
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clearing the flag keeps a menu built later from starting the spinner.
		refreshPending = false;
	}

	// keep the current track of the service's playlist when it is replaced by a new one
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// Playlist.prepare runs before matching. When the service's playlist matches the
				// activity's playlist field, which callers have already set to newPlaylist, the
				// index is left alone; a different playlist returns before the service is touched.
				// Otherwise the old index is kept if its item is still what the service plays,
				// else the service's item is searched in newPlaylist by item and then by URI.
				// Example: the service plays "b.mp3", found at index 3, so index 3 becomes
				// current.
				Playlist.prepare();
				if (!oldPlaylist.matches((Object) playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newIndex = oldPlaylist.getCurrentIndex();
					if (newIndex == -1 ||
							!AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						final AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null) {
							newIndex = newPlaylist.indexOf(audioServiceItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The service's playback state is copied in every case that reaches here.
				newPlaylist.playbackState = audioService.getState();
			}
			// Without an old playlist, the new one is handed over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void applyControlColor(int color) {
		// -1 picks the toolbar theme's primary color; if the theme attribute does not resolve,
		// themeColor keeps its previous value, starting from almost white. The accent derived from
		// it is stored in secondaryColor, and themeColor tints the play, pause and stop icons and
		// colors the title and time text.
		if (color == -1) {
			final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		secondaryColor = themeColor;
		final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
		}
		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}
		final TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}
		final ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onDestroy() {
		// Cancels a running lookup, stops the blink and drops the service reference before the
		// base class tears down.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		if (blinker != null) {
			blinker.stop();
		}

		audioService = null;

		super.onDestroy();
	}

	// Set a new shuffle mode and apply it immediately to any existing playlist
	private void setShuffleMode(Playlist.ShuffleMode newMode, String confirmationText) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist playingPlaylist;
		if (audioService != null) {
			playingPlaylist = audioService.getPlaylist();
		} else {
			playingPlaylist = null;
		}
		if (playingPlaylist != null) {
			playingPlaylist.shuffleMode = newMode;
		}
		// The mode is also saved as PLAYLIST_MODE, which getPlaylistMode reads when neither
		// playlist exists; menu selections pass null text and change silently.
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (confirmationText != null && confirmationText.length() > 0) {
			showToast(confirmationText);
		}
	}

	// Set a new repeat mode and apply it immediately to any existing playlist
	private void setRepeatMode(Playlist.RepeatMode newMode, String confirmationText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		// Saved as REPEAT_MODE, which getSavedRepeatMode reads when a loaded or expanded playlist
		// arrives.
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (confirmationText != null && confirmationText.length() > 0) {
			showToast(confirmationText);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The Toast is created once with empty text and reused afterwards.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Preference file holding the saved shuffle and repeat modes.
		return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", MODE_PRIVATE);
	}

	private String describeNowPlaying(AudioItem item) {
		// Example: title "Song", album "Live", artist "Band" and no year give "Song (Live, Band)",
		// and a remote item appends a space and its URI. Without a title the URI alone is used. A
		// non-empty result is wrapped in listening_to; a null item, or one with neither title nor
		// URI, gives an empty string.
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += "" + artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			} else {	// no title for item
				String webPage = item.uri;
				if (webPage != null && webPage.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
		return nowPlaying;
	}

	private void requestWriteSettings(int requestCode, int itemId) {
		// Stores the pending request, then explains why access is needed; OK opens the system
		// write-settings screen for this package with result code 50, and any other button or a
		// cancel drops the request.
		permissionRequestCode = requestCode;
		permissionItemId = itemId;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemId = -1;
					}
				});
	}

	private void requestSoundWithPermission(int requestCode, int itemId) {
		// With the storage permission the sound is set at once and the request cleared. Without
		// it, either a rationale dialog asks first or the permission is requested directly; the
		// sound code 1, 2 or 3 doubles as the permission request code so
		// onRequestPermissionsResult knows which sound to set.
		permissionRequestCode = requestCode;
		permissionItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio100560.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionItemId = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		switch (requestCode) {
			case 1:
				setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequestCode = -1;
		permissionItemId = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Maps request codes 1, 2 and 3 to ringtone, notification and alarm for the remembered
		// position when the first result is granted; other codes go to the base class. The pending
		// request is cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionItemId = -1;
	}

	private boolean canWriteSettings() {
		// Below API level 23 there is no separate write-settings grant, so it counts as allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void showPermissionRationale(String rationale,
										 DialogInterface.OnClickListener positiveListener,
										 DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its button argument;
		// dismissing the dialog otherwise goes to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Precedence is the local playlist, then the service's mode, then the saved preference,
		// then SEQUENTIAL; a saved name that matches no ShuffleMode makes valueOf throw.
		Playlist.ShuffleMode mode = null;

		// we have to have a playlistMode so we can't return it as null
		if (mode == null) {
			// get mode from current playlist if there is one
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				// otherwise use the mode saved by setShuffleMode
				final SharedPreferences preferences = getAudioPreferences();
				final String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
				mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}


	private static boolean isStorageMounted() {
		// True only when external storage reports MEDIA_MOUNTED.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony() {
		// A missing telephony manager counts as present; only PHONE_TYPE_NONE reports no
		// telephony.
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getSoundTypeLabel(int type) {
		// Only the three RingtoneManager types have labels; any other type throws
		// IllegalArgumentException.
		int labelId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	private void setAsSound(final int position, final int type) {
		// Checks run in order: storage mounted, playlist present, valid position, not a live
		// stream, and a phone radio for ringtones, each failure with its own toast. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the sound type.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
								Toast.LENGTH_LONG)
								.show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						// Have specific service do this.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Applies playlists returned by the manager; the loaded and expanded cases both read the
	 * manager's static slot, impose the saved repeat and shuffle modes, sync with the service and
	 * redraw the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlevan.usaiowa.Radio100560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the old local one: true when the service has none or plays that same list.
				final boolean isStreamPlaying =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode(getAudioPreferences());
				final Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

				// The manager hands over the loaded playlist through a static slot rather than the
				// broadcast. Repeat mode comes from the saved REPEAT_MODE preference and shuffle
				// from getPlaylistMode, whatever the loaded file held.
				final Playlist expandedPlaylist = Radio100560_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncPlaylistWithService(playlist);

					refreshPlaylistView();
					// A loaded playlist is saved again right away.
					savePlaylist();

					if (isStreamPlaying) {
						// playlist was reloaded while a song is playing, keep playing with the new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Refreshes the controls and resumes the paused blink for the new instance.
					updateNowPlaying();
					if (audioService != null && isPlaybackActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.ixlevan.usaiowa.Radio100560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.ixlevan.usaiowa.Radio100560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean isStreamPlaying =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode(getAudioPreferences());
				final Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

				final Playlist expandedPlaylist = Radio100560_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					if (isStreamPlaying) {
						// playlist was expanded while a song is playing, keep playing with the new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not a playlist arrived.
				stopRefreshSpinner();
			} else if (!"com.ixlevan.usaiowa.Radio100560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlevan.usaiowa.Radio100560.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status =
						intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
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
	 * Registered in onStart for the ringtone service's result and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

}	// end Radio100560
