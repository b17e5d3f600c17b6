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
 * A service used for loading, expanding and saving playlists.  These
 * operations are all done from an IntentService so that they run off the
 * main thread.  To use it, simply create an intent with one of the action
 * types.  The current playlist is kept in a static field, so it persists
 * after this service is destroyed.
 *
 * Information about the status will always be written to a set of shared
 * preferences under the package and added to any error broadcast.  When
 * resuming the activity, the shared preferences can be read to view the
 * current status but intents should be used to learn about a status that has
 * just changed (loaded, saved, expanded, etc.).
 */
public class Radio100561_PlaylistManager extends IntentService
{

//
// intent actions
//

// load a playlist from a file
private static final String ACTION_LOAD = "com.ixlevan.usaiowa.Radio100561.PlaylistManager.action.LOAD";
// once a playlist has been loaded, expand the local audio
private static final String ACTION_EXPAND = "com.ixlevan.usaiowa.Radio100561.PlaylistManager.action.EXPAND";
// save the current playlist into a file
private static final String ACTION_SAVE = "com.ixlevan.usaiowa.Radio100561.PlaylistManager.action.SAVE";
// cancel before the loading or expanding is finished
private static final String ACTION_CANCEL = "com.ixlevan.usaiowa.Radio100561.PlaylistManager.action.CANCEL";
// action types for broadcast intents
private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaiowa.Radio100561.PlaylistManager.broadcast.PLAYLIST_LOADED";
private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaiowa.Radio100561.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaiowa.Radio100561.PlaylistManager.broadcast.PLAYLIST_SAVED";
private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaiowa.Radio100561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
private static final String BROADCAST_ERROR = "com.ixlevan.usaiowa.Radio100561.PlaylistManager.broadcast.ERROR";

// intent extras
private static final String LISTENER_EXTRA_FILENAME = "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME";
private static final String LISTENER_EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String LISTENER_EXTRA_STATUS = "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS";
private static final String LISTENER_EXTRA_PLAYLIST_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID";
private static final String LISTENER_EXTRA_FILES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID";
private static final String LISTENER_EXTRA_TITLES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID";
private static final String LISTENER_EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String LISTENER_EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String LISTENER_EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

// shared preferences holding the playlist status
private static final String PREFS_NAME = "com.ixlevan.usaiowa.Radio100561.PlaylistManager";

/**
 * Static so the playlist outlives this service instance; every instance and caller shares it
 * through getCurrentPlaylist() and setCurrentPlaylist().
 */
private static Playlist currentPlaylist = null;

/**
 * Volatile because onStartCommand() and onDestroy() run on the main thread while onHandleIntent()
 * runs on the worker thread.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private volatile Playlist.PlaylistLoader loader = null;
private volatile Playlist.PlaylistExpander expander = null;
private LocalBroadcastManager broadcaster = null;
/**
 * Set on the main thread by a cancel intent and read on the worker thread. Nothing in this class
 * sets it back to false.
 */
private volatile boolean cancelled = false;


/**
 * Actions and broadcasts start with this prefix. The extra keys and PREFS_NAME do not.
 */
public static String getActionPrefix()
{
    return "com.ixlevan.usaiowa.Radio100561.PlaylistManager.";
}


/**
 * Construct the intent to load a playlist from a file.
 *
 * @param context
 * @param filename
 * @return the intent which you should start with Context.startService()
 */
static Intent createLoadIntent( Context context, String filename )
{
Intent intent = new Intent( ACTION_LOAD, null, context, Radio100561_PlaylistManager.class );
    intent.putExtra( LISTENER_EXTRA_FILENAME, filename );
    // A max age of 0 turns off the age check, so this intent loads the file however old it is. The
    // one-day default applies only when this extra is missing.
    intent.putExtra( LISTENER_EXTRA_MAX_AGE_MILLISECS, (long)0 );
    return intent;
}

static void setCurrentPlaylist( Playlist playlist )
{
    currentPlaylist = playlist;
    return;
}

@Override
public void onCreate()
{
    super.onCreate();
    // All broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
    broadcaster = LocalBroadcastManager.getInstance( this );
    return;
}

@Override
public void onDestroy()
{
    // don't cancel the loader while it is saving
    if( status != PlaylistStatus.SAVING && loader != null &&
        (loader.isPending() || loader.isRunning()) ) {
        // The loader's state is set directly here, while the expander is cancelled through its
        // cancel() method.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if( expander != null && (expander.isPending() || expander.isRunning()) ) {
        expander.cancel();
    }
    super.onDestroy();
    return;
}

@Override
protected void onHandleIntent( Intent intent )
{

    if( intent == null ) return;
    final String action = intent.getAction();

    // figure out if this is a load intent
    if( ACTION_LOAD.equals( action ) ) {
        // LOADING is stored before the filename is checked, so readStatus() reports work in
        // progress right away.
        setStatus( PlaylistStatus.LOADING );
        final String filename = intent.getStringExtra( LISTENER_EXTRA_FILENAME );
        // default max age is one day
        final long maxAgeMillis = intent.getLongExtra( LISTENER_EXTRA_MAX_AGE_MILLISECS,
                                                       86400000L );
        if( filename == null || "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_LOADING );
            broadcastError( filename, null );
            return;
        }
        // load the playlist from the file
        Playlist playlist = loadPlaylist( filename, maxAgeMillis );
        // A playlist that loaded fully is still dropped if a cancel arrived during the load.
        if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( filename, null );
            return;
        }
        // was the file loaded successfully?
        if( playlist == null ) {
            // broadcast a not_loaded intent with the filename
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
            notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
            notLoadedIntent.putExtra( LISTENER_EXTRA_STATUS, status.name() );
            notLoadedIntent.putExtra( LISTENER_EXTRA_FILENAME, filename );
            broadcaster.sendBroadcast( notLoadedIntent );
        }
        // was the file an existing playlist?
        else if( playlist != null ) {
            // broadcast a playlist_loaded intent
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction( BROADCAST_PLAYLIST_LOADED );
            loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // The playlist is made current before the broadcast, so receivers that call
            // getCurrentPlaylist() get this playlist.
            setCurrentPlaylist( playlist );
            loadedIntent.putExtra( LISTENER_EXTRA_FILENAME, filename );
            loadedIntent.putExtra( LISTENER_EXTRA_PLAYLIST_ID, playlist.id );
            broadcaster.sendBroadcast( loadedIntent );
        }
    }
    // figure out if this is an expand intent
    else if( ACTION_EXPAND.equals( action ) ) {
        setStatus( PlaylistStatus.EXPANDING );
        // The static field is read once into a local, so a later setCurrentPlaylist() call does
        // not change which playlist this expand works on.
        final Playlist loadedPlaylist = currentPlaylist;
        if( loadedPlaylist == null ) {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, null );
            return;
        }
        final String playlistId = loadedPlaylist.id;
        // All four array ids must be supplied. The default 0 is not a valid resource id, and
        // getStringArray() throws Resources.NotFoundException for it.
        final int filesResId =
            intent.getIntExtra( LISTENER_EXTRA_FILES_RES_ID, 0 );
        final int titlesResId =
            intent.getIntExtra( LISTENER_EXTRA_TITLES_RES_ID, 0 );
        final int descriptionsResId =
            intent.getIntExtra( LISTENER_EXTRA_DESCRIPTIONS_RES_ID, 0 );
        final int trackTypesResId =
            intent.getIntExtra( LISTENER_EXTRA_TRACK_TYPES_RES_ID, 0 );
        final String filename = intent.getStringExtra( LISTENER_EXTRA_FILENAME );
        // An empty filename turns off saving. A null filename with the flag set passes this check,
        // and savePlaylist() then reports ERROR_SAVING.
        final boolean saveAfterExpanding =
            ("".equals( filename ) ? false :
              intent.getBooleanExtra(
                  LISTENER_EXTRA_SAVE_AFTER_EXPANDING, false) );
        Playlist playlist = null;
        // check if they cancelled at the last minute and bail if so
        if( cancelled ) {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, loadedPlaylist.id );
            return;
        }
        else if( loadedPlaylist != null ) {
            Resources resources = getResources();
            // looks like we can expand
            if( resources != null ) {
                // create the expander
                expander = new Playlist.PlaylistExpander(
                    loadedPlaylist.id, loadedPlaylist.name );
                // now expand
                if( expander != null ) {
                    String[] files = resources.getStringArray( filesResId );
                    String[] titles = resources.getStringArray( titlesResId );
                    String[] descriptions = resources.getStringArray( descriptionsResId );
                    String[] trackTypes = resources.getStringArray( trackTypesResId );
                    Playlist.PlaylistExpander playlistExpander = expander;
                    playlistExpander.basePath = loadedPlaylist.basePath;
                    playlistExpander.filePrefix = loadedPlaylist.filePrefix;
                    playlistExpander.fileSuffix = loadedPlaylist.fileSuffix;
                    playlistExpander.defaultTrackType = loadedPlaylist.defaultTrackType;
                    playlist = playlistExpander.expand(
                        files, titles, descriptions, trackTypes ).build();
                }
            }
        }
        // Cancellation wins over a result, even when expand() returned a playlist.
        if( expander != null && expander.isCancelled() ) {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlistId );
        }
        else if( playlist != null ) {
            setStatus( PlaylistStatus.EXPANDED );
            // AudioService gets the expanded playlist, before it replaces the loaded one as
            // current.
            AudioService.onPlaylistExpanded( playlist );
            // broadcast the result back to the main activity
            if( playlist != null ) {
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                setCurrentPlaylist( playlist );
                expandedIntent.putExtra( LISTENER_EXTRA_PLAYLIST_ID, playlist.id );
                broadcaster.sendBroadcast( expandedIntent );
            }
            // if asked to, also save the expanded playlist
            if( saveAfterExpanding ) {
                // savePlaylist() moves the status on to SAVED or ERROR_SAVING, so after a save the
                // stored status is no longer EXPANDED.
                savePlaylist( playlist, filename );
            }
        }
        else {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, playlistId );
        }
    }
    // figure out if this is a save intent
    else if( ACTION_SAVE.equals( action ) ) {
        setStatus( PlaylistStatus.SAVING );
        // With no current playlist, or no filename, this reports ERROR_SAVING and writes nothing.
        savePlaylist( currentPlaylist,
                      intent.getStringExtra( LISTENER_EXTRA_FILENAME ) );
    }
    // a cancel is handled in onStartCommand()
    else if( ACTION_CANCEL.equals( action ) ) {
    }
    return;

}


