package com.ixlevan.usaiowa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding or saving playlists, handling
 * requests as they are received. Results are broadcast when the tasks have been completed.
 */
public class Radio100571_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD_PLAYLIST = "com.ixlevan.usaiowa.Radio100571.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.ixlevan.usaiowa.Radio100571.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.ixlevan.usaiowa.Radio100571.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlevan.usaiowa.Radio100571.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaiowa.Radio100571.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaiowa.Radio100571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaiowa.Radio100571.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaiowa.Radio100571.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.ixlevan.usaiowa.Radio100571.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread. It mirrors the value that setStatus persists.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand writes this, and only to true, so it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty.
	 * Later expand and save intents read it.
	 */
	private static Playlist currentPlaylist;
	// Receiver registered with this local broadcast Intent will receive our Intent broadcasts.
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The constructor.
	 */
	public Radio100571_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio100571_PlaylistManager");
	}

	/**
	 * Creates an Intent for the load action, storing the filename and a maximum age of 0 as
	 * extras of the created Intent.
	 * 
	 * @param context
	 *            the context
	 * @param filename
	 *            the filename of the playlist
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio100571_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means no age limit in loadPlaylist. Without this extra, onHandleIntent
		// falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist with the given filename.
	 * 
	 * @param filename
	 *            the filename of the playlist to load
	 * @param maxAge
	 *            maximum age in milliseconds of the loaded file, or 0 or less for no limit
	 * @return the playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in a field so that cancellation from onStartCommand or onDestroy can reach the
		// running loader.
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// The time is taken before loading. A lastModified later than this gives a
				// negative age, which counts as stale unless there is no limit.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns without changing the status, so it stays LOADING as
				// set by onHandleIntent. A failed load is recorded as ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long age = now - loader.timestamp;
				// For example, with maxAge 86,400,000 (one day), a file modified two hours earlier
				// has age 7,200,000 and is FRESH; one modified 25 hours earlier is STALE.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notify AudioService of the loaded playlist.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			playlist = null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			playlist = null;
		}
		return playlist;
	}

	/**
	 * Returns the current status of the tracklist processing.
	 * 
	 * @param contextWrapper
	 * @return the current status of the track list processing
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key as saveStatus, so callers can read the status without a
		// service instance.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.ixlevan.usaiowa.Radio100571.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for any stored string that is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns the prefix of the actions handled by this class.
	 * 
	 * @return the prefix of the actions handled by this class
	 */
	public static String getActionPrefix() {
		// Matches the start of every ACTION_ and BROADCAST_ name, but not the EXTRA_ names.
		return "com.ixlevan.usaiowa.Radio100571.PlaylistManager.";
	}

	/**
	 * Sets the given playlist as the current playlist.
	 * 
	 * @param playlist
	 *            the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio100571_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the filename. Results are broadcast when the task has been
	 * completed.
	 * 
	 * @param playlist
	 *            the Playlist to save
	 * @param filename
	 *            the filename to use when saving the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is reported as ERROR_SAVING before the loader is replaced.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field. onDestroy skips cancelling it while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			if (loader != null) {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Records the given status by sending it as a String value to the shared preferences area.
	 * 
	 * @param newStatus
	 *            the PlaylistStatus to store in the shared preferences folder
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first because broadcastError reads it for EXTRA_STATUS.
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/**
	 * Broadcasts that the playlist has been saved, with the name of the corresponding file.
	 * 
	 * @param filename
	 *            the name of the file which was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Stores the given status in the shared preferences area.
	 * 
	 * @param name
	 *            the key to store the status under
	 * @param status
	 *            the status to save
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.ixlevan.usaiowa.Radio100571.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error status.
	 * 
	 * @param filename
	 *            the filename if applicable
	 * @param playlistId
	 *            the playlist id if applicable
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Tests if the playlist is currently being expanded.
	 * 
	 * @param contextWrapper
	 * @return true if the playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method that tests if the playlist is currently being loaded or expanded.
	 * 
	 * @param contextWrapper
	 * @return true if the playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method that tests if the playlist is currently being saved or expanded.
	 * 
	 * @param contextWrapper
	 * @return true if the playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get an instance of the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish so the write is not cut off.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		// Always call super. last
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Persisted first so that isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day; createLoadIntent always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel can arrive on the main thread while loadPlaylist runs, so all three
					// cancellation sources are checked afterwards.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on success; a failed load
							// keeps the previous one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is the one left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist is current. Without one, ERROR_EXPANDING
				// is broadcast with no id.
				Playlist placeholderPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (placeholderPlaylist != null) {
					final String playlistId = placeholderPlaylist.id;
					String[] fileNames = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					// A missing extra yields 0, which is not a valid resource id, so
					// getStringArray below throws Resources.NotFoundException.
					int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename can still set shouldSave.
					// savePlaylist then reports ERROR_SAVING.
					boolean shouldSave = (!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, placeholderPlaylist.id);
						return;
					} else if (placeholderPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so ACTION_CANCEL can call cancel() from the main
							// thread.
							expander = new Playlist.PlaylistExpander(placeholderPlaylist.id,
									placeholderPlaylist.name);
							if (expander != null) {
								fileNames = res.getStringArray(filesResid);
								titles = res.getStringArray(titlesResid);
								descriptions = res.getStringArray(descriptionsResid);
								trackTypes = res.getStringArray(trackTypesResid);
								// Playlist metadata is carried over from the placeholder
								// unchanged.
								expander.basePath = placeholderPlaylist.basePath;
								expander.filePrefix = placeholderPlaylist.filePrefix;
								expander.fileSuffix = placeholderPlaylist.fileSuffix;
								expander.defaultTrackType = placeholderPlaylist.defaultTrackType;
								expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify AudioService that the playlist has been expanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before saving, so a later ACTION_SAVE_PLAYLIST saves the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						if (shouldSave) {
							// The save runs on the same worker thread after the EXPANDED broadcast
							// and moves the status on to SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current when this intent is handled. A null playlist gives
				// ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand(), which is called with each
				// intent including this one.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, so a cancel takes
			// effect while an earlier intent is still being handled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service; onDestroy then also cancels a running loader or expander.
				stopSelf();
			}
		}
		// The super call queues every intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
