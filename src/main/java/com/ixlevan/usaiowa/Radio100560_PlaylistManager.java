/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent handles one intent at a time. onStartCommand catches
 * ACTION_CANCEL on the main thread and sets a flag, then cancels the current loader or expander so
 * the worker sees it. Each status change goes to a volatile field and to SharedPreferences, so the
 * static helpers can read it from any context. The last loaded or expanded playlist sits in a
 * static field shared across service instances, and expand and save act on it, so one must be
 * loaded or set first.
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

public class Radio100560_PlaylistManager extends IntentService {
	final static String ACTION_PREFIX = "com.ixlevan.usaiowa.Radio100560.PlaylistManager.";

	// Name of the preferences file holding the status
	final static String PREFS_NAME = "com.ixlevan.usaiowa.Radio100560.PlaylistManager";

	// Intent Actions
	/**
	 * Loads a playlist from a file.
	 */
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Expands the last loaded playlist.
	 */
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Cancels any loading or expanding that has not finished yet.
	 */
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Saves the last playlist into a file.
	 */
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Extras
	public final static String EXTRA_FILENAME = "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Age limit for a loaded file. A value of zero or less turns the staleness check off.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Only takes effect when EXTRA_FILENAME is not the empty string.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name() as a String, not the enum.
	 */
	public final static String EXTRA_STATUS = "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS";

	// Send Broadcast Intents
	final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Broadcasts an error, with the current status and any relevant
	 * playlistId or filename.
	 */
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Broadcasts that a new Playlist has been loaded.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Broadcasts that a Playlist could not be loaded, with the current status.
	 */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcasts that a new Playlist has been expanded.
	 */
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Broadcasts that a new Playlist has been saved.
	 */
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Status
	private static Playlist lastPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand. The worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds the loader of the current load or save, so that cancel and onDestroy can reach it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private LocalBroadcastManager localBroadcastManager;

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist lastPlaylist) {
		Radio100560_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	public Radio100560_PlaylistManager() {
		super("Radio100560_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check, so a file with any timestamp is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio100560_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Reads the persisted status, not the instance field, so it works without a reference to the
	 * running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any unfinished loading or expanding, but not a save.
		if (status != PlaylistStatus.SAVING
				&& loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is set before the filename is checked, so status reads LOADING for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);

				} else {
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked before the result, so a playlist finished just
					// before a cancel arrived is dropped and not published. The expander is
					// checked too, because a cancel reaches both objects.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Loading or expansion was cancelled, so fail gracefully.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);

					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							final Intent sendIntent = new Intent();
							sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist is replaced only on success, so a failed or stale load
							// keeps the previous playlist. Status here is FRESH, set by
							// loadPlaylist.
							lastPlaylist = newPlaylist;
							sendIntent.putExtra(EXTRA_FILENAME, filename);
							sendIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(sendIntent);
						}
					} else {
						// We will reach here if the playlist failed to load
						// at all for any reason EXCEPT if it was cancelled.
						final Intent sendIntent = new Intent();
						sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, including when the loader failed without throwing.
						sendIntent.putExtra(EXTRA_STATUS, status.name());
						sendIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(sendIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// A local copy of the shared static, so the null check and the expansion use the
				// same playlist.
				Playlist playlistToExpand = lastPlaylist;
				if (playlistToExpand == null) {
					// Nothing has been loaded that could be expanded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				} else {
					String playlistIdToExpand = playlistToExpand.id;
					Playlist newPlaylist = null;

					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. With the flag set,
					// savePlaylist then rejects it and reports ERROR_SAVING after the EXPANDED
					// broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The flag is captured once, so reporting the cancel here and skipping the
					// check at the end follow the same value.
					final boolean cancelReported = cancelled;
					if (cancelReported) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistToExpand.id);
					} else {

						if (playlistToExpand != null) {
							final Resources resources = getResources();

							if (resources != null) {
								// A new expander per request replaces the field, and
								// onStartCommand can cancel it while expand runs. The base path,
								// prefix, suffix and default type are copied before expand so the
								// new tracks use the same metadata.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Copy the playlist's metadata to the expander
									expander.basePath = playlistToExpand.basePath;
									expander.filePrefix = playlistToExpand.filePrefix;
									expander.fileSuffix = playlistToExpand.fileSuffix;
									expander.defaultTrackType = playlistToExpand.defaultTrackType;

									newPlaylist = expander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}

					// Order matters: a cancel found during expand wins over any playlist expand
					// returned.
					if (cancelReported) {
						// The cancellation has already been reported above.
					} else if (expander != null && expander.isCancelled()) {
						// The currently expanded playlist was cancelled so fail gracefully.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistIdToExpand);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent sendIntent = new Intent();
							sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = newPlaylist;
							sendIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(sendIntent);
						}

						// Saving runs after the EXPANDED broadcast, so the final persisted status
						// becomes SAVED or ERROR_SAVING, not EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}

					} else {
						// Expanding failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistIdToExpand);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename;
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever the static field holds. A null playlist or empty filename ends as
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once and does not wait behind the running request. The cancel intent is still
		// passed to super, and onHandleIntent ignores it.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Save an existing playlist
	private void savePlaylist(Playlist playlistToSave, String filename) {

		// Goes false for a null playlist, a null or empty filename, or an IOException from save.
		// Each ends in one ERROR_SAVING status and error broadcast.
		boolean saveIsGood = true;
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			saveIsGood = false;
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the shared loader field while status is SAVING, which is how onDestroy
			// tells a save apart from a load.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);

				} catch (IOException e) {
					e.printStackTrace();
					saveIsGood = false;
				}

			}
		}
		if (!saveIsGood) {
			// Saving failed.
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}

	}

	// Send playlist saved broadcast
	private void sendPlaylistSaved(String filename) {
		final Intent sendIntent = new Intent();
		sendIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(sendIntent);

	}

	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is fresh enough. The
	 * status left behind is FRESH, STALE, NOT_FOUND or ERROR_LOADING. After a cancel without
	 * failure it stays LOADING, and the caller's cancel check takes over.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load, so time spent reading the file is not counted as
				// age.
				final long statedStartTimeMillis = System.currentTimeMillis();
				// Open the playlist file, reading its timestamp
				loader.load(this, filename);
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					final long startTimeMillis = loader.timestamp;

					// Example: now 1,000,000 and file timestamp 900,000 give 100,000 ms, which is
					// fresh under a one-day limit of 86,400,000. A timestamp after now gives a
					// negative value and counts as stale.
					final long elapsedTimeMillis = statedStartTimeMillis - startTimeMillis;

					// Check if the playlist is stale, based on maxAgeMilliSecs parameter
					if (maxAgeMilliSecs > 0
							&& (elapsedTimeMillis < 0 || elapsedTimeMillis > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// It's not too old: actually load the playlist
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService sees the playlist while status is FRESH, before the caller
						// broadcasts it.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	// Set status and save it to preferences so it is available to both service and activity
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences pref = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor prefsEditor = pref.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever saved. Otherwise it maps the stored name back
	 * through PlaylistStatus.valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus oldStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			oldStatus =
					PlaylistStatus.valueOf(
							pref.getString(
									"STATUS",
									PlaylistStatus.UNKNOWN.name()));
		}
		return oldStatus;
	}

	// Send broadcast with current status
	private void sendError(String filename, String playlistId) {
		final Intent sendIntent = new Intent();
		sendIntent.setAction(BROADCAST_ERROR);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			sendIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(sendIntent);
	}
}