private void saveStatus( String name, PlaylistStatus playlistStatus )
{
SharedPreferences sharedPreferences =
        getSharedPreferences( PREFS_NAME, 0 );
    if( sharedPreferences != null ) {
    final SharedPreferences.Editor editor = sharedPreferences.edit();
        if( editor != null ) {
            editor.putString( name, playlistStatus.name() );
            // commit() writes synchronously, so the new status is stored by the time setStatus()
            // returns.
            editor.commit();
        }
    }
    return;
}

static PlaylistStatus readStatus( ContextWrapper context )
{

PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
SharedPreferences sharedPreferences =
        context.getSharedPreferences( PREFS_NAME, 0 );
    if( sharedPreferences != null && sharedPreferences.contains( "STATUS" ) ) {
        // valueOf() throws if the stored string is not a PlaylistStatus name. In this class only
        // setStatus() writes this key, and always with name().
        playlistStatus = PlaylistStatus.valueOf( sharedPreferences.getString(
            "STATUS", PlaylistStatus.UNKNOWN.name()) );
    }
    return( playlistStatus );

}

/**
 * Keeps the field and the stored preference the same. broadcastError() reads the field, so set the
 * status before calling it.
 */
private void setStatus( PlaylistStatus newStatus )
{
    status = newStatus;
    saveStatus( "STATUS", newStatus );
    return;
}

