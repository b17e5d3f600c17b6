/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the job by the intent action, and reports each outcome to local broadcast receivers. A
 * playlist that is loaded or expanded goes into a static shared slot, and expand and save take
 * their input from that slot, so a load or a setSharedPlaylist call has to come first. Each step
 * records its status both in a volatile field and in private SharedPreferences, where readStatus
 * and the isX helpers can read it from any context. Cancel requests are handled in onStartCommand
 * on the main thread, which flags the loader, the expander and mCancelled so the worker can stop
 * early.
 */
package com.ixlevan.usaiowa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is a simple IntentService to manage playlists. The intent action determines how to proceed.
 */
public class Radio100556_PlaylistManager extends IntentService {

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Radio100556_PlaylistManager() {
		super("Radio100556_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The broadcaster has to exist before any intent is handled, because every result and
		// error path sends through it.
		mBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while the status is SAVING, because savePlaylist reuses mLoader for
	 * writing. The expander is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		// if we're not saving a playlist
		if (mStatus != PlaylistStatus.SAVING) {
			// check if we can cancel the loader
			if (mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// check if we can cancel the expander
		if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
			mExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * A cancel is acted on here because onHandleIntent would only see it after the current job
	 * ends. The cancel intent is still passed to super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				
				// if we're loading a playlist, cancel it
				if (mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// if we're expanding a playlist, cancel it
				if (mExpander != null) {
					mExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing, the maximum age is one day. createLoadIntent passes 0,
			// which loadPlaylist treats as any age.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day

			// A missing filename gives an error broadcast without a filename extra, while an empty
			// one includes it.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// loadPlaylist returns null on cancel and leaves the status as LOADING, so the status
			// is overwritten here. Listeners then get an error with CANCELLED_LOADING instead of a
			// not-loaded broadcast.
			if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {	// loaded a fresh playlist
				if (playlist != null) {
					final Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is placed in the shared slot before the broadcast goes out, so
					// receivers can fetch it with getSharedPlaylist.
					sharedPlaylist = playlist;
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					mBroadcaster.sendBroadcast(playlistLoadedIntent);
				}
			} else {
				final Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status comes from loadPlaylist and is STALE, NOT_FOUND or ERROR_LOADING. For
				// example, a file saved 90,000,000 ms ago with the default maximum of 86,400,000
				// ms reports STALE.
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				mBroadcaster.sendBroadcast(playlistNotLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding works on the shared slot, not on data in the intent. If nothing was loaded
			// or set, it ends at once with ERROR_EXPANDING and an error that has neither extra.
			Playlist inputPlaylist = getSharedPlaylist();

			if (inputPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String stationId = inputPlaylist.id;
			Playlist playlist = null;

			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test when the flag is set. savePlaylist then rejects it
			// and reports ERROR_SAVING.
			final boolean savePlaylistAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

			if (mCancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylist.id);
				return;
			} else {
				if (inputPlaylist != null) {
					final Resources resources = getResources();

					if (resources != null) {
						// The expander copies the path, prefix, suffix and default track type from
						// the input playlist, then builds a new playlist from the four resource
						// string arrays.
						mExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);

						if (mExpander != null) {
							String[] filenames = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);

							mExpander.basePath = inputPlaylist.basePath;
							mExpander.filePrefix = inputPlaylist.filePrefix;
							mExpander.fileSuffix = inputPlaylist.fileSuffix;
							mExpander.defaultTrackType = inputPlaylist.defaultTrackType;
							playlist = mExpander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// Cancellation is checked only after expand returns, because onStartCommand can cancel
			// the expander while it runs.
			if (mExpander != null && mExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, stationId);
				return;
			}

			if (playlist != null) {
				// The AudioService, the shared slot and the broadcast all get the expanded
				// playlist.
				setStatus(PlaylistStatus.EXPANDED);
				
				// notify the AudioService
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					final Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sharedPlaylist = playlist;
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					mBroadcaster.sendBroadcast(playlistExpandedIntent);
				}

				// Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING
				// and then SAVED or ERROR_SAVING.
				if (savePlaylistAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, stationId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// If the shared slot is empty or the filename is missing, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = getSharedPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// This is handled by onStartCommand()
		}
	}

	/**
	 * Loads the playlist from the specified filename using the specified maximum age, in milliseconds.
	 * 
	 * If a playlist file exists and is less than or equal to the specified maximum age, that playlist is loaded. Otherwise,
	 * null is returned. A maximum age of zero or less accepts a playlist of any age.
	 * 
	 * @param filename The playlist filename.
	 * @param maxAgeMillis The maximum acceptable age, in milliseconds.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		if ((mLoader = new Playlist.PlaylistLoader()) != null) {
			try {
				// The time is taken before reading the file, so the time spent loading does not
				// count toward the age.
				long nowMillis = System.currentTimeMillis();
				mLoader.load(this, filename);

				// A cancelled or failed load returns null. A failure sets ERROR_LOADING; a cancel
				// leaves the status unchanged.
				if (mLoader.isCancelled() || mLoader.hasFailed()) {	// check if the loader has been cancelled or failed
					// Only a failure sets ERROR_LOADING. A cancelled load keeps LOADING, and
					// onHandleIntent then replaces it with CANCELLED_LOADING.
					if (!mLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;	// null
				}

				long ageMillis = nowMillis - mLoader.timestamp;

				// A timestamp in the future gives a negative age, which also counts as stale when
				// a limit is set. With maxAgeMillis at 0 or below, this check is skipped.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;	// null
				}

				playlist = mLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// loaded a fresh playlist, so send it to the AudioService
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;	// null
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;	// null
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// load the playlist into the new loader
			mLoader = new Playlist.PlaylistLoader(playlist);

			// check if we can proceed with saving
			if (mLoader == null) {
				return;
			}

			try {
				mLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// All failures end here: a null playlist, a null or empty filename, or an IOException.
		// Each sends an error broadcast that includes the filename when it is not null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		mBroadcaster.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * Every status change is persisted, so the static helpers see the same value as mStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		saveStatus(PREFS_PLAYLIST_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaiowa.Radio100556.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String stationId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, mStatus.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (stationId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, stationId);
		}

		mBroadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile boolean mCancelled;
	private volatile Playlist.PlaylistExpander mExpander;
	private LocalBroadcastManager mBroadcaster;

	/**
	 * The slot is static, so a playlist set here outlives the service instance and is shared by
	 * every request.
	 */
	private static Playlist sharedPlaylist;

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	/**
	 * An absent key gives UNKNOWN. A stored name is turned back into the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = DEFAULT_STATUS;
		SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usaiowa.Radio100556.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Builds an explicit intent that targets this service with the load action and a filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Radio100556_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// accept a saved playlist of any age
		return serviceIntent;
	}

	/**
	 * The isX helpers read the persisted status, so they report the last value written even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static final String ACTION_PREFIX = "com.ixlevan.usaiowa.Radio100556.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions and broadcasts. Senders and receivers must use
	 * these constants rather than rebuilding the strings.
	 */
	private static final String EXTRA_PREFIX = "com.ixlevan.usaiowa.PlaylistManager.";
	private static final String PREFS_PLAYLIST_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
}
