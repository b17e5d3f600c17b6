/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker,
 * selected by the intent action. Each step records a status both in a field and in private shared
 * preferences, so other components can query progress through the static helpers, and then reports
 * its outcome as a local broadcast. The static current playlist links the actions: a successful
 * load or expansion replaces it, and expansion and saving read it. Cancel requests are caught in
 * onStartCommand on the main thread, before they are queued, so they can stop work already running
 * on the worker.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Radio100568_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives the service instance; it is shared between this service and any
	 * caller of setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for the current load or save, replaced by each one, so a cancel request or
	 * onDestroy can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared, so it affects every later request handled by
	 * this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Builds a LOAD request whose maximum age is 0, which turns off the staleness check in
	 * loadPlaylist; the 24-hour default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, 
							final String filename) {
		Intent intent = new Intent("com.ixlevan.usaiowa.Radio100568.PlaylistManager.action.LOAD", null, 
								   context, Radio100568_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
	
	/**
	 * Returns the loaded playlist, or null when loading is cancelled, fails, finds the file stale
	 * or missing, or hits an I/O error; every null path except cancel or failure sets a status
	 * explaining why.
	 */
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return loadedPlaylist;
		} 
		try {
			long startTime = System.currentTimeMillis();
			// Runs synchronously on the worker thread; a cancel request can mark the loader
			// cancelled while this runs, which the next check picks up.
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return loadedPlaylist;
			}
			// Age of the file's timestamp at the moment loading started; for example, a start of
			// 100,000,000 ms and a timestamp of 10,000,000 ms give 90,000,000 ms, which is stale
			// under the 86,400,000 ms default.
			long loadingTime = startTime - loader.timestamp;
			if ((maxAgeMillis > 0) && 
					((loadingTime < 0) || (loadingTime > maxAgeMillis))) {
				// A file older than "maxAgeMillis", or dated in the future,
				// is stale and is not used
				setStatus(PlaylistStatus.STALE);
				return loadedPlaylist;
			}
    		loadedPlaylist = loader.getPlaylist(this);
		    setStatus(PlaylistStatus.FRESH);
			// Hands the playlist to the audio service before onHandleIntent publishes it as
			// current and broadcasts it.
			AudioService.onPlaylistLoaded(loadedPlaylist);
    	} 
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
    	} 
		catch (IOException e2) {
			e2.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
    	}
		return loadedPlaylist;
    }
	
    /**
     * Reads the status last persisted by any instance, so it works without a running service;
     * UNKNOWN is returned when nothing was ever stored, and a stored name matching no constant
     * makes valueOf throw.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    	PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
        		"com.ixlevan.usaiowa.Radio100568.PlaylistManager", Context.MODE_PRIVATE);
        if ((null != sharedPrefs) && 
        	sharedPrefs.contains("STATUS")) {
        	statusCode = PlaylistStatus.valueOf(sharedPrefs.getString(
        			"STATUS", statusCode.name()));
        }
        return statusCode;
    }

    /**
     * Prefix shared by this service's action and broadcast names, so callers can build or match
     * them.
     */
    public static String getActionPrefix() {
    	return "com.ixlevan.usaiowa.Radio100568.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Null or empty input fails at once with ERROR_SAVING and an error broadcast naming the
     * filename; otherwise the loader is rebuilt around the given playlist and its result is
     * reported as SAVED or ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
		if ((null == playlist) || (null == filename) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}
    	try {
    		loader.save(this, filename);
		    setStatus(PlaylistStatus.SAVED);
    		sendPlaylistSavedBroadcast(filename);
    	} 
    	catch (IOException e2) {
    		e2.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
    	}
    }

    /**
     * Indicates whether expansion of the current playlist is in progress.
     * @param contextWrapper
     * @return true if expansion of the current playlist is in progress; 
     * 		   otherwise, false.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	// Based only on the persisted status, so it reflects the last status written, whichever
    	// instance wrote it.
    	return (getStatus(contextWrapper) == 
    			PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether loading or expansion of the current
     * playlist is in progress.
     * @param contextWrapper
     * @return true if loading or expansion of the current playlist is in 
     * 		   progress; otherwise, false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	PlaylistStatus statusCode = getStatus(contextWrapper);
    	// Loading and expanding are grouped because each sets its status at the very start of its
    	// branch in onHandleIntent.
    	return ((statusCode == PlaylistStatus.LOADING) ||
    		(statusCode == PlaylistStatus.EXPANDING)) ? true : false;
    }

    /**
     * Indicates whether saving or expansion of the current playlist
     * is in progress.
     * @param  contextWrapper
     * @return true if saving or expansion of the current playlist is in  
     * 		   progress; otherwise, false.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	PlaylistStatus statusCode = getStatus(contextWrapper);
    	return ((statusCode == PlaylistStatus.SAVING) ||
    		(statusCode == PlaylistStatus.EXPANDING)) ? true : false;
    }

	/**
     * Constructor
     */
    public Radio100568_PlaylistManager() {
        super("Radio100568_PlaylistManager");
    }

	@Override
    public void onCreate() {
	    super.onCreate();
	    // Created here because each broadcast helper uses it, and a context is not yet available
	    // in the constructor.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not interrupt a
		// save in progress; only loads still running or pending are marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (null != loader)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((null != expander) && (expander.isRunning() || 
				expander.isPending())) {
			expander.cancel();
		}
        super.onDestroy();
	}
    
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	Intent playlistSavedIntent;
            final String action = intent.getAction();
            // LOAD sets LOADING first, so isLoadingOrExpanding reports true even while the
            // filename is still being checked.
            if ("com.ixlevan.usaiowa.Radio100568.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                		"com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra(
                		"com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                Playlist loadedPlaylist = null;
                if ((null == filename) || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	sendErrorBroadcast(filename, null);
                	return;
                }
                loadedPlaylist = loadPlaylist(filename, maxAge);
                // Checked after loading returns because a cancel request may arrive from the main
                // thread while loading runs; any cancellation counts, including an earlier one, or
                // a cancelled expander left over from an earlier request.
                if (cancelled || ((null != loader) && loader.isCancelled()) ||
                		((null != expander) && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			sendErrorBroadcast(filename, null);
        			return;
                }
                // Failure is reported with its own action and carries the status name, so
                // receivers can tell NOT_FOUND, STALE and ERROR_LOADING apart.
                if (null == loadedPlaylist) {
                	Intent playlistNotLoadedIntent = new Intent();
                	playlistNotLoadedIntent.setAction(
                			"com.ixlevan.usaiowa.Radio100568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                	playlistNotLoadedIntent.addCategory(
                			Intent.CATEGORY_DEFAULT);
                	playlistNotLoadedIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS",
                			status.name());
                	playlistNotLoadedIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                			filename);
                	broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                	return;
                }
            	if (null != loadedPlaylist) {
                	playlistSavedIntent = new Intent();
                	playlistSavedIntent.setAction(
                			"com.ixlevan.usaiowa.Radio100568.PlaylistManager.broadcast.PLAYLIST_LOADED");
                	playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Published as current before the broadcast is sent, so a receiver that calls
                	// getCurrentPlaylist sees the new playlist.
                	currentPlaylist = loadedPlaylist;
                	playlistSavedIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                			filename);
                	playlistSavedIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID",
                			loadedPlaylist.id);
                	broadcastManager.sendBroadcast(playlistSavedIntent);
            	}
            } else if ("com.ixlevan.usaiowa.Radio100568.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is current, so a LOAD or setCurrentPlaylist
                // must come first; otherwise it fails with ERROR_EXPANDING.
                final Playlist toExpand = currentPlaylist;
                if (null == toExpand) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, null);
                	return;
                }
                final String sourcePlaylistId = 
                		toExpand.id;
    			Playlist expandedPlaylist = null;
                // The four string-array resource ids come from extras and default to 0 when
                // absent; each is passed straight to getStringArray.
                final int fileslistId = intent.getIntExtra(
                		"com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titleslistId = intent.getIntExtra(
                		"com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionslistId = intent.getIntExtra(
                		"com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypeslistId = intent.getIntExtra(
                		"com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                		"com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off, but a null filename does not; in that case
                // savePlaylist later rejects it with ERROR_SAVING.
                boolean saveExpandedPlaylist = ("".equals(filename)) ?
                		false : intent.getBooleanExtra(
                				"com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                				false);
                if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			sendErrorBroadcast(
        					null, toExpand.id);
        			return;
                } else if (null != toExpand) {
                	Resources res = getResources();
                	if (null != res) {
        				expander = new Playlist.PlaylistExpander(toExpand.id, 
        						toExpand.name);
        				if (null != expander) {
        					final String[] expanded_filenames = res.getStringArray(
        						fileslistId);
        					final String[] expanded_titles = res.getStringArray(
        							titleslistId);
        					final String[] expanded_descriptions = res.getStringArray(
        							descriptionslistId);
        					final String[] expanded_trackTypes = res.getStringArray(
        							trackTypeslistId);
        					// Copies the path, prefix, suffix and default track type from the
        					// source playlist, so expanded entries follow the same naming scheme.
        					expander.basePath = toExpand.basePath;
        					expander.filePrefix = toExpand.filePrefix;
        					expander.fileSuffix = toExpand.fileSuffix;
        					expander.defaultTrackType = toExpand.defaultTrackType;
            				expandedPlaylist = expander.expand(expanded_filenames, 
            						expanded_titles, expanded_descriptions, 
            						expanded_trackTypes).build();
        				}
                	}
                }
    			// A cancel request can arrive during expand, so the result is thrown away if the
    			// expander was cancelled meanwhile.
    			if ((null != expander) && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			sendErrorBroadcast(null, 
        					sourcePlaylistId);
        			return;
                }
            	if (null != expandedPlaylist) {
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(expandedPlaylist);
            		if (null != expandedPlaylist) {
                    	playlistSavedIntent = new Intent();
                    	playlistSavedIntent.setAction(
                    			"com.ixlevan.usaiowa.Radio100568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    	playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// Replaces the current playlist before the broadcast, matching the order
                    	// used after a load; a later SAVE then writes the expanded list.
                    	currentPlaylist = expandedPlaylist;
                    	playlistSavedIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID",
                    			expandedPlaylist.id);
                    	broadcastManager.sendBroadcast(playlistSavedIntent);
            		}
            		if (saveExpandedPlaylist) {
            			// Runs after the EXPANDED broadcast and changes the status to SAVING, then
            			// SAVED or ERROR_SAVING, so the persisted status no longer reads EXPANDED.
            			savePlaylist(expandedPlaylist, filename);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, sourcePlaylistId);
            	}
            } else if ("com.ixlevan.usaiowa.Radio100568.PlaylistManager.action.SAVE".equals(action)) {
            	// Saves the current playlist, which may be null; savePlaylist then turns that into
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, 
            			intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME"));
            } else if ("com.ixlevan.usaiowa.Radio100568.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand()
    		}
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.ixlevan.usaiowa.Radio100568.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// The cancel intent is still passed to the superclass and queued; onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * Every status change goes to the field and to preferences together, so the service and the
     * static queries agree.
     */
    private void setStatus(final PlaylistStatus statusCode) {
    	status = statusCode;
    	persistStatus("STATUS", statusCode);
    }

	private void sendPlaylistSavedBroadcast(final String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction("com.ixlevan.usaiowa.Radio100568.PlaylistManager.broadcast.PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
    private void persistStatus(final String keyName, 
    			final PlaylistStatus statusCode) {
        SharedPreferences sharedPrefs = 
        		getSharedPreferences(
					"com.ixlevan.usaiowa.Radio100568.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPrefs) {
    		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (null != prefsEditor) {
            	prefsEditor.putString(
            			keyName, statusCode.name());
            	// commit writes synchronously, so the status is stored before the broadcast that
            	// follows it and before getStatus reads it elsewhere.
            	prefsEditor.commit();
            }
        }
	}
	
	/**
	 * Shared by all failure and cancel paths; the status name says which one, and filename or
	 * playlist id are added only when not null.
	 */
	private void sendErrorBroadcast(final String filename, 
			final String playlistId) {
		Intent saveErrorIntent = new Intent();
		saveErrorIntent.setAction("com.ixlevan.usaiowa.Radio100568.PlaylistManager.broadcast.ERROR");
		saveErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveErrorIntent.putExtra(
				"com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			saveErrorIntent.putExtra(
					"com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			saveErrorIntent.putExtra(
					"com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(saveErrorIntent);
	}
}
