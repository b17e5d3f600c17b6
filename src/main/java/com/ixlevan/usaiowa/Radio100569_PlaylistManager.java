package com.ixlevan.usaiowa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs one queued intent at a time on a worker thread. Each step's outcome is
 * written to SharedPreferences so other components can read it through the static status checks
 * without binding, and is also announced through broadcastManager.
 */
public class Radio100569_PlaylistManager extends IntentService
{
	/** Responds to incoming intents by sending out broadcasts about the loading/expanding/saving process. */
	public Radio100569_PlaylistManager()
	{
		super( "Radio100569_PlaylistManager" );
	}

	/**
	 * A max age of 0 turns the staleness check in loadPlaylist off, so a saved playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100569_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME/*key*/, filename/*value*/ );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L/*value*/ );
		return intent;
	}

	//Loads the playlist from the given file. Returns NULL if it is missing, stale or unreadable.
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		// Kept in a field so a cancel arriving through onStartCommand on the main thread can reach
		// this loader.
		loader = new Playlist.PlaylistLoader();
    	if ( loader != null )
    	{
    		Playlist tentativePlaylist = null;
			try {

				long startTime = System.currentTimeMillis();
				loader.load( this, filename );
				// If the loader reports a cancel or a failure, null is returned and the status
				// stays as the caller set it.
				if ( !loader.isCancelled() && !loader.hasFailed() )
				{
	    			// Example: with maxAgeMillis 86,400,000 (one day), an age of 90,000,000 is
	    			// STALE. A negative age is also STALE whenever a limit is set.
	    			long ageMillis = startTime - loader.timestamp;//negative number will occur when clock is adjusted
					if ( maxAgeMillis <= 0L || ( ageMillis >= 0L && ageMillis <= maxAgeMillis ) )
					{
						tentativePlaylist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( tentativePlaylist );
					}
					else//the saved playlist is older than maxAgeMillis
						setStatus( PlaylistStatus.STALE );
				}
			}
			catch( FileNotFoundException fileNotFoundEx )
			{
				setStatus( PlaylistStatus.NOT_FOUND );//the playlist file does not exist
			}
			catch( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}

			return tentativePlaylist;
    	}

    	return null;
	}

	/**
	 * Yields UNKNOWN when the key has never been written. A stored value must be a PlaylistStatus
	 * constant name, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if ( prefs != null )
		{
			if ( prefs.contains( PREFS_KEY_STATUS ) )
				status = PlaylistStatus.valueOf( prefs.getString( PREFS_KEY_STATUS/*key*/, PlaylistStatus.UNKNOWN.name()/*default*/ ) );
		}

		return status;
	}

	/** string prefix for all action identifiers in Intents bound for this class */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	/** the current playlist, or null */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * currentPlaylist is static, so it outlives a destroyed service instance and is shared with
	 * every later one.
	 */
	static void setCurrentPlaylist( Playlist playlist_ ) { currentPlaylist = playlist_; }

	/** does a status check based on SharedPreferences, rather than any member data in this Service */
	static boolean isExpanding( ContextWrapper contextWrapper ) { return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING; }
	/** does a status check based on SharedPreferences, rather than any member data in this Service */
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = getStatus( contextWrapper );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
	/** does a status check based on SharedPreferences, rather than any member data in this Service */
	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = getStatus( contextWrapper );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		//A save in progress is left running
		if ( status == PlaylistStatus.SAVING )
		{
			//Yes, deliberately do nothing here
		}
		else  //cancel any loading operation if it is pending or running
		{
			if ( loader != null && ( loader.isRunning() || loader.isPending() ) )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		//cancel expanding
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work already
	 * running on the worker thread.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		//Cancel is caught here, as onHandleIntent() only sees it after the current work has finished
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				if ( loader != null )
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if ( expander != null )
					expander.cancel();
				stopSelf();
			}
		}

		// Cancel intents are still queued here, which is why onHandleIntent keeps an empty branch
		// for them.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			String action = intent.getAction();

			if ( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// With no extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				// createLoadIntent sends 0 instead.
				long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L/*a day*/ );
				if ( filename != null && !"".equals( filename ) )
				{
					Playlist tentativePlaylist = loadPlaylist( filename, maxAgeMillis );
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null/*meaning: unknown*/ );
						return;
					}

					//Send out a Broadcast about the outcome of this attempt to load the playlist
					if ( tentativePlaylist != null )
					{
						if ( tentativePlaylist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Published before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = tentativePlaylist;
							broadcastIntent.putExtra( EXTRA_FILENAME/*key*/, filename/*value*/ );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID/*key*/, tentativePlaylist.id/*value*/ );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Carries the status loadPlaylist set, for example STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra( EXTRA_STATUS/*key*/, status.name()/*value*/ );
						broadcastIntent.putExtra( EXTRA_FILENAME/*key*/, filename/*value*/ );
						broadcastManager.sendBroadcast( broadcastIntent );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				// Local snapshot, so a setCurrentPlaylist call during expansion does not change
				// which playlist gets expanded.
				Playlist toBeExpandedPlaylist = currentPlaylist;
				if ( toBeExpandedPlaylist != null )
				{
					String playlistId = toBeExpandedPlaylist.id;
					// All four resource ids must be supplied. A missing extra yields 0, which
					// getStringArray cannot resolve, so it throws Resources.NotFoundException.
					int filesResource = intent.getIntExtra( EXTRA_FILES_RESOURCE, 0 );
					int titlesResource = intent.getIntExtra( EXTRA_TITLES_RESOURCE, 0 );
					int descriptionsResource = intent.getIntExtra( EXTRA_DESCRIPTIONS_RESOURCE, 0 );
					int trackTypesResource = intent.getIntExtra( EXTRA_TRACK_TYPES_RESOURCE, 0 );
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename gets past this test, but savePlaylist rejects it and reports
					// ERROR_SAVING.
					boolean willSave = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_WILL_SAVE_AFTER_EXPANDING, false );

					//expand the playlist
					Playlist tentativePlaylist;
					if ( cancelled )
					{
						tentativePlaylist = null;
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, toBeExpandedPlaylist.id );
						return;
					}
					else if ( ( toBeExpandedPlaylist != null ) )
					{
						Resources resources = getResources();
						if ( resources != null )
						{
							expander = new Playlist.PlaylistExpander( toBeExpandedPlaylist.id/*borrow*/, toBeExpandedPlaylist.name );
							if ( expander != null )
							{
								String files[] = resources.getStringArray( filesResource );
								String titles[] = resources.getStringArray( titlesResource );
								String descriptions[] = resources.getStringArray( descriptionsResource );
								String trackTypes[] = resources.getStringArray( trackTypesResource );
								// The expander takes its base values from the source playlist.
								expander.basePath = toBeExpandedPlaylist.basePath;
								expander.filePrefix = toBeExpandedPlaylist.filePrefix;
								expander.fileSuffix = toBeExpandedPlaylist.fileSuffix;
								expander.defaultTrackType = toBeExpandedPlaylist.defaultTrackType;
								tentativePlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
							}
							else
							{
								tentativePlaylist = null;
							}
						}
						else
						{
							tentativePlaylist = null;
						}
					}
					else
					{
						tentativePlaylist = null;
					}

					// Checked before any success handling, so a cancelled expansion is never
					// announced as EXPANDED and never saved.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}

					//notify the App that the playlist is ready for use and optionally write it to storage
					if ( tentativePlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded( tentativePlaylist );
						if ( tentativePlaylist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = tentativePlaylist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID/*key*/, tentativePlaylist.id/*value*/ );
							broadcastManager.sendBroadcast( broadcastIntent );
						}

						if ( willSave )
							savePlaylist( tentativePlaylist, filename );
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );

				// A null currentPlaylist or a missing filename ends as ERROR_SAVING in
				// savePlaylist.
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				//Cancel is already handled in onStartCommand()
			}
		}
	}

	//Save the expanded track-list to disk
	private void savePlaylist( Playlist playlist, String filename )
	{
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING with no write
		// attempted.
		if ( playlist != null && filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// Replaces the field, so onDestroy and cancel act on this save loader from here on.
			loader = new Playlist.PlaylistLoader( playlist/*reference copy*/ );

			if ( loader == null )
				return;
			try
			{
				loader.save( this/*context*/, filename );
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved( filename );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
		else
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/** store the _status and save it to persistent storage - used in wider lifecycle beyond this Service */
	private void setStatus( PlaylistStatus status_ )
	{
		// Set before persisting and before any broadcast, because broadcastError and the
		// NOT_LOADED broadcast read this field for EXTRA_STATUS.
		this.status = status_;
		persistStatus( PREFS_KEY_STATUS, status_ );
	}//setStatus()

	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( ACTION_BROADCAST_PREFIX + "ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// Callers must call setStatus first, or receivers get the previous state.
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) //'unknown filename' is meaningful and specific
			intent.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null )//'unknown playlist' is meaningful and specific
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( intent );
	}

	//Announce that the playlist has been saved to the given file
	private void broadcastPlaylistSaved( String filename ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	private void persistStatus( String name, PlaylistStatus status )
	{
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( name, status.name() );
				// commit() writes synchronously, so a static getStatus call made right after sees
				// the new value.
				editor.commit();
			}
		}
	}

	private static final String ACTION_PREFIX = "com.ixlevan.usaiowa.Radio100569.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlevan.usaiowa.PlaylistManager.";
	private static final String PREFS_NAME = "com.ixlevan.usaiowa.Radio100569.PlaylistManager";

	//Intent extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RESOURCE = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_WILL_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	//Intent actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Receivers filter on this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String PREFS_KEY_STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;//for internal app-wide events only

	/**
	 * Written on the worker thread and read on the main thread in onDestroy. The same applies to
	 * loader, expander and cancelled in reverse.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
}
