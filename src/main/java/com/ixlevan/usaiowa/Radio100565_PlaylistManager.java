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
 * An {@link IntentService} subclass for loading and expanding playlists
 * in a background thread.
 */
public class Radio100565_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service, so a playlist set by LOAD is still there for a
	 * later EXPAND or SAVE after the service has stopped, as long as the process lives. It is
	 * replaced only after a successful load or expand.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread. setStatus also copies it into shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread. Nothing in this
	 * class resets it, so once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Creates an IntentService.
	 */
	public Radio100565_PlaylistManager() {
		super( "Radio100565_PlaylistManager" );
	}

	/**
	 * The filename must be non-empty, otherwise LOAD ends with ERROR_LOADING.
	 */
	static Intent createLoadIntent( final Context context, final String filename ) {
		final Intent intent = new Intent( "com.ixlevan.usaiowa.Radio100565.PlaylistManager.action.LOAD", null, context, Radio100565_PlaylistManager.class );
		intent.putExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename );
		// A max age of 0 turns off the check whether the playlist file is stale
		intent.putExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}

	@Override
	protected void onHandleIntent( final Intent intent ) {
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( "com.ixlevan.usaiowa.Radio100565.PlaylistManager.action.LOAD".equals( action ) ) {
				// e.g. status = LOADING
				setStatus( PlaylistStatus.LOADING );
				
				final String filename = intent.getStringExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME" );
				// The 86400000 ms (24 hour) default applies only when the extra is absent;
				// createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				                                               86400000L );

				if ( ( filename == null ) || ( "".equals( filename ) ) ) {
					// e.g. status = ERROR_LOADING
					setStatus( PlaylistStatus.ERROR_LOADING );

					// Inform anyone who might be interested that loading the playlist failed
					broadcastError( filename,
					                ( String ) null );
				}
				else {
					// Load the playlist
					final Playlist playlist = loadPlaylist( filename,
					                                        maxAgeMillis );

					// Cancellation wins over the load result: a CANCEL arriving during the load is
					// reported as CANCELLED_LOADING even if a playlist came back.
					if ( ( cancelled ) || ( ( loader != null ) && ( loader.isCancelled() ) ) || ( ( expander != null ) && ( expander.isCancelled() ) ) ) {
						// e.g. status = CANCELLED_LOADING
						setStatus( PlaylistStatus.CANCELLED_LOADING );

						// Inform anyone who might be interested that loading/expanding the playlist, if it were loaded, failed
						broadcastError( filename,
						                ( String ) null );
					}
					else if ( playlist == null ) {
						// Inform anyone who might be interested that loading the playlist failed
						final Intent response = new Intent();
						// A null playlist covers NOT_FOUND, STALE and failed loads; the STATUS
						// extra tells receivers which one.
						response.setAction( "com.ixlevan.usaiowa.Radio100565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						response.addCategory( Intent.CATEGORY_DEFAULT );
						response.putExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name() );
						response.putExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename );

						broadcaster.sendBroadcast( response );
					}
					else {
						// Inform anyone who might be interested that the playlist has been loaded
						if ( playlist != null ) {
							final Intent response = new Intent();
							response.setAction( "com.ixlevan.usaiowa.Radio100565.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							response.addCategory( Intent.CATEGORY_DEFAULT );

							currentPlaylist = playlist;

							// Broadcast the fact that the playlist has been loaded
							response.putExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename );
							response.putExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							broadcaster.sendBroadcast( response );
						}
					}
				}
			} // Playlist load

			else if ( "com.ixlevan.usaiowa.Radio100565.PlaylistManager.action.EXPAND".equals( action ) ) {
				// e.g. status = EXPANDING
				setStatus( PlaylistStatus.EXPANDING );

				// Expand the current playlist
				final Playlist sourcePlaylist = currentPlaylist;
				// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
				// it reports ERROR_EXPANDING with no filename or id.
				Playlist newPlaylist = null;
				if ( sourcePlaylist != null ) {
					final String playlistId = sourcePlaylist.id;

					// get the resource ids of the files, titles, descriptions and track types arrays
					final int filesResId = intent.getIntExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID",
					                                           0 );
					final int titlesResId = intent.getIntExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
					                                            0 );
					final int descrResId = intent.getIntExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					                                           0 );
					final int trackTypeResId = intent.getIntExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					                                               0 );
					final String filename = intent.getStringExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME" );
					// A null filename passes this check, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = ( ( !"".equals( filename ) )
					                                     && intent.getBooleanExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					                                                                false ) ) ? true : false;

					final boolean cancelledBeforeExpanding = cancelled;
					if ( cancelledBeforeExpanding ) {
						// e.g. status = CANCELLED_EXPANDING
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );

						// Inform anyone who might be interested that expanding the playlist failed
						broadcastError( ( String ) null,
						                sourcePlaylist.id );
					}
					else if ( sourcePlaylist != null ) {
						final Resources resources = getResources();
						if ( resources != null ) {
							expander = new Playlist.PlaylistExpander( sourcePlaylist.id,
							                                          sourcePlaylist.name );
							if ( expander != null ) {
								// All four resource ids must be supplied: the default 0 is not a
								// valid resource id, and getStringArray throws
								// Resources.NotFoundException for it.
								final String[] filenames = resources.getStringArray( filesResId );
								final String[] titles = resources.getStringArray( titlesResId );
								final String[] descriptions = resources.getStringArray( descrResId );
								final String[] trackTypes = resources.getStringArray( trackTypeResId );

								// Copy base path of playlist into the expander
								expander.basePath = sourcePlaylist.basePath;

								// Copy file prefix of playlist into the expander
								expander.filePrefix = sourcePlaylist.filePrefix;

								// Copy file suffix of playlist into the expander
								expander.fileSuffix = sourcePlaylist.fileSuffix;

								// Copy default track type of playlist into the expander
								expander.defaultTrackType = sourcePlaylist.defaultTrackType;

								newPlaylist = expander.expand( filenames,
								                                  titles,
								                                  descriptions,
								                                  trackTypes ).build();
							}
						}
					}

					if ( cancelledBeforeExpanding ) {
						// Cancellation has already been reported above
					}
					else if ( ( expander != null ) && ( expander.isCancelled() ) ) {
						// e.g. status = CANCELLED_EXPANDING
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );

						// Inform anyone who might be interested that expanding the playlist was cancelled
						broadcastError( ( String ) null,
						                playlistId );
					}
					else {
						if ( newPlaylist == null ) {
							// e.g. status = ERROR_EXPANDING
							setStatus( PlaylistStatus.ERROR_EXPANDING );

							// Inform anyone who might be interested that expanding the playlist failed
							broadcastError( ( String ) null,
							                playlistId );
						}
						else {
							// e.g. status = EXPANDED
							setStatus( PlaylistStatus.EXPANDED );

							// AudioService receives the expanded playlist, before currentPlaylist is
							// replaced by it.
							AudioService.onPlaylistExpanded( newPlaylist );

							// Inform anyone who might be interested that the playlist has been expanded
							if ( newPlaylist != null ) {
								final Intent response = new Intent();
								response.setAction( "com.ixlevan.usaiowa.Radio100565.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
								response.addCategory( Intent.CATEGORY_DEFAULT );

								currentPlaylist = newPlaylist;

								// Broadcast the fact that the playlist has been expanded
								response.putExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id );
								broadcaster.sendBroadcast( response );
							}

							// Saving happens after the EXPANDED broadcast and changes the status
							// from EXPANDED to SAVING.
							if ( saveAfterExpanding ) {
								savePlaylist( newPlaylist,
								              filename );
							}
						}
					}
				}
				else {
					// e.g. status = ERROR_EXPANDING
					setStatus( PlaylistStatus.ERROR_EXPANDING );

					// Inform anyone who might be interested that expanding the playlist failed
					broadcastError( ( String ) null,
					                ( String ) null );
				}
			} // Expand

			else if ( "com.ixlevan.usaiowa.Radio100565.PlaylistManager.action.SAVE".equals( action ) ) {
				// e.g. status = SAVING
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist,
				              intent.getStringExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME" ) );
			} // Save

			else if ( "com.ixlevan.usaiowa.Radio100565.PlaylistManager.action.CANCEL".equals( action ) ) {
				; // Nothing to do here: cancelling is handled in onStartCommand, because onHandleIntent doesn't get
				// the intent until the previous intent has been serviced.
			} // Cancel
		} // whether the intent was null
	} // onHandleIntent

	/**
	 * Handles the {@code CANCEL} action as soon as it arrives, stopping any loading or expanding in progress
	 * and stopping the service.
	 */
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent is still
		// busy with an earlier intent. The CANCEL intent is still passed to super, so it is queued
		// and later reaches onHandleIntent, which ignores it.
		if ( ( intent != null ) && "com.ixlevan.usaiowa.Radio100565.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
			cancelled = true;

			// Cancel loading and expanding
			if ( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}

			stopSelf();
		} // Cancel

		return super.onStartCommand( intent, flags, startId );
	} // onStartCommand

	/**
	 * Returns null when the load is cancelled, fails, throws, or finds the file stale; the status
	 * set here records which case applied.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMillis ) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if ( loader != null ) {
			try {
				// Taken before loading, so time spent reading the file does not add to its age.
				final long now = System.currentTimeMillis();

				loader.load( this,
				             filename );

				if ( ( !loader.isCancelled() ) && ( !loader.hasFailed() ) ) {
					final long lastModifiedMillis = loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a file modified 25 hours ago, the
					// age is 90000000, so the status becomes STALE. A timestamp in the future
					// gives a negative age, which is also stale unless maxAgeMillis <= 0.
					final long ageMillis = now - lastModifiedMillis;

					// Check maxAgeMillis <= 0 because, for the purposes of loadPlaylist, it means 'never stale'
					if ( ( maxAgeMillis <= 0 ) || ( ( ageMillis >= 0 ) && ( ageMillis <= maxAgeMillis ) ) ) {
						playlist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );

						// Wire up the playlist to AudioService
						AudioService.onPlaylistLoaded( playlist );
					}
					else {
						setStatus( PlaylistStatus.STALE );
					}
				}
				else if ( loader.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException fnfe ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so any component can query it, even when no service instance
	 * exists. A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus( final ContextWrapper context ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Get preferences object for the passed activity
		SharedPreferences prefs = context.getSharedPreferences( "com.ixlevan.usaiowa.Radio100565.PlaylistManager",
		                                                        MODE_PRIVATE );

		if ( prefs != null ) {
			if ( prefs.contains( "STATUS" ) ) {
				// Get status from shared prefs
				result = PlaylistStatus.valueOf( prefs.getString( "STATUS",
				                                                  PlaylistStatus.UNKNOWN.name() ) );
			}
		}

		return result;
	}

	static boolean isExpanding( final ContextWrapper context ) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( final ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return ( ( status == PlaylistStatus.LOADING )
		         || ( status == PlaylistStatus.EXPANDING ) );
	}

	static boolean isSavingOrExpanding( final ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return ( ( status == PlaylistStatus.SAVING )
		         || ( status == PlaylistStatus.EXPANDING ) );
	}

	/**
	 * Action and broadcast names use this prefix. Extra keys use
	 * "com.ixlevan.usaiowa.PlaylistManager." without the Radio100565 part.
	 */
	public static String getPrefix() {
		return "com.ixlevan.usaiowa.Radio100565.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return( currentPlaylist );
	}

	static void setCurrentPlaylist( final Playlist playlist ) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before onHandleIntent runs, because every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// Stop unfinished loader work unless a save is in progress
		if ( ( status != PlaylistStatus.SAVING )
		     && ( loader != null ) && ( loader.isRunning() || loader.isPending() ) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ( ( expander != null ) && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Saves the passed Playlist to the given file.
	 *
	 * @param playlist the Playlist to save
	 * @param filename the file to save it to
	 */
	private void savePlaylist( final Playlist playlist,
	                           final String filename ) {
		// Null or empty input sets ERROR_SAVING without touching the loader.
		if ( ( playlist == null ) || ( filename == null ) || ( "".equals( filename ) ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );

			// Inform anyone who might be interested that saving the playlist failed
			broadcastError( filename,
			                ( String ) null );
		}
		else {
			// e.g. status = SAVING
			setStatus( PlaylistStatus.SAVING );
			// Replaces the loader field, so a later CANCEL or onDestroy acts on this save loader,
			// not on the one from the last load.
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null ) {
				try {
					loader.save( this,
					             filename );

					// e.g. status = SAVED
					setStatus( PlaylistStatus.SAVED );

					// Inform anyone who might be interested that the playlist has been saved
					broadcastPlaylistSaved( filename );
				}
				catch ( IOException e ) {
					e.printStackTrace();

					// e.g. status = ERROR_SAVING
					setStatus( PlaylistStatus.ERROR_SAVING );

					// Inform anyone who might be interested that saving the playlist failed
					broadcastError( filename,
					                ( String ) null );
				}
			}
		} // whether playlist could be saved
	}

	private void broadcastPlaylistSaved( final String filename ) {
		final Intent response = new Intent();
		response.setAction( "com.ixlevan.usaiowa.Radio100565.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		response.addCategory( Intent.CATEGORY_DEFAULT );
		response.putExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename );

		// Broadcast the fact that the playlist has been saved
		broadcaster.sendBroadcast( response );
	}

	/**
	 * The STATUS extra reads the current status, so callers set the status first.
	 */
	private void broadcastError( final String filename, final String playlistId ) {
		final Intent response = new Intent();
		response.setAction( "com.ixlevan.usaiowa.Radio100565.PlaylistManager.broadcast.ERROR" );
		response.addCategory( Intent.CATEGORY_DEFAULT );
		response.putExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name() );

		if ( filename != null ) {
			response.putExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null ) {
			response.putExtra( "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}

		// Broadcast the error
		broadcaster.sendBroadcast( response );
	}

	/**
	 * Keeps the in-memory status and the persisted copy read by getStatus in step.
	 */
	private void setStatus( final PlaylistStatus status ) {
		this.status = status;

		saveStatusToPrefs( "STATUS",
		                   status );
	}

	private void saveStatusToPrefs( final String prefName, final PlaylistStatus status ) {
		// Get preferences object
		final SharedPreferences prefs = getSharedPreferences( "com.ixlevan.usaiowa.Radio100565.PlaylistManager",
		                                                      MODE_PRIVATE );
		if ( prefs != null ) {
			// Get preferences editor
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null ) {
				editor.putString( prefName,
				                  status.name() );
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
}