/**
 * Loads a playlist object out of a file.
 *
 * @param String filename
 * @param long maxAgeMillis - pass 0 to load whatever you find, even if old
 * @return Playlist
 */
private Playlist loadPlaylist( String filename, long maxAgeMillis )
{
Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if( loader == null ) return( playlist );
    try {
        // Time is read before the load, so time spent loading does not count toward the age.
        final long now = System.currentTimeMillis();
        loader.load( this, filename );
        // A loader that was cancelled or failed without throwing leaves the result null. A failure
        // sets ERROR_LOADING; a cancel leaves the status for the caller.
        if( !loader.isCancelled() && !loader.hasFailed() ) {
            final long age = now - loader.timestamp;
            // a max age of zero or less disables the age check
            if( maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis ) ) {
                setStatus( PlaylistStatus.STALE );
            }
            else {
                // make a default playlist object
                playlist = loader.getPlaylist( this );
                setStatus( PlaylistStatus.FRESH );
                // AudioService is told only about fresh playlists. A stale file never reaches it.
                AudioService.onPlaylistLoaded( playlist );
            }
        }
        else if( loader.hasFailed() ) {
            setStatus( PlaylistStatus.ERROR_LOADING );
        }
    } catch (FileNotFoundException e) {
        setStatus( PlaylistStatus.NOT_FOUND );
    } catch (IOException e) {
        e.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
    }
    return( playlist );
}

