/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. The current status lives both in a
 * volatile field and in private shared preferences, so other components can query it through the
 * static status helpers without a running service. A loaded playlist becomes the process-wide
 * current playlist. An expand request reads that playlist's metadata, builds a full playlist from
 * four resource string arrays, replaces the current playlist and can save it afterwards. Cancel
 * intents are handled in onStartCommand on the main thread, so they can flag loader or expander
 * work that is still running.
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

public class Radio100557_PlaylistManager extends IntentService {

	//--------------
	// things that never change
	//--------------
	public static String getActionPrefix()
	{
		return "com.ixlevan.usaiowa.Radio100557.PlaylistManager.";
	}

	protected final static String ACTION_LOAD =
	"com.ixlevan.usaiowa.Radio100557.PlaylistManager.action.LOAD";
	protected final static String ACTION_SAVE =
	"com.ixlevan.usaiowa.Radio100557.PlaylistManager.action.SAVE";
	protected final static String ACTION_EXPAND =
	"com.ixlevan.usaiowa.Radio100557.PlaylistManager.action.EXPAND";
	protected final static String ACTION_CANCEL =
	"com.ixlevan.usaiowa.Radio100557.PlaylistManager.action.CANCEL";

	/**
	 * These go out through LocalBroadcastManager, so only receivers registered in this process get
	 * them.
	 */
	protected final static String BROADCAST_PLAYLIST_NOT_LOADED =
	"com.ixlevan.usaiowa.Radio100557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected final static String BROADCAST_PLAYLIST_LOADED =
	"com.ixlevan.usaiowa.Radio100557.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected final static String BROADCAST_PLAYLIST_SAVED =
	"com.ixlevan.usaiowa.Radio100557.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected final static String BROADCAST_PLAYLIST_EXPANDED =
	"com.ixlevan.usaiowa.Radio100557.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected final static String BROADCAST_ERROR =
	"com.ixlevan.usaiowa.Radio100557.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys start with "com.ixlevan.usaiowa.PlaylistManager." without Radio100557, so always
	 * refer to them through these constants.
	 */
	protected final static String EXTRA_FILENAME =
	"com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME";
	protected final static String EXTRA_PLAYLIST_ID =
	"com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID";
	protected final static String EXTRA_MAX_AGE_MILLISECS =
	"com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected final static String EXTRA_FILES_RES_ID =
	"com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID";
	protected final static String EXTRA_TITLES_RES_ID =
	"com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID";
	protected final static String EXTRA_DESCRIPTIONS_RES_ID =
	"com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected final static String EXTRA_TRACK_TYPES_RES_ID =
	"com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected final static String EXTRA_SAVE_AFTER_EXPANDING =
	"com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected final static String EXTRA_STATUS =
	"com.ixlevan.usaiowa.PlaylistManager.extra.STATUS";

	/**
	 * Status is stored in its own preferences file under the single key STATUS, as a
	 * PlaylistStatus enum name.
	 */
	static final private String STATUS_PREFS_NAME =
	"com.ixlevan.usaiowa.Radio100557.PlaylistManager";
	static final private String STATUS_PREFERENCE =
	"STATUS";

	//--------------
	// things that change
	//--------------
	// a reference to the currently loaded playlist (where the metadata always resides)
	private static Playlist currentPlaylist;

