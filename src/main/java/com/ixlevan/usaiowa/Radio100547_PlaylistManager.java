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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 * This service is called to carry out playlist loading asynchronously so that the UI may remain
 * responsive.  It receives commands via Intents delivered via startService().
 */
public class Radio100547_PlaylistManager extends IntentService {
    // Static class members.
    
    /** The playlist that was loaded by the loader and manager. */
    private static Playlist loadedPlaylist = null;
    
    // Private instance members.

    /** A broadcast manager for sending messages regarding the status of playlist loading.*/
    private LocalBroadcastManager broadcastManager;

    /** The status of playlist loading/expanding/saving.*/
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** A service object used for loading the playlist.*/
    private volatile Playlist.PlaylistLoader loader;
    
    /** A service object used to expand a playlist.*/
    private volatile Playlist.PlaylistExpander expander;
    
    /** A flag indicating that the current operation should be cancelled.*/
    private volatile boolean cancelled;

    /**
     * Creates the service.
     */
    public Radio100547_PlaylistManager() {
        super("Radio100547_PlaylistManager");
    }
    
    /**
     * Creates an intent that can be used to load a playlist file in this service.
     * @param context - The context object passed to this method.
     * @param filename - The name of the playlist file to load.
     * @return An intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
		// The action uses the getPrefix() form, but the extra keys use the shorter
		// "com.ixlevan.usaiowa.PlaylistManager.extra." prefix. Senders and readers must use these
		// exact strings.
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100547.PlaylistManager.action.LOAD", null, context, Radio100547_PlaylistManager.class);
	    intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
	    // A maximum age of 0 turns off the staleness check in loadPlaylist(). Leaving the extra
	    // out instead falls back to one day, 86400000 ms.
	    intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return intent;
    }

    /**
     * Loads a playlist from a locally cached file.
     *
     * @return A <code>Playlist</code> object containing the loaded titles or null if there was a problem.
     */
    private com.ixlevan.usaiowa.Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // create a PlaylistLoader object to do the I/O and parsing
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // began, not from when parsing ended.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader reports a failure without throwing, the status is ERROR_LOADING.
                // A cancel without throwing sets no status here, and LOADING stays in place.
                if (!loader.isCancelled() && !loader.hasFailed()) { // if loading was neither cancelled nor failed
                    // Check the age of the playlist file against the maximum age.
                    long age = currentTimeMillis - loader.timestamp;
                    // A negative age means the file's modified time is in the future, and it is
                    // treated as stale. Example: a maximum of 86400000 ms with a file 25 h old
                    // gives age 90000000, which is STALE, and null is returned.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // The playlist we read is stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // get the playlist information from the playlist that was just read.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent() stores the playlist in the
                        // static field.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The required playlist was not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // The playlist was not loaded.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Returns the status of playlist loading/expanding.
     * @param contextWrapper - The context object. 
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Status lives in shared prefs, so the static queries can read it from any context, even
    	// when no service instance is running.
    	SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixlevan.usaiowa.Radio100547.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
        	// valueOf() throws IllegalArgumentException for a stored name that is not a current
        	// constant, so renaming a PlaylistStatus constant affects persisted values.
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    /**
     * Returns the string prefix for extras and actions used by this class.
     */
    public static String getPrefix() {
    	return "com.ixlevan.usaiowa.Radio100547.PlaylistManager.";
    }
    
    /**
     * Sets the playlist loaded by this service.
     * @param playlist - The playlist that was loaded by the service.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
     * Saves a playlist to the cached playlist file.
     * @param playlist - The playlist to be saved.
     * @param filename - The name of the playlist file to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, or a null or empty filename, skips saving and falls through to
    	// ERROR_SAVING.
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null)
        		return;
			try {
	        	loader.save(this, filename);
	        	setStatus(PlaylistStatus.SAVED);
	        	broadcastPlaylistSaved(filename);
	        	// Returning here keeps a successful save from also reporting an error below.
	        	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// Also reached when save() throws an IOException.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * Updates the member variable and saves the status to shared prefs.
     * @param status - The new status to be used.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// The field feeds the STATUS extra of broadcasts, and the pref feeds getStatus(). Both
    	// must change together.
    	saveStatus("STATUS", status);
    }
    
    /**
     * Broadcasts a message that the playlist was saved
     * @param filename - path and file name of the Playlist being saved.
     */
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
	    intent.setAction("com.ixlevan.usaiowa.Radio100547.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
	    broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the playlist loading/expanding status in shared prefs.
     * @param key - The shared prefs key under which the status is saved.
     * @param status - The status value to save in shared prefs.
     */
    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaiowa.Radio100547.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor edit = prefs.edit();
	    	if (edit != null) {
	        	edit.putString(key, status.name());
	        	// commit() writes synchronously, so a getStatus() call that follows sees the new
	        	// value.
	        	edit.commit();
	    	}
    	}
    }
    
