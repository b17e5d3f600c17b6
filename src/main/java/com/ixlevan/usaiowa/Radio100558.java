/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a separate playlist manager service loads, expands and saves the playlist and reports back
 * through local broadcasts. onCreate either builds the playlist straight from resource arrays or
 * asks the manager for a saved copy; the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts then
 * install it as mPlaylist, hand it to the service and refresh the list. The service binding and
 * the three receivers are set up in onStart and released in onStop, and a progress runnable
 * reposts itself every second while the service plays, with a blinker toggling the time text while
 * paused. Row context menus lead to the two track info dialogs (ids 2 and 3), sound setting behind
 * two permission steps, sharing and cache downloads. A pending sound request and its row are kept
 * in fields across those permission callbacks and reset to -1 once carried out, declined or
 * cancelled.
 */
package com.ixlevan.usaiowa;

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
 * Acts as its own click listener for the play, pause and stop buttons, and as the adapter's
 * listener for row clicks and row context menus.
 */
public class Radio100558 extends AndromoActivity
						implements View.OnClickListener,
						PlaylistAdapter.ItemClickListener,
						PlaylistAdapter.OnItemContextMenuListener {
	
	/**
	 * The adapter is created lazily by refreshPlaylistView once a playlist exists; until then the
	 * list has no adapter.
	 */
	protected RecyclerView mRecyclerView;
	/**
	 * Used to save the first fully visible row and to scroll back to it after the list is
	 * refilled.
	 */
	protected LinearLayoutManager mLayoutManager;
	
	private static boolean sEnabled = true;
	
	/**
	 * Static, so one instance serves every instance of this activity; isParentReachable asks it
	 * with the "material" key.
	 */
	private static ParentChecker sActivityHelper = new ParentChecker();
	
	/* Background color of the media controls, taken from the toolbar swatch */
	private int mControlsBackgroundColor;
	
	/**
	 * Set when a refresh animation is requested before the options menu exists, so
	 * onCreateOptionsMenu can start it once the refresh item is found; kept across rotation in
	 * instance state.
	 */
	private boolean mStartProgressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist
	 * comes from expandable resources.
	 */
	private boolean mNeedRefreshAction;
	/**
	 * True while track info dialog 2 should be shown; the dialog's OK and cancel handlers clear
	 * it, and onSaveInstanceState uses it to decide whether to read the dialog's scroll offset.
	 */
	boolean mShowingTrackInfo;
	/**
	 * Can become the very object the audio service holds (see the connection callback), in which
	 * case index and mode changes made here are seen by the service too.
	 */
	private Playlist mPlaylist;
	private AudioCacheBinder mCacheBinder;
	private SeekBar mSeekBar;
	private TextView mTimeText;
	private TextView mTrackTitleText;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
    private ImageButton mStopButton;
    private MenuItem mRefreshItem;
    
    /**
     * Stays -1 until onCreate asks StationNames for the default id; it names the station in share
     * text when no track text is available.
     */
    int mStationNameId = -1;
    
    /* Pending ringtone request type and the playlist item it applies to */
    private int mPendingRingtoneRequest = -1;
    /**
     * Request values 1, 2 and 3 stand for ringtone, notification sound and alarm sound, matching
     * the permission request codes used in onRequestPermissionsResult.
     */
    private int mPendingRingtoneItem = -1;
    
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType mPlayerType = PlayerType.STREAM;
	/**
	 * A single toast is reused so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast mToast = null;
	/**
	 * Start values for the control tints until applyToolbarColors derives them from the toolbar
	 * theme or swatch.
	 */
	private int mControlsTextColor = -536870913;
	private int mControlsSecondaryColor = -536870913;
	/**
	 * Last text given to setTrackTitle; kept in instance state and compared with the no_track
	 * string to decide whether a stop clears the title.
	 */
	private String mStatusText;
	private AudioService mAudioService;
	private AudioServiceReceiver mAudioServiceReceiver;
	/**
	 * Bound is set by the connection callback, binding when bindService is called; onStart checks
	 * both so a second bind is not issued, and onStop clears both after unbinding.
	 */
	private boolean mAudioServiceBound = false;
	private boolean mAudioServiceBinding = false;
	private boolean mCacheServiceBound;
	private AudioCacheService mCacheService;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * These flags gate the context menu and the share action; with these values a row menu offers
	 * track info and share but none of the sound items.
	 */
	private boolean mCanSetRingtone = false;
	private boolean mCanSetNotificationSound = false;
	private boolean mCanSetAlarmSound = false;
	private boolean mCanShareTrack = true;
	private boolean mCanShare = true;
	/**
	 * Phase of the paused-time blink; it flips on every blinker tick.
	 */
	private boolean mBlinkOn = false;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask mCacheSyncTask;
    /**
     * Root view of track info dialog 2, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View mTrackInfoView;
    /**
     * Vertical scroll of the track info dialog, restored through a post after the description text
     * is set.
     */
    int mTrackInfoScrollY;
    /**
     * These texts feed dialog 2; they are filled by fillTrackInfo or by the tag listener and
     * survive rotation through instance state.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value restored in onCreate counts as a pending
     * info request.
     */
    AudioItem mTrackInfoItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * Uri of a live stream whose metadata fetch failed with code -3 or -1; isNewBadHtml returns
     * false for it, so the next request for that stream skips the fetch.
     */
    volatile String mLastBadHtml;
    /**
     * Result of Playlist.isExpandable on the track resource arrays; when true the playlist goes
     * through the manager service, is saved in onStop and re-synced in onRestart.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; whichever of
     * refreshPlaylistView or the service connection finds both playlist and service first starts
     * track 0 and clears it.
     */
    private boolean mAutoPlayFirst;
    /**
     * Set when the non-configuration instance is retained and reset in onPause.
     */
    private boolean mRetainingInstance;
	/**
	 * Created with the activity on the main thread, so runnables posted to it touch views safely
	 * from task callbacks.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int mRotation = -1;	
	/**
	 * Track index from the starting intent's AutoPlayTrack extra, -1 when absent; it takes
	 * precedence over mAutoPlayFirst and is cleared after one use.
	 */
	private int mAutoPlayTrack = -1;	
	/**
	 * Callbacks for the AudioService binding made in onStart or playTrack.
	 */
	private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; later steps still check mAudioService
			// for null before use.
			mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			mAudioServiceBound = true;
			// The UI is synced before the playlist is handed over, so title, time and buttons
			// reflect whatever the service was already doing.
			syncPlaybackUi();
			// A service paused on this activity's playlist gets the time text blinking right away.
			if ((mAudioService != null) && (isServicePlaylistCurrent())) {
				if (mAudioService.getState() == AudioService.PlaybackState.Paused) {
					if (mTimeBlinker != null) {
						mTimeBlinker.start();
					}
                }
			}
			if ((mPlaylist != null) && (mAudioService != null)) {
				Playlist svcPlaylist = mAudioService.getPlaylist();
				// A service with no playlist or an empty one simply takes this activity's
				// playlist, with auto play switched off so nothing starts on its own.
				if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 3;
					mAudioService.setAutoPlay(false);
				} else {
					// When the service already holds the same playlist, the service's instance is
					// adopted here and in the adapter, so its current index and state are shared
					// instead of overwritten.
					if (mPlaylist.isSamePlaylist(svcPlaylist)) {
						mPlaylist = svcPlaylist;
						mAudioService.playerType = 3;
						mAudioService.setAutoPlay(false);
						
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(svcPlaylist);
						}
					}
				}
				// A track index from the starting intent wins over the play-first request. Both
				// are cleared after one use, so a later reconnect does not restart playback.
				// Playback already under way is never replaced.
				boolean canAutoPlay = mAudioService.isStopped()
						|| (mAudioService.isPaused() && !mPlaylist.isSamePlaylist(mAudioService.getPlaylist()));
				// Example: with AutoPlayTrack 3 and the service paused on this same playlist,
				// canAutoPlay is false, nothing plays, yet both requests are still cleared.
				if (mAutoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(mAutoPlayTrack);
					}
					mAutoPlayTrack = -1;
					mAutoPlayFirst = false;
				} else if (mAutoPlayFirst) {
					if (canAutoPlay) {
						playTrack(0);
					}
					mAutoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; mAudioService keeps its last reference until onDestroy
			// clears it.
			mAudioServiceBound = false;
			return;
		}
	};
	/**
	 * Callbacks for the AudioCacheService binding; once connected, the cache file names are set
	 * before anything else uses the service.
	 */
	private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			mCacheServiceBound = true;
			// The current file is set first and the activity's own cache file name is then passed
			// to loadIfNotNotFound; the calls keep this order.
			mCacheService.setCurrentFile("audio_cache.dat");
			mCacheService.loadIfNotNotFound("Radio100558_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			mCacheServiceBound = false;
			// The cache binder is dropped along with the bound flag, but mCacheService keeps its
			// last reference.
			mCacheBinder = null;
			return;
		}
	};
	/**
	 * Each tick flips the time text: with mBlinkOn false the text goes INVISIBLE and the flag
	 * becomes true, so the next tick makes it VISIBLE again.
	 */
	private Blinker mTimeBlinker = new Blinker(new Runnable() {

		@Override
		public final void run() {
			if (mTimeText != null) {
				int visibility;
				if (mBlinkOn) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				mTimeText.setVisibility(visibility);
				mBlinkOn = !mBlinkOn;
			}
			return;
		}
	});
	/**
	 * Polls the service position once a second and shows it; the loop stops by itself when the
	 * service stops playing.
	 */
	private Runnable mProgressUpdater = new Runnable() {

		@Override
		public final void run() {
			// With no service the runnable neither updates nor reposts, which ends the loop.
			if (mAudioService != null) {
				if (mSeekBar != null) {
					int position = mAudioService.getPosition();
					// A position of -1 means the service has none; the seek bar is still set
					// (ProgressBar clamps it to 0) and the time reads 0:00.
					if (position != -1) {
						mSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						mSeekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposting only while playing means a pause or stop ends the chain;
					// syncPlaybackUi starts a new one later.
					if (mAudioService.isPlaying()) {
						mSeekBar.postDelayed(mProgressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar only the text is updated; setCurrentTimeText has just looked
				// up mTimeText, which then carries the next post.
				int position = mAudioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (mAudioService.isPlaying()) {
					mTimeText.postDelayed(mProgressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * Builds the share text for an item. Title "Song" with artist "Band" and year "1999" but no
	 * album gives "Song (Band, 1999)". A link item then gets a space and its uri appended. Without
	 * a title, the uri is used on its own. A non-empty result goes through the listening_to format
	 * string; an empty one, as for a null item, stays empty.
	 */
	private String buildListeningText(AudioItem item) {
		String listening = "";
		
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean bHasArtist = false;
				boolean bHasAlbum = false;
				boolean bHasYear = false;

				if ((artist != null) && (artist.length() > 0)) {
					bHasArtist = true;
				}
				if ((album != null) && (album.length() > 0)) {
					bHasAlbum = true;
				}
				if ((year != null) && (year.length() > 0)) {
					bHasYear = true;
				}
				
				// With an empty artist but album "Live" and year "1999", the branch below yields
				// "Song (Live, 1999)"; with only a year it yields "Song (1999)".
				if (bHasArtist || bHasAlbum || bHasYear) {
					title += " (";
					if (bHasArtist) {
						title += artist;
						if (bHasAlbum) {
							title += ", " + album;
						}
						if (bHasYear) {
							title += ", " + year;
						}
					} else if (bHasAlbum) {
						title += album;
						if (bHasYear) {
							title += ", " + year;
						}
					} else if (bHasYear) {
						title += year;
					}
					
					title += ")";
				}
				// Remote items get their uri appended after a space, so "Song (Band)" becomes
				// "Song (Band) " followed by the uri.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				
				listening = title;
			} else {
				// Without a title the uri alone is used; an empty uri leaves the text empty so the
				// caller falls back to the station name.
				String path = item.uri;
				if ((path != null) && (path.length() > 0)) {
					listening = item.uri;
				}
			}
		}

		if (listening.length() > 0) {
			listening = getString(R.string.listening_to, listening);
		}
		
		return listening;
	}
	
	/**
	 * Stores the request and row first, because when permission is missing the work resumes later
	 * in onRequestPermissionsResult, which reads them back from the fields.
	 */
	private void requestStoragePermissionAndSet(int request, int position) {
		mPendingRingtoneRequest = request;
		mPendingRingtoneItem = position;
		// Without the storage permission, either the rationale dialog is shown and its OK button
		// requests it using the stored request as request code, or it is requested at once; in
		// both cases the fields stay set for the callback.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio100558.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											mPendingRingtoneRequest);
									break;
								default:
									mPendingRingtoneRequest = -1;
									mPendingRingtoneItem = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								mPendingRingtoneRequest = -1;
								mPendingRingtoneItem = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, request);
			return;
		}
		// With the permission already held the sound is set now: 1 ringtone, 2 notification, 3
		// alarm; any other request does nothing. The pending fields are then reset either way.
		switch (request) {
		case 1:
			setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		mPendingRingtoneRequest = -1;
		mPendingRingtoneItem = -1;
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than maxAgeMillis
	 * (onCreate and onRestart pass 86400000, one day, or 0); the answer arrives as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100558.PlaylistManager.action.LOAD", null, this,
				Radio100558_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100558_playlist.json");
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Clears the pending fetch state at once, then posts the dialog swap to the main thread:
	 * progress dialog 3 is removed, the texts are filled, the scroll is reset and info dialog 2 is
	 * shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		mTrackInfoTask = null;
		mTrackInfoItem = null;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, result);
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Writes the mode to both the activity and the service playlist, which may be the same object,
	 * then stores its name under PLAYLIST_MODE, where getPlaylistMode reads it when neither
	 * playlist exists.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (mAudioService != null) {
			servicePlaylist = mAudioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// The options menu passes null, so menu changes are silent while the shuffle button shows
		// a toast.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * The service is told first, then the local playlist; the mode name is stored under
	 * REPEAT_MODE so later loads can reapply it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (mAudioService != null) {
			mAudioService.setRepeatMode(repeatMode);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * Fills the dialog 2 texts from the item and, when present, stream metadata; artist, album and
	 * year are cleared so those rows are hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackResult result) {
		String stats;
		// The result is compared with TrackResult.empty() by identity; example: item title
		// "Station" with song title "Hit" gives "Station", two line separators, then "Hit".
		if ((result != null) && (result != TrackResult.empty())) {
			String newline = System.getProperty("line.separator");
			mTrackInfoTitle = (result.getSongTitle().length() > 0)
					? item.title + newline + newline + result.getSongTitle() : item.title;
			// Five lines joined by the line separator: online or offline status, current and
			// unique listeners, peak, maximum, then bitrate.
			stats = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners),
							Integer.valueOf(result.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
					.toString();
		} else {
			mTrackInfoTitle = item.title;
			stats = "";
		}
		mTrackInfoShoutcast = stats;
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = item.description;
	}
	
	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument;
	 * backing out of the dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * The pause button shows only when the service is playing this activity's playlist; otherwise
	 * the play button shows. The buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isServicePlaylistCurrent();
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			if (showPause) {
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			if (showPause) {
				mPauseButton.setVisibility(View.VISIBLE);
			} else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service reports for it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (mCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(mCacheService.getCachedPath(fileName)).exists();
	}
	
	/**
	 * True for any non-null uri except the one whose metadata fetch last failed.
	 */
	private boolean isNewBadHtml(String uri) {
		return (uri != null) && !uri.equals(mLastBadHtml);
	}
	
	/**
	 * Stores the pending request, then explains and, on OK, opens the system screen for granting
	 * write-settings to this package with request code 50; onActivityResult picks up from there.
	 */
	private void requestWriteSettingsPermission(int request, int position) {
		mPendingRingtoneRequest = request;
		mPendingRingtoneItem = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
							startActivityForResult(intent, 50);
							break;
						default:
							mPendingRingtoneRequest = -1;
							mPendingRingtoneItem = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						mPendingRingtoneRequest = -1;
						mPendingRingtoneItem = -1;
					}
				});
	}
	
	/* Hands the given playlist to the audio service, keeping the service's current track when it plays the same playlist */
	private void syncServicePlaylist(Playlist playlist) {
		if ((mAudioService != null) && (playlist != null)) {
			Playlist serviceCurrentPlaylist = mAudioService.getPlaylist();
			if (serviceCurrentPlaylist != null) {
				// Playlist.prepare is called before the comparison below.
				Playlist.prepare();
				// When the service's playlist is the same list as the new one without matching the
				// activity's, the service's current track is carried over: its own index if that
				// slot still holds the playing item, otherwise the playing item is searched in the
				// new list, first as an item and then by uri.
				if (!serviceCurrentPlaylist.matches(mPlaylist)) {
					// A service busy with a different playlist is left alone; the new playlist is
					// not handed over.
					if (!serviceCurrentPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int currentIndex = serviceCurrentPlaylist.getCurrentIndex();
					if ((currentIndex == -1)
							|| !AudioItem.areSame(serviceCurrentPlaylist.getItem(currentIndex), mAudioService.getCurrentItem())) {
						AudioItem playingItem = mAudioService.getCurrentItem();
						if (playingItem != null) {
							// Example: the service says index 4 but the playing item now sits at
							// index 2 of the reloaded list, so indexOf returns 2.
							currentIndex = playlist.indexOf(playingItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(playingItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that is still -1 or out of range leaves the new playlist's current
					// index as it was.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the service's playback state so rows show it
				// correctly.
				playlist.playbackState = mAudioService.getState();
			}
			// Reached for a service with no playlist as well, which simply receives the new one.
			mAudioService.setPlaylist(playlist);
			mAudioService.playerType = 3;
		}
	}
	
	/**
	 * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(message);
				mToast.show();
			}
		}
	}
	
	/**
	 * A color of -1 means the text color is taken from the toolbar theme's primary color; if the
	 * theme attribute does not resolve, the previous text color stays. The secondary color comes
	 * from the theme's accent, falling back to the text color.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				mControlsTextColor = color;
			}
		} else {
			mControlsTextColor = color;
		}
		mControlsSecondaryColor = mControlsTextColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			mControlsSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
					mControlsTextColor);
		}
		// Tints play, pause and stop icons and colors the title and time text; missing views are
		// skipped.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(mControlsTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(mControlsTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(mControlsTextColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(mControlsTextColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(mControlsTextColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Checks in order: external storage mounted, playlist present, row valid; live streams are
	 * refused, and so are ringtones on a device without phone service. Each refusal shows a long
	 * toast naming the sound type.
	 */
	private void setRingtoneFromItem(int position, int type) {
		if (isExternalStorageMounted()) {
			if (mPlaylist != null) {
				AudioItem item = null;
				if (mPlaylist.isValidIndex(position)) {
					item = mPlaylist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The work is done by SetRingtoneService, which receives the item, the
					// playlist's asset folder and the sound type; its outcome comes back as a
					// local broadcast.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
					intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Looks up the time view on first use; with no such view in the layout the text is dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (mTimeText == null) {
			mTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (mTimeText != null) {
			mTimeText.setText(text);
		}
	}
	
	/**
	 * The local current index is set first; the service is only started when the adapter has an
	 * item at that row and the service is known.
	 */
	private void playTrack(int position) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		if ((((adapter != null) ? adapter.getItem(position) : null) != null) && (mAudioService != null)) {
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.playerType = 3;
			mAudioService.setAutoPlay(false);
			Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
			intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes the next syncPlaybackUi fetch the service's
			// now-playing text.
			mTrackTitleText = null;
			// When not yet bound, the same play intent is used to bind (flag 1 is
			// BIND_AUTO_CREATE), and the UI is synced from the connection callback; otherwise it
			// is synced now.
			if (!mAudioServiceBound) {
				mAudioServiceBinding = true;
				bindService(intent, mAudioServiceConnection, 1);
				return;
			}
			syncPlaybackUi();
		}
	}
	
	/**
	 * The text is recorded in mStatusText even when the view is missing, so it is still saved in
	 * instance state.
	 */
	private void setTrackTitle(String text) {
		mStatusText = text;
		if (mTrackTitleText == null) {
			mTrackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (mTrackTitleText != null) {
			mTrackTitleText.setText(text);
		}
	}
	
	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Publishes a playlist descriptor with the same id as onCreate through the manager's static
	 * setCurrentPlaylist, then asks the manager to expand the track resource arrays and save the
	 * result; the refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100558.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio100558_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio100558/radio_playlist_10";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		// Repeat is built as OFF here; the PLAYLIST_EXPANDED handler reapplies the saved repeat
		// mode.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio100558_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100558_track_files);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100558_track_titles);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio100558_track_descriptions);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100558_track_types);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100558_playlist.json");
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls back
	 * to the saved row.
	 */
	private void refreshPlaylistView() {
		if (mRecyclerView == null) {
			return;
		}
		if (mRecyclerView.getAdapter() == null) {
			mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist,
					R.layout.audio_list_row_radio100558));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(mPlaylist);
			}
		}
		restoreScrollPosition();
		// Auto play runs only when both playlist and service are present, so whichever of this
		// method or the service connection comes last starts it; a stopped service, or one paused
		// on another playlist, may be replaced.
		if ((mPlaylist != null) && (mAudioService != null)) {
			if (mAutoPlayTrack >= 0) {
				boolean isServicePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !isServicePlaylist)) {
					playTrack(mAutoPlayTrack);
				}
				mAutoPlayTrack = -1;
			} else {
				if (!mAutoPlayFirst) {
					return;
				}
				boolean isServicePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !isServicePlaylist)) {
					playTrack(0);
				}
			}
			mAutoPlayFirst = false;
		}
	}
	
	/**
	 * A fixed preferences file name holds shuffle and repeat choices, unlike getPreferences, which
	 * the scroll state uses and which is tied to this activity.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Mode comes from the local playlist, else the service, else the saved PLAYLIST_MODE, else
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (mPlaylist != null) {
				shuffleMode = mPlaylist.shuffleMode;
			} else if (mAudioService != null) {
				shuffleMode = mAudioService.getShuffleMode();
			} else {
				// With neither, the mode saved by setPlaylistMode is used.
				SharedPreferences preferences = getAudioPreferences();
				String mode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
				// The stored value must be a ShuffleMode constant name, as setPlaylistMode writes
				// it; valueOf throws for anything else.
				shuffleMode = (mode != null) ? Playlist.ShuffleMode.valueOf(mode) : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	
	/**
	 * Scrolls to the row stored under listIndex, or to the top when none is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (mLayoutManager != null) {
				mLayoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * When no row is fully visible the layout manager reports -1, which is stored as row 0; the
	 * playlist's state and current index are stored alongside.
	 */
	private void saveScrollPosition() {
		if (mLayoutManager != null) {
			int firstVisible = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (mPlaylist != null) {
						editor.putString("playerState", mPlaylist.playbackState.name());
						editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when the service is known and holds the same playlist as this activity; the
	 * receivers and buttons use it to decide whether service state applies here.
	 */
	private boolean isServicePlaylistCurrent() {
		return (mAudioService != null) && (mPlaylist != null) && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
	}
	
	/**
	 * From API 23 writing system settings needs an explicit grant; older releases allow it.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE marks a device without
	 * one.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}
	
	/**
	 * With the refresh item not yet created, the request is remembered and onCreateOptionsMenu
	 * starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (mRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
			pending = false;
		} else {
			pending = true;
		}
		mStartProgressWhenActionReady = pending;
	}
	
	private void stopRefreshAnimation() {
		if (mRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);
		}
		mStartProgressWhenActionReady = false;
	}
	
	/**
	 * Applies only while the service holds this activity's playlist; the title is fetched only
	 * when no title view is cached, and any pending progress post is removed before a new one is
	 * queued so just one update chain runs.
	 */
	private void syncPlaybackUi() {
		if ((mAudioService != null) && isServicePlaylistCurrent()) {
			if (mAudioService.hasTrack()) {
				if (mTrackTitleText == null) {
					setTrackTitle(mAudioService.getNowPlayingText());
				}
				int position = mAudioService.getPosition();
				setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (mAudioService.isPlaying() && (mTimeText != null)) {
					mTimeText.removeCallbacks(mProgressUpdater);
					mTimeText.postDelayed(mProgressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(mAudioService.isPlaying());
		}
	}
	
	/**
	 * The playlist is handed over through the manager's static holder before the SAVE intent
	 * starts, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100558.PlaylistManager.action.SAVE", null, this,
				Radio100558_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100558_playlist.json");
		Radio100558_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent);
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = Radio100558.getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries its action as the group id and the row position as the item id;
	 * onContextItemSelected reads both back. Group 6 is track info, 1 to 3 the sound types, 4
	 * share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (mPlaylist != null) {
			if (mPlaylist.isValidIndex(position)) {
				AudioItem menuItem = mPlaylist.getItem(position);				
				if (menuItem != null) {
					menu.setHeaderTitle(menuItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);					
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}				
				if (mCanSetRingtone && isPhoneAvailable()) {
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (mCanSetNotificationSound) {
					menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (mCanSetAlarmSound) {
					menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (mCanShareTrack) {
					menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100558_activity_title);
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
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen; if the grant is now held and a request is
	 * pending, the storage permission step follows, otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if ((mPendingRingtoneRequest != -1) && (mPendingRingtoneItem != -1)) {
					requestStoragePermissionAndSet(mPendingRingtoneRequest, mPendingRingtoneItem);
				}
			} else {
				mPendingRingtoneRequest = -1;
				mPendingRingtoneItem = -1;
			}
			break;
		}		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	/**
	 * Play hands the playlist to the service and starts it at the current index (0 when there is
	 * no playlist); prev and next go through the service only when it holds this playlist,
	 * otherwise they move the local index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent streamingIntent = null;
			if (id == R.id.play) {
				if (mAudioService != null) {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 3;
					streamingIntent = new Intent(mAudioService.getPlayAction(), null, Radio100558.this, mAudioService.getClass());
					int trackIndex = 0;
					if (mPlaylist != null) {
						trackIndex = mPlaylist.getCurrentIndex();
					}
					streamingIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
					streamingIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
					startService(streamingIntent);
					String eventName = Radio100558.getEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (mAudioService != null) {
					startService(new Intent(mAudioService.getPauseAction(), null, Radio100558.this, mAudioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (mAudioService != null) {
					startService(new Intent(mAudioService.getStopAction(), null, Radio100558.this, mAudioService.getClass()));
				}
			} else {
				if (id == R.id.prev) {
					if (isServicePlaylistCurrent()) {
						startService(new Intent(mAudioService.getPreviousAction(), null,
								Radio100558.this, mAudioService.getClass()));
					} else {
						if (mPlaylist != null) {
							mPlaylist.previous();
							final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Radio100558.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					if (id == R.id.next) {
						if (isServicePlaylistCurrent()) {
							startService(new Intent(mAudioService.getNextAction(), null,
									Radio100558.this, mAudioService.getClass()));
						} else {
							if (mPlaylist != null) {
								mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
								final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							} else {
								Toast.makeText(Radio100558.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					} else {
						if (id == R.id.indicator_shuffle) {
							// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the
							// mode getPlaylistMode reports.
							if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
								setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
										getString(R.string.audio_shuffle_is_on));
							} else {
								setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
										getString(R.string.audio_shuffle_is_off));
							}
						} else {
							if (id == R.id.indicator_repeat) {
								// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with
								// no playlist the current mode reads as OFF, so the first press
								// selects ONE_TRACK.
								Playlist.RepeatMode repeatMode = mPlaylist != null ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
								switch (repeatMode) {
								case OFF:
									setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
											getString(R.string.repeating_current_song));
									break;
								case ONE_TRACK:
									setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
											getString(R.string.repeating_all_songs));
									break;
								case ALL_TRACKS:
									setRepeatMode(Playlist.RepeatMode.OFF,
											getString(R.string.repeat_is_off));
									break;
								default:
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action, as set by
	 * onCreateItemContextMenu; an id of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		boolean handled = true;
		if (trackIndex == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			Intent streamingIntent = null;
			int groupId = item.getGroupId();
			boolean playlistItemIsCurrent = false;
			switch (groupId) {
			// Track info stores the item and opens progress dialog 3; onPrepareDialog then starts
			// the fetch.
			case 6:
				if (mPlaylist != null) {
					AudioItem itemAsset = mPlaylist.getItem(trackIndex);					
					if (itemAsset != null) {						
						mTrackInfoItem = itemAsset;						
						showDialog(3);
					}
				}
				break;
			case 1:
				// Each sound type first needs the write-settings grant, then the storage
				// permission; both paths keep the type and row in the pending fields.
				if (mCanSetRingtone) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (mCanSetNotificationSound) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (mCanSetAlarmSound) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (mCanShareTrack) {
					Intent shareIntent = null;
					if (mPlaylist != null) {
						AudioItem item2 = mPlaylist.getItem(trackIndex);
						if (item2 != null) {
							String listening = buildListeningText(item2);
							// An empty share text falls back to "listening to" with the station
							// name.
							if (listening.length() == 0) {
								listening = getString(R.string.listening_to,
										StationNames.getName(Radio100558.this, mStationNameId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listening);
						} else {
							Toast.makeText(Radio100558.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio100558.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null){
						startActivity(shareIntent);
					}
				}
				break;
			// Group 11 downloads a remote, non-live track with autoplay: a play intent for this
			// row is wrapped in a PendingIntent and handed to the cache, together with a
			// PendingIntent that reloads this playlist.
			case 11:
				if (mPlaylist != null) {
					AudioItem itemToDownload = mPlaylist.getItem(trackIndex);					
					if ((itemToDownload != null) && itemToDownload.isRemote() && !itemToDownload.type.isLiveStream()) {
						// Separate IdGenerator values give the two PendingIntents distinct request
						// codes, so with flags 0 the system does not hand back one matching
						// PendingIntent for both.
						int downloadRequestCode = IdGenerator.next();								
						Playlist playlist = mPlaylist;								
						AudioItem audioItem = itemToDownload;								
						String title = audioItem.title;								
						Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY",
								null, Radio100558.this, AudioService.class);
						intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);								
						intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
		 				if (playlist != null) {
							intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID",
									playlist.id);
						}								
		 				intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
								Radio100558_PlaylistManager.getActionPrefix());								
						if ((title != null) && !title.isEmpty()) {
							intent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
						}								
						Intent playlistManagerIntent = Radio100558_PlaylistManager.createLoadIntent(this,
		 						"Radio100558_playlist.json");								
						PendingIntent playlistManagerPendingIntent = PendingIntent.getService(this,
		 						IdGenerator.next(),
								playlistManagerIntent, 0);								
						intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
								playlistManagerPendingIntent);								
						PendingIntent intentContinue = PendingIntent.getService(this, downloadRequestCode, intent, 0);
						if (intentContinue != null) {
							// With the cache service bound the download is requested directly;
							// otherwise the cache service is started with a DOWNLOAD intent
							// carrying the uri and the continuation.
							if (mCacheService != null) {
								mCacheService.downloadFile(audioItem.uri, false, true,
										intentContinue);
							} else {										
								Intent cacheIntent = new Intent(
										"com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.ixlevan.usaiowa.extra.FROM_URI",
										audioItem.uri);										
								cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY",
										true);						
								cacheIntent
										.putExtra(
												"com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT",
												intentContinue);										
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									Radio100558.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 downloads without playing; group 13 cancels a running download and needs
			// the bound cache service.
			case 12:
				if (mPlaylist != null) {
					AudioItem itemToDownload = mPlaylist.getItem(trackIndex);					
					if ((itemToDownload != null) && itemToDownload.isRemote() && !itemToDownload.type.isLiveStream()) {
						if (mCacheService == null) {
							Intent cacheIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.ixlevan.usaiowa.extra.FROM_URI",
									itemToDownload.uri);
							
							cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY",
									false);									
							startService(cacheIntent);
						} else {
							mCacheService.downloadDefault(itemToDownload.uri);
						}
					}
				}
				break;
			case 13:
				if (mPlaylist != null) {
					if (mCacheService != null) {
						AudioItem itemToStop = mPlaylist.getItem(trackIndex);
						if (itemToStop != null) {
							mCacheService.cancelDownload(itemToStop.uri);
						}
					}
				}
				break;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(trackIndex);
				String eventName = Radio100558.getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			case 16:
				if ((mAudioService != null) && (mPlaylist != null)) {
					// Pause and stop are sent only when the row is the service's current track on
					// this same playlist.
					playlistItemIsCurrent = (mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
								&& mPlaylist.isCurrentIndex(trackIndex));					
					if (playlistItemIsCurrent) {
						mAudioService.playerType = 3;
						mAudioService.setAutoPlay(false);
						streamingIntent = new Intent(mAudioService.getPauseAction(),
								null, Radio100558.this, mAudioService.getClass());
						startService(streamingIntent);
					}
				}
				break;
			case 17:
				if ((mAudioService != null) && (mPlaylist != null)) {
					playlistItemIsCurrent = (mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
							&& mPlaylist.isCurrentIndex(trackIndex));					
					if (playlistItemIsCurrent) {
						mAudioService.playerType = 3;
						mAudioService.setAutoPlay(false);
						streamingIntent = new Intent(mAudioService.getStopAction(),
								null, Radio100558.this, mAudioService.getClass());
						startService(streamingIntent);
					}
				}
				break;
			case 18:
				// Group 18 stops playback when the row is current and resets the row's cache
				// progress to 0 in either case; the list is redrawn when something changed.
				if ((mAudioService != null) && (mPlaylist != null)) {
					playlistItemIsCurrent = (mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
							&& mPlaylist.isCurrentIndex(trackIndex));					
					if (playlistItemIsCurrent) {
						mAudioService.playerType = 3;
						mAudioService.setAutoPlay(false);
						mAudioService.stopPlayback();
						if (mCacheService != null) {
							mCacheService.setCacheProgress(mPlaylist.getUri(trackIndex), 0);
						}
						playlistItemIsCurrent = true;
					} else {
						if (mCacheService != null) {
							mCacheService.setCacheProgress(mPlaylist.getUri(trackIndex), 0);
							playlistItemIsCurrent = true;
						}
					}					
					if (playlistItemIsCurrent) {
						final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached file, through the bound service or by starting the cache
			// service with a DELETE intent.
			case 19:
				if (mPlaylist != null) {
					AudioItem itemToDelete = mPlaylist.getItem(trackIndex);
					if (itemToDelete != null) {
						if (mCacheService == null) {
							streamingIntent = new Intent(
									"com.ixlevan.usaiowa.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							streamingIntent
									.putExtra(
											"com.ixlevan.usaiowa.extra.FROM_URI",
											itemToDelete.uri);
							startService(streamingIntent);
						} else {
							mCacheService.deleteCacheFile(itemToDelete.uri);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		return handled;
	}

	/**
	 * Inflates the radio controls, wires the buttons and list, restores dialog and status state,
	 * reads auto play requests from the intent, then builds or requests the playlist before
	 * applying theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100558_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {				
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1 (View.NO_ID) lets the inflated root keep its own id.
			musicControlsStub.setInflatedId(-1);
			
			View musicControls = musicControlsStub.inflate();		
			if (musicControls == null) {	
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		mPlayButton = (ImageButton) findViewById(R.id.play);
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);			
	    }
	    
	    mPauseButton = (ImageButton) findViewById(R.id.pause);
	    if (mPauseButton != null) {
	    	mPauseButton.setOnClickListener(this);
	    }
	
	    mStopButton = (ImageButton) findViewById(R.id.stop);
	    if (mStopButton != null) {
	    	mStopButton.setOnClickListener(this);
	    }
		
	    mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
	    
	    // Row content changes do not resize the RecyclerView, which lets it skip full relayouts.
	    mRecyclerView.setHasFixedSize(true);
	    
	    mLayoutManager = new LinearLayoutManager(this);
	    
        mRecyclerView.setLayoutManager(mLayoutManager);
        
        if (mStationNameId == -1) {
        	mStationNameId = StationNames.getDefaultStationId(this);
        }
        
	    boolean trackInfoRequested = false;
	    
		Intent startingIntent = getIntent();
		boolean fromNotification = false;
		
		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			mShowingTrackInfo = trackInfoRequested;			
			mLastBadHtml = savedInstanceState.getString("LastBad7Html");
			mTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");			
			// A fetch that was pending at rotation counts as an info request, which changes the
			// playlist load age below.
			if (mTrackInfoItem != null) {
				trackInfoRequested = true;
			}			
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");			
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");			
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);			
			mStatusText = savedInstanceState.getString("StatusText");			
			if (mStatusText != null) {				
				setTrackTitle(mStatusText);
			}		
			mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");			
			mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}		
		
		if (startingIntent != null) {
			mAutoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
		}		
		
		// Example: a rotation brings savedInstanceState, so track 0 is not started again; a launch
		// from the notification does not start it either.
		mAutoPlayFirst = ((savedInstanceState == null) && !fromNotification);		
		
		// When the manager is idle, an expandable playlist is loaded from its saved file (age 0
		// while track info is involved, otherwise one day); a fixed one is built from the resource
		// arrays at once.
		if (! Radio100558_PlaylistManager.isLoadingOrExpanding(this)) {		
			mPlaylistIsExpandable = Playlist.isExpandable(this,
					R.array.Radio100558_track_types,
					R.array.Radio100558_track_files);			
			if (mPlaylistIsExpandable) {
				mNeedRefreshAction = true;
				loadPlaylist((! mShowingTrackInfo) && (! trackInfoRequested) ? 86400000L : 0L);		
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio100558/radio_playlist_10";
				expander = expander.withResources(this,
						R.array.Radio100558_track_files,
						R.array.Radio100558_track_titles,
						R.array.Radio100558_track_descriptions,
						R.array.Radio100558_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				mPlaylist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is still busy, as after a rotation, its broadcast will deliver the
			// playlist; expandability is worked out only when no saved state restored it.
			if (savedInstanceState == null) {
				mPlaylistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio100558_track_types,
						R.array.Radio100558_track_files);
				mNeedRefreshAction = mPlaylistIsExpandable;
			}			
			if (Radio100558_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.load(this, adContainer);
		
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);		
		final Display display = windowManager.getDefaultDisplay();		
		if (display != null) {
			mRotation = display.getRotation();
		}
		
		applyToolbarColors(-1);

	}

	/**
	 * Dialog 2 shows track info and clears mShowingTrackInfo when dismissed by OK or cancel;
	 * dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;		
		switch (id) {
		case 2:
			View trackInfo = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			mTrackInfoView = trackInfo;
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfo)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							mShowingTrackInfo = false;
							return;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							mShowingTrackInfo = false;
							return;
						}
					}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					TrackInfoTask getter = mTrackInfoTask;
					// The progress dialog is removed only when a task exists to cancel.
					if (getter != null) {
						getter.cancel(true);
						mTrackInfoTask = null;
						mTrackInfoItem = null;
						Radio100558.this.removeDialog(3);
					}
					return;
				}
			});
			break;
		default:
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share item is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS); the refresh item is
	 * kept only when needed, and a deferred refresh animation starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (mCanShare) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (mNeedRefreshAction) {
			mRefreshItem = menu.findItem(R.id.refresh);
			if (mStartProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// Ads are loaded again into the content ad container after the superclass's delayed load.
		super.onDelayedAdLoad();		
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.load(this, adContainer);
	}

	/**
	 * A running info task is cancelled and the blinker stopped before the service reference is
	 * dropped.
	 */
	@Override
	public void onDestroy() {
	    if (mTrackInfoTask != null) {
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mTrackInfoItem = null;
		if (mTimeBlinker != null) {
			mTimeBlinker.stop();
		}
		mAudioService = null;		
		super.onDestroy();
	}

	/**
	 * Share and refresh are handled here; the shuffle items leave handled false, so the superclass
	 * also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
	    boolean handled = false;	    
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (itemId) {
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
		{
			handled = true;
			
			String desc = "";
			// Service text equal to the no_track string counts as empty; a remote current item
			// appends its uri, and with no service track the local current item's text is used
			// instead.
			if ((mAudioService != null) && (mAudioService.hasTrack())) {
				String title = mAudioService.getNowPlayingText();				
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					desc = getString(R.string.listening_to, title);
				}

				AudioItem internetStation = mAudioService.getCurrentItem();
				if ((internetStation != null) && (internetStation.isRemote())) { 
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += internetStation.uri;
				}
			} else {
				if ((mPlaylist != null) && (mPlaylist.getCurrentIndex() != -1)) {
					AudioItem currentItem = mPlaylist.getCurrentItem();						
					desc = buildListeningText(currentItem);
				}
			}			
			// With nothing to share, the text falls back to the station name.
			if (desc.length() == 0) {
				desc = getString(R.string.listening_to, StationNames.getName(Radio100558.this, mStationNameId));
			}
			
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, desc);			
			startActivity(shareIntent);
		}
			break;
		case R.id.refresh:
			
			handled = true;
			// The scroll position is saved before expanding, since refreshPlaylistView restores it
			// when the new list arrives.
			saveScrollPosition();
			expandPlaylist();
			String eventName = Radio100558.getEventName();
			String activityTitle = getActivityTitleForAnalytics();
			
			break;
		case R.id.stop:
			
			handled = true;
			if (mAudioService != null) {
				startService(new Intent(mAudioService.getStopAction(), null,
						Radio100558.this, mAudioService.getClass()));
			}
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_off:
			if (mPlaylist != null) {
				handled = true;
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (mPlaylist != null) {
				handled = true;
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (mPlaylist != null) {
				handled = true;
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			break;
		}		
		
		return (handled ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * Saves the visible row and playback state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		mRetainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the stored texts, each section visible only when its text is
	 * non-empty; dialog 3 starts the fetch that later replaces it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;
		boolean hasDescription;
		boolean hasShoutcast;
		
		switch (id) {
		case 2:
			if (mShowingTrackInfo && (mTrackInfoView != null)) {
				TextView titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title = mTrackInfoTitle;
					// An empty title shows the track_has_no_title string.
					if ((title == null) || (title.length() == 0)) {
						title = getString(R.string.track_has_no_title);
					}					
					titleView.setText(title);
				}
				
				View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
				View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);				

				hasArtist = ((mTrackInfoArtist != null) && (mTrackInfoArtist.length() > 0));				
				if (hasArtist) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}					
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}					
					if (artistView != null) {
						artistView.setText(mTrackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}					
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
				View albumLine = mTrackInfoView.findViewById(R.id.album_line);
				
				TextView albumView = (TextView) mTrackInfoView.findViewById(R.id.album_text);				

				hasAlbum = ((mTrackInfoAlbum != null) && (mTrackInfoAlbum.length() > 0));				
				if (hasAlbum) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}					
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(mTrackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}				
				
				View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
				View yearLine = mTrackInfoView.findViewById(R.id.year_line);
				
				TextView yearView = (TextView) mTrackInfoView.findViewById(R.id.year_text);				
				
				hasYear = ((mTrackInfoYear != null) && (mTrackInfoYear.length() > 0));				
				if (hasYear) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					
					if (yearView != null) {
						yearView.setText(mTrackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}					
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}				
				
				View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
				
				TextView shoutcastView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
				
				hasShoutcast = ((mTrackInfoShoutcast != null) && (mTrackInfoShoutcast.length() > 0));				
				if (hasShoutcast) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}					
					if (shoutcastView != null) {
						shoutcastView.setText(mTrackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}				
				
				View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
				
				TextView descriptionView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
				
				hasDescription = ((mTrackInfoDescription != null) && (mTrackInfoDescription.length() > 0));
				if (hasDescription) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}					
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(mTrackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);						
						if (sv != null) {
							// The scroll is applied in a post so the description text has been
							// laid out first.
							sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, mTrackInfoScrollY);
									return;
								}
							});
						}
					}
				} else {					
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Without a pending item, for example after a rotation with no fetch left, the
			// progress dialog is removed via a post.
			final AudioItem remoteItem = mTrackInfoItem;
			if (remoteItem != null) {
				if (remoteItem.type.isLiveStream()) {					
					// A stream that failed before skips the network fetch and shows only the
					// item's own title and description.
					boolean mustLoadMetadata = isNewBadHtml(remoteItem.uri);					
					if (mustLoadMetadata) {
						mTrackInfoItem = remoteItem;
						StreamInfoTask streamGetter = new StreamInfoTask(new StreamInfoTask.Listener() {						
							@Override
							public final void onResult(TrackResult result) {
								showTrackInfo(remoteItem, result);
							}

							@Override
							public final void onError(String html, int resultCode) {
								// An unreachable or unreadable 7.html is not fetched again.
								if (resultCode == -3 || resultCode == -1) {
									mLastBadHtml = html;
								}
								Toast.makeText(Radio100558.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
						mTrackInfoTask = streamGetter;
						String uri = remoteItem.uri;
						streamGetter.execute(new String[] {
							uri
						});
					} else {
						showTrackInfo(remoteItem, TrackResult.empty());
					}
				} else {
					mTrackInfoItem = remoteItem;
					// Tag results replace the artist, album and year texts and clear the stream
					// statistics, then the progress dialog makes way for dialog 2.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo tags) {
							// An unreadable file has no tags.
							TrackInfo info = tags != null ? tags : new TrackInfo();
							mTrackInfoTask = null;
							mTrackInfoItem = null;
							removeDialog(3);
							mTrackInfoTitle = remoteItem.title;
							mTrackInfoArtist = info.artist;
							mTrackInfoAlbum = info.album;
							mTrackInfoYear = info.year;
							mTrackInfoShoutcast = "";
							mTrackInfoDescription = remoteItem.description;
							mTrackInfoScrollY = 0;
							mShowingTrackInfo = true;
							showDialog(2);
						}
					};
					if (remoteItem.isAsset()) {						
						AssetInfoTask assetGetter = new AssetInfoTask(listener);						
						mTrackInfoTask = assetGetter;
						try {
							// The playlist folder is prefixed when set: folder "music" with uri
							// "a.mp3" opens asset "music/a.mp3"; otherwise the uri is the asset
							// path.
							String type = (mPlaylist != null) ? mPlaylist.folder : null;
							String theUri = remoteItem.uri;
							String pathName = theUri;
							if ((type != null) && (! "".equals(type))) {
								pathName = type + "/" + theUri;
							}							
							AssetFileDescriptor afd = getAssets().openFd(pathName);
							assetGetter.execute(new AssetFileDescriptor[] {
									afd
							});
						} catch (IOException e) {
							// If the asset cannot be opened, the info dialog still appears with
							// only the item's title and description, since fillTrackInfo treats a
							// null result like TrackResult.empty().
							e.printStackTrace();
							mTrackInfoTask = null;
							mTrackInfoItem = null;
							if (mHandler != null) {
								mHandler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(remoteItem, null);
									}
								});
							}
						}
					} else {						
						RemoteInfoTask remoteGetter = new RemoteInfoTask(listener);
						mTrackInfoTask = remoteGetter;
						String uri = remoteItem.uri;
						remoteGetter.execute(new String[] {
							uri
						});
					}
				}
			} else {	
				if (mHandler != null) {
					mHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}		
		
		return;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types stored earlier; on a grant the pending row is set,
	 * and the pending fields are reset after every result, any code included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:	
            	if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {            	
            		setRingtoneFromItem(mPendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
            	}
                break;

            case 2:	
            	if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {            	
            		setRingtoneFromItem(mPendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
            	}
                break;
                
            case 3:	
            	if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {            	
            		setRingtoneFromItem(mPendingRingtoneItem, RingtoneManager.TYPE_ALARM);
            	}
                break;

            default:	
            	super.onRequestPermissionsResult(requestCode, permissions,
            			grantResults);
            	break;
        }	
		mPendingRingtoneRequest = -1;
		mPendingRingtoneItem = -1;
		return;
	}

	/**
	 * For an expandable playlist the manager's status decides the resync: EXPANDED expands again,
	 * SAVED loads the saved file.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (mPlaylistIsExpandable) {	
			AdHelper.onRestart();			
			PlaylistStatus playlistStatus = Radio100558_PlaylistManager.getStatus(this);			
			if (playlistStatus == PlaylistStatus.EXPANDED) {	
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {	
				loadPlaylist(86400000L);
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
		mRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll is read from the live view only while dialog 2 is showing; otherwise no
	 * scroll is stored and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", mTrackInfoItem);
		}		
		outState.putString("LastBad7Html", mLastBadHtml);
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);		
		if (mShowingTrackInfo && (mTrackInfoView != null)) {
			View sv = mTrackInfoView.findViewById(R.id.scrollview);			
			if (sv != null) {
				mTrackInfoScrollY = sv.getScrollY();				
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);				
			}
		}
		
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);	
		outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);		
		outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
		outState.putString("StatusText", mStatusText);
	}

	/**
	 * Binds the audio service once with a START intent, registers the three local receivers if
	 * they are not registered yet, then syncs the UI.
	 */
	@Override
	public void onStart() {
		super.onStart();
		mPlayerType = PodcastPreferences.getPlayerType(this);
		if (!mAudioServiceBound && !mAudioServiceBinding) {
			mAudioServiceBinding = true;
			Intent intent = new Intent(
					"com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
			// Flag 1 is BIND_AUTO_CREATE, so binding creates the service if needed; the connection
			// callback finishes the setup.
			bindService(intent, mAudioServiceConnection, 1);
		}
		if (mAudioServiceReceiver == null) {	
			IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null) {
				mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
			}
		}
		if (mSetRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null) {
				mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
			}
		}
		if (mPlaylistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.Radio100558.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaiowa.Radio100558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaiowa.Radio100558.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaiowa.Radio100558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaiowa.Radio100558.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) {
				mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
			}
		}
		syncPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache sync, unbinds, unregisters the receivers and stops the progress loop.
	 */
	@Override
	public void onStop() {
		super.onStop();		
		if (mPlaylistIsExpandable && !Radio100558_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}	
		CacheSyncTask syncTask = mCacheSyncTask;
		if (syncTask != null) {
			syncTask.cancel(true);
			mCacheSyncTask = null;
		}
		if (mAudioServiceBound || mAudioServiceBinding) {
			unbindService(mAudioServiceConnection);
			mAudioServiceBound = false;
			mAudioServiceBinding = false;
		}
		if (mAudioServiceReceiver != null) {
			mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		if (mSetRingtoneReceiver != null) {
			mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}		
		if (mPlaylistManagerReceiver != null) {
			mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}		
		// The progress loop restarts from syncPlaybackUi when the service reconnects.
		if (mTimeText != null) {
			mTimeText.removeCallbacks(mProgressUpdater);
		}
		// Dropping the cached views makes them looked up again, and a null title view lets the
		// next syncPlaybackUi reload the title.
		mTrackTitleText = null;
		mSeekBar = null;		
		stopRefreshAnimation();
	}

	/**
	 * A vibrant color of -1 leaves the controls background unchanged; the text color goes to
	 * applyToolbarColors, where -1 means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {		
		if (vibrantColor != -1) {
			mControlsBackgroundColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);			
			if (musicControls != null) {
				musicControls.setBackgroundColor(mControlsBackgroundColor);
			}
		}		
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
	
	/**
	 * Installs playlists delivered by the manager service, falls back to expanding when no saved
	 * copy loads, and ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {	
			String action = intent.getAction();	
			
			if ("com.ixlevan.usaiowa.Radio100558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {									
					// needPlay is computed before mPlaylist is replaced, so it compares the
					// service with the previous playlist; a service with no playlist or the same
					// one gets the new list.
					boolean needPlay = ((mAudioService != null) &&
								((mAudioService.getPlaylist() == null) ||
										mAudioService.getPlaylist().isSamePlaylist(mPlaylist)));					
					// A loaded playlist carries its own modes, so the saved repeat mode and
					// current shuffle mode are reapplied before anything else sees it.
					Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAudioPreferences());					
					Playlist.ShuffleMode shuffleMode = getPlaylistMode();					
					Playlist loadedPlaylist = Radio100558_PlaylistManager.getCurrentPlaylist();					
					if (loadedPlaylist != null) {
						mPlaylist = loadedPlaylist;
						mPlaylist.repeatMode = repeatMode;
						mPlaylist.shuffleMode = shuffleMode;
						syncServicePlaylist(mPlaylist);
						refreshPlaylistView();
						// The freshly loaded playlist is saved again before the service and UI are
						// updated.
						savePlaylist();
						if (needPlay) {
							mAudioService.setPlaylist(mPlaylist);
							mAudioService.playerType = 3;
						}
						syncPlaybackUi();
						if ((mAudioService != null) && (isServicePlaylistCurrent())) {
							if (mAudioService.getState() == AudioService.PlaybackState.Paused) {
								if (mTimeBlinker != null) {
									mTimeBlinker.start();
								}
							}
						}
					}
			} else if ("com.ixlevan.usaiowa.Radio100558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be loaded, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.ixlevan.usaiowa.Radio100558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needPlay = ((mAudioService != null) &&	
							((mAudioService.getPlaylist() == null) ||										
								mAudioService.getPlaylist().isSamePlaylist(mPlaylist)));				
				Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAudioPreferences());				
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();				
				Playlist loadedPlaylist = Radio100558_PlaylistManager.getCurrentPlaylist();				
				if (loadedPlaylist != null) {
					mPlaylist = loadedPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);
					refreshPlaylistView();
					if (needPlay) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.ixlevan.usaiowa.Radio100558.PlaylistManager.broadcast.ERROR".equals(action)) {	
				String status = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");			
				if (status != null) {					
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// needs action here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);					
					switch (playlistStatus) {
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
	 * Mirrors service state in the controls and title, but ignores every broadcast while the
	 * service holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {	
			String action = intent.getAction();
			RecyclerView.Adapter adapter;			
			String title;			
			
			if (! Radio100558.this.isServicePlaylistCurrent()) {
				return;
			}
			if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {	
				String state = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);	
				// The state extra must name a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the pause button, stops the blink and resets time and seek bar
				// to zero.
				case Preparing:	
					if (mAudioService != null) {
						setTrackTitle(mAudioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if ((mTimeBlinker != null) && (mTimeText != null)) {
						mTimeBlinker.stop();
						mTimeText.setVisibility(View.VISIBLE);
					}
					if (mSeekBar != null) {
						mSeekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Paused shows the play button and starts the time blink.
				case Paused:		
					updatePlayPauseButtons(false);
					if (mTimeBlinker != null) {
						mTimeBlinker.start();
					}
					break;
				case Playing:	
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					if ((mTimeBlinker != null) && (mTimeText != null)) {
						mTimeBlinker.stop();
						mTimeText.setVisibility(View.VISIBLE);
					}
					break;
				// Stopped resets time and seek bar, shows play and clears the title unless it
				// already reads no_track.
				case Stopped:	
					if (mSeekBar == null) {
						mSeekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (mSeekBar != null) {
						mSeekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if ((mTimeBlinker != null) && (mTimeText != null)) {
						mTimeBlinker.stop();
						mTimeText.setVisibility(View.VISIBLE);
					}
					if ((mStatusText != null) && (! mStatusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after any state change so their state indicators follow the
				// service.
				adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
				if (mSeekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				title = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");				
				// Empty text becomes no_track; while the service is stopped, any other text is
				// replaced by an empty title unless the current title already reads no_track.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else if ((Radio100558.this.mAudioService != null) && (Radio100558.this.mAudioService.getState() == AudioService.PlaybackState.Stopped)) {					
					if ((mStatusText != null) && (! mStatusText.equals(getString(R.string.no_track)))) {
						title = "";
					}
				}				
				setTrackTitle(title);
			} else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
				title = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
				if (title != null) {
					Radio100558.this.setTrackTitle(title);
				}
			}
		}
	}
	
	/* 
	 * Unused broadcast receiver.
	 */
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Brings the cache state of the playlist items in line with the cached files and the playback state.
	 */
	
	final class CacheSyncTask extends AsyncTask {	
		/**
		 * Must be set before execute, since doInBackground reads the activity's playlist and
		 * services through it from a background thread.
		 */
		Radio100558 owner;
		@Override
		protected final Object doInBackground(Object[] params) {			
			Playlist playlist = owner.mPlaylist;
			boolean result = false;
			if ((playlist != null) && (owner.mCacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.mAudioService != null) {					
					// When the service holds another playlist, AudioItem.empty() stands in for the
					// playing item, so no row counts as playing.
					boolean serviceIsPlaying = owner.mPlaylist.isSamePlaylist(owner.mAudioService.getPlaylist());
					AudioItem nowPlayingItem;
					if (serviceIsPlaying) {
						nowPlayingItem = owner.mAudioService.getCurrentItem();
					} else {					
						nowPlayingItem = AudioItem.empty();
					}					
					int count = owner.mPlaylist.size();
					for (int index = 0; index < count; index++) {
						// Cancellation is checked before every row, so onStop stops the loop at
						// the next row.
						if (isCancelled()) {	
							break;
						}
						AudioItem item = owner.mPlaylist.getItem(index);
						if (item != null) {
							String itemUri = item.uri;
							boolean isPlayingItem = item.isSameAs(nowPlayingItem);							
							if (owner.mCacheService.hasCacheEntry(itemUri)) {
								CacheItem cacheItem = owner.mCacheService.getCacheItem(itemUri);
								if (cacheItem.cached) {
									// A row marked cached loses the flag when caching is off or
									// its file is missing.
									if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {	
										owner.mCacheService.setCacheFlag(itemUri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {										
									if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {	
										owner.mCacheService.setCacheFlag(itemUri, true);
									} else {	
										owner.mCacheService.setCacheStatus(itemUri, CacheItem.CacheState.NONE);
									}
									result = true;
								}								
								CacheItem.CacheState cacheStatus = cacheItem.state;								
								// With auto download on, queued remote non-live rows are
								// downloaded; a row still marked PLAYING or STREAMING that is not
								// the service's current track becomes STOPPED.
								if (autoDownload && (cacheStatus == CacheItem.CacheState.QUEUED)) {	
									if (item.isRemote() && !item.type.isLiveStream()) {
										owner.mCacheService.downloadDefault(item.uri);
									}
								} else if (((cacheStatus == CacheItem.CacheState.PLAYING) ||
										(cacheStatus == CacheItem.CacheState.STREAMING))
										&& ((! serviceIsPlaying) || (! isPlayingItem))) {	
									owner.mCacheService.setCacheStatus(itemUri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current row's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (serviceIsPlaying && isPlayingItem) {
								if (owner.mAudioService.isPlaying()) {						
									if (owner.mAudioService.isStreaming()) {
										owner.mCacheService.setCacheStatus(itemUri,
												CacheItem.CacheState.STREAMING);
									} else {
										owner.mCacheService.setCacheStatus(itemUri,
												CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (owner.mAudioService.isPaused()) {							
									owner.mCacheService.setCacheStatus(itemUri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {			
					int count = owner.mPlaylist.size();
					for (int index = 0; index < count; index++) {
						if (isCancelled()) {	
							break;
						}
						AudioItem item = owner.mPlaylist.getItem(index);
						if (item != null) {
							String itemUri = item.uri;							
							if (owner.mCacheService.hasCacheEntry(itemUri)) {
								CacheItem cacheItem = owner.mCacheService.getCacheItem(itemUri);								
								if (cacheItem.cached) {
									if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									owner.mCacheService.setCacheFlag(itemUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {	
										owner.mCacheService.setCacheFlag(itemUri, true);
									} else {	
										owner.mCacheService.setCacheStatus(itemUri, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (owner.mPlaylist != null) {
				AudioCacheService service = owner.mCacheService;
			}
			return Boolean.valueOf(result);
		}
		@Override
		protected final void onCancelled() {
			return;
		}
		@Override
		protected final void onPostExecute(Object result) {			
			boolean didChange = ((Boolean) result).booleanValue();			
			if ((! isCancelled()) && (didChange) && (owner.mRecyclerView != null)) {
				RecyclerView.Adapter adapter = owner.mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