	/**
	 * Set by a cancel intent and never reset, so every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These hold the latest loader and expander so that onStartCommand and onDestroy can mark them
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	public Radio100557_PlaylistManager()
	{
		super("Radio100557_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist; an intent without this extra gets a one-day default instead.
	 */
	static Intent createLoadIntent(final Context context, final String fileName)
	{
		final Intent intent =
				new Intent(Radio100557_PlaylistManager.ACTION_LOAD,
						   null,
						   context,
						   Radio100557_PlaylistManager.class);
		intent.putExtra(Radio100557_PlaylistManager.EXTRA_FILENAME,
					fileName);
		intent.putExtra(Radio100557_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. Status
	 * records which, except for a cancelled load, where it stays as the caller set it.
	 */
	private Playlist loadPlaylist(final String playlistFileName,
								  final long maxAgeMilliSecs) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (null != fileHandler) {
			try {
				final long checkTime = System.currentTimeMillis();
				fileHandler.load(this, playlistFileName);
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					// checkTime is read before the load starts. For example, an age of 3,600,000
					// ms against a max of 86,400,000 counts as fresh. A timestamp in the future
					// gives a negative age, which counts as stale unless the max is zero or less.
					final long ageMillis = checkTime - fileHandler.timestamp;
					if (maxAgeMilliSecs <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMilliSecs)) {
						playlist = fileHandler.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileHandler.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}    		
		return playlist;
	}

	/**
	 * Reads the stored status, so it reflects the last setStatus call from any instance, and gives
	 * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored name
	 * matches no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences statusPrefs =
				context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != statusPrefs && statusPrefs.contains(STATUS_PREFERENCE)) {
			status = PlaylistStatus.valueOf(
					statusPrefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The parameter shadows the static currentPlaylist, so the caller picks which playlist is
	 * written. A null playlist or a null or empty file name ends in ERROR_SAVING; otherwise the
	 * outcome is SAVED or ERROR_SAVING, each with its broadcast.
	 */
	private void savePlaylist(Playlist currentPlaylist, final String fileToWrite) {
		if (null == currentPlaylist ||
			null == fileToWrite || "".equals(fileToWrite)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileToWrite, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		fileHandler = new Playlist.PlaylistLoader(currentPlaylist);
		if (null != fileHandler) {
			try {
				fileHandler.save(this, fileToWrite);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(fileToWrite);
			} catch (final IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(fileToWrite, null);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result is sent through the broadcast manager, so it must exist before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop any file work still running, unless a save is in progress
		if (PlaylistStatus.SAVING != status) {
			if (null != fileHandler) {
				if (fileHandler.isRunning() || fileHandler.isPending()) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is.
		if (null != playlistBuilder) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int id)
	{
		// A cancel is handled here on the main thread, without waiting behind queued intents. The
		// intent still goes to super and is queued, but onHandleIntent has no branch for
		// ACTION_CANCEL, so it does nothing there.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != fileHandler) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != playlistBuilder) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, id);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding returns true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(
						Radio100557_PlaylistManager.EXTRA_FILENAME);
				// An intent without this extra uses 86,400,000 ms, which is one day.
				final long maxAgeMilliSecs = intent.getLongExtra(
						Radio100557_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (null == fileName || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(
							fileName, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist that did load is
					// not made current once the cancel flag or a cancelled worker is seen.
					if (cancelled ||
						(null != fileHandler && fileHandler.isCancelled()) ||
						(null != playlistBuilder && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
					} else if (null == playlist) {
						// A null playlist without cancellation means the file was missing, stale
						// or failed to load. The broadcast carries the status that loadPlaylist
						// set, so receivers can tell which.
						final Intent fallbackBroadcast = new Intent();
						fallbackBroadcast.setAction(
								Radio100557_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						fallbackBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						fallbackBroadcast.putExtra(
								Radio100557_PlaylistManager.EXTRA_STATUS, status.name());
						fallbackBroadcast.putExtra(
								Radio100557_PlaylistManager.EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(fallbackBroadcast);
					} else {
						if (null != playlist) {
							final Intent successBroadcast = new Intent();
							successBroadcast.setAction(
									Radio100557_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							successBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast, so receivers can
							// read it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							successBroadcast.putExtra(
									Radio100557_PlaylistManager.EXTRA_FILENAME, fileName);
							successBroadcast.putExtra(
									Radio100557_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(successBroadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a current playlist. Its id and name, and the path fields copied
				// into the expander below, come from that playlist.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist metaOnlyPlaylist = getCurrentPlaylist();
				if (null == metaOnlyPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					Playlist fullPlaylist = null;
					final String playlistId = metaOnlyPlaylist.id;
					// A missing resource id defaults to 0, and getStringArray rejects 0 with
					// Resources.NotFoundException.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							Radio100557_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							Radio100557_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							Radio100557_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileNameToSave = intent.getStringExtra(
							Radio100557_PlaylistManager.EXTRA_FILENAME);
					// Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a file name that
					// is not empty. A null name passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfter =
							("".equals(fileNameToSave) ? false :
									intent.getBooleanExtra(
											Radio100557_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
											false));

					// expand
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, metaOnlyPlaylist.id);
						return;
					} else if (metaOnlyPlaylist != null) {
						final Resources res = getResources();
						if (null != res) {
							playlistBuilder =
									new Playlist.PlaylistExpander(metaOnlyPlaylist.id,
												 metaOnlyPlaylist.name);
							if (null != playlistBuilder) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistBuilder;

								// The expander takes its base path, prefix, suffix and default
								// track type from the metadata playlist, and the four arrays come
								// from the resource ids in the intent.
								expander.basePath = metaOnlyPlaylist.basePath;
								expander.filePrefix = metaOnlyPlaylist.filePrefix;
								expander.fileSuffix = metaOnlyPlaylist.fileSuffix;
								expander.defaultTrackType = metaOnlyPlaylist.defaultTrackType;
								fullPlaylist =
										expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over any playlist that was built.
					if (null != playlistBuilder && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (null == fullPlaylist) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears first. The full playlist then replaces the metadata
						// playlist as current before the EXPANDED broadcast is sent.
						AudioService.onPlaylistExpanded(fullPlaylist);
						if (null != fullPlaylist) {
							final Intent successBroadcast = new Intent();
							successBroadcast.setAction(
									Radio100557_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							successBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(fullPlaylist);
							successBroadcast.putExtra(
									Radio100557_PlaylistManager.EXTRA_PLAYLIST_ID,
									fullPlaylist.id);
							broadcastManager.sendBroadcast(successBroadcast);
						}
						// The save runs on the same worker thread after the broadcast, so
						// receivers get EXPANDED before SAVED or the save error.
						if (saveAfter) {
							savePlaylist(fullPlaylist, fileNameToSave);
						}
					}
				}
			} else if (Radio100557_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again unless it rejects its inputs. It writes whatever
				// playlist is current, whether expanded or metadata-only.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
							 intent.getStringExtra(
									 Radio100557_PlaylistManager.EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Status is sent as the enum name. The file name and playlist id are added only when they are
	 * not null, so receivers must allow for them being absent.
	 */
	private void sendErrorBroadcast(final String fileName, final String playlistId)
	{
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(Radio100557_PlaylistManager.BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(
				Radio100557_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorBroadcast.putExtra(
					Radio100557_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(
					Radio100557_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcast);    					
	}

	private void sendSavedBroadcast(final String fileName)
	{
		final Intent savedBroadcast = new Intent();
		savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcast.putExtra(Radio100557_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(savedBroadcast);    					
	}

	/**
	 * commit writes synchronously, so the status is stored before any broadcast that follows it.
	 */
	private void saveStatus(final String prefName, final PlaylistStatus status)
	{
		final SharedPreferences statusPrefs =
				getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if (statusPrefs != null) {
			final SharedPreferences.Editor prefEdit = statusPrefs.edit();
			if (null != prefEdit) {
				prefEdit.putString(prefName, status.name());
				prefEdit.commit();
			}
		}
	}

	/**
	 * The field is static, so one current playlist is shared by every instance of the service in
	 * the process and outlasts each instance.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * These read the stored status, not the field, so a value such as EXPANDING stays until the
	 * next setStatus call from any instance.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	//-----------------------------------------------------
	// setters/getters
	//-------------------------------------------------------
	private void setStatus(final PlaylistStatus statusValue)
	{
		// The field and the preference change together, and every status change in this class goes
		// through here.
		this.status = statusValue;
		saveStatus(STATUS_PREFERENCE, statusValue);
	}
}
