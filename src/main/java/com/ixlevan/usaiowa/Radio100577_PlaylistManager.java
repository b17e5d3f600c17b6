/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time, and
 * reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * field and to shared preferences, so static helpers such as isLoadingOrExpanding can read the
 * state from other components without a handle to the service. A loaded or expanded playlist is
 * kept in a static field that outlives the service, and AudioService receives it before the
 * success broadcast goes out. A CANCEL intent is acted on in onStartCommand on the main thread by
 * flagging the running loader or expander, and the worker checks those flags after each load or
 * expand.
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
 * IntentService hands intents to onHandleIntent on one worker thread in arrival order, so a LOAD,
 * EXPAND and SAVE never overlap; onStartCommand and onDestroy run on the main thread alongside
 * them.
 */
public class Radio100577_PlaylistManager extends IntentService
{
	// the current playlist
	private static Playlist currentPlaylist = null;
	
	// the current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Points at the loader of the load or save in progress, so onStartCommand and onDestroy on the
	 * main thread can mark it cancelled; volatile so the worker sees that write.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Same for the expander of an EXPAND; it stays set after the expand ends, and the LOAD path
	 * checks it too.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// set when a CANCEL intent arrives
	private volatile boolean cancelled;
	
	// broadcast manager
	private LocalBroadcastManager
		broadcastManager;
	
    /**
     * The string names the worker thread.
     */
    public Radio100577_PlaylistManager()
	{
		super("Radio100577_PlaylistManager");
	}
    
    // builds a LOAD intent for the given file
    static Intent createLoadIntent(final Context context, final String filename)
	{
    	// The action carries the longer prefix returned by getPackagePrefix while the extras use
    	// the shorter one, so senders and receivers must use these exact keys.
    	final Intent intent = new Intent
    		(
    			"com.ixlevan.usaiowa.Radio100577.PlaylistManager.action.LOAD",
    			null, context, Radio100577_PlaylistManager.class
    		);
    	intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
    	// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
    	// extra gets the one-day limit from onHandleIntent instead.
    	intent.putExtra
    	(
    		"com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS",
    		0L
    	);
    	return intent;
	}
    
    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or reading
     * throws. A failure sets ERROR_LOADING; only a cancel leaves the status LOADING, as the caller
     * set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// Stored in the field before the load starts so a CANCEL arriving mid-load can reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return playlist;
		