/**
 * Saves the given playlist to a file.
 *
 * @param Playlist playlist to save
 * @param String filename
 */
private void savePlaylist( Playlist playlist, String filename )
{
boolean saved = false;
    if( playlist == null || filename == null || "".equals( filename ) ) {
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
        return;
    }
    // Set here as well because the expand path calls this method directly, not through
    // ACTION_SAVE.
    setStatus( PlaylistStatus.SAVING );
    // This replaces any loading loader. Because the status is SAVING, onDestroy() will not cancel
    // it.
    loader = new Playlist.PlaylistLoader( playlist );
    if( loader == null ) {
        return;
    }
    try {
        loader.save( this, filename );
        saved = true;
        setStatus( PlaylistStatus.SAVED );
        // The saved broadcast is sent only after save() returns without throwing.
        broadcastPlaylistSaved( filename );
    } catch( IOException e ) {
        e.printStackTrace();
    }
    if( !saved ) {
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }
    return;
}

private void broadcastPlaylistSaved( String filename )
{
final Intent savedIntent = new Intent();
    savedIntent.setAction( BROADCAST_PLAYLIST_SAVED );
    savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
    savedIntent.putExtra( LISTENER_EXTRA_FILENAME, filename );
    broadcaster.sendBroadcast( savedIntent );
    return;
}

/**
 * The status extra is whatever setStatus() stored last, so set the error status before calling
 * this.
 */
private void broadcastError( String filename, String playlistId )
{
final Intent errorIntent = new Intent();
    errorIntent.setAction( BROADCAST_ERROR );
    errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
    errorIntent.putExtra( LISTENER_EXTRA_STATUS, status.name() );
    // Filename and playlist id are added only when not null, so receivers must allow for either
    // one being missing.
    if( filename != null ) {
        errorIntent.putExtra( LISTENER_EXTRA_FILENAME, filename );
    }
    if( playlistId != null ) {
        errorIntent.putExtra( LISTENER_EXTRA_PLAYLIST_ID, playlistId );
    }
    broadcaster.sendBroadcast( errorIntent );
    return;
}

static Playlist getCurrentPlaylist()
{
    return( currentPlaylist );
}

/**
 * These checks read the stored status, not the field, so they work from any context even when no
 * service instance exists.
 */
static boolean isExpanding( ContextWrapper context )
{
    return( readStatus( context ) == PlaylistStatus.EXPANDING );
}

static boolean isLoadingOrExpanding( ContextWrapper context )
{
PlaylistStatus status = readStatus( context );
    return( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
}

static boolean isSavingOrExpanding( ContextWrapper context )
{
PlaylistStatus status = readStatus( context );
    return( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
}

@Override
public int onStartCommand( Intent intent, int flags, int startId )
{
    // This runs on the main thread before the intent is queued, so a cancel reaches the work
    // already in onHandleIntent(). The cancel intent itself is then handled as a no-op.
    if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
        cancelled = true;
        if( loader != null ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( expander != null ) {
            expander.cancel();
        }
        // stopSelf() without a start id stops the service even if intents are still queued.
        // onDestroy() then cancels any running loader or expander.
        stopSelf();
    }
    return( super.onStartCommand(intent, flags, startId) );
}

public Radio100561_PlaylistManager()
{
    // IntentService uses this name for its worker thread.
    super( "Radio100561_PlaylistManager" );
    return;
}

}
