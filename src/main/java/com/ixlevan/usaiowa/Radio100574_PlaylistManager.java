/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves it,
 * one intent at a time on the IntentService worker thread. Each step records a status through
 * setStatus, which keeps it in an instance field and in a private SharedPreferences file, so the
 * static helpers can read it from other components. Results go out as local broadcasts: loaded,
 * not loaded, expanded, saved, or error carrying the status name. A loaded or expanded playlist is
 * kept in a static field and passed to AudioService. Cancel intents are handled in onStartCommand
 * on the main thread, so they can stop work already running in onHandleIntent.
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

public class Radio100574_PlaylistManager extends IntentService {

  /**
   * Preferences file holding the last status under SP_KEY_STATUS; written by saveStatusPref and
   * read by loadStatus.
   */
  private static final String SP_FILENAME = "com.ixlevan.usaiowa.Radio100574.PlaylistManager";

  private static final String SP_KEY_STATUS = "STATUS";

  /**
   * Default max age for ACTION_LOAD when the intent carries no EXTRA_MAX_AGE_MILLISECS: 86,400,000
   * ms is 24 hours.
   */
  private static final long ONE_DAY_MILLISECS = 86400000L;

  private static final String ACTION_PREFIX = "com.ixlevan.usaiowa.Radio100574.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Extras use a prefix that differs from ACTION_PREFIX, so senders and receivers must use these
   * exact keys.
   */
  private static final String EXTRA_PREFIX = "com.ixlevan.usaiowa.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  /**
   * Static so the playlist outlives this service instance; replaced after a successful load or
   * expand, and read by the EXPAND and SAVE handlers.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status;
  /**
   * Set by a cancel intent and checked by the LOAD and EXPAND handlers.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Radio100574_PlaylistManager() {
    super(Radio100574_PlaylistManager.class.getSimpleName());
    this.status = PlaylistStatus.UNKNOWN;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status rather than the instance field, so it works from any context
   * whether or not the service is running.
   */
  static boolean isExpanding(ContextWrapper context) {
    return(loadStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = loadStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = loadStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio100574_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist accept a file of any age; leaving the extra out would
    // apply the one-day default instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return(intent);
  }

  /**
   * Returns UNKNOWN when nothing has been stored; Enum.valueOf throws IllegalArgumentException if
   * the stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus loadStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp;

    sp = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains(SP_KEY_STATUS)) {
        String statusStr = sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusStr);
      }
    }
    return(status);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns null on STALE, NOT_FOUND, ERROR_LOADING, or when the loader ends cancelled; a cancel
   * leaves the status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    PlaylistStatus errStatus = null;

    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // Taken before loading, so the file's age is measured from the time of the request.
        long timestamp0_millisecs = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: a file stamped two hours before the request gives 7,200,000 ms, which is
          // within a one-day limit, so the result is FRESH. A negative age, meaning a timestamp in
          // the future, counts as STALE unless the max age is 0 or less.
          long fileAge = timestamp0_millisecs - loader.timestamp;
          // A non-positive max age accepts a playlist of any age.
          if (maxAgeMillis <= 0 || ((fileAge >= 0) && (fileAge <= maxAgeMillis))) {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed()) {
          errStatus = PlaylistStatus.ERROR_LOADING;
        }
      }
      catch (FileNotFoundException e) {
        errStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e) {
        e.printStackTrace();
        errStatus = PlaylistStatus.ERROR_LOADING;
      }
      if (errStatus != null) {
        setStatus(errStatus);
      }
    }

    return(playlist);
  }

  private void savePlaylist(Playlist playlist, String fileName) {
    // A null or empty name, or no playlist, ends at ERROR_SAVING; the error broadcast carries the
    // filename only if it is non-null.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Stored in the shared loader field, but onDestroy does not cancel the loader while the status
    // is SAVING, so destroying the service does not stop a save in progress.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try {
      this.loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * broadcastError reads this.status, so callers set the status before they broadcast an error.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    saveStatusPref(SP_KEY_STATUS, this.status);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread when the intent arrives, before it is queued, so a cancel reaches a
    // load or expand that is already running. The cancel intent is still queued by super, and
    // onHandleIntent ignores it.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // Cancels a pending or running load, but not a save, when the service is destroyed.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Checked after loading, so a cancel that arrives during the load is reported as
          // CANCELLED_LOADING instead of a result. The expander test uses whatever expander an
          // earlier EXPAND left on this instance.
          if (cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent localIntent;
              localIntent = new Intent();
              localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              localIntent.putExtra(EXTRA_FILENAME, filename);
              localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(localIntent);
            }
          }
          else {
              // Reached when loadPlaylist returned null, so the status is STALE, NOT_FOUND or
              // ERROR_LOADING, and is sent as EXTRA_STATUS.
              Intent localIntent;
              localIntent = new Intent();
              localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              localIntent.putExtra(EXTRA_STATUS, this.status.name());
              localIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(localIntent);
            }
          }
        }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the static playlist, so a change to currentPlaylist during expansion does
        // not affect this run.
        final Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;
        String playlistId = null;
        if (playlist != null) {
          playlistId = playlist.id;
          // Missing IDs default to 0, and getStringArray(0) throws Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionRresId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving. A null filename does not, and savePlaylist then
          // ends at ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (this.expander != null) {
              String[] filenames = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions =res.getStringArray(descriptionRresId);
              String[] trackTypes =res.getStringArray(trackTypesResId);
             
              // Copies the location settings of the current playlist so the expanded tracks
              // resolve the same way.
              expander.folder = playlist.folder;
              expander.basePath = playlist.basePath;
              expander.filePrefix = playlist.filePrefix;
              expander.defaultTrackType = playlist.defaultTrackType;
              // The four arrays are parallel and indexed per track; build() produces the new
              // playlist.
              expandedPlaylist = (this.expander.expand(filenames, titles, descriptions, trackTypes)).build();
              }
            }
          }

          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent localIntent;
              localIntent = new Intent();
              localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, so receivers that call getCurrentPlaylist see the
              // expanded playlist.
              currentPlaylist = expandedPlaylist;
              localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(localIntent);
            }
            if (saveAfterExpanding) {
              // Runs after the EXPANDED broadcast; the status then moves to SAVING and ends at
              // SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
          }
        }
        else {
            // No current playlist, so the error carries neither a filename nor an ID.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
      }
      else if (ACTION_SAVE.equals(action)) {
        // SAVING is set before any check; savePlaylist changes it to ERROR_SAVING if there is no
        // current playlist or no filename.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent localIntent;
    localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * The status name is always included; the filename and playlist ID are added only when they are
   * non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent localIntent;
    localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      localIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void saveStatusPref(String keyname, PlaylistStatus status) {
    SharedPreferences sp;

    sp = getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(keyname, status.name());
        // commit() writes synchronously, so a loadStatus call made after setStatus returns sees
        // the new value.
        editor.commit();
      }
    }
  }

  /**
   * Lets receivers build intent filters that match the BROADCAST_ actions, which all begin with
   * this prefix.
   */
  public static String getActionPrefix() { return(ACTION_PREFIX); }

}
