/*
 * Runs playlist work for the app on an IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from resource string arrays, and SAVE writes a playlist to a
 * file, each reporting its outcome by local broadcast. LOAD stores its result in the static shared
 * playlist, EXPAND reads that playlist and replaces it, and SAVE writes whatever it holds, so an
 * EXPAND or SAVE has something to work on only after a LOAD or setSharedPlaylist. Each step
 * records its status both in a volatile field and in SharedPreferences, which the static helpers
 * read from other components. CANCEL is handled on the main thread in onStartCommand, so it can
 * reach the loader or expander while the worker is busy.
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
 * An IntentService that loads, expands and saves playlists on its worker
 * thread and reports the results by local broadcast.
 */
public class Radio100582_PlaylistManager extends IntentService
{
  /**
   * Request actions; CANCEL is acted on in onStartCommand rather than on the worker thread.
   */
  private static final String ACTION_LOAD = "com.ixlevan.usaiowa.Radio100582.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.ixlevan.usaiowa.Radio100582.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.ixlevan.usaiowa.Radio100582.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.ixlevan.usaiowa.Radio100582.PlaylistManager.action.CANCEL";

  /**
   * Result actions sent through LocalBroadcastManager, so only receivers in this app see them.
   */
  private static final String ACTION_PLAYLIST_LOADED = "com.ixlevan.usaiowa.Radio100582.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlevan.usaiowa.Radio100582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.ixlevan.usaiowa.Radio100582.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = "com.ixlevan.usaiowa.Radio100582.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = "com.ixlevan.usaiowa.Radio100582.PlaylistManager.broadcast.ERROR";

  /**
   * Keys for request and result extras; result intents reuse FILENAME, PLAYLIST_ID and STATUS.
   */
  private static final String EXTRA_FILENAME = "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Preferences file and key holding the last status name, written by setStatus and read by
   * readStatus.
   */
  private static final String PREFS_NAME = "com.ixlevan.usaiowa.Radio100582.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * on the main thread to cancel work.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  
  /**
   * Set in onCreate, which runs before any intent is handled.
   */
  private LocalBroadcastManager broadcastManager;
  
  /** The last playlist loaded or expanded */
  private static Playlist sharedPlaylist;
  
  /** Signal that loading/expanding should be cancelled. */
  private volatile boolean cancelRequested;
  
