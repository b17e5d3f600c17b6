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
 * <p/>
 */
public class Radio100581_PlaylistManager extends IntentService {
    /**
     * The prefix for all custom intent actions defined in this service.
     */
    public static final String ACTION_PREFIX = "com.ixlevan.usaiowa.Radio100581.PlaylistManager.";
    /**
     * The prefix for all intent actions broadcast from this service.
     */
    public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * The prefix for all intent extras used by this service.
     */
    public static final String EXTRA_PREFIX = "com.ixlevan.usaiowa.PlaylistManager.extra.";
    /**
     * The {@link Intent} action used to load the specified playlist.
     *
     * @see #EXTRA_FILENAME
     * @see #EXTRA_MAX_AGE_MILLISECS
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * The {@link Intent} action used to expand play list.
     *
     * @see #EXTRA_SAVE_AFTER_EXPANDING
     * @see #EXTRA_FILES_RES_ID
     * @see #EXTRA_TITLES_RES_ID
     * @see #EXTRA_DESCRIPTIONS_RES_ID
     * @see #EXTRA_TRACK_TYPES_RES_ID
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * The {@link Intent} action used to save the current playlist.
     *
     * @see #EXTRA_FILENAME
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * The {@link Intent} action used to cancel any active playlist operations.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * The {@link Intent} action broadcast to indicate that the selected playlist was loaded.
     *
     * @see #EXTRA_FILENAME
     * @see #EXTRA_PLAYLIST_ID
     * @see #ACTION_BROADCAST_PREFIX
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * The {@link Intent} action broadcast to indicate that the selected playlist was not loaded.
     *
     * @see #EXTRA_FILENAME
     * @see #EXTRA_STATUS
     * @see #ACTION_BROADCAST_PREFIX
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * The {@link Intent} action broadcast to indicate that the selected playlist was expanded.
     *
     * @see #EXTRA_PLAYLIST_ID
     * @see #ACTION_BROADCAST_PREFIX
     */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * The {@link Intent} action broadcast to indicate that the selected playlist was saved.
     *
     * @see #EXTRA_FILENAME
     * @see #ACTION_BROADCAST_PREFIX
     */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * The {@link Intent} action broadcast to indicate that an error has occurred.
     *
     * @see #EXTRA_STATUS
     * @see #EXTRA_FILENAME
     * @see #EXTRA_PLAYLIST_ID
     * @see #ACTION_BROADCAST_PREFIX
     */
    public static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    /**
     * The intent extra for the filename to load or save.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * The intent extra for the resource id of the file names array.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * The intent extra for the resource id of the track names array.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * The intent extra for the resource id of the track description array.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * The intent extra for the resource id of the track types array.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * The intent extra for the ID of the playlist being broadcast.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * The intent extra for the status of this service being broadcast.
     *
     * @see PlaylistStatus
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * The intent extra to indicate if an expanded playlist should be saved.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The intent extra for the maximum age in milliseconds of a saved existing playlist file.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * The default maximum age in milliseconds of a saved existing playlist file.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECONDS = 24 * 3600000;// 24 hours in milliseconds
    /**
     * The expander used to create an expanded playlist.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The loader used to load saved playlists from file.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The current status.
     *
     * @see PlaylistStatus
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Indicates if the service has been requested to cancel.
     */
    private volatile boolean cancelled;
    /**
     * The LocalBroadcastManager for the application context.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The current playlist, if any.
     */
    private static Playlist currentPlaylist;
    /**
     * The name of the shared preferences for this class.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));

    /**
     * The name given to the superclass names the worker thread on which onHandleIntent runs one
     * intent at a time.
     */
    public Radio100581_PlaylistManager() {
        super("Radio100581_PlaylistManager");
    }

