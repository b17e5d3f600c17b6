/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through app-local broadcasts. A load reads a stored playlist file and
 * accepts it only when its timestamp is within the requested age. An expand builds a full playlist
 * from four string-array resources plus settings copied from the loaded playlist, and a save
 * writes the current playlist to a named file. Progress is kept both in the volatile status field
 * and in shared preferences, so other components can query it through the static readers without a
 * service instance. The playlist is held in a static field shared with callers, and a cancel
 * request, seen on the main thread before it is queued, flags the running loader or expander.
 */
package com.ixlevan.usaiowa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100552_PlaylistManager extends IntentService {
    // Intent action string and utility method for building it:

    private static final String ACTION_PREFIX =
            "com.ixlevan.usaiowa.Radio100552.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action." + "LOAD";

    // Builds an intent that loads the given playlist file without an age limit.
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100552_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the freshness test in loadPlaylist, whereas a load intent lacking this
        // extra falls back to one day in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action." + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action." + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action." + "CANCEL";

    // Action for broadcast Intents sent by the PlaylistManager:

    private static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without a cancel; its status extra carries
     * whatever state loadPlaylist left, such as STALE or NOT_FOUND.
     */
    static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED";
    /**
     * Sent for failures and cancellations of load, expand and save; it carries the status and,
     * where known, the filename or playlist id.
     */
    static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast." + "ERROR";

    // Extra keys in Intent:

    // Key to identify the playlist file in local storage.
    // The data for this should be of type String:
    private static final String EXTRA_FILENAME =
            "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME";

    // Keys to identify the string arrays with the files, titles, descriptions
    // and track types of the items comprising the playlist.
    // The data for these should be of type Integer (resource ID):
    private static final String EXTRA_FILES_RES_ID =
            "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Key used by the client to specify the max age of a stored playlist file in order for it to be considered "fresh".
    // An older file is reported as stale; a value of zero or less disables the check.
    // The data for this should be of type Long:
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Key to identify the status in a broadcast Intent.
    // The data for this should be of type String (containing the status identifier):
    private static final String EXTRA_STATUS =
            "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS";

    /**
     * Carries the id of the playlist that a loaded, expanded or expand-error broadcast refers to.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID";

    // Key to signify that a playlist should be saved after it is completely expanded.
    // The data for this should be of type boolean:
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcasts sent through this manager stay within this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Hold the most recent loader and expander so that a cancel request or onDestroy can reach the
     * operation the worker thread is running; savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Most recently loaded or expanded playlist.
    private static Playlist currentPlaylist;

    public Radio100552_PlaylistManager() {
        super("Radio100552_PlaylistManager");
    }

    /**
     * Updates memory and shared preferences together, so readStatus sees every transition made
     * here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Stores the enum by name in a private preferences file that readStatus reads back under the
     * same file name.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaiowa.Radio100552.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();     // Apply changes immediately.
            }
        }
    }

    /**
     * Falls back to UNKNOWN when no status has been stored; it needs only a context, so any
     * component can call it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usaiowa.Radio100552.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the stored status, so the answer reflects the last transition written to
     * preferences, even once the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // another intent is still being handled; the cancel intent still goes to super and is
        // queued, where onHandleIntent does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; only a load or expand that is running or pending is
        // flagged cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // One day.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result: even a loaded playlist is dropped and
                    // reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so a receiver calling getPlaylist
                            // gets this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = currentPlaylist;
                Playlist playlist = null;
                String loadedPlaylistId = null;
                // Expanding needs a previously loaded playlist as its template; without one it
                // fails with ERROR_EXPANDING and no id.
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    loadedPlaylistId = loadedPlaylist.id;
                    // Each extra names a string-array resource, and the four arrays are handed to
                    // the expander in the order files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag plus a filename that is not empty; a
                    // null filename passes this test and savePlaylist then reports ERROR_SAVING
                    // for it.
                    boolean savePlaylist = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion starts ends the request here without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist inherits its base path, file prefix and
                                // suffix and default track type from the loaded one.
                                expander.basePath = loadedPlaylist.basePath;

                                expander.filePrefix = loadedPlaylist.filePrefix;
                                expander.fileSuffix = loadedPlaylist.fileSuffix;
                                expander.defaultTrackType = loadedPlaylist.defaultTrackType;

                                playlist = expander.
                                        expand(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // A cancel during expansion is reported as CANCELLED_EXPANDING, even if a
                    // playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        // AudioService is told before the broadcast and before any save.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later save or
                            // expand works from it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylist) {
                            // Save the playlist now that it is fully expanded.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if
                // nothing is held or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns the playlist only when the file loads without cancel or failure and is fresh;
     * otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist result = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // The file's age is measured from the moment loading started.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed; result will be null
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: a start of 100000000 and a timestamp of 10000000 give an age of
                    // 90000000, above the one-day limit of 86400000, so the file is STALE; a
                    // timestamp later than the start gives a negative age, which is STALE as well.
                    long fileAge = startTime - loader.timestamp;
                    if (maxAgeMillisecs > 0 &&
                            (fileAge < 0L || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        // result will be null
                    } else {
                        // FRESH is set only here, and AudioService gets the playlist before
                        // onHandleIntent broadcasts it.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            // result will be null
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            result = null;
        }
        return result;
    }

    /**
     * Writes the playlist through a loader that wraps it. On success it stores SAVED and sends
     * PLAYLIST_SAVED; on bad input or an IOException it stores ERROR_SAVING and sends an error
     * with the filename.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field, which onDestroy leaves alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the current status field, so each caller sets the failure status
        // before calling.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other code replace the shared playlist that expand and save work from.
     */
    static void setPlaylist(Playlist playlist) {
        Radio100552_PlaylistManager.currentPlaylist = playlist;
    }

}
