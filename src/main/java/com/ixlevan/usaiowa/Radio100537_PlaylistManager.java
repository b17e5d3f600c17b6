/*
 * Loads, expands and saves a playlist on a worker thread, one queued request at a time, and
 * reports each outcome through local broadcasts. Progress is kept in the status field and also
 * stored under the key "STATUS" in private shared preferences, so the static helpers can read it
 * from any ContextWrapper. A load sets the static current playlist. A later expand request takes
 * that playlist as its input and replaces it with the expanded result, and a save writes whatever
 * playlist is current. Cancel requests are handled in onStartCommand on the main thread, where
 * they mark the running loader or expander.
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

// Asynchronous
// Broadcasts the result of loading, expanding or saving a playlist, including any problem that occurred
public class Radio100537_PlaylistManager extends IntentService
{
	/**
	 * Shared by all requests and by callers of getCurrentPlaylist and setCurrentPlaylist. Expand
	 * reports ERROR_EXPANDING and save reports ERROR_SAVING while this is null, so a load or
	 * setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader; // reads and writes playlist files
	private volatile Playlist.PlaylistExpander expander; // only used during expanding (multiple items)

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request; it is checked after a load finishes and before an expand
	 * starts.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcaster;

	/**
	 * Returns UNKNOWN when no status has been stored. The stored text must be the name of a
	 * PlaylistStatus constant, since valueOf throws IllegalArgumentException for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Reads the stored status, not the field, so it works without a service instance; for example,
	 * once a LOAD request has started, the stored LOADING makes this true.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * PREFS_NAME is a compile-time constant, so this yields
	 * "com.ixlevan.usaiowa.Radio100537.PlaylistManager." even while static fields are still being set
	 * up.
	 */
	public static String getActionPrefix() { return PREFS_NAME + "."; }

	private static final String PREFS_NAME = "com.ixlevan.usaiowa.Radio100537.PlaylistManager";

	private static final String ACTION_PREFIX = getActionPrefix();

	/**
	 * For example, "com.ixlevan.usaiowa.Radio100537.PlaylistManager.action.LOAD".
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.ixlevan.usaiowa.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * EXTRA_STATUS carries a PlaylistStatus name in NOT_LOADED and ERROR broadcasts;
	 * EXTRA_PLAYLIST_ID carries the playlist id in LOADED, EXPANDED and some ERROR broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * For example, BROADCAST_ERROR is
	 * "com.ixlevan.usaiowa.Radio100537.PlaylistManager.broadcast.ERROR".
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


	public Radio100537_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio100537_PlaylistManager");
	}


	/**
	 * commit() writes synchronously, so the new status is stored before the request goes on and a
	 * readStatus call made right after sees it.
	 */
	private void saveStatus(String tag, PlaylistStatus status)
	{
		final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(tag, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the in-memory field and the stored copy in step: the field feeds EXTRA_STATUS in
	 * broadcasts, and the stored copy serves the static readers.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100537_PlaylistManager.class);
		intent.putExtra(Radio100537_PlaylistManager.EXTRA_FILENAME, filename);
		// In loadPlaylist the age check runs only when maxAgeMillis > 0, so with 0 a file of any
		// age loads.
		intent.putExtra(Radio100537_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);	// prevents a "stale" error.

		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set here, before any onHandleIntent call sends a broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends the current status name, so callers call setStatus first to tell receivers which
		// failure or cancel happened; a null filename or id is left out of the intent.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	// Returns null if the file is stale, missing or unreadable, or if loading was cancelled or failed.
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Kept in the field so a cancel on the main thread can mark this loader while load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() so the file's age is measured from the moment loading
				// started.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A failure sets ERROR_LOADING; on cancel the status is left unchanged here, so it
				// still holds the value the caller set.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}

				// With the default max age of 86400000 ms, a file stamped 90000000 ms before now
				// is stale, a timestamp in the future gives a negative age and is stale too, and a
				// max age of 0 or less skips the check.
				long dateProperty = now - loader.timestamp;
				if (maxAgeMillis > 0 && (dateProperty < 0 || dateProperty > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService receives the playlist before the caller sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

				return null;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
 		// A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the
 		// status never becomes SAVING.
 		if (playlist == null || filename == null || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This loader wraps the given playlist for writing and replaces any loader left from an
		// earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				// The status is stored as SAVED before the broadcast, so receivers that read the
				// stored status see the result.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// ADD DATA TO THE INTENT
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// Always runs on a worker thread. All requests (Intents) are queued and one is processed at a time.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !filename.equals("")) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis); // null if cancelled
					// Any of three cancel signals turns the result into CANCELLED_LOADING with an
					// error broadcast, even when a playlist was loaded: the service flag, the
					// loader, or an expander left from an earlier expand request.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) { // no error
								Intent intent1 = new Intent();
								intent1.setAction(BROADCAST_PLAYLIST_LOADED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);

								// The loaded playlist becomes the input for later expand and save
								// requests.
								currentPlaylist = playlist;
								// ADD DATA TO THE INTENT
								intent1.putExtra(EXTRA_FILENAME, filename);
								intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(intent1);
							}
						}
						else {
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);

							// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							intent1.putExtra(EXTRA_STATUS, this.status.name());
							intent1.putExtra(EXTRA_FILENAME, filename);

							broadcaster.sendBroadcast(intent1);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A missing or empty filename is reported as ERROR_LOADING without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once, so the rest of the request works on the same playlist even if
				// currentPlaylist changes.
				Playlist expandableLoadedPlaylist = currentPlaylist;
				if (expandableLoadedPlaylist != null) {
					boolean saveAfterExpanding;
					String playlistId = expandableLoadedPlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty filename turns saving off. With a null filename and the save
					// flag set, savePlaylist reports ERROR_SAVING after the expanded broadcast.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					else {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandableLoadedPlaylist.id);
						return;
					}
					else if (expandableLoadedPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander is built from the loaded playlist's id and folder and
							// copies its path parts and default track type.
							expander = new Playlist.PlaylistExpander(expandableLoadedPlaylist.id, expandableLoadedPlaylist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.basePath = expandableLoadedPlaylist.basePath;
								expander.filePrefix = expandableLoadedPlaylist.filePrefix;
								expander.fileSuffix = expandableLoadedPlaylist.fileSuffix;
								expander.defaultTrackType = expandableLoadedPlaylist.defaultTrackType;

								// A null result from build() is reported below as ERROR_EXPANDING.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a cancel during expansion wins over a finished
					// playlist; playlistId was saved earlier for this report.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before the broadcast and
						// before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) { // no error
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);

							// ADD DATA TO THE INTENT
							currentPlaylist = expandedPlaylist;
							intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(intent1);
						}

						// The save runs within this same request, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// There is no current playlist, so neither a filename nor an id goes with the
					// error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current, so a load, expand or setCurrentPlaylist call
				// must come first.
				setStatus(PlaylistStatus.SAVING);
				Playlist modifiedPlaylist = currentPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(modifiedPlaylist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	// Runs on the main thread, so a cancel request reaches a load or expand that is still in progress.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();

			// IntentService runs one queued intent at a time, so a cancel handled in
			// onHandleIntent would only run after the work it should stop; here it marks the
			// loader and expander at once.
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		// The cancel intent still goes to super and is queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish when the service is destroyed; a pending or running
		// load is marked cancelled, as is a running or pending expander.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