		try
		{
			// Taken before reading, so the time the read itself takes is not counted in the age.
			final long nowMillisecs = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) // was not cancelled
			{
				// Example: a file stamped 25 hours before now gives 90,000,000 ms, over a one-day
				// limit of 86,400,000, so STALE; a stamp in the future gives a negative age, also
				// STALE.
				final long ageMillisecs = (nowMillisecs - playlistLoader.timestamp);
				if (maxAgeMillisecs > 0
					&&
					(
						(ageMillisecs < 0)
						||
						(ageMillisecs > maxAgeMillisecs)
					)
				)
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				// the playlist was loaded and not cancelled
				playlist = playlistLoader.getPlaylist(this);
				// FRESH is persisted before AudioService gets the playlist, so anything reading
				// the status during that call sees the load as done.
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			}
			else if (playlistLoader.hasFailed())
			{
				// A loader that reports failure without throwing ends here; a cancelled loader
				// matches neither branch and keeps LOADING for onHandleIntent to replace.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (final FileNotFoundException e)
		{
			// FileNotFoundException is caught before its parent IOException, so a missing file
			// reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
    
    /**
     * Get the persisted playlist status.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
    	// Returned as is when no status has ever been written.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences preferences = context.getSharedPreferences
    		(
    			"com.ixlevan.usaiowa.Radio100577.PlaylistManager",
    			0
    		);
    	if (preferences != null && preferences.contains("STATUS"))
    	{
    		// Enum.valueOf throws IllegalArgumentException when the stored string names no
    		// PlaylistStatus constant.
    		status = PlaylistStatus.valueOf
    		(
    			preferences.getString("STATUS", status.name())
    		);
    	}
    	
    	return status;
    }
    
    public static String getPackagePrefix()
    {
    	// This matches the action prefix. The extras use the shorter
    	// "com.ixlevan.usaiowa.PlaylistManager." prefix.
    	return "com.ixlevan.usaiowa.Radio100577.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist newPlaylist)
    {
    	// Static, so the playlist survives the service stopping and stays readable through
    	// getCurrentPlaylist.
    	currentPlaylist = newPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename)
    {
    	// A missing playlist or a null or empty filename ends in ERROR_SAVING with an error
    	// broadcast, and nothing is written.
    	if (playlist == null || filename == null || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	// Set before writing so onDestroy leaves this save running instead of cancelling it
    	// midway.
    	setStatus(PlaylistStatus.SAVING);
    	
    	// Save the new playlist to the file system
    	
		Playlist.PlaylistLoader saveLoader =
			playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if (saveLoader == null) return;
		
		try
		{
			// The save loader is also held in playlistLoader, so a CANCEL in onStartCommand sets
			// its state too; only onDestroy spares it while SAVING.
			saveLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    
    /**
     * Each status change goes through here so the field and the persisted copy match once it
     * returns; commit() writes synchronously, so the static readers see the new value at once.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
    	status = newStatus;
    	putStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(final String filename)
    {
    	final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction
		(
			"com.ixlevan.usaiowa.Radio100577.PlaylistManager.broadcast.PLAYLIST_SAVED"
		);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(final String key, final PlaylistStatus value)
    {
    	final SharedPreferences preferences = getSharedPreferences
			(
				"com.ixlevan.usaiowa.Radio100577.PlaylistManager",
				0
			);
    	if (preferences != null)
    	{
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null)
    		{
    			editor.putString(key, value.name());
    			editor.commit();
    		}
    	}
    }
    
    // Tell the app that an error occurred.
	private void broadcastError(
			final String filename,
			final String playlistId)
    {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction
		(
			"com.ixlevan.usaiowa.Radio100577.PlaylistManager.broadcast.ERROR"
		);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status comes from the field, so each caller sets its failure status before calling;
		// every shown call site does.
		broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra
			(
				"com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
				filename
			);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra
			(
				"com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID",
				playlistId
			);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /*
     * The next 3 static methods check the persisted status
     * for playlist manipulation states.
     */

    static boolean isExpanding(final ContextWrapper context)
    {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return (
    			(status == PlaylistStatus.LOADING) ||
    			(status == PlaylistStatus.EXPANDING)
    		);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return (
    			(status == PlaylistStatus.SAVING) ||
    			(status == PlaylistStatus.EXPANDING)
    		);
    }
    
    @Override
    public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, since each broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	/**
	 * A save still under way is left to finish, while a pending or running load or expand is
	 * cancelled before the service goes away.
	 */
	@Override
	 public void onDestroy()
    {
    	// don't cancel a save in progress
    	if (status != PlaylistStatus.SAVING
    		&&
    		playlistLoader != null
    		&&
    		(playlistLoader.isRunning()
    			|| playlistLoader.isPending()
    		)
    	) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	
    	if (playlistExpander != null
	    	&&
	    	(playlistExpander.isRunning()
	    		|| playlistExpander.isPending()
	    	)
	    ) playlistExpander.cancel();
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null) return;
            final String action = intent.getAction();
            if ("com.ixlevan.usaiowa.Radio100577.PlaylistManager.action.LOAD".equals(action))
            {
            	// Persisted before the filename is checked, so isLoadingOrExpanding reports true
            	// from the start.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
            	// Example: createLoadIntent supplies 0, so its loads are never stale; the one-day
            	// default applies only to intents built without this extra.
            	final long maxAgeMillisecs = intent.getLongExtra
        								(
        									"com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS",
        									86400000L // one day
        								);
            	
            	if (filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            	// The onStartCommand flag, the loader state and the expander state each count as a
            	// cancel; a cancelled load returns null from loadPlaylist, and this turns its
            	// LOADING into CANCELLED_LOADING.
            	if (cancelled
            		||
            		(playlistLoader != null
            			&&
            			playlistLoader.isCancelled()
            		)
            		||
            		(playlistExpander != null
    					&&
    					playlistExpander.isCancelled()
    				)
            	)
            	{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	if (newPlaylist != null)
        		{
					if (newPlaylist != null)
					{
						// The playlist is stored before the broadcast is sent, so a receiver
						// calling getCurrentPlaylist finds it.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction
						(
							"com.ixlevan.usaiowa.Radio100577.PlaylistManager.broadcast.PLAYLIST_LOADED"
						);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// save the new playlist here,
						// even if the activity does not receive this intent.
						setCurrentPlaylist(newPlaylist);
						broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra
						(
							"com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID",
							newPlaylist.id
						);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
        		
	        		
	        		return;
        		}
            	
            	// The status extra tells why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
            	final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction
				(
					"com.ixlevan.usaiowa.Radio100577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra
				(
					"com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
					filename
				);
				
				broadcastManager.sendBroadcast(broadcastIntent);

            }
            else if ("com.ixlevan.usaiowa.Radio100577.PlaylistManager.action.EXPAND".equals(action))
            {
            	// Expanding works on the static current playlist, so a successful LOAD or a
            	// setCurrentPlaylist call must come first; without one the outer else reports
            	// ERROR_EXPANDING with no ids.
            	setStatus(PlaylistStatus.EXPANDING);

            	final Playlist oldPlaylist = getCurrentPlaylist();

            	Playlist newPlaylist = null;
            	// Declared outside the block so the cancel and error broadcasts below can name the
            	// old playlist.
            	String oldPlaylistId = null;
            	if (oldPlaylist != null)
            	{
            		oldPlaylistId = oldPlaylist.id;
            		// The four resource ids select string arrays that are passed to expand; each
            		// defaults to 0 when its extra is missing.
            		final int filesResId = intent.getIntExtra
            							(
            								"com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID",
            								0
            							);
            		final int titlesResId = intent.getIntExtra
							(
								"com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
								0
							);
            		final int descriptionsResId = intent.getIntExtra
							(
								"com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0
							);
            		final int trackTypesResId = intent.getIntExtra
							(
								"com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0
							);

            		final String filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
            		// Example: a null filename passes this test, since only "" fails it, so with
            		// SAVE_AFTER_EXPANDING true savePlaylist still runs and ends in ERROR_SAVING.
            		final boolean saveAfterExpanding = !"".equals(filename)
            										   &&
            									       (
            									    		   intent.getBooleanExtra
            											   (
            													"com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            													false
            											   )
            				);

	            	// A CANCEL that arrived before this point stops the work before any resources
	            	// are read.
	            	if (cancelled)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, oldPlaylist.id);
	            		return;
	            	}
	            	else if (oldPlaylist != null)
	                {
	            		final Resources resources = getResources();

	            		if (resources != null)
	            		{
	            			playlistExpander = new Playlist.PlaylistExpander
		            							(
		            								oldPlaylist.id,
		            								oldPlaylist.name

		            							);
		            		if (playlistExpander != null)
		            		{
			            		final String[] files = resources.getStringArray
			            							(
			            								filesResId
			            							);

			            		final String[] titles = resources.getStringArray
			            							(
			            								titlesResId
			            							);

		            			final String[] descriptions = resources.getStringArray
			            							(
			            								descriptionsResId
			            							);

		            			final String[] trackTypes = resources.getStringArray
	            								(
	            									trackTypesResId
	            								);

	            			    // The expander takes the old playlist's base path, file prefix,
	            			    // file suffix and default track type before expand runs.
	            			    playlistExpander.basePath    = oldPlaylist.basePath;
			    	            playlistExpander.filePrefix    = oldPlaylist.filePrefix;
			    	            playlistExpander.fileSuffix = oldPlaylist.fileSuffix;
			    	            playlistExpander.defaultTrackType     = oldPlaylist.defaultTrackType;
			    	            
	            				newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
					            			  .build();
		            		} // end if expander != null

	            		} // end if resources != null

	                } // end if oldPlaylist != null
            	
            	// Checked before the null test so a cancelled expand reports CANCELLED_EXPANDING
            	// rather than ERROR_EXPANDING.
            	if (playlistExpander != null
            		&&
            		playlistExpander.isCancelled()
            	)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, oldPlaylistId);
            		return;
            	}
            	if (newPlaylist == null)
            	{
            		// expanding was not successful
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, oldPlaylistId);
            		return;
            	}

            	setStatus(PlaylistStatus.EXPANDED);

            	// AudioService gets the new playlist before the current playlist is replaced
            	// below.
            	AudioService.onPlaylistExpanded(newPlaylist);

        		if (newPlaylist != null)
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction
					(
						"com.ixlevan.usaiowa.Radio100577.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// save the new playlist here,
					// even if the activity does not receive this intent.
					setCurrentPlaylist(newPlaylist);
					broadcastIntent.putExtra
					(
						"com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID",
						newPlaylist.id
					);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
		        // Saving follows the EXPANDED broadcast, so the status then moves on to SAVED or
		        // ERROR_SAVING.
		        if (saveAfterExpanding)
		        {
		        	savePlaylist(newPlaylist, filename);
		        }
            	}
            	else
            	{
            		// Reached only when there is no current playlist to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } /* end if (EXPAND.equals(action)) */
            else if ("com.ixlevan.usaiowa.Radio100577.PlaylistManager.action.SAVE".equals(action))
            {
            	// savePlaylist sets SAVING again, or ERROR_SAVING for a missing playlist or
            	// filename.
            	setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist
            	(
            		getCurrentPlaylist(),
            		intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME")
            	);
            }
            else if ("com.ixlevan.usaiowa.Radio100577.PlaylistManager.action.CANCEL".equals(action))
            {
            	// handled in onStartCommand
            }
        }
	
	@Override
	public int onStartCommand(
    		final Intent intent,
    		final int flags,
    		final int startId)
    {
		// IntentService queues intents behind running work, so CANCEL is acted on here on the main
		// thread while a LOAD or EXPAND may still run on the worker.
		if (intent != null
			&&
			"com.ixlevan.usaiowa.Radio100577.PlaylistManager.action.CANCEL".equals(intent.getAction())
		)
		{
			cancelled = true;
			// cancel a playlist load intent
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		// cancel an expand intent
    		if (playlistExpander != null) playlistExpander.cancel();
    		stopSelf();
		}
		// Passed on so IntentService queues it as usual; onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
    }
}
