/*
 * Plays a list of radio stations through a bound AudioService and shows its state in a list with
 * play, pause and stop controls. onCreate either builds the playlist straight from resource arrays
 * or asks Radio100582_PlaylistManager to load or expand it, and that service answers with local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds AudioService and registers the
 * receivers, and onStop undoes both; once connected, the service and this activity share one
 * playlist instance whenever they describe the same list, and pending autoplay requests are
 * carried out then. AudioServiceReceiver turns service broadcasts into title, time, button and row
 * updates, but only while this activity's playlist is the one the service holds. Long-pressing a
 * row leads through onContextItemSelected to sharing, track info dialogs fetched by background
 * tasks, cache downloads, and setting ringtones after a two-step permission flow.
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
 * The activity serves as the click listener for the transport buttons and as both the item-click
 * and context-menu listener of PlaylistAdapter, which receives it as `this` when
 * updatePlaylistAdapter creates the adapter.
 */
public class Radio100582 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener {

	private static boolean firstLaunch = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable passes it
	 * this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Theme colors
	int accentColor = -1; // set by StationNames.getAccent
	/**
	 * Start values for the control tint; applyThemeColors replaces both in onCreate and again
	 * whenever onToolbarSwatchReady delivers a swatch.
	 */
	private int themeColor = 0xdfffffff;
	private int themeColorDark = 0xdfffffff;

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bindService
	 * call that is still outstanding.
	 */
	private boolean serviceBound = false;
	/**
	 * onStop unbinds when either flag is set, so a bind that never connected is released too, and
	 * onStart binds only when both are false to avoid a second binding.
	 */
	private boolean serviceBinding = false;
	/**
	 * Set true while the instance is being retained across a configuration change and reset to
	 * false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Reference obtained from the binder in onServiceConnected and cleared in onDestroy; most code
	 * checks it for null because broadcasts and clicks can arrive before the connection exists.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Mirrors the text last put in the track title view, so it can be saved in onSaveInstanceState
	 * and compared with the no_track string before clearing the title.
	 */
	private String statusText;

	private SeekBar seekBar;

	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on groups 1 to 4.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Refreshed in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	/**
	 * Set in onCreateOptionsMenu; stays null until the menu exists or when the refresh item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation request that came before the menu item existed, so
	 * onCreateOptionsMenu can start it later; saved across rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item is kept in the options menu; true when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * True on a fresh launch not started from a notification; it asks for track 0 to play once
	 * both the playlist and the service are available.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by
	 * Radio100582_PlaylistManager instead of being built in place.
	 */
	private boolean playlistExpandable;

	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and it is reset to
	 * -1 after the first attempt to play it.
	 */
	private int autoPlayTrack = -1;

	private int toolbarColor;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Toggled on each blinker tick; the value applied is the one before the toggle.
	 */
	private boolean blinkVisible = false;
	private LocalBroadcastManager broadcastManager;

	// ids for stateless dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for showDialog and removeDialog; onCreateDialog builds both dialogs and onPrepareDialog
	 * fills or starts them.
	 */
	private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

	/**
	 * While true, onPrepareDialog fills the track info dialog and onSaveInstanceState records its
	 * scroll offset; the dialog's OK and cancel listeners reset it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The trackInfo fields hold the dialog text and are saved and restored with the instance
	 * state, so a rotated dialog can be rebuilt without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog is up, and it is saved
	 * as a parcelable so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Station address whose 7.html request last failed; volatile so a write made from a listener
	 * callback is seen by later reads in isNewHtml.
	 */
	volatile String lastBad7Html;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheBinder pendingRequest;

