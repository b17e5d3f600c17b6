/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one intent at a
 * time and reporting each result through local broadcasts. Every status change is kept in a
 * volatile field and also written to private SharedPreferences, so the static getStatus checks can
 * read it without a service instance. A load sets the static currentPlaylist and hands it to
 * AudioService. An expand needs that playlist to be present, builds a longer one from string-array
 * resources and replaces it. A save writes either the current or the just-expanded playlist.
 * Cancel requests arrive through onStartCommand and set flags that the worker checks.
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

public class Radio100580_PlaylistManager extends IntentService {
	/**
	 * The only constant in this group that is not private, so other classes in the package can
	 * filter on error broadcasts.
	 */
	final static String 
	  BROADCAST_ERROR = "com.ixlevan.usaiowa.Radio100580.PlaylistManager.broadcast.ERROR";

	/**
	 * The actions broadcast after a load, an expand or a save. Each carries the file name, the
	 * playlist id or the status name as an extra.
	 */
	private final static String BROADCAST_PLAYLIST_EXPANDED =
			"com.ixlevan.usaiowa.Radio100580.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_LOADED =
              "com.ixlevan.usaiowa.Radio100580.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED =
			  "com.ixlevan.usaiowa.Radio100580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED =
			  "com.ixlevan.usaiowa.Radio100580.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * ACTION_CANCEL is acted on in onStartCommand; when the queued copy later reaches
	 * onHandleIntent, nothing more is done with it.
	 */
	private final static String 
	  ACTION_CANCEL =
                  "com.ixlevan.usaiowa.Radio100580.PlaylistManager.action.CANCEL",
	  ACTION_EXPAND =
			      "com.ixlevan.usaiowa.Radio100580.PlaylistManager.action.EXPAND",
      ACTION_LOAD =
		          "com.ixlevan.usaiowa.Radio100580.PlaylistManager.action.LOAD",
      ACTION_SAVE =
		          "com.ixlevan.usaiowa.Radio100580.PlaylistManager.action.SAVE";

	/**
	 * The status is stored as an enum name under KEY_STATUS in a preferences file private to the
	 * app.
	 */
	private final static String 
	  KEY_STATUS = "STATUS",	
	  PREFS_NAME = "com.ixlevan.usaiowa.Radio100580.PlaylistManager";

	/**
	 * The four resource-id extras default to 0 when absent, and EXTRA_SAVE_AFTER_EXPANDING
	 * defaults to false.
	 */
	private final static String 
	  EXTRA_STATUS = "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS",
	  EXTRA_FILENAME = "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
	  EXTRA_MAX_AGE_MILLISECS =
		  "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS",
      EXTRA_SAVE_AFTER_EXPANDING =
      "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      EXTRA_PLAYLIST_ID = 
                "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID",
      EXTRA_FILES_RES_ID =
                "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID",
      EXTRA_TITLES_RES_ID =
    		    "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID = 
    		    "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID =
    		    "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so the loaded playlist outlives each service instance; an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy write these fields on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * The current expander and loader are kept in fields so a cancel request can reach the object
	 * doing the work.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only set through setStatus, which also persists it.
	 */
	private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

	/**
	 * Sends the current status name so receivers can tell which failure happened; the file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filePath != null)
            intent.putExtra(EXTRA_FILENAME, filePath);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A max age of 0 takes the first branch of the age test in loadPlaylist, so a saved playlist
	 * of any age counts as fresh. An intent without this extra falls back to one day instead.
	 */
	static Intent createLoadIntent(Context context, final String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio100580_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return Radio100580_PlaylistManager.currentPlaylist;
	}
	
    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException for a stored string that names no constant; setStatus only ever
     * writes constant names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = 
    	  PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = 
    	  context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    	if (prefs != null && prefs.contains(KEY_STATUS))   {
            status = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
    	return status;
    } //getStatus()
    
