/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports the outcomes as local broadcasts. A LOAD reads a file through a Playlist.PlaylistLoader
 * and rejects it if it is older than a maximum age. An EXPAND builds a new playlist from the
 * current one plus four string-array resources. A SAVE writes the current playlist to a file.
 * Loaded and expanded playlists are passed to AudioService and kept in a static current playlist.
 * Status is held in a field that the broadcasts carry, and copied to shared preferences for the
 * static status queries, while a CANCEL action is handled in onStartCommand on the caller's
 * thread.
 */
package com.ixlevan.usaiowa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100579_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast string in this class starts with this prefix; the extra keys use
	 * a different one.
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.usaiowa.Radio100579.PlaylistManager.";
	}

	// creates an intent that loads a playlist from the given file without an age limit
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
				"com.ixlevan.usaiowa.Radio100579.PlaylistManager.action.LOAD", null,
				context, Radio100579_PlaylistManager.class);

		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
				filename);
		// A maximum age of 0 turns off the age check in loadPlaylist; without this extra,
		// onHandleIntent would use its default of 86400000 ms, which is 24 hours.
		intent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	// sends local broadcasts about the results
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	// variables used for accessing current playlist from other classes
	private static Playlist currentPlaylist;

	// loader of a playlist from file
	private volatile Playlist.PlaylistLoader loader;

	// expander of a playlist
	private volatile Playlist.PlaylistExpander expander;

	// set when a cancel request has been received
	private volatile boolean cancelled;

	// current status of the class
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Names the worker thread on which IntentService runs onHandleIntent.
	 */
	public Radio100579_PlaylistManager() {
		super("Radio100579_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// All the broadcast helpers use this manager, so it must be set before any intent is
		// handled; LocalBroadcastManager keeps the broadcasts inside this app's process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// overall status is not SAVING
		if (status != PlaylistStatus.SAVING) {
			// The status test above leaves a save alone: savePlaylist reuses the loader field for
			// its saver and sets SAVING first, so a destroy during a save does not mark it
			// cancelled.
			if (loader != null
					&& (loader.isPending() || loader.isRunning())) {
				// cancel the loader unless saving
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// cancel expansion if running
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
			// Intents arrive here one at a time on the worker thread, so LOAD, EXPAND and SAVE
			// never overlap; a queued CANCEL matches no branch and is ignored.
			final String action = intent.getAction();
			
			// actions that are commands
			if ("com.ixlevan.usaiowa.Radio100579.PlaylistManager.action.LOAD".equals(action)) {
				// loading a playlist
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
				// The 86400000 ms default applies only when the extra is absent; createLoadIntent
				// sends 0, meaning no limit.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A null or empty name fails at once; broadcastError leaves out the FILENAME extra
				// when the name is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);

					// if cancelled or loading was stopped, report it
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// loadPlaylist returns null on cancel without changing status, so
						// CANCELLED_LOADING is set here, before broadcastError reads the status
						// field.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// send either loaded or not loaded message
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						}
						else {
							// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
							// or ERROR_LOADING. A failed load also gives ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			}
			else if ("com.ixlevan.usaiowa.Radio100579.PlaylistManager.action.EXPAND".equals(action)) {
				// expanding a playlist
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken once into a local, so later assignments to the static field do not change
				// which playlist is expanded.
				Playlist startPlaylist = currentPlaylist;

				if (startPlaylist != null) {
					Playlist expandedPlaylist = null;

					// store so it's easy to reuse in error messages
					String expandedPlaylistId = startPlaylist.id;

					// The four IDs name string-array resources that are read below and handed to
					// expand; a missing extra gives 0.
					final int filesResId = intent
							.getIntExtra(
									"com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descrResId = intent
							.getIntExtra(
									"com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int typesResId = intent
							.getIntExtra(
									"com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					// filename for saving result - may be blank
					final String saveFilename = intent
							.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");

					// whether to save at the end of this method
					final boolean saveAfterExpanding = !"".equals(saveFilename)
							&& intent
									.getBooleanExtra(
											"com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					// A cancel received before this point ends the request before any expander
					// exists; the cancelled flag is never cleared in this class, so it also
					// affects later requests handled by the same instance.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startPlaylist.id);
						return;
					}
					// expand playlist
					else if (startPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// create Expander that will perform expansion
							expander = new Playlist.PlaylistExpander(
									startPlaylist.id,
									startPlaylist.name);
							
							if (expander != null) {
								// get four different arrays from the specified
								// resources to populate expander
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descrs = res
										.getStringArray(descrResId);
								final String[] types = res
										.getStringArray(typesResId);
			
								// These four settings are copied from the start playlist before
								// expand is called.
								expander.basePath = startPlaylist.basePath;
								expander.filePrefix = startPlaylist.filePrefix;
								expander.fileSuffix = startPlaylist.fileSuffix;
								expander.defaultTrackType = startPlaylist.defaultTrackType;
			
								// get the playlist
								expandedPlaylist = expander.expand(files, titles, descrs, types)
										.build();

							}
						}
					}

					// if cancelled after expansion finished
					if (expander != null && expander.isCancelled()) {
						// A cancel that arrives while expand runs is seen only here, after it
						// returns; the start playlist's id, saved earlier, is reported.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
						return;
					}

					// indicate success or error
					if (expandedPlaylist != null) {
						// AudioService is given the expanded playlist, which the broadcast also
						// carries and makes current.
						setStatus(PlaylistStatus.EXPANDED);

						// notify service of the expansion
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// send message that playlist was expanded
						broadcastPlaylistExpanded(expandedPlaylist);
						
						// check if playlist should be saved to file
						if (saveAfterExpanding) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after
							// this call the stored status no longer reads EXPANDED.
							savePlaylist(expandedPlaylist, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so no playlist id is
					// sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.ixlevan.usaiowa.Radio100579.PlaylistManager.action.SAVE".equals(action)) {
				// saving the current playlist
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent
						.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");

				// currentPlaylist may be null here, in which case savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;

		if (intent != null) {
			action = intent.getAction();
			if (action != null) {
				// onStartCommand runs on the main thread before IntentService queues the intent,
				// so a CANCEL reaches a loader or expander that the worker thread is running right
				// now.
				if ("com.ixlevan.usaiowa.Radio100579.PlaylistManager.action.CANCEL".equals(action)) {
					// cancelled, loader and expander are volatile, so writes on this thread and on
					// the worker thread are seen by the other.
					cancelled = true;
					
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					
					// Stopping the service leads to onDestroy, which cancels again unless a save
					// is running.
					stopSelf();
				}
			}
		}

		// The CANCEL intent is still queued, but onHandleIntent has no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			// create intent to broadcast playlist id
			final Intent intent = new Intent();

			intent.setAction("com.ixlevan.usaiowa.Radio100579.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The static current playlist is set before the broadcast, so receivers that call
			// getCurrentPlaylist get this playlist; only its id travels in the intent.
			currentPlaylist = playlist;

			intent.putExtra(
					"com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
					filename);
			intent.putExtra(
					"com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();

		intent.setAction("com.ixlevan.usaiowa.Radio100579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.STATUS",
				status.name());
		intent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
				filename);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();

		intent.setAction("com.ixlevan.usaiowa.Radio100579.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
				filename);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			// create intent to broadcast playlist id
			final Intent intent = new Intent();

			intent.setAction("com.ixlevan.usaiowa.Radio100579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// As with a load, the expanded playlist becomes current before receivers are told.
			currentPlaylist = playlist;

			intent.putExtra(
					"com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();

		intent.setAction("com.ixlevan.usaiowa.Radio100579.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status comes from the field, so callers must call setStatus before broadcastError.
		intent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// The field is set before load runs so onStartCommand or onDestroy can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();

				// load from file
				loader.load(this, filename);

				// On cancel, null is returned without changing status. A failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// if cancelled or failed, return immediately
					return playlist;
				}

				// Example: with a limit of 86400000 and a timestamp 3600000 ms before now, the age
				// is 3600000 and the result is FRESH; a timestamp after now gives a negative age
				// and STALE, unless the limit is 0 or less.
				long attrsAge = now - loader.timestamp;
				if (maxAgeMillisecs <= 0
						|| (attrsAge >= 0 && attrsAge <= maxAgeMillisecs)) {
					// if there is no age limit or file's age is within limit
					playlist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService hears of the load here, before onHandleIntent sends the
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The loader field now holds this saver, which onDestroy leaves alone while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
				
				// Returning skips the ERROR_SAVING report below, which is reached on a null
				// playlist, a null or empty filename, or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These queries read the stored status rather than the field, so they need no service
	 * instance; a status from an earlier run stays until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				"com.ixlevan.usaiowa.Radio100579.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			final String PREF_STATUS = "STATUS";

			if (prefs.contains(PREF_STATUS)) {
				// saveStatus writes name(), which valueOf maps back to the same constant.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts and onDestroy, and the stored copy feeds the static
		// queries.
		this.status = status;

		final String PREF_STATUS = "STATUS";

		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(
				"com.ixlevan.usaiowa.Radio100579.PlaylistManager",
				Context.MODE_PRIVATE);

		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(key, value.name());

				// commit writes synchronously, so the status is stored before the next step, such
				// as a broadcast, runs.
				editor.commit();
			}
		}
	}
}