	/**
	 * Ringtone choice carried across the permission dialogs and the system settings screen; -1 in
	 * both fields means nothing is pending, and onActivityResult goes on only when both are set.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Created with the activity on the main thread, so runnables posted here run there and may
	 * touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	// display rotation
	private int displayRotation = -1;

	/**
	 * Reused by showToast so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// serviceRef.get() may yield null, which is why the code below checks audioService
			// before every use even though serviceBound is already true.
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			// Refreshes the controls first, so the title, time and buttons show what the service
			// is already doing.
			updatePlaybackUi();
			if (audioService != null) {
				// A paused service playing this playlist makes the time text blink again after
				// reconnecting, since onStop stopped the blinker.
				if (isPlaylistActive()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (null != blinkTimer)
							blinkTimer.start();
					}
				}
			}
			// Reconciles the two playlists: an empty service list receives this one; a matching
			// list makes the activity adopt the service's instance so both share the current index
			// and state; a different list is left alone because the service is busy with another
			// activity's playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
				// && binds tighter than ||: autoplay is allowed when the service is stopped, or
				// paused on some other playlist; a paused track from this same playlist is not
				// replaced, and a playing service is never interrupted.
				boolean canAutoPlay = audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// The intent's track wins over first-launch autoplay; both requests are cleared
				// whether or not they could play, so each fires at most once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;
			// Once connected, the cache service is given its working data file and then this
			// activity's own cache file to load.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotNotFound("Radio100582_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Any cache request waiting on the connection is dropped, since the service it
			// targeted is gone.
			cacheServiceBound = false;
			pendingRequest = null;
		}
	};

	// Makes the current time text blink while playback is paused
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Alternates the time text between visible and invisible; blinkVisible starts false,
			// so the first tick hides the text.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Posts itself again after 1000 ms only while the service is playing, so the loop ends
			// on its own once playback pauses or stops.
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means no position is known and shows as "0:00"; the seek
					// bar branch returns early so only one rescheduling happens per tick.
					int currentPosition = audioService.getPosition();
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(currentPosition != -1
							? TimeFormatter.format(currentPosition) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				// Without a seek bar, the time view carries the next post instead.
				int currentPosition = audioService.getPosition();
				setCurrentTimeText(currentPosition != -1
						? TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Build the "listening to" text for sharing from the track info of an
	 * audio item.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// track title
		String nowPlaying = "";
		// A null item or an item with neither title nor uri yields the empty string, which callers
		// replace with the station-name text.
		if (null != audioItem) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				// Builds "title (album, artist, year)" from whichever parts are non-empty; for
				// example a title "Morning Show", no album, artist "Band" and year "1999" gives
				// "Morning Show (Band, 1999)".
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				nowPlaying = title;
				// artist, album, and year
				if (hasAlbum || hasArtist || hasYear) {
					// start
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", ";
							nowPlaying += artist;
						}
						if (hasYear) {
							nowPlaying += ", ";
							nowPlaying += year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", ";
							nowPlaying += year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					// end
					nowPlaying += ")";
				}

				// stream address
				if (audioItem.isRemote()) {
					// A remote item also gets its uri appended after a space.
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			} else {
				// use URI
				String streamUri = audioItem.uri;
				if (streamUri != null) {
					if (streamUri.length() > 0) nowPlaying = audioItem.uri;
				}
			}
		}
		// Non-empty text is wrapped by the listening_to format string; empty text stays empty so
		// callers can detect it.
		if (nowPlaying.length() > 0)
			nowPlaying = this.getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	/**
	 * OK and cancel both end the dialog, so both clear showingTrackInfo and the dialog is not
	 * restored on the next rotation.
	 */
	class TrackInfoDialogClickListener implements
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			showingTrackInfo = false;
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			showingTrackInfo = false;
		}
	}

	/**
	 * Show track info dialog with the data obtained from an
	 * instance of TrackMetadata.
	 * @param audioItem audio data for the track
	 * @param metadata metadata we got from the station's 7.html page
	 */
	void showTrackInfo(final AudioItem audioItem,
							   final TrackResult metadata) {
		// Clearing the task and the pending item first means the progress dialog's cancel listener
		// has nothing to cancel and onSaveInstanceState no longer records a fetch in progress.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (null != handler) {
			// Posted to the main-thread handler because this runs from task listeners, and dialogs
			// and views must be changed on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio100582.this.removeDialog(DIALOG_PROGRESS_TRACK_INFO);
					// Null and the TrackResult.empty() instance, compared by reference, both
					// mean no metadata. Only the station title is shown, and the Shoutcast section
					// stays hidden because its text is empty.
					if (null == metadata || metadata == TrackResult.empty()) {
						Radio100582.this.trackInfoTitle = audioItem.title;
						Radio100582.this.trackInfoShoutcast = "";
					} else {
						// A non-empty song title is added below the station title after one blank
						// line; the server section lists status (online when status is non-zero),
						// current and unique listeners, peak, maximum and bitrate, one per line.
						String lineSeparator = System.getProperty("line.separator");
						// Title and song title
						Radio100582.this.trackInfoTitle =
								metadata.getSongTitle().length() > 0
										? audioItem.title +
										lineSeparator + lineSeparator + metadata.getSongTitle()
										: audioItem.title;
						// Shoutcast
						String shoutcastInfo =
								Radio100582.this.getString((metadata.status != 0
										? R.string.metadata_status_online : R.string.metadata_status_offline)) +
										lineSeparator +
										Radio100582.this.getString(R.string.metadata_current_listeners,
												metadata.currentListeners, metadata.uniqueListeners) +
										lineSeparator +
										Radio100582.this.getString(R.string.metadata_peak_listeners,
												metadata.peakListeners) +
										lineSeparator +
										Radio100582.this.getString(R.string.metadata_max_listeners,
												metadata.maxListeners) +
										lineSeparator +
										Radio100582.this.getString(R.string.metadata_bitrate,
												metadata.bitrate);
						Radio100582.this.trackInfoShoutcast = shoutcastInfo;
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for stations; only the title, server statistics and description can show.
					Radio100582.this.trackInfoArtist = "";
					Radio100582.this.trackInfoAlbum = "";
					Radio100582.this.trackInfoYear = "";
					Radio100582.this.trackInfoDescription = audioItem.description;
					// A fresh dialog opens at the top; only a restored dialog uses a saved offset.
					trackInfoScrollY = 0;
					Radio100582.this.showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which reads the fields set above, so they
					// must be assigned before this call.
					Radio100582.this.showDialog(DIALOG_TRACK_INFO);

					Radio100582.this.isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Compare the station address with the last one whose 7.html page was bad.
	 * @return true if the address is not null and differs from the last bad one
	 */
	private boolean isNewHtml(String html) {
		// A missing address counts as not new, so no fetch is started for it.
		if (null == html)
			return false;
		// Equal to the last bad address means already known to fail; when no address has failed
		// yet, lastBad7Html is null, equals returns false, and every address counts as new.
		if (html.equals(lastBad7Html)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the cached file with the given name exists.
	 */
	private boolean isCachedFilePresent(String localFilename) {
		// Needs the bound cache service to resolve the cached path; a null or empty file name
		// returns false without touching the disk.
		return audioCacheService != null && localFilename != null && localFilename.length() > 0
				&& new File(audioCacheService.getCachedPath(localFilename)).exists();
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100582_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent activity is decided by the shared checker for this activity
		// and the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Method to let user set ringtone, alarm, or notification sound from audio
	 * file.
	 * 
	 * @param itemPos
	 *            item position
	 * @param ringtoneType
	 *            RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 */
	private void setRingtone(int itemPos, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, index valid, item not a
		// live stream, and a phone radio for the ringtone type; each failure shows a toast and
		// returns.
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this, getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (null == playlist) {
			Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}
		// isValidIndex guards getItem, so an out-of-range position ends in the could-not-get-item
		// toast.
		AudioItem item = playlist.isValidIndex(itemPos)
				? playlist.getItem(itemPos)
				: null;
		if (null != item) {
			// A live stream has no file to turn into a sound.
			if (item.type.isLiveStream()) {
				Toast.makeText(this, this.getString(
						R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
				return;
			} else if (!hasTelephony() && (RingtoneManager.TYPE_RINGTONE == ringtoneType)) {
				// Android can't set a ringtone on a device without a phone radio
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
			// The work is done by SetRingtoneService, started with the item, the playlist folder
			// and the RingtoneManager type; its RINGTONE_SET and ERROR broadcasts reach
			// SetRingtoneReceiver.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
			String audioFolder = playlist.folder;
			intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", audioFolder);
			intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			this.startService(intent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Used both to hide the ringtone entry in the context menu and to refuse it in setRingtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm =
				(TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is assumed to have telephony, which keeps the
		// ringtone option available.
		if (null == tm)
			return true;
		// Return false on Wi-Fi-only devices
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Returns true if shared (not private or internal) external storage is
	 * mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				// Any other type is a programming error and throws, so callers must pass
				// TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
				throw new IllegalArgumentException("Invalid type: " +
						Integer.toString(ringtoneType));
		}
		return this.getString(stringId);
	}

	/**
	 * Set the track title text view and save the status in member field statusText
	 * @param title The text to display in the track title view
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		// Looked up lazily because onStop clears the reference; a missing view still updates
		// statusText.
		if (null == trackTitleView)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Context menu item click event handler. Context menu is invoked by
	 * long-clicking an item in the list.
	 * 
	 * @param item
	 *            the item that was selected
	 * @return true if there is an appropriate response to the menu item
	 *         selected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The item id is the row position given when the menu was built; -1 is not a row, so the
		// call goes to the superclass.
		if (-1 == itemId)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Group 6 is the track info entry; the progress dialog is shown and its onPrepareDialog
		// starts the fetch for pendingTrackItem.
		if (groupId == 6) {
			// track info
			if (null != playlist) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (null != audioItem) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_PROGRESS_TRACK_INFO);
				}
			}
			return true;
		}
		Intent serviceIntent = null;
		boolean trackEvent = false;
		switch (groupId)
		{
			// Groups 1, 2 and 3 also serve as request codes for ringtone, notification sound and
			// alarm sound; without the write settings permission the user is first sent to the
			// system screen, and the choice resumes in onActivityResult.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				// share
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							// Don't share empty string if there's no track info available.
							// Generate a dummy string message instead.
							if (nowPlaying.length() == 0) {
								nowPlaying =
										this.getString(R.string.listening_to,
												StationNames.getName(this, accentColor));
							}
							serviceIntent = new Intent(Intent.ACTION_SEND);
							serviceIntent.setType("text/plain");
							serviceIntent
									.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (serviceIntent != null) {
						startActivity(serviceIntent);
					}
				}
				break;
			// Download and play applies only to remote, non-live items; the cache service fires
			// the PLAY PendingIntent after the download so AudioService starts the track at this
			// row index.
			case 11:
				// download and play
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// With flags 0, getService returns any existing PendingIntent that has the
						// same intent and request code, together with its old extras. A fresh code
						// from IdGenerator.next() keeps this autoplay intent separate from the
						// playlist-load intent and from earlier downloads.
						int requestCode = IdGenerator.next();
						Playlist moduleList = this.playlist;
						String defaultTitle = audioItem.title;
						Intent autoPlayIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY",
								null, this, AudioService.class);
						autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", itemId);
						autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
						// The playlist id and the manager prefix let AudioService find the
						// playlist; the nested load PendingIntent lets it have the playlist
						// reloaded from Radio100582_playlist.json.
						if (moduleList != null) {
							autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", moduleList.id);
						}
						autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
								Radio100582_PlaylistManager.getPrefsName());
						if (defaultTitle != null && !defaultTitle.isEmpty()) {
							autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", defaultTitle);
						}
						// AudioCacheService callback to load the playlist
						Intent playlistIntent = Radio100582_PlaylistManager
								.createLoadIntent(this, "Radio100582_playlist.json");
						autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
						PendingIntent pendingIntent = PendingIntent
								.getService(this, requestCode, autoPlayIntent, 0);
						if (null != pendingIntent) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent carrying the autoplay PendingIntent starts the service.
							if (null != audioCacheService) {
								audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
							}
							else {
								serviceIntent =
										new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI",
										audioItem.uri);
								serviceIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT",
										pendingIntent);
								this.startService(serviceIntent);
							}
							trackEvent = true;
						}
						else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download follows the same bound-or-started split, with AUTOPLAY false and no
			// PendingIntent.
			case 12:
				// download
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// default to service mode
						if (null == audioCacheService) {
							serviceIntent =
									new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI",
									audioItem.uri);
							serviceIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
							this.startService(serviceIntent);
						}
						else {
							audioCacheService.downloadDefault(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; with no connection the entry does nothing.
			case 13:
				// cancel download
				if (null != playlist && null != audioCacheService) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (null != audioItem)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Groups 14 and 15 both play the row through playTrack.
			case 14:
			case 15:
				playTrack(itemId);
				trackEvent = true;
				break;
			// Pause and stop act only when the service holds this playlist and the row is its
			// current track, so the entry on any other row does nothing.
			case 16:
				// pause
				if (null != audioService && null != playlist
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case 17:
				// stop
				if (null != audioService && null != playlist
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			// Resetting cache progress stops playback first when the row is the one playing, then
			// sets progress to 0; the list is redrawn only when something changed.
			case 18:
				// clear cache progress
				if (null != audioService && null != playlist) {
					boolean refresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (null != audioCacheService)
							audioCacheService.setCacheProgress(
									playlist.getUri(itemId), 0);
						refresh = true;
					} else if (null != audioCacheService) {
						audioCacheService.setCacheProgress(
								playlist.getUri(itemId), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deleting the cached file goes to the bound cache service, or to a DELETE intent that
			// starts it when not bound.
			case 19:
				// delete cached file
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (null != audioItem) {
						if (null == audioCacheService) {
							serviceIntent =
									new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI",
									audioItem.uri);
							this.startService(serviceIntent);
						} else {
							audioCacheService.deleteCacheFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		if (trackEvent) {
			getEventPrefix();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types that setRingtoneWithPermission passed to
		// requestPermissions, and pendingItemIndex still holds the row chosen before the request.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
				break;
		}
		// The pending choice is cleared after any result, granted or not, so a later result cannot
		// reuse it.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the write settings permission is granted at install time, so it is
		// treated as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * @param ringtoneType request code: 1 ringtone, 2 notification sound, 3 alarm sound
	 */
	private void setRingtoneWithPermission(int ringtoneType, int pendingItemIndex) {
		// The choice is stored first so the rationale dialog and onRequestPermissionsResult can
		// use it after this method returns.
		this.pendingRingtoneType = ringtoneType;
		this.pendingItemIndex = pendingItemIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Without storage permission the ringtone type doubles as the request code, either after
		// the rationale dialog's OK or at once; the method then returns and
		// onRequestPermissionsResult finishes the job.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show an explanation to the user
				// after the user sees the explanation, try again to request the permission

				DialogInterface.OnClickListener okCancelListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										// answer to permission request
										ActivityCompat.requestPermissions(Radio100582.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										Radio100582.this.pendingItemIndex = -1;
										break;
									default:
										pendingRingtoneType = -1;
										Radio100582.this.pendingItemIndex = -1;
										break;
								}
							}
						};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								Radio100582.this.pendingItemIndex = -1;
						}
				};

				String message =
						this.getString(R.string.file_save_permission_request);

				showConfirmDialog(message, okCancelListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
			return;
		}
		// With permission held, types 1, 2 and 3 map to the RingtoneManager constants; the
		// parameter pendingItemIndex, which shadows the field, supplies the row.
		switch(ringtoneType) {
			case 1:
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Cleared after the direct path so no later callback acts on this choice.
		this.pendingRingtoneType = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Asks the user to open the system screen that grants this package the write settings
	 * permission; every negative path clears the pending choice.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int pendingItemIndex) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingItemIndex = pendingItemIndex;

		DialogInterface.OnClickListener okCancelListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// answer to permission request
								Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								requestIntent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
								// Request code 50 lets onActivityResult recognise the return from
								// the settings screen.
								startActivityForResult(requestIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								Radio100582.this.pendingItemIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								Radio100582.this.pendingItemIndex = -1;
								break;
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						Radio100582.this.pendingItemIndex = -1;
					}
				};

		String message = this.getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, okCancelListener, cancelListener);
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener okCancelListener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);

		// One listener serves both buttons and tells them apart by the which argument; backing out
		// of the dialog goes to the cancel listener instead.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, okCancelListener)
				.setNegativeButton(android.R.string.cancel, okCancelListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen, a granted permission with a full pending choice
		// moves on to the storage permission step, which stores the choice again; a refusal drops
		// it.
		if (50 == requestCode) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the cached
	 * files and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * off the main thread.
		 */
		Radio100582 activity;

		@Override
		protected Object doInBackground(Void... params) {
			String uri;
			AudioItem audioItem;
			CacheItem cacheItem;
			CacheItem.CacheState state;
			boolean stateChanged = false;
			Playlist playlist = activity.playlist;
			if (null != playlist && null != activity.audioCacheService) {
				// checkFiles controls whether cached files are checked on disk; when it is false
				// the cached test below is always true, so every cached entry is marked uncached.
				boolean checkFiles = CacheSettings.isCacheEnabled();
				boolean enableAutoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the audio service present each track's cache state is also matched to
				// playback; without it only the cached flags are reconciled.
				if (null != activity.audioService) {
					boolean isActivePlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For a playlist the service is not playing, the placeholder from
					// AudioItem.empty() stands in for the current item that each row is compared
					// with.
					AudioItem nowPlaying =
							isActivePlaylist
									? activity.audioService.getCurrentItem()
									: AudioItem.empty();
					// Playlist is active
					int size = activity.playlist.size();
					// The loop checks isCancelled on each pass so onStop's cancel stops it between
					// items.
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						audioItem = activity.playlist.getItem(i);
						if (null != audioItem) {
							uri = audioItem.uri;
							boolean isCurrentTrack =
									audioItem.isSameAs(nowPlaying);
							if (activity.audioCacheService.hasCacheEntry(uri)) {
								cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(checkFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
										// file is missing, mark it uncached
										activity.audioCacheService.setCacheFlag(uri, false);
										stateChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (checkFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setCacheFlag(uri, true);
									} else {
										activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
									}
									stateChanged = true;
								}
								state = cacheItem.state;
								// Queued items are downloaded only when auto download is enabled
								// and the item is remote and not a live stream.
								if (enableAutoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() &&
											!audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadDefault(
												audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
										&& (!isActivePlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
									stateChanged = true;
								}
							}
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused; a stopped service leaves
							// it as is and does not count as a change.
							if (isActivePlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused())
										continue;
									activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
								}
								stateChanged = true;
							}
						}
					}
				} else {
					// Playlist is inactive
					int size = activity.playlist.size();
					// Same file reconciliation as above but with no playback states, since no
					// service is known.
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						audioItem = activity.playlist.getItem(i);
						if (null != audioItem) {
							uri = audioItem.uri;
							if (activity.audioCacheService.hasCacheEntry(uri)) {
								cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (checkFiles && activity.isCachedFilePresent(cacheItem.fileName))
										continue;
									// file is missing, mark it uncached
									activity.audioCacheService.setCacheFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (checkFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setCacheFlag(uri, true);
									} else {
										activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								stateChanged = true;
							}
						}
					}
				}
			}
			// Boxed into the Object result that onPostExecute unboxes.
			return stateChanged;
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean stateChanged = false;
			// The list is redrawn only when some state changed and the task was not cancelled.
			if (null != result)
				stateChanged = (Boolean) result;
			if (!this.isCancelled()) {
				if (stateChanged) {
					if (null != activity.recyclerView) {
						RecyclerView.Adapter adapter =
								activity.recyclerView.getAdapter();
						if (null != adapter)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * True only when both the service and the playlist exist and isSamePlaylist matches them.
	 */
	private boolean isPlaylistActive() {
		boolean isActive = false;
		if (null == audioService)
			return false;
		if (playlist == null)
			return false;
		if (playlist.isSamePlaylist(this.audioService.getPlaylist()))
			isActive = true;
		return isActive;
	}

	/**
	 * Answers Radio100582_PlaylistManager: a loaded or expanded list replaces the local one, an
	 * unloaded list triggers expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String playlistStatus;
			String action = intent.getAction();
			if ("com.ixlevan.usaiowa.Radio100582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
					action)) {
				// The service receives the new list only when it holds none or the same one; a
				// null service also leaves syncPlaylist false, which keeps the calls below from
				// dereferencing it.
				boolean syncPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					syncPlaylist = false;
				// The modes are read before the playlist field is replaced, because
				// getPlaylistMode reads the current playlist first, so the user's shuffle choice
				// carries over to the loaded list.
				Playlist.RepeatMode repeat = getSavedRepeatMode(getAudioPreferences());
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist infoPlaylist =
						Radio100582_PlaylistManager.getSharedPlaylist();
				if (null != infoPlaylist) {
					playlist = infoPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistAdapter();
					// The loaded list is written back through the manager right away.
					savePlaylist();
					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (null != audioService) {
						if (isPlaylistActive()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (null != blinkTimer)
									blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.ixlevan.usaiowa.Radio100582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved list exists yet, so it is built by expansion from the resource arrays.
				expandPlaylist();
			} else if ("com.ixlevan.usaiowa.Radio100582.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean syncPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					syncPlaylist = false;
				Playlist.RepeatMode repeat = getSavedRepeatMode(getAudioPreferences());
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist infoPlaylist =
						Radio100582_PlaylistManager.getSharedPlaylist();
				if (null != infoPlaylist) {
					playlist = infoPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffleMode;
					// The expand request already asked the manager to save after expanding, so
					// this branch does not save again.
					syncServicePlaylist(playlist);
					updatePlaylistAdapter();
					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.ixlevan.usaiowa.Radio100582.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.ixlevan.usaiowa.Radio100582.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The STATUS extra must be a PlaylistStatus name, since valueOf throws on any
				// other string; only ERROR_EXPANDING has an effect here.
				playlistStatus =
						intent.getStringExtra(
								"com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
				if (null != playlistStatus) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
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

	/**
	 * Hands apl to the service while keeping the service's current track and playback state when
	 * both describe the same list.
	 */
	private void syncServicePlaylist(Playlist apl) {
		if (null == audioService || null == apl)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (null != servicePlaylist) {
			Playlist.prepare();
			// The service may still hold the previous playlist instance
			if (!servicePlaylist.matches((Object) playlist)) {
				if (!servicePlaylist.isSamePlaylist(apl))
					return;
				// For example, service index 2 holding a different item than the service plays,
				// with that item at position 4 in apl, makes 4 the current index of apl.
				int listIndex = servicePlaylist.getCurrentIndex();
				if (listIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(listIndex), audioService.getCurrentItem())) {
					AudioItem serviceCurrentTrack = audioService.getCurrentItem();
					if (null != serviceCurrentTrack) {
						listIndex = apl.indexOf(serviceCurrentTrack);
						if (listIndex == -1) {
							listIndex = apl.indexOfUri(serviceCurrentTrack.uri);
						}
					} else {
						listIndex = -1;
					}
				}
				// A -1 or out-of-range result leaves apl's current index unchanged.
				if (apl.isValidIndex(listIndex)) {
					apl.setCurrentIndex(listIndex);
				}
			}
			// The playback state is copied so rows and controls reflect what the service is doing.
			apl.playbackState = audioService.getState();
		}
		audioService.setPlaylist(apl);
		audioService.playerType = 3;
	}

	/**
	 * This class receives the broadcasts sent by the Audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String stringExtra;
			int intExtra;

			String action = intent.getAction();
			// If the currently playing playlist is not this activity's,
			// ignore the event
			if (!Radio100582.this.isPlaylistActive())
				return;
			if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
				stringExtra =
						intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
				intExtra = intent.getIntExtra(
						"com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState; valueOf throws on null or an unknown
				// name.
				AudioService.PlaybackState audioStatus = AudioService.PlaybackState.valueOf(stringExtra);
				switch (audioStatus) {
					// Stopped resets the seek bar and time, shows the play button, ends the
					// blinking with the time left visible, and clears the title unless it reads
					// no_track.
					case Stopped:
						if (null == seekBar)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						Radio100582.this.setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (null != blinkTimer && null != currentTimeView) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (null != statusText
								&& !statusText.equals(Radio100582.this
										.getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Paused shows the play button and starts the blinking time text.
					case Paused:
						updatePlayPauseButtons(false);
						if (null != blinkTimer)
							blinkTimer.start();
						break;
					case Playing:
						// updatePlaybackUi restarts the once-a-second progress updater before the
						// buttons switch to pause.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (null != blinkTimer && null != currentTimeView) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing shows the service's now-playing text and resets the time, so the
					// previous track's position is not left on screen.
					case Preparing:
						if (null != Radio100582.this.audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (null != blinkTimer && null != currentTimeView) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (null != seekBar)
							seekBar.setProgress(0);
						Radio100582.this.setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so the row indicators follow
				// playback.
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION value is shown on the seek bar when one exists and always as
				// formatted time.
				if (null != seekBar) {
					intExtra =
							intent.getIntExtra(
									"com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(intExtra);
					Radio100582.this.setCurrentTimeText(TimeFormatter
							.format(intExtra));
				} else {
					intExtra =
							intent.getIntExtra(
									"com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
					Radio100582.this.setCurrentTimeText(TimeFormatter
							.format(intExtra));
				}
			} else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// set track title
				stringExtra = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped, real text becomes empty unless the
				// title already reads no_track, so a stopped player shows no stale title.
				if (null == stringExtra || stringExtra.length() == 0) {
					stringExtra = Radio100582.this
									.getString(R.string.no_track);
				} else {
					if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (null != statusText && !statusText.equals(Radio100582.this
								.getString(R.string.no_track)))
							stringExtra = "";
					}
				}
				Radio100582.this.setTrackTitle(stringExtra);
			} else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
				// A playback error message replaces the track title.
				stringExtra =
						intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
				if (null != stringExtra)
					Radio100582.this.setTrackTitle(stringExtra);
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
	 * The SAVE intent carries only the file name; the playlist itself is published through
	 * setSharedPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent intent =
				new Intent("com.ixlevan.usaiowa.Radio100582.PlaylistManager.action.SAVE",
						null, Radio100582.this,
						Radio100582_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
				"Radio100582_playlist.json");
		Radio100582_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;
		this.playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// No entries are added for an invalid row, so the menu stays empty.
		if (null == playlist || !playlist.isValidIndex(position))
			return;
		AudioItem audioItem;
		audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Each entry's item id is the row position and its group id selects the action in
			// onContextItemSelected; track info is offered only when the item exists.
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also needs a phone radio.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onClick(View v) {
		if (null != v) {
			switch (v.getId()) {
				// Play hands the local playlist to the service and starts its current index, or
				// index 0 when there is no playlist.
				case R.id.play:
					if (null != audioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent =
								new Intent(audioService.getPlayAction(),
										null, this, audioService.getClass());
						intent.putExtra(
								"com.ixlevan.usaiowa.extra.TRACK_INDEX",
								(null != playlist) ? playlist.getCurrentIndex() : 0);
						intent.putExtra(
								"com.ixlevan.usaiowa.extra.PLAYER_TYPE",
								3);
						startService(intent);
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (null != audioService)
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					break;
				case R.id.stop:
					if (null != audioService)
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					break;
				// With this playlist active the service moves to the previous track; otherwise
				// only the local index moves and the rows are redrawn without playing.
				case R.id.prev:
					if (isPlaylistActive()) {
						startService(new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass()));
						break;
					}
					if (null != playlist) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlaylistActive()) {
						startService(new Intent(audioService.getNextAction(), null,
								this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				// Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
				case R.id.indicator_shuffle:
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
								Radio100582.this
										.getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
								Radio100582.this
										.getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
					// mode counts as OFF, so the first tap selects ONE_TRACK.
					Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeat) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									Radio100582.this
											.getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									Radio100582.this
											.getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF,
									Radio100582.this
											.getString(R.string.repeat_is_off));
							break;
						}
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * The mode goes to both the local list and the service's list, which may be separate
	 * instances, and is stored under PLAYLIST_MODE; commit writes synchronously.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The mode comes from the local playlist, then the service, then the saved PLAYLIST_MODE name,
	 * defaulting to SEQUENTIAL; a saved name must match a ShuffleMode constant or valueOf throws.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else {
				SharedPreferences prefs = getAudioPreferences();
				String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
				mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}


	/**
	 * Applied to the service and the local playlist, then stored under REPEAT_MODE; the toast
	 * appears only for non-empty text, so menu choices pass null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void showToast(String message) {
		if (message == null || message.length() == 0)
			return;
		// The Toast is created once with empty text and reused afterwards.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers the receivers and before onStop unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100582_activity_title);

		// The controls stub is inflated with the radio_controls layout; View.NO_ID lets the
		// inflated root keep its own id, and a failed inflation hides the stub.
		ViewStub controlsViewStub =
				(ViewStub) findViewById(R.id.music_controls);
		if (null != controlsViewStub) {
			controlsViewStub.setLayoutResource(R.layout.radio_controls);
			int viewStubId = View.NO_ID;
			controlsViewStub.setInflatedId(viewStubId);
			View controlsView = controlsViewStub.inflate();
			if (null == controlsView) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}

		if (null == playButton)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (null == pauseButton)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (null == stopButton)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no station id has been set, so the default station id is used; it later names
		// the station in the fallback share text.
		if (-1 == accentColor)
			accentColor = StationNames.getDefaultStationId(Radio100582.this);

		// Restore values that we saved in onSaveInstanceState()
		boolean fromHtml = false;
		// Restores the track info dialog state and the status text; fromHtml records that a fetch
		// was in progress when the state was saved.
		if (null != savedInstanceState) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html =
					savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			fromHtml = null != pendingTrackItem;
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			// statusText holds track title, error message or "No track loaded"
			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady =
					savedInstanceState
							.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// get other intent extras
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (null != intent) {
			// AutoPlayTrack defaults to -1 (none); a launch from a notification is marked so
			// first-launch autoplay does not restart playback.
			autoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Activity started by notification has the same intent as the
		// initial Activity launch
		this.autoPlayPending =
				(null == savedInstanceState) ? !fromNotification : false;

		// When the manager is idle: an expandable list is loaded from Radio100582_playlist.json,
		// and any other list is built here from the resource arrays with no service round trip.
		if (!Radio100582_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Radio100582_track_types, R.array.Radio100582_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved file up to 24 * 60 * 60 * 1000 = 86,400,000 ms old may be used; after a
				// restore with track info pending or shown, the maximum age passed is 0.
				long cachedFileMaxAge = showingTrackInfo || fromHtml
						? 0 : 24 * 60 * 60 * 1000L;
				loadPlaylist(cachedFileMaxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Radio100582/radio_playlist_34";
				Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Radio100582_track_files,
						R.array.Radio100582_track_titles, R.array.Radio100582_track_descriptions,
						R.array.Radio100582_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = this.getClass().getName();
				Playlist newList = tracksBuilder.build();
				playlist = newList;
				updatePlaylistAdapter();
			}
		} else {
			// playlist is being loaded or expanded by background service
			if (null == savedInstanceState) {
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Radio100582_track_types, R.array.Radio100582_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio100582_PlaylistManager.isExpanding(this)) {
				// need to turn on the progress action item
				startRefreshAnimation();
			}
		}

		// Volume should change media stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the ad into the content layout; onDelayedAdLoad repeats this call.
		AdHelper.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the display rotation
		WindowManager wm =
				(WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// The rotation is read from the default display when the window manager and display are
		// available.
		if (null != wm) {
			Display display = wm.getDefaultDisplay();
			if (null != display) {
				displayRotation = display.getRotation();
			}
		}

		// -1 makes applyThemeColors take the primary color of the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private void expandPlaylist() {
		Intent intent =
				new Intent("com.ixlevan.usaiowa.Radio100582.PlaylistManager.action.EXPAND",
						null, getApplicationContext(),
						Radio100582_PlaylistManager.class);
		// A list with only the id, source and modes is published as the shared playlist, and the
		// manager is told which resource arrays fill it and to save the result to
		// Radio100582_playlist.json.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Radio100582/radio_playlist_34";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Playlist newList = builder.build();
		Radio100582_PlaylistManager.setSharedPlaylist(newList);
		intent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio100582_track_files);
		intent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio100582_track_titles);
		intent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio100582_track_descriptions);
		intent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio100582_track_types);
		intent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
				"Radio100582_playlist.json");
		intent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The refresh animation runs until the EXPANDED broadcast or an ERROR_EXPANDING status
		// stops it.
		startRefreshAnimation();
	}

	private void updatePlaylistAdapter() {
		// The adapter is created once with this activity as its listeners and the radio row
		// layout; later calls only swap its playlist.
		if (null == this.recyclerView)
			return;
		if (null != this.recyclerView.getAdapter()) {
			PlaylistAdapter adapter =
					(PlaylistAdapter) this.recyclerView.getAdapter();
			if (null != adapter)
				adapter.setPlaylist(playlist);
		} else {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio100582));
		}
		// The saved scroll position is applied each time the list is replaced.
		restoreListPosition();
		// Autoplay from intent has priority over autoplay from first launch
		if (null != playlist && null != audioService) {
			// Same autoplay rule as in onServiceConnected; without the service both requests stay
			// pending for the connection to carry out, and autoPlayPending is cleared only after
			// an attempt.
			if (autoPlayTrack >= 0) {
				boolean playlistIsActive =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !playlistIsActive)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistIsActive =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !playlistIsActive)
					playTrack(0);
			} else
				return;
			autoPlayPending = false;
		}
	}

	/**
	 * Creates the track info dialog and the progress dialog shown while the
	 * track info is being fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The track info view is inflated with each new dialog and kept in trackInfoView,
			// which onPrepareDialog and onSaveInstanceState read.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				TrackInfoDialogClickListener listener =
						new TrackInfoDialogClickListener();
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, listener)
						.setOnCancelListener(listener);
				dialog = builder.create();
				break;
			case DIALOG_PROGRESS_TRACK_INFO:
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog builds a fresh one and onPrepareDialog starts a new fetch.
				DialogInterface.OnCancelListener cancelDialogListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (null != trackInfoTask) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									Radio100582.this.removeDialog(DIALOG_PROGRESS_TRACK_INFO);
								}
							}
						};
				ProgressDialog progressDialog =
						new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(cancelDialogListener);
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/*
	 * Update the track info dialog when shown or rotated (if updated). Note:
	 * you must add a call to showDialog() or the dialog will not be the current
	 * dialog when rotated.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section, with its heading and rule, is shown only when its text is
				// non-empty and hidden with GONE otherwise; a missing title shows
				// track_has_no_title.
				if (showingTrackInfo && null != trackInfoView) {
					// Title
					TextView textView =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (null != textView) {
						textView.setText(null != trackInfoTitle &&
								trackInfoTitle.length() > 0
								? trackInfoTitle
								: this.getString(R.string.track_has_no_title));
					}
					// Artist
					View header =
							trackInfoView.findViewById(R.id.artist_heading);
					View horizontalRule =
							trackInfoView.findViewById(R.id.artist_line);
					textView =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
						if (null != header)
							header.setVisibility(View.VISIBLE);
						if (null != horizontalRule)
							horizontalRule.setVisibility(View.VISIBLE);
						if (null != textView) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != header)
							header.setVisibility(View.GONE);
						if (null != horizontalRule)
							horizontalRule.setVisibility(View.GONE);
						if (null != textView)
							textView.setVisibility(View.GONE);
					}
					// Album
					header =
							trackInfoView.findViewById(R.id.album_heading);
					horizontalRule =
							trackInfoView.findViewById(R.id.album_line);
					textView =
							(TextView) trackInfoView.findViewById(R.id.album_text);
					if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
						if (null != header)
							header.setVisibility(View.VISIBLE);
						if (null != horizontalRule)
							horizontalRule.setVisibility(View.VISIBLE);
						if (null != textView) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != header)
							header.setVisibility(View.GONE);
						if (null != horizontalRule)
							horizontalRule.setVisibility(View.GONE);
						if (null != textView)
							textView.setVisibility(View.GONE);
					}
					// Year
					header =
							trackInfoView.findViewById(R.id.year_heading);
					horizontalRule =
							trackInfoView.findViewById(R.id.year_line);
					textView =
							(TextView) trackInfoView.findViewById(R.id.year_text);
					if (null != trackInfoYear && trackInfoYear.length() > 0) {
						if (null != header)
							header.setVisibility(View.VISIBLE);
						if (null != horizontalRule)
							horizontalRule.setVisibility(View.VISIBLE);
						if (null != textView) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != header)
							header.setVisibility(View.GONE);
						if (null != horizontalRule)
							horizontalRule.setVisibility(View.GONE);
						if (null != textView)
							textView.setVisibility(View.GONE);
					}
					// Shoutcast
					header =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					horizontalRule =
							trackInfoView.findViewById(R.id.shoutcast_line);
					textView =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
						if (null != header)
							header.setVisibility(View.VISIBLE);
						if (null != horizontalRule)
							horizontalRule.setVisibility(View.VISIBLE);
						if (null != textView) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != header)
							header.setVisibility(View.GONE);
						if (null != horizontalRule)
							horizontalRule.setVisibility(View.GONE);
						if (null != textView)
							textView.setVisibility(View.GONE);
					}
					// Description
					header = trackInfoView
							.findViewById(R.id.description_heading);
					horizontalRule = trackInfoView
							.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
						if (null != header)
							header.setVisibility(View.VISIBLE);
						if (null != horizontalRule)
							horizontalRule.setVisibility(View.VISIBLE);
						if (null != textView) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// set the initial scroll Y
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (null != scrollView) {
								// The scroll is posted so it runs after the dialog has been laid
								// out, when scrollTo can reach the saved offset.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (null != header)
							header.setVisibility(View.GONE);
						if (null != horizontalRule)
							horizontalRule.setVisibility(View.GONE);
						if (null != textView)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_PROGRESS_TRACK_INFO:
				// This case runs each time the progress dialog is shown, including after
				// recreation with pendingTrackItem restored from the saved state, so the fetch
				// starts again.
				AudioItem pendingTrackItem =
						this.pendingTrackItem;
				if (null != pendingTrackItem) {
					final AudioItem targetItem = pendingTrackItem;
					// Live streams get their info from the station's 7.html page; an address that
					// already failed skips the request and shows the title-only dialog at once.
					if (pendingTrackItem.type.isLiveStream()) {
						// Skip the station whose 7.html page was bad last time
						if (this.isNewHtml(pendingTrackItem.uri)) {
							this.pendingTrackItem = pendingTrackItem;
							StreamInfoTask.Listener metadataListener =
									new StreamInfoTask.Listener() {
										@Override
										public void onError(String url, int code) {
											// An unreachable or unreadable 7.html is not fetched
											// again; the empty result that follows shows the dialog.
											if (code == -1 || code == -3)
												lastBad7Html = url;
											Toast.makeText(Radio100582.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}

										// A null result also marks the address as bad before the
										// dialog is shown with title only.
										@Override
										public void onResult(TrackResult metadata) {
											if (null == metadata)
												lastBad7Html = targetItem.uri;
											Radio100582.this.showTrackInfo(targetItem, metadata);
										}
									};
							StreamInfoTask task = new StreamInfoTask(metadataListener);
							trackInfoTask = task;
							task.execute(pendingTrackItem.uri);
						} else {
							this.showTrackInfo(pendingTrackItem, TrackResult.empty());
						}
						return;
					}
					this.pendingTrackItem = pendingTrackItem;
					TrackInfoListener trackInfoListener =
							new TrackInfoListener() {
								@Override
								public void onTrackInfo(final TrackInfo info) {
									trackInfoTask = null;
									Radio100582.this.pendingTrackItem = null;
									handler.post(new Runnable() {
										@Override
										public void run() {
											Radio100582.this.removeDialog(DIALOG_PROGRESS_TRACK_INFO);
											trackInfoTitle = null != info ? info.title : targetItem.title;
											trackInfoAlbum = null != info ? info.album : targetItem.album;
											trackInfoArtist = null != info ? info.artist : targetItem.artist;
											trackInfoYear = null != info ? info.year : targetItem.year;
											trackInfoShoutcast = "";
											trackInfoDescription = targetItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											Radio100582.this.showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							};
					// Asset paths are relative to the playlist folder when it is set; folder
					// "music" and uri "a.mp3" open "music/a.mp3".
					if (pendingTrackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoListener);
						trackInfoTask = task;
						try {
							String assetUri = pendingTrackItem.uri;
							String playlistFolder = null != playlist ? playlist.folder : null;
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								assetUri = playlistFolder + "/" + assetUri;
							}
							task.execute(getAssets().openFd(assetUri));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.pendingTrackItem = null;
							if (null != handler) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Radio100582.this.removeDialog(DIALOG_PROGRESS_TRACK_INFO);
										Radio100582.this.showTrackInfo(targetItem, TrackResult.empty());
									}
								});
							}
						}
						return;
					}
					// Any other file has its tags read from its remote uri.
					RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
					trackInfoTask = task;
					task.execute(pendingTrackItem.uri);
				} else {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// just dismissed.
					if (null != handler) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Radio100582.this.removeDialog(DIALOG_PROGRESS_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onDestroy() {
		// A running fetch is cancelled so its listener does not show dialogs for a destroyed
		// activity.
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a fetch is in progress; onCreate uses its presence to set fromHtml.
		if (null != pendingTrackItem) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the last stored offset is saved.
		if (showingTrackInfo && null != trackInfoView) {
			View trackInfoScrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (null != trackInfoScrollView) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeSwatchColor) {
		// -1 means no swatch color, which keeps the controls band color unchanged.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout bandLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (null != bandLayout) {
				bandLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(themeSwatchColor);
	}

	/**
	 * Paint the dynamic activity specific visual elements with the current theme colors.
	 * @param swatchColor color for the controls; -1 derives it from the toolbar theme
	 */
	private void applyThemeColors(int swatchColor) {
		// A swatch of -1 takes the toolbar theme's primary color, keeping the previous color when
		// the theme attribute does not resolve; any other value is used as is.
		int themeResId;
		if (swatchColor == -1) {
			themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			themeColor = swatchColor;
		}
		// The dark color falls back to themeColor and is replaced by the toolbar theme's accent
		// when that theme resolves.
		themeColorDark = themeColor;
		themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}

		// The tint is applied to the play, pause and stop images and to the title and time text,
		// each only if its view exists.
		ImageView playImage = (ImageView) this.findViewById(R.id.play);
		if (null != playImage) {
			playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
		if (null != pauseImage) {
			pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (null != titleView) {
			titleView.setTextColor(themeColor);
		}

		TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (null != currentTimeView) {
			currentTimeView.setTextColor(themeColor);
		}

		ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
		if (null != stopImage) {
			stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list's scroll position and playback state are saved on each pause for
		// restoreListPosition.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved when the manager is neither saving nor expanding, so an
		// operation in progress is not overlapped.
		if (playlistExpandable) {
			if (!Radio100582_PlaylistManager.isSavingOrExpanding(
					this)) {
				savePlaylist();
			}
		}
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding here pairs with the bind in onStart; both flags are reset so the next onStart
		// binds again.
		if (serviceBound || serviceBinding) {
			this.unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the broadcast listeners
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

		// The blinker and the progress updater restart when the service reconnects after onStart.
		if (null != blinkTimer)
			blinkTimer.stop();
		if (null != currentTimeView) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// The cached view references are dropped and looked up again on the next update.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Depending on the status the manager last wrote, an expandable list is either expanded
		// again or reloaded from a file up to 24 hours old.
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus playlistCommand =
					Radio100582_PlaylistManager.readStatus(this);
			if (playlistCommand == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistCommand == PlaylistStatus.SAVED) {
				long cachedFileMaxAge = 24 * 60 * 60 * 1000L;
				loadPlaylist(cachedFileMaxAge);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type preference is read again on every start.
		playbackSource = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed; the START intent tells it the player
		// type.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent =
					new Intent("com.ixlevan.usaiowa.audio.action.START", null,
							this, AudioService.class);
			intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE",
					3);
			this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		// Receivers are created only when null, which after onStop they always are, so none is
		// registered twice.
		if (null == audioServiceReceiver) {
			filter =
					new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (null == setRingtoneReceiver) {
			filter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (null == this.playlistManagerReceiver) {
			filter =
					new IntentFilter(
							"com.ixlevan.usaiowa.Radio100582.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.ixlevan.usaiowa.Radio100582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.ixlevan.usaiowa.Radio100582.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.ixlevan.usaiowa.Radio100582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaiowa.Radio100582.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Shows the state of an already-connected service at once; a new connection refreshes
		// again in onServiceConnected.
		updatePlaybackUi();
	}

	private void loadPlaylist(long cachedFileMaxAge) {
		// Asks the manager to load Radio100582_playlist.json, passing the maximum file age in
		// milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent load = new Intent(
				"com.ixlevan.usaiowa.Radio100582.PlaylistManager.action.LOAD",
				null, this, Radio100582_PlaylistManager.class);
		load.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
				"Radio100582_playlist.json");
		load.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				cachedFileMaxAge);
		startService(load);
	}

	/**
	 * Restores the first visible item in the list from the Activity's
	 * preferences.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences =
				this.getPreferences(Context.MODE_PRIVATE);
		if (null != preferences) {
			// With no saved value the list starts at position 0.
			int lastTopPosition =
					preferences.getInt("listIndex", 0);
			// restore the list top to the scroll position saved in onPause()
			if (layoutManager != null)
				layoutManager.scrollToPosition(lastTopPosition);
		}
	}

	private void saveListPosition() {
		if (null != layoutManager) {
			int lastTopPosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
			// which is stored as 0.
			if (lastTopPosition == -1)
				lastTopPosition = 0;
			SharedPreferences preferences =
					this.getPreferences(Context.MODE_PRIVATE);
			if (null != preferences) {
				SharedPreferences.Editor editor = preferences.edit();
				if (null != editor) {
					editor.putInt("listIndex", lastTopPosition);
					// The playback state name and current index are stored with the scroll
					// position when a playlist exists.
					if (null != playlist) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the toolbar with its icon, or removed when
		// shareMenuVisible is false.
		if (shareMenuVisible) {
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
		// The refresh item exists only when refresh is needed; an animation requested before the
		// menu existed is started now that the item is available.
		if (needRefreshAction) {
			// refresh
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass variant receives the inflater and a false flag to finish building the
		// menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private void startRefreshAnimation() {
		// Without the menu item the request is remembered in startProgressWhenReady; once the item
		// is expanded the flag is cleared.
		boolean progressReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressReady = false;
		}
		startProgressWhenReady = progressReady;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Also clears a remembered request, so a later menu creation does not start the animation.
		startProgressWhenReady = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean updateUi = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				// Each repeat choice needs a playlist; without one the item falls through to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					updateUi = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					updateUi = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					updateUi = true;
				}
				break;
			case R.id.share:
				String nowPlaying = "";
				// Sharing uses the service's now-playing text when it has a track, with the uri
				// appended for remote items, otherwise the local current item; empty text falls
				// back to the station name.
				if (null != audioService && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (null != trackTitle &&
							trackTitle.length() > 0 &&
							!trackTitle.equals(this.getString(R.string.no_track))) {
						nowPlaying = this.getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (null != audioItem) {
						if (audioItem.isRemote()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += audioItem.uri;
						}
					}
				} else if (null != playlist) {
					if (playlist.getCurrentIndex() != -1) {
						nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				// Don't share an empty string if there's no track info. Use
				// dummy text instead.
				if (nowPlaying.length() == 0)
					nowPlaying = this.getString(R.string.listening_to,
							StationNames.getName(this, accentColor));
				String listeningNow = nowPlaying;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningNow);
				startActivity(shareIntent);
				updateUi = true;
				break;
			case R.id.stop:
				if (null != audioService)
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				updateUi = true;
				break;
			// The scroll position is saved before the list is rebuilt by expansion.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				updateUi = true;
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				updateUi = true;
				break;
		}
		// Returns true when this method handled the item, otherwise defers to the superclass.
		return updateUi || super.onOptionsItemSelected(item);
	}

	private void updatePlaybackUi() {
		// The controls are changed only while this playlist is active, so another activity's
		// playback does not show here.
		if (null != audioService) {
			if (isPlaylistActive()) {
				if (audioService.hasTrack()) {
					// The title is taken from the service only when the view reference was
					// dropped, as after playTrack or onStop.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition =
							audioService.getPosition();
					setCurrentTimeText(currentPosition != -1 ?
							TimeFormatter.format(currentPosition) : "0:00");
					if (audioService.isPlaying()) {
						if (null != currentTimeView) {
							// Removing pending callbacks first keeps exactly one updater chain
							// running.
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

	private void setCurrentTimeText(String timeText) {
		if (null == currentTimeView)
			currentTimeView =
					(TextView) this.findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void playTrack(int position) {
		// The index is set on the playlist before the item is looked up through the adapter.
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		if (null != adapter)
			item = (AudioItem) adapter.getItem(position);
		// Nothing plays without both an item and the service; the play intent carries the row
		// index.
		if (null != item && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent =
					new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
			intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", position);
			this.startService(intent);
			// Clearing the reference makes the next updatePlaybackUi read the new title from the
			// service.
			trackTitleView = null;
			// When not yet bound, the same play intent is used to bind and onServiceConnected
			// refreshes the controls; otherwise they are refreshed here.
			if (!serviceBound) {
				serviceBinding = true;
				this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				updatePlaybackUi();
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean active = false;
		// Pause shows only when playing and this playlist is active; otherwise play shows, so each
		// state leaves exactly one of the two buttons visible.
		if (isPlaying && isPlaylistActive())
			active = true;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (active)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (active)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setContentView() {
		// The content layout is always audio_main, into which onCreate inflates the radio
		// controls.
		int layoutId = R.layout.audio_main;
		setContentView(layoutId);
	}

}