    /**
     * Broadcasts an error message including the current status.
     * @param filename - If not null, path and name of the Playlist file.
     * @param playlistId - If not null, an ID value unique to the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
	    intent.setAction("com.ixlevan.usaiowa.Radio100547.PlaylistManager.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name());
	    // Null arguments leave their extras out entirely.
	    if (filename != null)
	    	intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
	    if (playlistId != null)
	    	intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns the loaded playlist.
     * @return The loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
    }

    /**
     * Returns true if a playlist is currently being expanded.
     * @param contextWrapper - The context object. 
     * @return True if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is being loaded or expanded.
     * @param contextWrapper - The context object. 
     * @return True if the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if the playlist is being saved or expanded.
     * @param contextWrapper - The context object. 
     * @return True if the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Service overrides.
     */
    
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// get the local broadcast manager used to send status intents
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
        // A loader that is saving is not marked cancelled. Only a load is.
        if (status != PlaylistStatus.SAVING 
        		&& loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
        } 
		super.onDestroy();
	}

	/*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     * This method is invoked on a background thread. It executes each
     * request serially. It will stop itself when results for all requests
     * have been delivered.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlevan.usaiowa.Radio100547.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
                // the default maximum age is one day
                final long maxAgeMillisecs = intent.getLongExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // The loader and expander checked here are the ones this instance last
                    // created.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING); 
                    	broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                		// Broadcast that the playlist was loaded, including its file name and ID.
                    	if (loadedPlaylist != null) {
	                    	Intent broadcast = new Intent();
	                	    broadcast.setAction("com.ixlevan.usaiowa.Radio100547.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                	    // Set before sending, so receivers that call getLoadedPlaylist() get
	                	    // this playlist.
	                	    Radio100547_PlaylistManager.loadedPlaylist = loadedPlaylist;
                	    	broadcast.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
	                	    broadcast.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
	                        broadcastManager.sendBroadcast(broadcast);
                    	}
                    } else {	
	                	// Broadcast that the playlist was not loaded, including the status and file name.
	                	Intent broadcast = new Intent();
	                    broadcast.setAction("com.ixlevan.usaiowa.Radio100547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist().
	                    broadcast.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name());
	                    broadcast.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
	                	broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is reported as a load error, and the broadcast then
                    // has no FILENAME extra if the name was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if ("com.ixlevan.usaiowa.Radio100547.PlaylistManager.action.EXPAND".equals(action)) {
                // A missing id extra yields 0, and getStringArray(0) then throws
                // Resources.NotFoundException.
                final int tracksResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int playlistTypesResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
                // A null filename passes this test. savePlaylist() then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) 
                		&& intent.getBooleanExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                final Playlist unexpandedPlaylist = loadedPlaylist;
            	setStatus(PlaylistStatus.EXPANDING);
            	if (unexpandedPlaylist != null) {
	        		Playlist expandedPlaylist = null;
	        		if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, unexpandedPlaylist.id);
	                	return;
	        		} else if (unexpandedPlaylist != null) {
		                Resources resources = getResources();
		                if (resources != null) {
				    		expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
					        if (expander != null) {
						        // get the arrays of track titles, descriptions and filenames from the resources
						        String[] tracks = resources.getStringArray(tracksResId);
						        String[] titles = resources.getStringArray(titlesResId);
						        String[] descriptions = resources.getStringArray(descriptionsResId);
						        String[] playlistTypes = resources.getStringArray(playlistTypesResId);
						        // The volatile field is read once into a local for the setup and
						        // expand() calls.
						        Playlist.PlaylistExpander currentExpander = expander;
						        currentExpander.basePath = unexpandedPlaylist.basePath;
						        currentExpander.filePrefix = unexpandedPlaylist.filePrefix;
						        currentExpander.fileSuffix = unexpandedPlaylist.fileSuffix;
						        currentExpander.defaultTrackType = unexpandedPlaylist.defaultTrackType;
						        expandedPlaylist = currentExpander.expand(tracks, titles, descriptions, playlistTypes).build();
					        }
		                }
	        		}
	                // Checked after expand() returns, because CANCEL calls expander.cancel() from
	                // the main thread during expansion.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, unexpandedPlaylist.id);
	                }
			        else if (expandedPlaylist != null) {
			        	setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService receives the expanded playlist. The static field is
	                    // replaced only below.
	                    AudioService.onPlaylistExpanded(expandedPlaylist);
	                    if (expandedPlaylist != null) {
		                	Intent broadcast = new Intent();
		            	    broadcast.setAction("com.ixlevan.usaiowa.Radio100547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		            	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	    // Replacing the static field makes a later SAVE write the expanded
		            	    // playlist.
		            	    Radio100547_PlaylistManager.loadedPlaylist = expandedPlaylist;
		            	    broadcast.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		            	    broadcastManager.sendBroadcast(broadcast);
	                    }
			        	// save the expanded playlist to the filesystem if the flag was set
			        	if (saveAfterExpanding) {
			        		// savePlaylist() sets its own status, so the final status becomes
			        		// SAVED or ERROR_SAVING instead of EXPANDED.
			        		savePlaylist(expandedPlaylist, filename);
			        	}
			        } 
	                else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, unexpandedPlaylist.id);
			        }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } 
            else if ("com.ixlevan.usaiowa.Radio100547.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// With no loaded playlist this ends in ERROR_SAVING.
            	savePlaylist(loadedPlaylist, intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME"));
            } 
            else if ("com.ixlevan.usaiowa.Radio100547.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand().
            }
        }
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread so that running work is cancelled at once instead of
        // after the queue drains.
        if (intent != null && "com.ixlevan.usaiowa.Radio100547.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	        if (expander != null) {
	            expander.cancel();
	        } 
	        stopSelf();
        }
		// The intent is still queued to the worker, and CANCEL does nothing in onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}
}
