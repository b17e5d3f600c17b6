/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * Intent at a time, and reports each outcome to the app through local broadcasts. A LOAD reads a
 * playlist file, rejects it as stale when it is older than a maximum age, and keeps the result in
 * a static field that later EXPAND and SAVE requests work from, so a successful load must come
 * first. EXPAND builds a fuller playlist from four string-array resources and can save it straight
 * afterwards. Every step records a PlaylistStatus both in a volatile field and in shared
 * preferences, and the static query helpers read the preferences back from any component. A CANCEL
 * request is caught on the main thread in onStartCommand, which flags the shared loader and
 * expander that the worker checks after each step.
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

/**
 * An {@link IntentService} subclass for working in the background to load,
 * expand or save a playlist.
 */
public class Radio100536_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by a CANCEL request and read on the worker thread, hence volatile; it
     * is never reset, so every later LOAD or EXPAND in the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; the error and not-loaded broadcasts copy its name, and
     * onDestroy reads it to leave a save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the current load or save, replaced on each call; onStartCommand and onDestroy
     * mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander for the current EXPAND, created only once a loaded playlist and resources are
     * available; onStartCommand and onDestroy cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Most recently loaded or expanded playlist, static so it outlives one service instance and is
     * shared with the package-level getter and setter; EXPAND and SAVE act on it.
     */
    private static Playlist loadedPlaylist;


    /**
     * Creates the IntentService with a named worker thread.
     */
    public Radio100536_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Radio100536_PlaylistManager");
    }

    /**
     * Create an Intent that will cause this service to load the specified
     * playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Uses the same LOAD action string that onHandleIntent matches, and the explicit class
        // makes the Intent start this service.
        Intent intent = new Intent(
                "com.ixlevan.usaiowa.Radio100536.PlaylistManager.action.LOAD",
                null,
                context,
                Radio100536_PlaylistManager.class);

        intent.putExtra(
                "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads; without this extra onHandleIntent falls back to one day.
        intent.putExtra(
                "com.ixlevan.usaiowa.PlaylistManager."
                        + "extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Load a playlist from the given filename and return it.
     */
    private Playlist loadPlaylist(
            final String playlistFilename,
            final long maxAgeMilliSecs) {
        // Stays null for stale, failed, missing or cancelled loads, and onHandleIntent treats null
        // as not loaded.
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before the load, so the file's age is measured from when the request
                // started rather than after reading it.
                long now = System.currentTimeMillis();

                playlistFile.load(this, playlistFilename);
                // If the loader failed, the status is ERROR_LOADING; if it was cancelled, nothing
                // is loaded and null is returned with the status unchanged.
                if (!playlistFile.hasFailed() && !playlistFile.isCancelled()) {
                    // With the default max age of 86400000 ms, a file stamped 90000000 ms before
                    // now gives elapsed 90000000, over the limit, so it is STALE; a timestamp in
                    // the future gives a negative elapsed and is also STALE.
                    long elapsed = now - playlistFile.timestamp;
                    if (maxAgeMilliSecs > 0
                            && (elapsed < 0
                            || elapsed > maxAgeMilliSecs)) {
                        // It was saved too long ago, or clock adjustments
                        // make it hard to tell how long ago it was saved.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Retrieve the current status of the PlaylistManager from shared
     * preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper activity) {
        // Returned when the preferences hold no status yet, such as before the service has ever
        // run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file and private mode 0 as saveStatus, so this sees what the worker
        // committed.
        SharedPreferences prefs = activity.getSharedPreferences(
                "com.ixlevan.usaiowa.Radio100536.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException unless the stored text is the name of a
            // PlaylistStatus constant, which saveStatus always writes.
            status =
                    PlaylistStatus.valueOf(
                            prefs.getString("STATUS", status.name()));
        }
        return status;
    }

    /**
     * Get the prefix string that is put on all PlaylistManager Intent
     * actions.
     *
     * @return A String with the package prefix that all PlaylistManager
     * Intent actions use.
     */
    public static String getPackagePrefix() {
        // Broadcast actions are this prefix plus a suffix such as broadcast.PLAYLIST_SAVED; the
        // request actions in onHandleIntent also begin with it.
        return "com.ixlevan.usaiowa.Radio100536.PlaylistManager.";
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE will use.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        Radio100536_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Save the given Playlist using the specified filename.
     */
    private void savePlaylist(
            final Playlist playlist,
            final String filename) {
        // A null or empty filename, or no playlist (as with a SAVE before any load), goes straight
        // to ERROR_SAVING and an error broadcast without touching any file.
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            // Set again here because EXPAND calls this directly, so listeners and onDestroy see
            // SAVING during the write.
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist in a new loader that replaces any loader left from a load, so a
            // CANCEL during the save flags this one.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // SAVED is committed before the broadcast, so a receiver that calls readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // No playlist id is passed, so the error broadcast carries only the status and
                    // filename.
                    sendErrorBroadcast(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Remember the given status and save it to shared preferences.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field serves this instance and the preferences serve the static query helpers, so
        // both are updated together.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Send an Intent back to any interested listeners indicating that a
     * playlist has just been saved.
     */
    private void sendSavedBroadcast(final String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(
                getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Save the given key/status pair using shared preferences.
     */
    private void saveStatus(
            final String key,
            final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.ixlevan.usaiowa.Radio100536.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the constant's name so readStatus can rebuild it with valueOf; commit
                // writes synchronously on the worker thread, unlike apply.
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Send an Intent back to any interested listeners indicating that the
     * requested operation was not allowed to complete.
     */
    private void sendErrorBroadcast(
            final String filename,
            final String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(
                getPackagePrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so the failure status must be set first; every caller in this
        // class does so.
        broadcast.putExtra(
                "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS",
                status.name());
        // Filename and playlist id are each optional, so receivers must allow either to be absent.
        if (filename != null) {
            broadcast.putExtra(
                    "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(
                    "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a reference to the service.
     */
    static boolean isExpanding(final ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs a Context, so it is set here; onHandleIntent runs only after onCreate.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left alone so a write in progress is not flagged; otherwise a
        // pending or running loader is marked CANCELLED, as a CANCEL request does.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending()
                    || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Each action runs to completion here, one Intent at a time, on the worker thread.
            final String action = intent.getAction();
            if (("com.ixlevan.usaiowa.Radio100536.PlaylistManager.action.LOAD").equals(action)) {
                // Written before the filename is checked, so readStatus reports LOADING for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
                // Intents from createLoadIntent carry 0 (no age limit); others without the extra
                // get 86400000 ms, one day.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        "com.ixlevan.usaiowa.PlaylistManager."
                                + "extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null
                        && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the null result, so a cancelled load sends
                    // the error broadcast with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (playlist == null) {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING; loadPlaylist set that
                        // status, and the status extra tells receivers which one it was.
                        Intent broadcast = new Intent();

                        broadcast.setAction(
                                getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(
                                "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra(
                                "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so a receiver can fetch it with
                            // getLoadedPlaylist at once.
                            setLoadedPlaylist(playlist);
                            broadcast.putExtra(
                                    "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcast.putExtra(
                                    "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
                else {
                    // A missing or empty filename is reported without trying any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if (("com.ixlevan.usaiowa.Radio100536.PlaylistManager.action.EXPAND")
                    .equals(action)) {
                Playlist expandedPlaylist = null;

                setStatus(PlaylistStatus.EXPANDING);
                // Works only on a playlist left by an earlier LOAD, EXPAND or setLoadedPlaylist;
                // with none, the request ends in ERROR_EXPANDING with no ids.
                Playlist playlist = getLoadedPlaylist();
                if (null != playlist) {
                    String playlistId = playlist.id;
                    // All four ids must name string arrays; the default 0 is not a valid resource
                    // id, and getStringArray throws Resources.NotFoundException for it.
                    int titlesResId = intent.getIntExtra(
                            "com.ixlevan.usaiowa.PlaylistManager"
                                    + ".extra.TITLES_RES_ID",
                            0);
                    int filesResId = intent.getIntExtra(
                            "com.ixlevan.usaiowa.PlaylistManager"
                                    + ".extra.FILES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.ixlevan.usaiowa.PlaylistManager"
                                    + ".extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.ixlevan.usaiowa.PlaylistManager"
                                    + ".extra.TRACK_TYPES_RES_ID",
                            0);
                    String filename = intent.getStringExtra(
                            "com.ixlevan.usaiowa.PlaylistManager"
                                    + ".extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Only an empty filename rules out saving; with a null filename and the flag
                    // set, savePlaylist records ERROR_SAVING after a successful expand.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.ixlevan.usaiowa.PlaylistManager"
                                        + ".extra.SAVE_AFTER_EXPANDING",
                                false);
                    }

                    // Checked before the expander is built, so a CANCEL that came in earlier stops
                    // this request without reading any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Fetch the string arrays for the various data
                            // that goes into a Playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] files = resources.getStringArray(filesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Path parts and the default track type come from the loaded
                                // playlist; expand takes files, titles, descriptions and track
                                // types in that order, which differs from the order they were
                                // read.
                                expander.basePath = playlist.basePath;
                                expander.filePrefix = playlist.filePrefix;
                                expander.fileSuffix = playlist.fileSuffix;
                                expander.defaultTrackType = playlist.defaultTrackType;
                                expandedPlaylist = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a built result, so if a CANCEL marked the
                    // expander during expand the new playlist is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expanded playlist before it replaces the
                        // stored one and before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            broadcast.putExtra(
                                    "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving comes after the EXPANDED broadcast, so listeners get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (("com.ixlevan.usaiowa.Radio100536.PlaylistManager.action.SAVE")
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(
                        "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist the last LOAD or EXPAND stored; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (("com.ixlevan.usaiowa.Radio100536.PlaylistManager.action.CANCEL")
                    .equals(action)) {
                // onStartCommand() handles this particular action
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is handled here, before it is queued, so that it
        // can stop the work that is in progress and stop the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (("com.ixlevan.usaiowa.Radio100536.PlaylistManager.action.CANCEL")
                    .equals(action)) {
                // The worker sees these through the volatile fields and checks them once load or
                // expand returns.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no id stops the service whatever is still queued, which leads to
                // onDestroy.
                stopSelf();
            }
        }

        // The superclass queues every Intent for onHandleIntent, a CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
}
