/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources and the last playlist's path settings, and SAVE
 * writes the last playlist to a file. Each outcome is sent as a local broadcast, and each step's
 * PlaylistStatus is stored in shared preferences so other components can poll it through
 * readStatus and the is* helpers. A successful load or expand is kept in the static lastPlaylist,
 * which later EXPAND and SAVE requests read. CANCEL is acted on in onStartCommand on the main
 * thread, which flags and cancels the running loader or expander while the worker is still busy.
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

public class Radio100550_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance; written after a successful load or expand, and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Holds the last value given to updateStatus; its name is sent in the not-loaded and error
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	
	public Radio100550_PlaylistManager() {
		super("Radio100550_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.ixlevan.usaiowa.Radio100550.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio100550_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistFile is the loader writing the file, so it is left alone here and
		// the save can finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			String filename;
			boolean shouldExpand = false;
			// one day
			long maxAgeMillis = 86400000L;
			
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
				maxAgeMillis = intent.getLongExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// A CANCEL can arrive while loadPlaylist runs; a cancelled load returns null
					// without setting a status, so this check must come before the null test
					// below.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast so receivers that call getLastPlaylist
							// see the new playlist.
							lastPlaylist = playlist;
							
							playlistLoadedIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
							playlistLoadedIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist, telling receivers why nothing loaded.
						playlistNotLoadedIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = getLastPlaylist();
				String playlistId = (playlist != null ? playlist.id : null);
				Playlist expandedPlaylist = null;

				if (playlist != null) {
					final Resources res = getResources();

					// Each id defaults to 0 when absent, so callers must supply all four array ids
					// for the lookups below.
					final int filesRId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsRId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesRId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
					// Despite its name, this flag means save after expanding; a null filename
					// passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					shouldExpand = (!"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null && res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesRId);
							String[] titles = res.getStringArray(titlesRId);
							String[] descriptions = res.getStringArray(descriptionsRId);
							String[] trackTypes = res.getStringArray(trackTypesRId);
							
							// Copies the source playlist's path settings so the expanded tracks
							// resolve their files the same way.
							expander.basePath = playlist.basePath;
							expander.filePrefix = playlist.filePrefix;
							expander.fileSuffix = playlist.fileSuffix;
							expander.defaultTrackType = playlist.defaultTrackType;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					
					// The expander may have been cancelled by a CANCEL intent while expand ran on
					// this thread.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the expanded playlist before the broadcast and before
						// any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							lastPlaylist = expandedPlaylist;

							expandedIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						if (shouldExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
				
				savePlaylist(getLastPlaylist(), filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Still queued because onStartCommand passes every intent to the superclass after
				// handling cancellation.
				; // don't actually do anything, onStartCommand already did it
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so the running
			// load or expand is stopped at once instead of after it finishes.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still running or pending.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long now;
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// A cancelled load returns null without changing the status; onHandleIntent then
				// sees the cancellation and reports CANCELLED_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (!playlistFile.isCancelled()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Example: a file stamped 90000000 ms before now with the one-day limit of
				// 86400000 is stale; a stamp later than now gives a negative age and is also
				// stale.
				long age = (now - playlistFile.timestamp);

				// A max age of 0 or below skips the check, so any file that loaded is accepted as
				// FRESH.
				if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
					// stale playlist: report it and load nothing
					updateStatus(PlaylistStatus.STALE);
					return playlist;
				} else {
					playlist = playlistFile.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		// The preferences file is named by the action prefix with its trailing dot removed, and
		// mode 0 is private mode.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so a status read by readStatus right after this
				// call already sees the new value.
				edit.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string must be the name of a PlaylistStatus constant, since valueOf
			// accepts nothing else.
			return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			
			// Replacing playlistFile lets a CANCEL reach the saving loader, while onDestroy leaves
			// it alone because the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			
			try {
				playlistFile.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		playlistSavedIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist newPlaylist) {
		lastPlaylist = newPlaylist;
	}

	/**
	 * This reads the persisted status, which is the last one recorded and can outlive the service
	 * instance that wrote it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
