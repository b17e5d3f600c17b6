/*
 * Runs a radio-station screen that shows a playlist in a RecyclerView and drives playback through
 * a bound AudioService, with download and cache state kept in AudioCacheService. The playlist is
 * either built straight from resource arrays or loaded and expanded in the background by
 * Radio100561_PlaylistManager, and PlaylistManagerReceiver swaps each finished list into the
 * adapter and, where allowed, into the service. The player is bound and the three local-broadcast
 * receivers are registered in onStart, and all are released in onStop, so service-driven UI
 * updates only arrive between those two calls. Playback changes reach the controls through
 * AudioServiceReceiver broadcasts and through syncPlaybackUi, which also runs once the service
 * connects. Long-pressing a row opens context actions for sharing, cache downloads, setting a
 * sound (after write-settings and storage permission steps) and a track info dialog filled by
 * background metadata tasks.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the transport buttons and, through setupAdapter, as both the
 * item-click and the context-menu listener of the PlaylistAdapter.
 */
public class Radio100561 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	/**
	 * Created in onCreate and used without null checks in several places, so the layout must
	 * contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Kept so that saveListPosition and restoreListScroll can read and set the first visible row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Only looked up by resetProgress and cleared in onStop; while it is null, position updates
	 * change only the time text.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Cleared in playTrack and onStop on purpose, because syncPlaybackUi only rewrites the title
	 * while this field is null.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Cancelled and dropped in onStop, so an unfinished reconciliation never posts into a stopped
	 * screen.
	 */
	private PlaylistCacheTask cacheSyncTask;

	/**
	 * The list shown on screen; PlaylistManagerReceiver replaces it after a load or expand, and
	 * onServiceConnected swaps in the service's instance when both describe the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so it can be saved with
	 * the instance state and compared against the no_track placeholder.
	 */
	private String statusText;
	private int toolbarColor;
	private int themeColor = -536870913;
	private int themeAccentColor = -536870913;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	private AudioService audioService;
	/**
	 * serviceBound is set by the connection callback, while serviceBinding is raised before
	 * bindService so onStart does not bind twice; onStop unbinds when either is true and then
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set only for a fresh start that did not come from a notification, and consumed once, either
	 * in onServiceConnected or in setupAdapter, whichever first sees both a playlist and a
	 * service.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the AutoPlayTrack intent extra; -1 means no specific track, and it
	 * wins over autoPlayPending when both are set.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Assigned when cacheConnection connects; while it is null, the download, delete and cancel
	 * actions either fall back to starting AudioCacheService with an intent or do nothing.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Created with the activity, so runnables posted through it run on the main thread; metadata
	 * callbacks use it to show or remove dialogs.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Reused so that a new shuffle or repeat message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	private boolean blinkState = false;

	private boolean retainingInstance;

	/**
	 * Request code and track index waiting on a permission answer; -1 in either means nothing is
	 * pending, and both survive the round trip through the system settings screen.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; the ringtone entry additionally needs telephony.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * When false, onCreateOptionsMenu removes the refresh item entirely and refreshMenuItem stays
	 * null.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * Remembers a request to show refresh progress made before the options menu existed, so
	 * onCreateOptionsMenu can replay it; it is saved with the instance state.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;

	private int displayRotation = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private static boolean enabled = true;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker with the fixed "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100561_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Lower-cases the fixed type and appends a suffix, giving "radio_event".
	 */
	private static String getEventName() {
		String type = "Radio".toLowerCase();
		return type + "_event";
	}

	/**
	 * Reconciles the cache records of every playlist item with the files on disk and with the
	 * player's live state, off the UI thread, and returns whether any record changed. The activity
	 * field must be assigned before execute, since doInBackground dereferences it without a check;
	 * onPostExecute redraws the list when the result is true.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		Radio100561 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Both the playlist and the bound cache service are needed; without the cache service
			// nothing is checked and the result stays false.
			if (activity.playlist != null && activity.audioCacheService != null) {

				// With caching turned off every cacheFilePresent check below is false, so cached
				// flags are cleared and DOWNLOADED records fall back to NONE.
				boolean enabled = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service holds another playlist, currentItem is the empty item, so
					// no row counts as current and any PLAYING or STREAMING record here gets
					// marked STOPPED.
					boolean isPlayList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = activity.playlist.size();

					for (int trackIndex = 0; trackIndex < playlistSize; trackIndex++) {

						// Checked once per item so that the cancel(true) in onStop ends the walk
						// at the next item.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(trackIndex);

						if (item != null) {
							String path = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasCacheEntry(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

								// Remove download records if cache file is missing.
								if (cacheItem.cached) {
									// A record flagged as cached whose file has gone is unflagged;
									// a present file leaves the record untouched and does not
									// count as a change.
									boolean cacheFilePresent = enabled && activity.isCacheFilePresent(cacheItem.fileName);
									if (!cacheFilePresent) {
										activity.audioCacheService.setCacheFlag(path, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFilePresent = enabled && activity.isCacheFilePresent(cacheItem.fileName);
									if (cacheFilePresent) {
										activity.audioCacheService.setCacheFlag(path, true);
									} else {
										activity.audioCacheService.setCacheStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// A queued item is only sent for download when auto-download is
								// enabled and the item is downloadable and not a live stream.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadDefault(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record is stale unless it belongs to
									// the service's current item on this same playlist, so it is
									// reset to STOPPED.
									if (!isPlayList || !isCurrent) {
										activity.audioCacheService.setCacheStatus(path, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's status mirrors the service: playing from a stream
							// gives STREAMING, playing otherwise gives PLAYING, paused gives
							// PAUSED, and a stopped service leaves the record as it is.
							if (isPlayList && isCurrent) {
								boolean stateUpdated = false;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setCacheStatus(path, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setCacheStatus(path, CacheItem.CacheState.PLAYING);
									}
									stateUpdated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setCacheStatus(path, CacheItem.CacheState.PAUSED);
									stateUpdated = true;
								}

								if (stateUpdated) {
									changed = true;
								}
							}
						}
					}
				} else {
					// Just make sure downloaded files actually exist.

					int playlistSize = activity.playlist.size();

					// Without a bound player there is no current item to track, so only the
					// file-presence half of the check runs.
					for (int trackIndex = 0; trackIndex < playlistSize; trackIndex++) {

						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String path = item.uri;
							if (activity.audioCacheService.hasCacheEntry(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
								// Remove download records if cache file is missing.
								if (cacheItem.cached) {
									boolean cacheFilePresent = enabled && activity.isCacheFilePresent(cacheItem.fileName);
									if (!cacheFilePresent) {
										activity.audioCacheService.setCacheFlag(path, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFilePresent = enabled && activity.isCacheFilePresent(cacheItem.fileName);
									if (cacheFilePresent) {
										activity.audioCacheService.setCacheFlag(path, true);
									} else {
										activity.audioCacheService.setCacheStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// A cancelled task skips the redraw even if records changed.
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef; audioService is null-checked
			// below before any call on it.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Runs before the playlist hand-off below, and again only when playTrack triggers it,
			// so the controls first reflect the service's own list.
			syncPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				// Auto-play may start only when the service is stopped, or paused on a different
				// playlist; e.g. paused on this same list gives false so the user's paused track
				// is not replaced.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				Playlist playlist2 = audioService.getPlaylist();
				// A non-empty service list that is the same playlist is adopted, so the index and
				// state shown match the service; an empty or missing service list gets this
				// screen's list; a different non-empty list is left alone.
				if (playlist2 != null && playlist2.size() != 0) {
					if (playlist.isSamePlaylist(playlist2)) {
						playlist = playlist2;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(playlist2);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// The specific track wins over the generic pending flag; both are cleared whether
				// or not playback started, so the request is used only once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is selected before the screen-specific cache file is loaded.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotNotFound("Radio100561_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Clearing pendingInfoTask drops the reference held for the disconnected cache
			// service.
			pendingInfoTask = null;
		}

	};

	// Toggles the current time text while playback is paused.
	private Blinker blinkHandler = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// blinkState true shows the text and false hides it, and the flip after each tick
				// makes the time alternate while paused.
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Polls the player once per second while it plays and reschedules itself only while isPlaying
	 * stays true, so the loop ends by itself on pause or stop; syncPlaybackUi starts it again. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// With a seek bar present the next tick is posted on the seek bar,
						// otherwise on the time text view.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			return;
		}

	}

	/**
	 * Every broadcast is ignored unless the service holds this screen's playlist, so a second
	 * playlist screen does not repaint these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlaybackState constant; a null extra
				// throws NullPointerException and an unknown name throws IllegalArgumentException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {

				// On stop, the progress is reset and the play button returns; the title is cleared
				// unless it already shows the no_track placeholder.
				case Stopped:
					resetProgress();

					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Preparing already counts as active, so the pause button shows before audio
				// starts, and the position is reset for the new track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Playing:
					// Scrub bar and current time text will be updated by progressRunnable.
					syncPlaybackUi();

					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// A pause keeps the position but blinks the time text until playback resumes or
				// stops.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;

				} // switch

				// Every state change redraws the whole list so the row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra is read as 0 and shown as "0:00".
					int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track placeholder; otherwise, while
				// stopped, the title is blanked unless it already shows that placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// Keep the title cleared while playback is stopped.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {
				// NO-OP

			} else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title as it is.
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
				if (nowPlayingText != null) {
					setTrackTitle(nowPlayingText);
				}
			}
		} // onReceive

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}

			if ("com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.usaiowa.Radio100561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only pass the playlist to the service if the service
				// has no playlist or is already using this one.
				boolean passToService = true;
				// && binds tighter than ||, so the list is withheld when there is no service, or
				// when the service holds a different list; the check uses playlist as it was
				// before p replaces it below.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					passToService = false;
				}

				// The saved repeat mode and the current shuffle mode override what the loaded list
				// carried; getPlaylistMode still reads the previous playlist here, since playlist
				// is replaced only afterwards.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPrefs());
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist p = Radio100561_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// Runs before setupAdapter so the adapter shows the service's current track
					// already selected in the new list.
					syncPlaylistWithService(playlist);

					setupAdapter();
					// Persisting right after a load also sets the manager's current playlist to
					// the instance now shown.
					savePlaylist();

					if (passToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Refreshes the controls and restarts the pause blink, since the new list may
					// be the one the service is paused on.
					syncPlaybackUi();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}

			} else if ("com.ixlevan.usaiowa.Radio100561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved copy, the list is rebuilt from the resource arrays, and the
				// result returns as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.ixlevan.usaiowa.Radio100561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Only pass the playlist to the service if the service
				// has no playlist or is already using this one.
				boolean passToService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					passToService = false;
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPrefs());
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist p = Radio100561_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncPlaylistWithService(playlist);

					// Unlike the loaded branch there is no savePlaylist call here; expandPlaylist
					// already asked the manager to save after expanding.
					setupAdapter();

					if (passToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when the manager has no playlist, so the refresh progress never stays
				// expanded after an expansion ends.
				hideRefreshAction();

			} else if ("com.ixlevan.usaiowa.Radio100561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} else if ("com.ixlevan.usaiowa.Radio100561.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must name a PlaylistStatus constant, otherwise valueOf
					// throws; only ERROR_EXPANDING stops the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * A vibrantColor of -1 means no swatch color: the toolbar theme's primary color is used, and
	 * if that theme attribute does not resolve themeColor keeps its previous value. The accent
	 * starts equal to themeColor and is replaced from the toolbar theme when it resolves. The
	 * play, pause and stop icons and both texts are tinted with themeColor, not the accent.
	 */
	private void applyThemeColors(int vibrantColor) {

		if (vibrantColor == -1) {
			int themePalette = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themePalette != 0) {
				Context toolbarColor = ThemeUtils.getThemedContext(this, themePalette);
				vibrantColor = ThemeUtils.getPrimaryColor(toolbarColor);
				themeColor = vibrantColor;
			}
		} else {
			themeColor = vibrantColor;
		}

		themeAccentColor = themeColor;

		int themePalette = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themePalette != 0) {
			Context toolbarColor = ThemeUtils.getThemedContext(this, themePalette);
			themeAccentColor = ThemeUtils.getAccentColor(toolbarColor, themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor) {
		// A swatch of -1 leaves the controls background unchanged, but the body text color is
		// still passed on, where -1 triggers the theme lookup.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatchBodyTextColor);
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when the player is active and
	 * holds this playlist, e.g. active on another screen's list still shows play.
	 */
	private void updatePlayPauseButtons(boolean playerActive) {
		boolean playing = playerActive && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even when the view cannot be found, so onSaveInstanceState still
		// has the latest title.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Hands the manager an empty placeholder playlist with the fixed id and repeat off before
	 * starting the service, so the expansion fills that instance. The track resource arrays go by
	 * id, and SAVE_AFTER_EXPANDING makes the manager write the result to the same JSON file that
	 * loads read. The refresh progress shown here is hidden again by PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100561.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio100561_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.id = "Radio100561/radio_playlist_13";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();

		Playlist p = playlistExpander.build();

		Radio100561_PlaylistManager.setCurrentPlaylist(p);

		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio100561_track_files);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio100561_track_titles);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio100561_track_descriptions);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio100561_track_types);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
				"Radio100561_playlist.json");
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * maxAgeMillis is forwarded to the manager with the file name; its answer comes back to
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void schedulePlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100561.PlaylistManager.action.LOAD", null, this,
				Radio100561_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
				"Radio100561_playlist.json");
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100561.PlaylistManager.action.SAVE", null, this,
				Radio100561_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
				"Radio100561_playlist.json");

		// Must precede startService, because the SAVE intent names only the file and the manager
		// writes whichever playlist is current.
		Radio100561_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The playlist index is set first so the service sees the chosen track when it receives the
	 * list. Nothing more happens without an adapter item at that position or without a service,
	 * though the index has already moved. The PLAY intent carries the track index; when the
	 * service is not yet bound, the same intent is used to bind and onServiceConnected finishes
	 * the UI sync.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
		}
		if (item == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", position);
		startService(intent);

		trackTitleView = null; // Force the title view to be looked up again.

		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			// The title is rewritten here because trackTitleView was just cleared, which is the
			// only case in which syncPlaybackUi sets it.
			syncPlaybackUi();
		}
	}

	/**
	 * Applies the mode to both this screen's list and the service's list, which may be different
	 * objects, then persists it under PLAYLIST_MODE; a null or empty message skips the toast, as
	 * the options menu items do.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode,
			String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = playlistMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode: service, local list, then the REPEAT_MODE preference, with
	 * a toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The toast is created once with empty text and then only has its text replaced.
	 */
	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	/**
	 * The blinker is stopped only once the time view exists, and the view is forced visible so a
	 * pause never leaves the time hidden.
	 */
	private void stopBlinking() {
		if (blinkHandler != null) {
			if (timeCurrentView != null) {
				blinkHandler.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Without the refresh menu item yet, the request is stored in progressWhenReady and replayed
	 * by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean later = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			later = false;
		}
		progressWhenReady = later;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Precedence: this screen's playlist, then the service's mode, then the stored PLAYLIST_MODE,
	 * then SEQUENTIAL; a stored value is only ever written by setPlaylistMode as a constant name,
	 * which valueOf accepts.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					playlistMode = audioService.getShuffleMode();
				} else {
					// With neither, the mode saved by setPlaylistMode is used.
					SharedPreferences prefs = getPrefs();
					String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
					playlistMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return playlistMode;
	}

	/**
	 * A named file shared under a fixed name, unlike the per-activity getPreferences file that
	 * holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity",
				Context.MODE_PRIVATE);
	}


	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll row. The auto-play request is consumed here only when both a playlist and a service
	 * exist, using the same rule as onServiceConnected: start when the service is stopped, or
	 * paused on another playlist (isFromStorage true).
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_radio100561));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			// Start the requested track if the service is stopped, or paused on another playlist.
			boolean isFromStorage = false;
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				isFromStorage = false;
			} else {
				isFromStorage = true;
			}
			if (audioService.isStopped() || (audioService.isPaused() && isFromStorage)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else {
			if (autoPlayPending) {
				boolean isFromStorage = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					isFromStorage = false;
				} else {
					isFromStorage = true;
				}
				if (audioService.isStopped() || (audioService.isPaused() && isFromStorage)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Copies the service's current track and playback state into a freshly loaded list before
	 * giving it to the service. If the service's list neither matches playlist nor is the same
	 * playlist as newPlaylist, the method returns without touching the service. The index is
	 * trusted when it points at the service's current item; otherwise the item is looked up in the
	 * new list, first by item and then by URI. E.g. service index 2 no longer holding the current
	 * item, which sits at 5 in the new list, gives index 5.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the new playlist.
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
					// An index of -1 or past the end leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reads the row saved by saveListPosition, defaulting to the top.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	void saveListPosition() {
		if (layoutManager != null) {
			int index = 0;
			// -1 means no row is fully visible, e.g. a single row taller than the list, and is
			// stored as 0 instead.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Alongside the scroll row, the playback state and current track of this
						// list are stored in the same per-activity preferences.
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService
				.getPlaylist()));
	}

	/**
	 * Brings the controls in line with the service, but only when it holds this playlist; with no
	 * loaded track the time shows "0:00". The title is refreshed only while trackTitleView is
	 * null, and during playback the progress loop is started one second later.
	 */
	void syncPlaybackUi() {
		if (audioService != null) {

			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}

					boolean playing = audioService.isPlaying();
					if (playing) {
						if (timeCurrentView != null) {
							// Removing any queued tick first keeps repeated calls from running two
							// progress loops side by side.
							timeCurrentView.removeCallbacks(progressRunnable);
							timeCurrentView.postDelayed(progressRunnable, 1000);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		boolean permitted = true;
		// Below API 23 no runtime check exists, so writing settings always counts as permitted.
		if (Build.VERSION.SDK_INT >= 23) {
			if (!Settings.System.canWrite(this)) {
				permitted = false;
			}
		}
		return permitted;
	}

	private AudioCacheBinder pendingInfoTask;

	/**
	 * -1 until onCreate fills it; share actions use it to name the station when no track text is
	 * available.
	 */
	int defaultIconRes = -1;

	/**
	 * The track info dialog state below is written to and read from the instance state, so the
	 * dialog comes back after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	AudioItem pendingTrackItem;
	TrackInfoTask metadataLoader;

	/**
	 * Holds the URL of the last stream whose metadata fetch failed; volatile makes a write from
	 * any thread visible to the next read.
	 */
	volatile String lastBadHtml;

	/**
	 * Builds the share text for an item. For title "Song", artist "A", no album and year "1999" it
	 * gives "Song (A, 1999)". For a stream, a space and the URI follow. Without a title the URI
	 * alone is used. A non-empty item part is formatted through listening_to; otherwise the result
	 * is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String itemTitle = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				String part = "";

				// Parentheses are added only when at least one of artist, album and year is
				// present, e.g. album "Alb" with year "1999" gives "Song (Alb, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					part += title;
					part += " (";
					if (hasArtist) {
						part += artist;
						if (hasAlbum) {
							part += ", ";
							part += album;
							if (hasYear) {
								part += ", ";
								part += year;
							}
						} else {
							if (hasYear) {
								part += ", ";
								part += year;
							}
						}
					} else {
						if (hasAlbum) {
							part += album;
							if (hasYear) {
								part += ", ";
								part += year;
							}
						} else {
							if (hasYear) {
								part += year;
							}
						}
					}
					part += ")";

					title = part;
				}

				// A remote item gets its URI appended even after the parenthesised part, e.g.
				// "Song (A) " followed by the URI.
				boolean isStream = item.isRemote();
				if (isStream) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				itemTitle = title;
			} else {
				// With no title, only a non-empty URI is used; otherwise itemTitle stays empty.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					itemTitle = item.uri;
				}
			}
		}
		// An empty result makes both share paths fall back to the station name.
		String text = itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
		return text;
	}

	/**
	 * Clears the loader and the pending item before posting, so cancelling the progress dialog no
	 * longer finds a task to cancel. The dialog swap runs on the main thread through mainHandler,
	 * whichever thread delivers the result.
	 */
	void showTrackInfoLater(final AudioItem item, final TrackResult md) {

		metadataLoader = null;
		pendingTrackItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_INFO_ID);

					applyTrackMetadata(item, md);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void applyTrackMetadata(AudioItem item, TrackResult md) {
		// Compared by reference, so only the exact instance returned by TrackResult.empty() counts
		// as having no data.
		if (md != null && md != TrackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			String titleText = md.getSongTitle();
			if (titleText.length() > 0) {
				// A reported song title is placed under the item title with a blank line, e.g.
				// "Station", a line break, another line break, then "Tune".
				titleText = item.title + lineSeparator + lineSeparator + md.getSongTitle();
			} else {
				titleText = item.title;
			}
			trackInfoTitle = titleText;

			// A non-zero status reads as online; the five status lines are joined with the
			// platform line separator.
			String statusPrefix = getString((md.status != 0)
					? R.string.metadata_status_online : R.string.metadata_status_offline);
			String listeners = getString(R.string.metadata_current_listeners,
					md.currentListeners, md.uniqueListeners);
			String peak = getString(R.string.metadata_peak_listeners, md.peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners, md.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, md.bitrate);

			String displayStatus = new StringBuilder()
					.append(statusPrefix)
					.append(lineSeparator)
					.append(listeners)
					.append(lineSeparator)
					.append(peak)
					.append(lineSeparator)
					.append(maxListeners)
					.append(lineSeparator)
					.append(bitrate)
					.toString();

			trackInfoShoutcast = displayStatus;
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always cleared here, so the tag listener must assign them
		// after calling this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Records the pending request before checking, since every outcome may need it later. Without
	 * the storage permission it either shows a rationale whose OK button makes the request, or
	 * requests directly; the answer returns to onRequestPermissionsResult under the same code.
	 * With the permission already granted, the sound is set at once and the pending values are
	 * cleared; a code other than the three sound requests sets nothing.
	 */
	private void ensureStoragePermission(int source, int position) {
		pendingPermissionRequest = source;
		pendingPermissionTrack = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String rationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio100561.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};

				showConfirmDialog(rationale, listener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, source);
			return;
		}
		int sound;
		switch (source) {
		case PERMISSIONS_REQUEST_SET_RINGTONE:
			sound = RingtoneManager.TYPE_RINGTONE;
			setAsSound(position, sound);
			break;

		case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
			sound = RingtoneManager.TYPE_NOTIFICATION;
			setAsSound(position, sound);
			break;

		case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
			sound = RingtoneManager.TYPE_ALARM;
			setAsSound(position, sound);
			break;

		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Sends the user to the system write-settings screen for this package; onActivityResult with
	 * WRITE_SETTINGS_CODE checks again and continues into ensureStoragePermission with the saved
	 * request and track.
	 */
	private void requestWriteSettingsPermission(int source, int position) {
		pendingPermissionRequest = source;
		pendingPermissionTrack = position;

		String rationale = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
					startActivityForResult(intent, WRITE_SETTINGS_CODE);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};

		showConfirmDialog(rationale, listener, cancelListener);
	}

	/**
	 * Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and
	 * telephony for ringtones; the first failure shows its toast and stops. Passing all of them
	 * hands the item, playlist folder and sound type to SetRingtoneService.
	 */
	private void setAsSound(int position, int ringtoneType) {

		if (!isStorageMounted()) {
			String toastText = getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(ringtoneType));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			String toastText = getString(R.string.unable_to_set_live_stream,
					soundTypeName(ringtoneType));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * One listener serves both buttons, so its switch on whichButton tells them apart.
	 */
	private void showConfirmDialog(String rationale,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Only the three sound types have names; any other value throws, and every caller here passes
	 * one of the three.
	 */
	private String soundTypeName(int type) {
		int res;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			res = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			res = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			res = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(res);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
		// as none.
		boolean phone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return phone;
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position, such as -1 for no adapter position, is ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		String action = getEventName();
		String label = getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row position as its item id and the action as its group id, so
	 * onContextItemSelected reads the position back from getItemId. The track info entry is added
	 * only when the position holds a non-null item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(ContextMenuGroupId.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasTelephony()) {
			menu.add(ContextMenuGroupId.RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(ContextMenuGroupId.NOTIFICATION, position, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(ContextMenuGroupId.ALARM, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(ContextMenuGroupId.SHARE, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * These codes double as the permission request codes, which lets onRequestPermissionsResult
	 * map an answer back to a sound type.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	private static final int WRITE_SETTINGS_CODE = 50;

	/**
	 * Group ids added by onCreateItemContextMenu; onContextItemSelected also handles groups 11 to
	 * 19 by their numbers.
	 */
	private static final class ContextMenuGroupId {
		public static final int RINGTONE = 1;
		public static final int NOTIFICATION = 2;
		public static final int ALARM = 3;
		public static final int SHARE = 4;
		public static final int TRACK_INFO = 6;
	}

	/**
	 * Ids for the showDialog, onCreateDialog and onPrepareDialog calls.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_INFO_ID = 3;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, restores saved state, reads the launch extras and then picks how the
	 * playlist is obtained. Service binding is left to onStart, so auto-play cannot run here and
	 * waits for onServiceConnected or a later setupAdapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100561_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			musicControls.setInflatedId(View.NO_ID);
			View mainView = musicControls.inflate();
			if (mainView == null) {
				musicControls.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showDialog = false;

		if (defaultIconRes == -1) {
			defaultIconRes = StationNames.getDefaultStationId(this);
		}

		// recreating stays true only when there is no saved state, i.e. on a fresh start.
		boolean recreating = true;
		boolean fromNotification = false;

		if (savedInstanceState != null) {
			recreating = false;

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			if (showingTrackInfo) {
				showDialog = true;
			}

			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			refreshNeeded = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch gives true; a restored instance, or a launch from a notification, gives
		// false so playback is not restarted.
		autoPlayPending = (recreating && !fromNotification);

		// When the manager is idle, an expandable list is loaded from its saved copy, otherwise
		// the list is built straight from the resource arrays. When it is busy, its broadcast will
		// deliver the list, and only the refresh state is rebuilt here.
		if (!Radio100561_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio100561_track_types,
					R.array.Radio100561_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int
				// before widening to long.
				long maxAge = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || showDialog) {
					// A track info dialog being restored asks for a max age of 0 instead of a day.
					maxAge = 0;
				}
				schedulePlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander
						= new Playlist.PlaylistExpander(this);

				playlistExpander.id = "Radio100561/radio_playlist_13";

				Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this,
						R.array.Radio100561_track_files,
						R.array.Radio100561_track_titles,
						R.array.Radio100561_track_descriptions,
						R.array.Radio100561_track_types);

				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();

				playlist = trackExpander.build();
				// setupAdapter returns before any auto-play here because no service is bound yet.
				setupAdapter();
			}

		} else {

			// Only a fresh start recomputes the flags; a restored instance keeps the values read
			// from its saved state.
			if (recreating) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio100561_track_types,
						R.array.Radio100561_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio100561_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 applies the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with its own icon, or removed when the share
		// menu is turned off.
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a progress request that arrived before the menu existed.
			if (progressWhenReady) {
				showRefreshAction();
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

		case R.id.goto_current_track:
			// This item always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// Saving the scroll row first lets setupAdapter restore it after the expanded list
			// replaces the adapter's data.
			saveListPosition();
			expandPlaylist();
			String action = getEventName();
			String label = getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.share:
			String nowPlayingText = "";
			// The service's now-playing text is preferred, without the no_track placeholder; a
			// remote item gets its URI added after a space.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();

				if (trackTitle != null && trackTitle.length() > 0) {
					if (!trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					String streamingUrl = audioItem.uri;
					nowPlayingText += streamingUrl;
				}
			} else {
				// Without a service track, the text is built from this list's current item, and
				// only when an index is set.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(audioItem);
				}
			}

			// Both sources empty falls back to the station name from defaultIconRes.
			if (nowPlayingText.length() == 0) {
				String name = StationNames.getName(this, defaultIconRes);
				nowPlayingText = getString(R.string.listening_to, name);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			handled = true;
			break;

		// The repeat items count as handled only when a playlist exists; without one they reach
		// the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				handled = true;
			}
			break;

		// The shuffle items leave handled false, so the superclass also receives them.
		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(mode, null);
			break;

		case R.id.shuffle_mode_off:
			mode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(mode, null);
			break;

		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {

			int id = view.getId();

			// Play hands this screen's list to the service and asks for its current index, or 0
			// with no playlist.
			if (id == R.id.play) {

				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int track = 0;
					if (playlist != null) {
						track = playlist.getCurrentIndex();
					}
					intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", track);
					intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
					startService(intent);

					String action = getEventName();
					String label = getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {

				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}

			} else if (id == R.id.stop) {

				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}

			} else if (id == R.id.prev) {

				// When the service holds this list it moves the track; otherwise only the local
				// index moves and the list is redrawn, without starting playback.
				if (isPlayingThisPlaylist()) {

					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));

				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {

				if (isPlayingThisPlaylist()) {

					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));

				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {

				// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {

				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
				// starts from OFF and only the service and preference are updated.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode) {

				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;

				default:
					break;

				}

			}
		}
	}

	/**
	 * The row position travels as the item id and the action as the group id; a handled group
	 * returns true even when its guards skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id != -1) {

			int group = item.getGroupId();

			boolean changed = false;

			int position = id;

			switch (group) {

			case ContextMenuGroupId.RINGTONE:

				// With write-settings access the storage permission is checked next; without it,
				// the user is first sent to the system settings screen.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE,
								position);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE,
								position);
					}
				}

				break;

			case ContextMenuGroupId.NOTIFICATION:

				if (notificationAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND,
								position);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND,
								position);
					}
				}

				break;

			case ContextMenuGroupId.ALARM:

				if (alarmAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND,
								position);
					}
				}

				break;

			case ContextMenuGroupId.SHARE:

				// Shares the selected row's text, not the playing track's, falling back to the
				// station name when it is empty.
				if (shareAllowed) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String nowPlayingText = buildNowPlayingText(item2);

							if (nowPlayingText.length() == 0) {
								String name = StationNames.getName(this, defaultIconRes);
								nowPlayingText = getString(R.string.listening_to, name);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;

			case ContextMenuGroupId.TRACK_INFO:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {

						// The pending item is what onPrepareDialog reads when the progress dialog
						// opens, and it is saved with the instance state.
						pendingTrackItem = item2;
						showDialog(DIALOG_GETTING_INFO_ID);
					}
				}
				break;

			// Group 11 downloads a downloadable, non-live item and then plays it: the cache
			// service fires the prepared PLAY PendingIntent when done. The play intent carries the
			// track index, playlist id, manager prefix, optional title and a PendingIntent that
			// reloads the saved playlist first.
			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {

						// Each PendingIntent gets a fresh request code from IdGenerator, so
						// requests for different tracks are not merged into one by the system.
						int requestCode = IdGenerator.next();
						Playlist p = playlist;
						String trackTitle = item2.title;

						Intent playIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
						if (p != null) {
							playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID",
									p.id);
						}
						playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
								Radio100561_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Radio100561_PlaylistManager.createLoadIntent(this,
								"Radio100561_playlist.json");
						playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);
						if (pendingIntent != null) {

							// Download the track, then play it.

							if (audioCacheService != null) {
								audioCacheService.downloadFile(item2.uri, false, true,
										pendingIntent);
							} else {
								// Start the cache service directly.
								Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI",
										item2.uri);
								downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(downloadIntent);
							}

							String action = getEventName();
							String label = getActivityTitleForAnalytics();

						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Group 12 downloads without playing, via the bound service when there is one and via
			// a DOWNLOAD intent with AUTOPLAY false otherwise.
			case 12:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {

						if (audioCacheService == null) {
							// Start the cache service directly.
							Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI",
									item2.uri);
							downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadDefault(item2.uri);
						}
					}
				}
				break;

			// Group 13 cancels a download, and only while the cache service is bound.
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
				}
				break;

			// Groups 14 and 15 both start playback of the selected row.
			case 14:
			case 15:

				playTrack(position);

				String action = getEventName();
				String label = getActivityTitleForAnalytics();
				break;

			// Group 16 pauses only when the service holds this list and the row is its current
			// track.
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

						// If the selected item is the one playing, pause it.
						if (isCurrentList && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;

			// Group 17 applies the same guard as group 16 but stops instead of pausing.
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

						// If the selected item is the one playing, stop it.
						if (isCurrentList && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;

			// Group 18 stops the player first when the row is the playing track, then resets the
			// row's cache progress to 0 and redraws; a non-playing row is only reset while the
			// cache service is bound.
			case 18:
				if (audioService != null) {
					if (playlist != null) {
						boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

						if (isCurrentList && playlist.isCurrentIndex(position)) {

							// Stop playback before removing the playing item.
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setCacheProgress(playlist.getUri(position), 0);
							}
							changed = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setCacheProgress(playlist.getUri(position), 0);
								changed = true;
							}
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

			// Group 19 deletes the cached file, directly through the bound cache service or with a
			// DELETE intent otherwise.
			case 19:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (audioCacheService == null) {
							// Start the cache service directly.
							Intent deleteIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI",
									item2.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCacheFile(item2.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);

			}

		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system settings screen, permission granted continues with the storage step
		// only if a request and track are still pending; a refusal drops them.
		if (requestCode == WRITE_SETTINGS_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					ensureStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_SET_RINGTONE:
			// The track comes from pendingPermissionTrack because the permission answer carries
			// only the request code; a denial or empty result sets nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending values are cleared after every answer, including codes handled by the
		// superclass.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Refreshed on every start so a preference change made elsewhere is picked up.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action with player type 3; serviceBinding blocks a second bind
		// until onStop resets it.
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is registered only if onStop has cleared it, so a start never registers a
		// receiver twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlevan.usaiowa.Radio100561.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaiowa.Radio100561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaiowa.Radio100561.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaiowa.Radio100561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaiowa.Radio100561.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Updates the controls from a service that is already bound; a new binding updates them
		// again in onServiceConnected.
		syncPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on every stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Radio100561_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding while a bind is still pending also releases the connection, and both flags are
		// reset so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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

		// The progress loop restarts from syncPlaybackUi when the service reconnects.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		// Clearing the cached views makes the next setTrackTitle and resetProgress look them up
		// again.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh progress and drops any deferred request, since the broadcast
		// ending it can no longer arrive.
		hideRefreshAction();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The row saved here is what setupAdapter restores the next time it runs.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// Cancels an unfinished metadata fetch so its callback does not open a dialog for a
		// destroyed screen.
		if (metadataLoader != null) {
			metadataLoader.cancel(true);
			metadataLoader = null;
		}
		pendingTrackItem = null;
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Writes the keys that onCreate reads back; the scroll offset is stored only while the dialog
	 * is shown and its scroll view exists, otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// An expandable list is rechecked on restart: an EXPANDED status expands again, a SAVED
		// status loads the saved copy with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus status = Radio100561_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000 * 60 * 60 * 24;
				schedulePlaylistLoad(maxAge);
			}
		}
	}

	/**
	 * For the track info dialog, each of artist, album, year, the listener status text and
	 * description shows its heading, line and text only when the value is non-empty, and hides all
	 * three otherwise. For the progress dialog, the matching metadata task is started and the
	 * track info dialog replaces it once results arrive.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

		case DIALOG_TRACK_INFO_ID:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView
							= (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String trackTitle;
						// A null or empty title is shown as the track_has_no_title string.
						if (trackInfoTitle != null) {
							if (trackInfoTitle.length() > 0) {
								trackTitle = trackInfoTitle;
							} else {
								trackTitle = getString(R.string.track_has_no_title);
							}
						} else {
							trackTitle = getString(R.string.track_has_no_title);
						}
						textView.setText(trackTitle);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView2
							= (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null) {
						if (trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView2 != null) {
								textView2.setText(trackInfoArtist);
								textView2.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView2 != null) {
								textView2.setVisibility(View.GONE);
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView2 != null) {
							textView2.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView2
							= (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null) {
						if (trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView2 != null) {
								textView2.setText(trackInfoAlbum);
								textView2.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView2 != null) {
								textView2.setVisibility(View.GONE);
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView2 != null) {
							textView2.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView2
							= (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null) {
						if (trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView2 != null) {
								textView2.setText(trackInfoYear);
								textView2.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView2 != null) {
								textView2.setVisibility(View.GONE);
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView2 != null) {
							textView2.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView2
							= (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null) {
						if (trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView2 != null) {
								textView2.setText(trackInfoShoutcast);
								textView2.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView2 != null) {
								textView2.setVisibility(View.GONE);
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView2 != null) {
							textView2.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView2
							= (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null) {
						if (trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView2 != null) {
								textView2.setText(trackInfoDescription);
								textView2.setVisibility(View.VISIBLE);
								final ScrollView scrollView
										= (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the scroll runs after the new description is laid
									// out; an earlier scrollTo could be clamped to the old content
									// height.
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
							if (textView2 != null) {
								textView2.setVisibility(View.GONE);
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView2 != null) {
							textView2.setVisibility(View.GONE);
						}
					}

				}
			}
			break;

		case DIALOG_GETTING_INFO_ID:
			if (pendingTrackItem != null) {

				final AudioItem item = pendingTrackItem;

				// The track info dialog is shown once the background task
				// has retrieved the metadata.

				if (item.type.isLiveStream()) {
					// Only fetch stream metadata if this URL hasn't failed before.
					if (isNewHtml(item.uri)) {

						pendingTrackItem = item; // Retain for metadata task.

						StreamInfoTask.Listener callback
								= new StreamInfoTask.Listener() {

									@Override
									public final void onResult(TrackResult md) {
										showTrackInfoLater(item, md);
									}

									@Override
									public final void onError(String url, int code) {
										// Remember the failing URL so that it isn't fetched again.
										lastBadHtml = url;

										// The empty result that follows shows the dialog.
										Toast.makeText(Radio100561.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}

								};

						StreamInfoTask fetchTask = new StreamInfoTask(callback);
						metadataLoader = fetchTask;
						fetchTask.execute(new String[] { item.uri });

					} else {
						// A stream whose URL failed last time shows the dialog at once with an
						// empty result instead of fetching again.
						showTrackInfoLater(item, TrackResult.empty());
					}

				} else {
					pendingTrackItem = item; // Retain for metadata task.

					TrackInfoListener callback
							= new TrackInfoListener() {
								@Override
								public final void onTrackInfo(TrackInfo tags) {
									// An unreadable file has no tags.
									TrackInfo info = tags != null ? tags : new TrackInfo();
									metadataLoader = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_GETTING_INFO_ID);
									// Must run before the tag values are assigned, because
									// applyTrackMetadata clears artist, album and year.
									applyTrackMetadata(item, TrackResult.empty());
									trackInfoArtist = info.artist;
									trackInfoAlbum = info.album;
									trackInfoYear = info.year;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO_ID);
								}

							};

					// Bundled assets are opened from the playlist folder; other items are fetched
					// by URI with RemoteInfoTask.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						metadataLoader = assetTask;
						try {
							String mediaPath = item.uri;
							String localFolder = playlist != null ? playlist.folder : null;
							String mediaPathName = mediaPath;

							// A folder prefix is added only when non-null and non-empty, e.g.
							// folder "audio" and file "a.mp3" give "audio/a.mp3".
							if (localFolder != null) {
								if (!"".equals(localFolder)) {
									mediaPathName = localFolder + "/" + mediaPath;
								}
							}

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(mediaPathName) });

						} catch (IOException e) {
							e.printStackTrace();
							metadataLoader = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_INFO_ID);

										applyTrackMetadata(item, TrackResult.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO_ID);
									}
								});
							}
						}

					} else {
						RemoteInfoTask htmlLoader = new RemoteInfoTask(callback);
						metadataLoader = htmlLoader;
						htmlLoader.execute(new String[] { item.uri });
					}

				}

			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed through a post.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_INFO_ID);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

		case DIALOG_TRACK_INFO_ID:
			// A new info view is inflated each time the dialog is created, and trackInfoView keeps
			// it for onPrepareDialog and onSaveInstanceState.
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog,
										int whichButton) {
									// OK and cancel both clear showingTrackInfo, so the dialog is
									// not restored after recreation.
									showingTrackInfo = false;
								}
							});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;

		case DIALOG_GETTING_INFO_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops a running fetch and forgets the pending
					// item; with no loader set, the dialog is left to close by itself.
					if (metadataLoader != null) {
						metadataLoader.cancel(true);
						metadataLoader = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_INFO_ID);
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

	boolean isCacheFilePresent(String fileName) {
		boolean present = false;
		// False whenever the cache service is unbound or the name is null or empty; otherwise the
		// service maps the name to a path that is checked on disk.
		if (audioCacheService != null && fileName != null && fileName.length() > 0) {
			File cacheFile = new File(audioCacheService.getCachedPath(fileName));
			if (cacheFile.exists()) {
				present = true;
			}
		}
		return present;
	}

	private boolean isNewHtml(String html) {
		// Only the single most recent failure is remembered: after URL A fails and then URL B
		// fails, A counts as new again.
		return (html != null && !html.equals(lastBadHtml));
	}

}
