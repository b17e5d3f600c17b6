package com.ixlevan.usaiowa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usaiowa.Playlist.PlaylistExpander;
import com.ixlevan.usaiowa.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An {@link android.app.IntentService} subclass that loads, expands and saves
  * playlists on a worker thread and reports the results through local
  * broadcasts. <p>
  *
  */
public class Radio100566_PlaylistManager extends IntentService {

	// Last status set by this service; it is also persisted to SharedPreferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile boolean cancelled;

    static final String ACTION_PREFIX = "com.ixlevan.usaiowa.Radio100566.PlaylistManager.";
    
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use a different prefix from actions and broadcasts, so build keys only through these
     * constants.
     */
    private static final String EXTRA_PREFIX = "com.ixlevan.usaiowa.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** SharedPreferences for storing values used across multiple threads
      */
    private static final String SHARED_PREFERENCES_KEY = "com.ixlevan.usaiowa.Radio100566.PlaylistManager";
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

    /** The playlist shared with {@link com.ixlevan.usaiowa.Radio100566} and
      *    {@link com.ixlevan.usaiowa.AudioService}, read through
      *    {@link #getCurrentPlaylist()} and replaced through
      *    {@link #setCurrentPlaylist(Playlist)}.
      */
    private static Playlist currentPlaylist;

    /** Reads and writes playlist files; it is cancelled from
      *   {@link #onStartCommand(Intent, int, int)} and {@link #onDestroy()}.
      */
    private volatile PlaylistLoader store;

    /** Expands the current playlist from its string-array resources; it is
      *   cancelled from {@link #onStartCommand(Intent, int, int)} and
      *   {@link #onDestroy()}.
      */
    private volatile PlaylistExpander expander;