    static boolean isExpanding(final ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    } //isExpanding(.)

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);

    	return status == 
    			PlaylistStatus.LOADING || status ==
    	                      PlaylistStatus.EXPANDING;
    } //isLoadingOrExpanding(.)

    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);

    	return status == 
                 PlaylistStatus.SAVING || status ==
                              PlaylistStatus.EXPANDING;
    } //isSavingOrExpanding(.)

    /**
     * Returns a playlist only when it ends as FRESH; the STALE, NOT_FOUND, ERROR_LOADING and
     * cancelled cases all return null. For example, with start = 1,000,000 and loader.timestamp =
     * 940,000, age is 60,000 ms, which is within the default 86,400,000, so the playlist is used.
     * A negative age, meaning a timestamp later than start, counts as stale unless maxAgeMillisecs
     * is 0 or less.
     */
    private Playlist loadPlaylist(final String filePath, 
                                  final long maxAgeMillisecs) {
    	 Playlist playlist = null;
    	 
    	 // Stored in the field before load starts so a cancel arriving during the load can set its
    	 // state.
    	 this.loader = new Playlist.PlaylistLoader();
    	 
    	 if (this.loader != null) {
    		 try {
    			  final long start = System.currentTimeMillis();
    			  
    			  this.loader.load(this, filePath);
    			  // A failed read that throws nothing sets ERROR_LOADING and returns null; a
    			  // cancelled one also returns null, and the caller reports it as CANCELLED_LOADING.
    			  if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
    				  // Measured from the time just before loading began, not after it, so a slow
    				  // read does not add to the age.
    				  final long age = start - this.loader.timestamp;
    				  
    				  if (maxAgeMillisecs <= 0L || 
    				      (age >= 0L && age <= maxAgeMillisecs)) {
    					  playlist = this.loader.getPlaylist(this);
    					  setStatus(PlaylistStatus.FRESH);
    					  AudioService.onPlaylistLoaded(playlist);
    				  } //if (self is fresh)
    				  else
    					  setStatus(PlaylistStatus.STALE);
    			  }
    			  else if (this.loader.hasFailed())
    				  setStatus(PlaylistStatus.ERROR_LOADING);
    		 }  //try
    		 
    		 catch (FileNotFoundException e) {
    			 // This catch has to come before the IOException one, since FileNotFoundException
    			 // is its subclass, and it is what gives a missing file its own NOT_FOUND status.
    			 setStatus(PlaylistStatus.NOT_FOUND);
    		 }
    		 
    		 catch (IOException e) {
    			 e.printStackTrace();
    			 setStatus(PlaylistStatus.ERROR_LOADING);
    	     }
    	 }
    	     
    	 return playlist;
    } //loadPlaylist(.)

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created before any intent is handled; every broadcast below uses it.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    } //onCreate()

	@Override
	public void onDestroy() {
		// During a save, the loader field holds the loader that writes the file, so the SAVING
		// check leaves a running save alone and only cancels a pending or running load.
		if (this.status != PlaylistStatus.SAVING && this.loader != null &&
			(this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //request cancellation

		if (this.expander != null && (this.expander.isPending() || 
                                      this.expander.isRunning()))
			this.expander.cancel(); //request cancellation

		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set before any checks, so isLoadingOrExpanding is already true while the request
            	// is being validated.
            	setStatus(PlaylistStatus.LOADING);

                {
                	final String 
                	   filePath = intent.getStringExtra(EXTRA_FILENAME);
                	// One day is used only when the extra is missing; createLoadIntent always
                	// supplies 0.
                	final long maxAgeMillisecs = 
                	    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    		                86400000L); //one day
                  
                    // A null or empty path gives ERROR_LOADING and an error broadcast, with no
                    // load attempted.
                    if (filePath != null && !"".equals(filePath)) {
                        final Playlist playlist =
                                loadPlaylist(filePath, maxAgeMillisecs);
                        
                        // Checked after loading, so a cancel that arrives mid-load is reported as
                        // CANCELLED_LOADING even if a playlist came back. The expander field can
                        // still be set from an earlier expand handled by the same instance.
                        if (this.cancelled ||
                                (this.loader != null && this.loader.isCancelled()) ||
                                (this.expander != null && 
                                  this.expander.isCancelled())) { //playlist manager
                                                        //is cancelled
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filePath, null);
                        } //if (cancelled)

                        else
                            if (playlist != null) {
                                if (playlist != null) {
                                	final Intent broadcastIntent = new Intent();

                                	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                	// Assigned before the broadcast goes out, so a receiver
                                	// calling getCurrentPlaylist sees the new playlist.
                                	currentPlaylist = playlist;
                                	broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                	broadcastManager.sendBroadcast(broadcastIntent);
                                } //if (got a playlist)

                            } //if (got a playlist)

                        else {  //(couldn't load the playlist)
                        	// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                        	final Intent broadcastIntent = new Intent();

                        	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        	broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                        	broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } //if (filePath is supplied)

                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filePath, null);
                    }
                }
            }

            else
                if (ACTION_EXPAND.equals(action)) { //expand and, if asked, save the
                	                                //playlist
                	setStatus(PlaylistStatus.EXPANDING);

                	{
                		// An expand works on the playlist from an earlier load; with none present
                		// it reports ERROR_EXPANDING with neither a file name nor an id.
                		final Playlist 
                		     foundPlaylist = Radio100580_PlaylistManager.currentPlaylist;

                		if (foundPlaylist != null) {
                			final String playlistId = foundPlaylist.id;
                			final int filesResId = intent.getIntExtra(
                                         EXTRA_FILES_RES_ID, 0),
                					  titlesResId = intent.getIntExtra(
                                         EXTRA_TITLES_RES_ID, 0),
                				      descriptionsResId = intent.getIntExtra(
                				    		 EXTRA_DESCRIPTIONS_RES_ID, 0),
                				      trackTypesResId =	intent.getIntExtra(
                				    	 EXTRA_TRACK_TYPES_RES_ID, 0);
                			final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                			// An empty path turns saving off. A null path still allows it, and
                			// savePlaylist then reports ERROR_SAVING.
                			final boolean saveAfterExpanding = !"".equals(filePath) &&
                    				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                			Playlist playlist;

                    		// The return ends handling here, so none of the result checks below
                    		// run for a cancelled request.
                    		if (this.cancelled) {  //asked to cancel playlist manager
                    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    			broadcastError(null, foundPlaylist.id);
                    			playlist = null;
                    			return;
                    		} //if (asked to cancel playlist manager)

                    		else {
                        		playlist = null;

                        		if (foundPlaylist != null) {
                        			final Resources resources = getResources();

                                    if (resources != null) {
                                    	  // Kept in the field so onStartCommand or onDestroy can
                                    	  // cancel it while expand runs. It receives the base
                                    	  // path, prefix, suffix and default track type of the
                                    	  // loaded playlist.
                                    	  this.expander =
                                    	      new Playlist.PlaylistExpander(foundPlaylist.id,
                                                             foundPlaylist.name);
                                    	  if (this.expander != null) {
                                              final String[]
                                                          files = resources.getStringArray(filesResId),
                                                          titles = resources.getStringArray(titlesResId),
                                                          descriptions = resources.getStringArray(descriptionsResId),
                                                          trackTypes = resources.getStringArray(trackTypesResId);
                                        	 final Playlist.PlaylistExpander expander = this.expander;

                                        	 expander.basePath =
                                                     foundPlaylist.basePath;
                                        	 expander.filePrefix =
                                        			 foundPlaylist.filePrefix;
                                        	 expander.fileSuffix = 
                                        	         foundPlaylist.fileSuffix;
                                        	 expander.defaultTrackType =
                                        	         foundPlaylist.defaultTrackType;

                                        	 playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        			            .build();
                                        }

                                        else  
                                        	playlist = null;
                                    }

                                    else  
                                    	playlist = null;
                                }
                    		}

                			// Cancellation wins over any result, so a playlist that finished
                			// expanding after a cancel is dropped.
                			if (this.expander != null && this.expander.isCancelled()) { //cancelled by user
                				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                				broadcastError(null, playlistId);
                			} //if (if user cancelled)

                			else
                				if (playlist != null) { //if the playlist was expanded
                					setStatus(PlaylistStatus.EXPANDED);
                					// AudioService gets the expanded playlist.
                					// currentPlaylist is replaced only after this call.
                					AudioService.onPlaylistExpanded(playlist);

                					{
                                        if (playlist != null) { //if the playlist was expanded
                                        	final Intent broadcastIntent = new Intent();

                                        	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        	// Replaced before the broadcast, so receivers calling
                                        	// getCurrentPlaylist get the expanded playlist.
                                        	currentPlaylist = playlist;
                                        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                        	broadcastManager.sendBroadcast(broadcastIntent);
                                        }
                					}

                					// The save runs after the expanded broadcast, and its SAVED or
                					// ERROR_SAVING status then replaces EXPANDED.
                					if (saveAfterExpanding)
                						savePlaylist(playlist, filePath);
                				}

                				else {
                					setStatus(PlaylistStatus.ERROR_EXPANDING);
                					broadcastError(null, playlistId);
                                }
                		}
                        
                		else {
                			setStatus(PlaylistStatus.ERROR_EXPANDING);
                			broadcastError(null, null);
                	     }
                	}


                }  //else if (expand)

                else
                	if (ACTION_SAVE.equals(action)) { //save the playlist
                		// Saves whatever currentPlaylist holds; if no playlist is loaded,
                		// savePlaylist reports ERROR_SAVING.
                		setStatus(PlaylistStatus.SAVING);

                		{
                			final String filePath = intent.getStringExtra(EXTRA_FILENAME);

                			{
                                final Playlist playlist =
                                        currentPlaylist;

                                savePlaylist(playlist, filePath);
                			}
                		}
                	} //if (save the playlist)

                	else if (ACTION_CANCEL.equals(action)) { //cancelling is done in onStartCommand()
                		}

            
        } //if (something's been supplied)
    } //onHandleIntent(.)

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is still busy with an
		// earlier intent. The intent is still passed to super, which queues it. No code in this
		// class clears the cancelled flag, so later loads and expands on this instance report as
		// cancelled.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //request cancellation

				if (this.expander != null)
					this.expander.cancel(); //request cancellation

				stopSelf();
			}
		} //if (intent is supplied)

		return super.onStartCommand(intent, flags, startId);
	} //onStartCommand(.)

    /**
     * Matches the start of every BROADCAST_ and ACTION_ constant above.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usaiowa.Radio100580.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	Radio100580_PlaylistManager.currentPlaylist = playlist;
    }

    public Radio100580_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio100580_PlaylistManager");
    }

    /**
     * Only success returns early. A null playlist, a null or empty path, or an IOException all
     * fall through to ERROR_SAVING and an error broadcast that carries the path.
     */
    private void savePlaylist(final Playlist playlist, final String filePath) {
    	if (playlist != null && filePath != null && !"".equals(filePath)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Assigned to the loader field; onDestroy relies on the SAVING status to avoid
    		// cancelling it.
    		this.loader = new Playlist.PlaylistLoader(playlist);
    		if (this.loader != null)
    			try {
                  this.loader.save(this, filePath);

                  setStatus(PlaylistStatus.SAVED);
                  broadcastPlaylistSaved(filePath);
                  return;
    			}

    			catch (IOException e) {
    				e.printStackTrace();
                  } //catch
    	}

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * Memory is updated first so broadcasts built on this thread read the new value; the
     * preference copy is for getStatus callers.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	writeStatusPref(KEY_STATUS, status);
    } //setStatus(.)

    private void writeStatusPref(final String pref, final PlaylistStatus status) {
    	final SharedPreferences prefs = 
    	  getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();

    		if (editor != null) {
    			editor.putString(pref, status.name());
    			// commit writes synchronously, so the new status is readable through getStatus as
    			// soon as setStatus returns.
    			editor.commit();
    		}
        }
    } //writeStatusPref(.)
} //class PlaylistManager