    /**
     * Returns the {@link Intent} used to load the specified file.
     *
     * @param context  used to create the {@link Intent}
     * @param fileName the name of the file to load
     * @return the {@link Intent} used to load the specified file
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Radio100581_PlaylistManager.ACTION_LOAD, null, context, Radio100581_PlaylistManager.class);
        intent.putExtra(Radio100581_PlaylistManager.EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the freshness check, so a file loaded through this intent is
        // accepted however old it is.
        intent.putExtra(Radio100581_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist stored in the named file.
     *
     * @param fileName        the name of the playlist file to load
     * @param maxAgeMilliSecs the maximum age of the playlist to load.<br />
     *                        [The age in milliseconds of the playlist] = ([the current date/time in milliseconds] - [the playlist date/time in milliseconds])
     *                        <p/>
     *                        [The age in milliseconds of the playlist] is compared to maxAgeMilliSecs.
     *                        The playlist is considered stale if its age is less than zero or greater than maxAgeMilliSecs,
     *                        in which case it won't be loaded
     *                        and an {@link #ACTION_PLAYLIST_NOT_LOADED} broadcast is sent with {@link #EXTRA_STATUS}=="STALE".
     *                        <p/>
     *                        Specify a maxAgeMilliSecs of 0 to load the playlist even if it is stale.
     *                        <p/>
     *                        The default value is {@link #DEFAULT_MAX_AGE_MILLISECONDS} (24 hours).
     * @return the playlist stored in the named file
     */
    private Playlist loadPlaylistFile(String fileName, long maxAgeMilliSecs) {
        // The loader is kept in a field so that onStartCommand and onDestroy, on the main thread,
        // can mark it cancelled while this load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (loader != null) {
            try {
                long millisecs = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed open returns null. A failed open sets ERROR_LOADING; a
                // cancelled one is reported by the caller as CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    loadedPlaylist = null;
                } else {
                    // Check freshness before attempting to decode the playlist.
                    long dateTime = loader.timestamp;
                    // Age of the saved file. For example, now = 1,000,000 and dateTime = 400,000
                    // give diff = 600,000, which is fresh under the 86,400,000 default. A negative
                    // diff means the file's time is ahead of the clock.
                    long diff = millisecs - dateTime;
                    // A maxAgeMilliSecs of zero or less skips this check entirely.
                    if ((maxAgeMilliSecs > 0) && ((diff < 0) || (diff > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                        loadedPlaylist = null;
                    } else {
                        // Decode the playlist.
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // replaces currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                loadedPlaylist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                loadedPlaylist = null;
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status from the shared preferences file for the given contextWrapper.
     *
     * @param context a ContextWrapper
     * @return the status from the shared preferences file for the given contextWrapper
     * @see PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Uses the same preferences name as writeStatus, so any context in the app can read the
        // status the service last wrote.
        SharedPreferences sharedPreferences = context.getSharedPreferences(Radio100581_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Get the status.
            if (sharedPreferences.contains("STATUS")) {
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Returns the ACTION_PREFIX.
     *
     * @return the ACTION_PREFIX
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to the specified file.
     *
     * @param playlist the playlist to save
     * @param fileName the name of the file to which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty name, or no playlist, fails at once without ever entering SAVING.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a CANCEL request reach this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // Notify all listeners that the playlist has been saved.
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Sets the current status to the specified value.
     *
     * @param playlistStatus the status to set
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // The status is kept in memory for this instance and also persisted, because the static
        // is... helpers only see the persisted value.
        writeStatus("STATUS", playlistStatus);
    }

    /**
     * Broadcasts an Intent to indicate that the playlist was saved.
     *
     * @param fileName the name of the file saved
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes a playlist status to the shared preferences.
     *
     * @param mapKey the preferences key
     * @param value  the value
     */
    private void writeStatus(String mapKey, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(mapKey, value.name());
                // commit() writes before it returns, so the status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }

    }

    /**
     * Broadcasts an Intent to indicate that an error has occurred.
     *
     * @param fileName   the name of the file loaded or saved
     * @param playlistId the current playlist ID
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current {@link Playlist}, if any.
     *
     * @return the current {@link Playlist}, if any
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the current status is {@link PlaylistStatus#EXPANDING}.
     *
     * @param context the context to check
     * @return true if the current status is {@link PlaylistStatus#EXPANDING}
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the current status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @param context a ContextWrapper
     * @return true if the current status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the current status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @param context a ContextWrapper
     * @return true if the current status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress runs to completion even
        // while the service is being destroyed.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch sets an in-progress status first, so isLoadingOrExpanding and
            // isSavingOrExpanding report the work while it runs.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileToLoad = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent. buildLoadIntent
                // always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
                if ((fileToLoad == null) || "".equals(fileToLoad)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileToLoad, null);
                } else {
                    Playlist newPlaylist = loadPlaylistFile(fileToLoad, maxAge);
                    // Cancellation is checked after the load returns, so a playlist loaded during
                    // a cancel is dropped and currentPlaylist stays unchanged.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileToLoad, null);
                    } else if (newPlaylist != null) {
                        // Notify all listeners that the new playlist loaded.
                        if (newPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the current playlist to the newly loaded playlist.
                            currentPlaylist = newPlaylist;
                            intent2.putExtra(EXTRA_FILENAME, fileToLoad);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(intent2);
                        }
                    } else { // did NOT load the new playlist
                        // Notify all listeners that the new playlist didn't load.
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, fileToLoad);
                        localBroadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;
                    // A missing extra yields 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException.
                    final int filesRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int namesRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesRid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name. A null name passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(fileToSave)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if ((playlist != null) && (expandedPlaylist == null)) {
                            Resources r = getResources();
                            if (r != null) {
                                // Like the loader, the expander is held in a field so a CANCEL
                                // handled on the main thread can stop it mid-expansion.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] fileNames = r.getStringArray(filesRid);
                                    String[] trackNames = r.getStringArray(namesRid);
                                    String[] trackDescriptions = r.getStringArray(descRid);
                                    String[] trackTypes = r.getStringArray(typesRid);
                                    expander.basePath = playlist.basePath;
                                    expander.filePrefix = playlist.filePrefix;
                                    expander.fileSuffix = playlist.fileSuffix;
                                    expander.defaultTrackType = playlist.defaultTrackType;
                                    expandedPlaylist = expander.expand(fileNames, trackNames, trackDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Notify all listeners that the playlist was expanded.
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the current playlist to the newly expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(intent2);
                        }
                        // The save runs only after the EXPANDED broadcast, so listeners see
                        // EXPANDED before SAVING and SAVED.
                        if (save) {
                            savePlaylist(expandedPlaylist, fileToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again, or ERROR_SAVING when no playlist is current or
                // the name is null or empty.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent runs on the worker thread.
        // Handling CANCEL here reaches a load or expansion already running, instead of waiting
        // behind it in the queue; this is why the shared fields are volatile.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel both the loader and the expander.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Force the IntentService to stop.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