    /** The IntentService constructor
      */
    public Radio100566_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Radio100566_PlaylistManager");
    }

    private LocalBroadcastManager broadcastManager;

    /** Retrieves the status of the given playlist. <p>
      *
      * @param  context the instance of Context in use
      * @return  the current status
      */
    static PlaylistStatus getStatus( ContextWrapper context ) {
        // Returns UNKNOWN when nothing is stored. valueOf throws for a string that is not a
        // constant name, so stored names must match the enum; putStatus writes only name().
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
            SHARED_PREFERENCES_KEY, MODE_PRIVATE );
        if( ( sharedPref != null ) && ( sharedPref.contains(SHARED_PREFERENCES_KEY_STATUS))) {
          theStatus = PlaylistStatus.valueOf(
              sharedPref.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return theStatus;
    }

    /** Returns an Intent that loads the named playlist.
      * @param  context the context for the returned Intent
      * @param  filename the playlist filename on the file system
      * @return  the configured Intent
      */
    static Intent createLoadIntent( Context context, String filename ) {
      // A max age of 0 skips the staleness check. An ACTION_LOAD intent built without this extra
      // gets the one-day default in onHandleIntent.
      Intent serviceIntent = new Intent(
          ACTION_LOAD, null, context, Radio100566_PlaylistManager.class );
      serviceIntent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of 0 turns off the check for a stale playlist
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return serviceIntent;
    }

    /** Returns the static value defined as {@link #ACTION_PREFIX}.<p>
      *
      * @return  the static value defined as {@link #ACTION_PREFIX}
      */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** Replaces the current playlist. <p>
      *
      * <b>DANGER: </b>Be sure to check the current playlist is not null
      *   before calling this to avoid removing playlist content. <p>
      *
      * @param  thePlaylist the new current playlist
      */
    static void setCurrentPlaylist( Playlist thePlaylist ) {
        currentPlaylist = thePlaylist;
    }

    /** Loads the playlist saved under the given file name.
      *
      * @param  filename  the name of the playlist file to load
      * @param  maxAgeMilliseconds  the maximum age of the saved playlist,
      *		or 0 to accept any age
      * @return  the loaded Playlist, or null
      */
    private Playlist loadPlaylist( String filename, long maxAgeMilliseconds ) {
        Playlist loaded = null;

        // A new loader per load lets onStartCommand and onDestroy cancel this read.
        if( ( store = new PlaylistLoader()) != null ) {
            try {
            // Taken before the read, so reading time does not count toward the playlist's age.
            long now = System.currentTimeMillis(); // epoch time, UTC

                store.load(this, filename);

                // A cancelled or failed read leaves loaded null and the status at LOADING as the
                // caller set it.
                if( !store.isCancelled() && !store.hasFailed()) {
                    // With max age 86400000 and a timestamp 90000000 ms before now, difference
                    // 90000000 exceeds the limit and gives STALE. Any negative difference is also
                    // stale.
                    long difference = now - store.timestamp;
                    // If a maxAgeMilliseconds is specified, a playlist dated in the
                    //   future or older than allowed is stale
                    if( ( maxAgeMilliseconds > 0L )
                        && ( ( difference < 0L ) || ( difference > maxAgeMilliseconds ))) {
                        // Bail if stale without error
                        setStatus(PlaylistStatus.STALE);
                        return loaded;
                    }

                    // AudioService is told before onHandleIntent stores the result in
                    // currentPlaylist.
                    loaded = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Store a reference to this object for use by the AudioService
                    AudioService.onPlaylistLoaded(loaded);
                }
                
            } catch( FileNotFoundException fnfe ) {
                // could not find the playlist
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch( IOException ioe ) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /** Sets the status of the given playlist. <p>
      *
      * @param  theStatus the current status
      */
    private void setStatus( PlaylistStatus theStatus ) {
        // Set the instance value
        status = theStatus;
        // Store into persistent memory store
        putStatus(SHARED_PREFERENCES_KEY_STATUS, status);
    }

    /** Broadcasts a message stating that the playlist was saved. <p>
      *
      * @param  filename the file name to which the Playlist was saved
      */
    private void broadcastSaved( String filename ) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }

    /** Stores the given status under the given key in the SharedPreferences. <p>
      *
      * @param  key the preference key
      * @param  status the status to store
      */
    private void putStatus( String key, PlaylistStatus status ) {
        SharedPreferences sharedPref = getSharedPreferences( SHARED_PREFERENCES_KEY, MODE_PRIVATE );
        if( sharedPref != null ) {
          SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
          if( sharedPrefEditor != null ) {
            sharedPrefEditor.putString(key, status.name());
            // commit() writes before returning, so other components calling getStatus see the new
            // status at once. Blocking here is acceptable because callers run on the worker
            // thread.
            sharedPrefEditor.commit();
          }
        }
    }

    /** Broadcasts a message with the current status when an error occurs. <p>
      *
      * @param  filename the file name of the Playlist, or null
      * @param  playlistID the ID of the Playlist, or null
      */
    private void broadcastError( String filename, String playlistID ) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries whatever status the caller set just before this call.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	// These are only known in certain cases and will occasionally be null
    	if( filename != null ) {
    	    intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if( playlistID != null ) {
    	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    	}
    	broadcastManager.sendBroadcast(intent);
    }

    /** Returns the current playlist simultaneously available to multiple threads. <p>
      *
      * @return  the current playlist
      */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /** Indicates whether a playlist is currently expanding. <p>
     *
     *  Note: This uses the shared preference data.
     *
     * @param  theContext This should be whatever context is available, 
     *   first preference being the service context, second being the
     *   Radio100566 Activity context
     * @return  true if the status is PlaylistStatus.EXPANDING
     */
     static boolean isExpanding( ContextWrapper theContext ) {
        return ( getStatus(theContext) == PlaylistStatus.EXPANDING );
    }

    /** Indicates whether a playlist is currently loading or expanding. <p>
     *
     *  Note: This uses the shared preference data.
     *
     * @param  theContext This should be whatever context is available, 
     *   first preference being the service context, second being the
     *   Radio100566 Activity context
     * @return  true if the status is PlaylistStatus.LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding( ContextWrapper theContext ) {
        PlaylistStatus theStatus = getStatus(theContext);
        return ( ( theStatus == PlaylistStatus.LOADING ) || ( theStatus == PlaylistStatus.EXPANDING ));
    }

    /** Indicates whether a playlist is currently saving or expanding. <p>
     *
     *  Note: This uses the shared preference data.
     *
     * @param  theContext This should be whatever context is available, 
     *   first preference being the service context, second being the
     *   Radio100566 Activity context
     * @return  true if the status is PlaylistStatus.SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding( ContextWrapper theContext ) {
        PlaylistStatus theStatus = getStatus(theContext);
        return ( ( theStatus == PlaylistStatus.SAVING ) || ( theStatus == PlaylistStatus.EXPANDING ));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running save is left to finish
        if( status != PlaylistStatus.SAVING ) {
	      if( ( store != null ) && ( store.isRunning() || store.isPending() )) {
	          store.state = PlaylistLoader.LoaderState.CANCELLED;
	      }
        }

	// The expander is cancelled whatever the status, even during SAVING.
	if( ( expander != null ) && ( expander.isRunning() || expander.isPending() )) {
	    expander.cancel();
	}

        // Called last so the cancellations above happen before IntentService shuts down its
        // worker.
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        Playlist playlist;
        
        if (intent != null) {
            action = intent.getAction();
            
            // Persisted first so isLoadingOrExpanding reports true while the file is read.
            if( ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty name skips loading and reports ERROR_LOADING, with the file
                // name left out when it is null.
                if( ( filename != null ) && !"".equals(filename) ) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // An expander left over from an earlier EXPAND also counts here, so its
                    // cancellation blocks this load's result.
                    if( !cancelled
		      && ( ( store == null ) || !store.isCancelled())
		      && ( ( expander == null ) || !expander.isCancelled()) ) {

		        // If able to load a Playlist from the file
		        if( playlist != null ) {
		            Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			    // Assigned before the broadcast so receivers calling getCurrentPlaylist get the
			    // new playlist.
			    currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			    broadcastManager.sendBroadcast(broadcastIntent);

		        // Send a notice of failure
		        } else { // playlist == null
			    Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			    // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the read
			    // failed without an exception.
			    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			    broadcastManager.sendBroadcast(broadcastIntent);
			}

		    } else {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Retrieve the playlist to be expanded
		Playlist original = currentPlaylist;

		if( original != null ) {
            	    // The playlist ID in this case reports what is being expanded
		    String playlistId = original.id;

	            // All four IDs must be supplied. The default 0 is not a valid resource, and
	            // getStringArray throws for it.
	            int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    String filename = intent.getStringExtra(EXTRA_FILENAME);

		    // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
		    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false );

                    // Expand the specified playlist
		    if( cancelled ) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, original.id);
			playlist = null;

		    } else {

	                Resources resources = getResources();

		        if( resources != null ) {
			    // A new expander per request lets a CANCEL reach the one that is running.
			    expander = new PlaylistExpander( original.id, original.name );

			    String[] files = resources.getStringArray(filesResourceId);
			    String[] titles = resources.getStringArray(titlesResourceId);
			    String[] descriptions = resources.getStringArray(descriptionsResourceId);
			    String[] trackTypes = resources.getStringArray(trackTypesResourceId);

			    // Copied so the expanded playlist keeps the original's descriptive fields.
			    expander.basePath = original.basePath;
			    expander.filePrefix = original.filePrefix;
			    expander.fileSuffix = original.fileSuffix;
			    expander.defaultTrackType = original.defaultTrackType;
			    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
			} else {
			    playlist = null;
			}
		    }

		    // Cancellation wins over a result even if expand returned a playlist.
		    if( expander != null && expander.isCancelled() ) {
		        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        broadcastError(null, playlistId);

		    } else if( playlist != null ) {
                        setStatus(PlaylistStatus.EXPANDED);

		        // Store a reference to the expanded playlist for use by the AudioService
		        AudioService.onPlaylistExpanded(playlist);

		        if( playlist != null ) {
			    Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			    currentPlaylist = playlist;
			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			    broadcastManager.sendBroadcast(broadcastIntent);
		        }

                        // Saving follows the EXPANDED broadcast, so the status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if( saveAfterExpanding ) {
			    savePlaylist(playlist, filename);
		        }

                    } else if( !cancelled ) { // playlist == null
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistId);
                    }

		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}

            } else if(ACTION_SAVE.equals(action)) {

                // Set before anything else so onDestroy leaves the loader running during the
                // write.
                setStatus(PlaylistStatus.SAVING);

            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                playlist = currentPlaylist;
                
                // A null current playlist or a missing file name ends in ERROR_SAVING.
                savePlaylist( playlist, filename );

            } else if(ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    /** Saves the given Playlist to a file with the given name. <p>
      *
      * @param  playlist the Playlist containing the PlaylistItem
      *   array to save
      * @param  filename the file name to which to save the Playlist
      */
    private void savePlaylist(Playlist playlist, String filename) {

        // If able to save a playlist
        if(( playlist != null ) && ( filename != null ) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new writer replaces any loader from an earlier load, so a CANCEL now targets the
            // write.
            store = new PlaylistLoader(playlist);
            try {
                store.save(this, filename);
                
                // Reached only when write returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

            } catch( IOException ioe ) {
                ioe.printStackTrace();
                // Broadcast an error occurred message
                setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
            }
        } else /* playlist == null or filename == null or "" */ {
            // Broadcast an error occurred message
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent runs intents one at a time.
        // Queued, a cancel would wait until the current job finished.
        if(( intent != null ) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if( store != null ) {
                store.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if( expander != null ) {
                expander.cancel();
            }

            // Stopping lets onDestroy cancel whatever is still running.
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
