/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, choosing the job
 * from the incoming intent's action and reporting each outcome through local broadcasts. LOAD
 * reads a file through Playlist.PlaylistLoader, checks its age, makes the result the static
 * currentPlaylist and notifies AudioService. EXPAND builds a new playlist from four string-array
 * resources with Playlist.PlaylistExpander, makes it current and can then save it. SAVE writes
 * currentPlaylist to a file. Each status change is held in a volatile field and also written to
 * private SharedPreferences, so the static helpers can read the last status from any context.
 * CANCEL is caught on the main thread in onStartCommand, which sets flags that the worker thread
 * checks after each long step.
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

public class Radio100539_PlaylistManager extends IntentService {
	/**
	 * Read by the broadcast helpers for their STATUS extra, and changed only through setStatus so
	 * the stored copy matches.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save. Each call replaces it. The main thread can mark
	 * it CANCELLED from onDestroy or onStartCommand.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand. Nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * getCurrentPlaylist and setCurrentPlaylist. A successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;	
	
	public Radio100539_PlaylistManager() {
		super("Radio100539_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	    // Get an instance of the Local Broadcast Manager
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// if we are in SAVING status, don't cancel the PlaylistLoader
		if (status != PlaylistStatus.SAVING) {
			// ...otherwise, we can cancel the PlaylistLoader
			if (null != fileTask && (fileTask.isPending() || fileTask.isRunning())) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status is, unlike the loader above.
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.ixlevan.usaiowa.Radio100539.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default is 86400000 ms (24 hours). createLoadIntent
				// passes 0, which turns the age check in loadPlaylist off.
				long maxAgeMillisecs = intent.getLongExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// cannot find a file named "", so flag it up:
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
				// and tells AudioService on success.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading returns, so a cancel that arrives late still overrides the
				// result. broadcastLoaded is then skipped, so currentPlaylist stays as it was.
				if (cancelled || (null != fileTask && fileTask.isCancelled())
						|| (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (null != playlist) {
					broadcastLoaded(filename, playlist);
				} else {
					// A null result can mean stale, not found or failed. The broadcast carries the
					// status name so receivers can tell which.
					broadcastNotLoaded(filename);
				}
				
				return;
			} else if ("com.ixlevan.usaiowa.Radio100539.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// does currentPlaylist exist?
				if (null == currentPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The playlist and its id are captured before expansion, so the error broadcasts
				// below still name the source playlist.
				Playlist playlistToBeExpanded = currentPlaylist;
				String playlistID = currentPlaylist.id;
				
				// Each of these four extras defaults to 0. getStringArray throws
				// Resources.NotFoundException for an ID that names no resource, and this method
				// does not catch it.
				int filesResourceID = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceID = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceID = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceID = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
				
				// Saving needs both the flag and a filename other than "". A null filename passes
				// this test, but savePlaylist then rejects it and reports ERROR_SAVING.
				boolean shouldSaveAfterExpanding = 
					!("".equals(filename))
					&& intent.getBooleanExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToBeExpanded.id);
					return;
				} else if (null != playlistToBeExpanded) {
					Resources localRes = getResources();
					if (null != localRes) {
						expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.name);
						if (null != expander) {
							String[] files = localRes.getStringArray(filesResourceID);
							String[] titles = localRes.getStringArray(titlesResourceID);
							String[] descriptions = localRes.getStringArray(descriptionsResourceID);
							String[] trackTypes = localRes.getStringArray(trackTypesResourceID);
							
							// The expander takes its path, prefix, suffix and default track type
							// from the source playlist.
							expander.basePath = playlistToBeExpanded.basePath;
							expander.filePrefix = playlistToBeExpanded.filePrefix;
							expander.fileSuffix = playlistToBeExpanded.fileSuffix;
							expander.defaultTrackType = playlistToBeExpanded.defaultTrackType;
							// expand playlist
							expandedPlaylist = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				
				// onStartCommand runs on the main thread, so a cancel can land during expand(). It
				// is checked here before any result is published.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				
				if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before currentPlaylist is replaced and the broadcast
					// goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// send broadcast that the new playlist has been set as the current playlist:
					if (null != expandedPlaylist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ixlevan.usaiowa.Radio100539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// if requested, save newly-expanded playlist to FILE
					if (shouldSaveAfterExpanding) {
						// The save runs after the EXPANDED broadcast. It moves the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				return;
			} else if ("com.ixlevan.usaiowa.Radio100539.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist, or a null or empty filename, ends in ERROR_SAVING and an
				// error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME"));
				return;
			} else if ("com.ixlevan.usaiowa.Radio100539.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
				return;
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a job
        // already running. The volatile fields make the flags visible to the worker thread.
        // stopSelf ends the service, so onDestroy also runs its cancel checks.
        if (null != intent && "com.ixlevan.usaiowa.Radio100539.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	cancelled = true;
        	if (null != fileTask) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (null != expander) {
        		expander.cancel();
        	}
        	                            
            stopSelf();
        }                
        // The CANCEL intent is still passed on and queued. onHandleIntent then returns on it
        // without doing anything.
        return super.onStartCommand(intent, flags, startId);
    }	
	
	// Tells other Activities/Services that loading, expanding or saving the Playlist failed or was cancelled
	private void broadcastError(String filename, String newPlaylistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlevan.usaiowa.Radio100539.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which stage failed or was cancelled.
		broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != newPlaylistID) {
			broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", newPlaylistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// Tells other Activities/Services that a Playlist has been saved
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlevan.usaiowa.Radio100539.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// Tells other Activities/Services that a new Playlist has been set as the 'currentPlaylist'
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlevan.usaiowa.Radio100539.PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Besides notifying receivers, this makes the loaded playlist current before the broadcast
		// is sent.
		currentPlaylist = playlist;
		broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlevan.usaiowa.Radio100539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		fileTask = new Playlist.PlaylistLoader();
		if (null != fileTask) {
			try {
				// Get current time in milliseconds since January 1, 1970
				final long currentTime = System.currentTimeMillis();
				fileTask.load(this, filename);
				// A cancel without a failure leaves the status at LOADING. onHandleIntent then
				// sees fileTask.isCancelled() and reports CANCELLED_LOADING.
				if (fileTask.isCancelled() || fileTask.hasFailed()) {
					// nothing loaded: nothing to return; a failure is reported as ERROR_LOADING
					if (fileTask.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: a file stamped 3600000 ms ago with a max of 86400000 is fresh. A
					// negative age means the stamp is in the future and is treated as stale.
					long playlistAge = currentTime - fileTask.timestamp;
					// did the caller specify some maximum acceptable age?
					if (maxAgeMillisecs > 0) {
						// is playlist too old?
						if (playlistAge < 0 || playlistAge > maxAgeMillisecs) {
							playlist = null;
							setStatus(PlaylistStatus.STALE);
							return playlist;
						} else {
							playlist = fileTask.getPlaylist(this);
						}
					} else {
						playlist = fileTask.getPlaylist(this);
					}
					
					// FRESH is also set when a max age of 0 or less skips the check.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				
				return playlist;
			} catch (FileNotFoundException notFoundExc) {
				// This must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException ioExc) {
				ioExc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		} else {
			return null;
		}
		
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The new loader is stored in fileTask while the status is SAVING, so onDestroy does
			// not cancel a save in progress.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (null == fileTask) {
				return;
			}
			
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioExc) {
				ioExc.printStackTrace();
			}
		}
		
		// Reached on invalid arguments or on an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		// important for threads to share the same status object:
		this.status = status;
		// Each change is written through at once with commit, so getStatus in other components
		// sees it.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPrefs = 
        	getSharedPreferences("com.ixlevan.usaiowa.Radio100539.PlaylistManager", MODE_PRIVATE);
		if (null != sharedPrefs) {
			final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}
	

	/**
	 * The max age is set to 0, so the loaded file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent playlistIntent = new Intent("com.ixlevan.usaiowa.Radio100539.PlaylistManager.action.LOAD",
				null,
				context, 
				Radio100539_PlaylistManager.class);
		playlistIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
		playlistIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return playlistIntent;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences savedPrefs = context.getSharedPreferences("com.ixlevan.usaiowa.Radio100539.PlaylistManager", MODE_PRIVATE);
		if (null != savedPrefs && savedPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string matches no
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(savedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The common start of the action and broadcast strings used in this class.
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.usaiowa.Radio100539.PlaylistManager.";
	}
	
}