  /**
   * In-memory copy of the last status; onDestroy checks it, and broadcasts copy its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  
  public Radio100582_PlaylistManager()
  {
    // The name given here becomes the name of the worker thread.
    super("Radio100582_PlaylistManager");
  }

  public static String getPrefsName()
  {
    return "com.ixlevan.usaiowa.Radio100582.PlaylistManager.";
  }

  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio100582_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist accept the file however old it is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet; otherwise maps the stored name back to its
   * constant with valueOf.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
  
    if (prefs != null && prefs.contains(PREF_STATUS))
    {
      String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
 @Override
  public void onCreate()
  {
    super.onCreate();
    // Each broadcast sent by the handlers relies on this manager being set.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId)
 {
   if (intent != null)
   {
     String action = intent.getAction();
     if (ACTION_CANCEL.equals(action))
     {
       // This flag is never cleared in this class, so it holds for the rest of this service
       // instance.
       cancelRequested = true;
       
       if (playlistLoader != null)
       {
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
       }
       
       if (playlistExpander != null)
       {
         playlistExpander.cancel();
       }
       
       // Stopping the service leads to onDestroy, which cancels anything still pending or running.
       stopSelf();
     }
   }
   // The cancel intent is still queued here, but onHandleIntent matches no branch for it and does
   // nothing.
   return super.onStartCommand(intent, flags, startId);
 }
 
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish.
    if (status != PlaylistStatus.SAVING && playlistLoader != null
      && (playlistLoader.isRunning() || playlistLoader.isPending()))
    {
      // Guarded by the SAVING check because savePlaylist also stores its saver in playlistLoader.
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
      
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Used only when the extra is absent: 1000 × 60 × 60 × 24 = 86,400,000 ms, one day;
        // createLoadIntent always supplies 0.
        final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) (1000f * 60 * 60 * 24));
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        { 
          // Status is set inside loadPlaylist to FRESH, STALE, NOT_FOUND or ERROR_LOADING; it
          // stays LOADING only when the loader was cancelled.
          Playlist result = loadPlaylist(filename, maxAgeInMillis);
          // check for errors and if none, broadcast result
          if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (result != null)
          {
            Intent loadedIntent = new
                Intent(ACTION_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored so that later EXPAND and SAVE requests can work on this playlist.
            sharedPlaylist = result;

            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcastManager.sendBroadcast(loadedIntent);
          }
          else
          {
            Intent notLoadedIntent = new
                Intent(ACTION_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Status says why: STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Taken once so the whole expansion uses a single playlist even if the static field
        // changes meanwhile.
        final Playlist fromPlaylist = sharedPlaylist;
        Playlist expandedPlaylist = null;
        
        if (fromPlaylist != null)
        {
          // Missing ids default to 0, which is not a valid resource id, so callers must supply all
          // four arrays.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
          if (cancelRequested)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, fromPlaylist.id);
            return;
          }
          else if (fromPlaylist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              playlistExpander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
              if (playlistExpander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
    
                // The expanded playlist inherits the source's path, file naming and default track
                // type.
                playlistExpander.basePath = fromPlaylist.basePath;
                playlistExpander.filePrefix = fromPlaylist.filePrefix; 
                playlistExpander.fileSuffix = fromPlaylist.fileSuffix;
                playlistExpander.defaultTrackType = fromPlaylist.defaultTrackType;
                
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // Checked before the result, so a cancelled expansion is reported as cancelled even if
          // build returned a playlist.
          if (playlistExpander != null && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, fromPlaylist.id);
          }
          else if (expandedPlaylist != null)
          {
            // Order: status, audio service, shared playlist and broadcast all see the expanded
            // playlist before any save begins.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            Intent expandedIntent = new
                Intent(ACTION_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            sharedPlaylist = expandedPlaylist;

            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);

            if (saveAfterExpanding)
            {
              // After this call, the status is SAVED or ERROR_SAVING rather than EXPANDED.
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, fromPlaylist.id);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the last load or expansion stored; if that is null, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(sharedPlaylist, filename);
      }
    }
  }

  /** Loads the playlist.
   * 
   * @param filename - filename of the file to load
   * @param maxAgeInMillis - how old the last-modified date of the file can be
   *    before it is considered 'stale'; If {@code maxAgeInMillis} &lt;= 0
   *    then the file will be loaded even if it is considered 'stale'.
   * @return the loaded playlist, or null if the file is stale, or no playlist 
   *    could be loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillis)
  {
    Playlist loadedPlaylist = null;
    
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {  
        // Taken before loading so the time spent reading does not count toward the file's age.
        final long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        {
          final long fileAge = now - playlistLoader.timestamp;
          // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives fileAge
          // above the limit, so STALE; a timestamp later than now gives a negative age, also STALE
          // unless maxAge is 0 or less.
          if (maxAgeInMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMillis))
          {
            loadedPlaylist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told before the caller broadcasts the result.
            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }

        }
        else if (playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return loadedPlaylist;
  }
  
  private void savePlaylist(Playlist playlist, String optionalFilename)
  {
    if (playlist == null || optionalFilename == null || "".equals(optionalFilename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(optionalFilename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    // Replaces any previous loader, so a cancel or onDestroy now acts on this saver.
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null)
    {
      return;
    }
    try
    {
      playlistLoader.save(this, optionalFilename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(optionalFilename);
      // Returning here keeps the error path below for IOException only.
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(optionalFilename, null);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new
        Intent(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Carries the current status, so callers set the specific status before calling this.
    intent.putExtra(EXTRA_STATUS, status.name());
    // Filename and playlist id are added only when given, so receivers must allow for either being
    // absent.
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new
        Intent(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void persistStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so readStatus in another component sees the new value once
        // setStatus returns.
        editor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus status)
  {
    // The field serves onDestroy and broadcasts in this instance; the persisted copy serves the
    // static helpers.
    this.status = status;
    persistStatus(PREF_STATUS, status);
  }
  
}
