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
 * An {@link android.app.IntentService} subclass that loads, expands and saves
 * the current {@link Playlist} on a separate handler thread and reports the
 * results through local broadcasts.
 * <p/>
 * The latest status is kept in the shared preferences so that it can be read
 * through the static status methods. Cancel requests are handled in
 * {@link #onStartCommand(Intent, int, int)}.
 */
public class Radio100558_PlaylistManager extends IntentService
{
    /** Latest status of this service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Current Playlist. */
    private static Playlist currentPlaylist;

    /** Loads and saves the playlist file. */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** Sends local broadcasts to other components in the app. */
    private LocalBroadcastManager broadcastManager;

    /** True once a cancel request has been received. */
    private volatile boolean cancelled;

    /** Generates detailed playlist track info. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Action to load the playlist at filename (extra = FILENAME) if it is not older than MAX_AGE_MILLISECS (default = 24 hours).
     *  Broadcasts the result. */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** Expands the current Playlist with track info from resource arrays, sets the result as the current Playlist
     *  and broadcasts it. */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** Saves the current Playlist. The filename is broadcast when done. */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** Cancels running operations and stops this service. */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** Default max age of a saved playlist (24 hours in msecs). */
    private static final long MAX_AGE_MILLISECS_DEFAULT = (1000 * 60 * 60 * 24);
    /** Name of file used to save/restore Preferences. */
    private static final String PREFERENCES_FILENAME = "com.ixlevan.usaiowa.Radio100558.PlaylistManager";

    /** Broadcast when Playlist has been loaded. */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** Broadcast when loading Playlist failed. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast when Playlist has been saved. */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /** Broadcast when Playlist has been expanded. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast when an operation failed or was cancelled. */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** Intent key for status (enum) string. */
    private static final String EXTRA_STATUS = "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS";
    /**
     * Used both as a request extra and in every result broadcast, so receivers can tell which file
     * a result belongs to.
     */
    private static final String EXTRA_FILENAME = "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns the age check off; if the extra is absent,
     * MAX_AGE_MILLISECS_DEFAULT applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the string arrays read by ACTION_EXPAND. A missing extra reads as 0, and
     * getStringArray(0) throws Resources.NotFoundException, so all four must be passed.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The name labels the single worker thread, which handles intents one at a time in arrival
     * order.
     */
    public Radio100558_PlaylistManager() {
        super("Radio100558_PlaylistManager");
    }


    /** Return an intent to load the playlist from the specified file, whatever its age. */
    static Intent createLoadIntent(Context c, String playlistUri) {
        // The action selects the branch in onHandleIntent, and the explicit component sends the
        // intent only to this service.
        final Intent intent = new Intent(ACTION_LOAD, null, c, Radio100558_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistUri);
        // 0 disables the age check, so the file is accepted whatever its timestamp; leaving the
        // extra out would apply the 24-hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load and return a Playlist from a file.
     *
     * @param filename the name of the playlist file
     * @param maxAgeMillisec maximum age of the saved playlist to accept, if > 0
     * @return the loaded Playlist, if successful, otherwise, null;
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        // Stays null on every failure path; the status set along the way tells the caller why.
        Playlist newPlaylist = null;
        // Kept in a field so onStartCommand and onDestroy can mark this load cancelled while it
        // runs on the worker thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // Read before load() so the time spent loading does not count toward the file's age.
            long now = System.currentTimeMillis();
            try {
                playlistLoader.load(this, filename);
                // A cancelled load returns without changing the status; a failed one sets ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Reject the saved playlist if it is too old
                long age = now - playlistLoader.timestamp;
                // A negative age means the timestamp lies in the future, and it is rejected too.
                // Example: with the default of 86,400,000 ms, a file saved 25 hours ago has an age
                // of 90,000,000 ms and is STALE.
                if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                newPlaylist = playlistLoader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the new playlist before onHandleIntent makes it current
                // and broadcasts it.
                AudioService.onPlaylistLoaded(newPlaylist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must stay before the
                // general one for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return newPlaylist;
    }


    /**
     * Prefix of every action and broadcast name; changing it changes the strings that receivers
     * filter on.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usaiowa.Radio100558.PlaylistManager.";
    }

    /** Return the latest status saved in the preferences. */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // Remains UNKNOWN until setStatus has stored a value. A stored string that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(Radio100558_PlaylistManager.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /** Set the provided Playlist as the current Playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist is shared with callers in the same process. Only the status is
        // persisted in preferences.
        currentPlaylist = playlist;
    }

    /** Save the provided Playlist to the given file and broadcast the result. */
    private void savePlaylist(final Playlist p, final String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the
        // filename is still passed to the error broadcast.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so onDestroy sees it; onDestroy leaves the store running while the
        // status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(p);
        if (playlistLoader == null)
            return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means the 24-hour default, unlike createLoadIntent, which passes 0.
            final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlistResult = loadPlaylist(filename, maxAgeMillisec);
            // Cancellation takes precedence: even a successfully loaded playlist is then reported
            // as an error and not made current.
            if (cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled()
                || playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlistResult != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set current playlist for future getCurrentPlaylist() calls.
                setCurrentPlaylist(playlistResult);
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistResult.id);
                broadcastManager.sendBroadcast(loadedIntent);
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why loading failed.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the current playlist, so a load must have set one
            // first.
            final Playlist playlistSource = getCurrentPlaylist();
            if (playlistSource == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
                return;
            }
            // Kept so the error broadcasts can still name the playlist that was being expanded.
            final String savedPlaylistId = playlistSource.id;
            final int fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables auto-save. A null one does not, and the save then fails
            // in savePlaylist with ERROR_SAVING.
            boolean autoSave = !"".equals(targetFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // A cancel that arrived before this point skips expansion entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistSource.id);
                return;
            } else if (playlistSource != null) {
                final Resources res = getResources();
                if (res != null) {
                    playlistExpander = new Playlist.PlaylistExpander(playlistSource.id, playlistSource.name);
                    if (playlistExpander == null) {
                        expandedPlaylist = null;
                    } else {
                        String[] fileNames = res.getStringArray(fileNamesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] trackTypes = res.getStringArray(trackTypesId);

                        // The source's own track arrays are handed to the expander before
                        // addTracks adds the resource arrays.
                        playlistExpander.basePath = playlistSource.basePath;
                        playlistExpander.filePrefix = playlistSource.filePrefix;
                        playlistExpander.fileSuffix = playlistSource.fileSuffix;
                        playlistExpander.defaultTrackType = playlistSource.defaultTrackType;

                        expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after build(), so a cancel during expansion is reported as cancelled even if
            // a playlist came back.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, savedPlaylistId);
            } else if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, savedPlaylistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist, before it becomes current.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set current playlist for future getCurrentPlaylist() calls.
                    setCurrentPlaylist(expandedPlaylist);
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // The save runs after the expanded broadcast. If the save fails, the status
                // becomes ERROR_SAVING, but the expanded playlist stays current.
                if (autoSave)
                    savePlaylist(expandedPlaylist, targetFilename);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or
            // filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
            return;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result goes out through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker.
        // The cancel is therefore flagged here rather than waiting in the queue behind the running
        // work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // The state is set directly; loadPlaylist checks isCancelled() after load()
                // returns.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Work already running only stops at its next cancellation check.
            stopSelf();
        }
        // The cancel intent is still queued and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; a load or expansion that is running or pending is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
            && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /** Set the new status and save it as a shared preference. */
    private void setStatus(PlaylistStatus status) {
        // Written on the worker thread and read on the main thread in onDestroy, which is why the
        // field is volatile.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /** Save the name-value pair as a shared preference. */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the static status readers
                // see the new value when it returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** Return current playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Broadcast an error with the current status and, if given, the filename and playlist id. */
    private void broadcastError(final String filename, final String savedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Any of the parameters can be null, but a status exists for each error
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (savedPlaylistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, savedPlaylistId);
        broadcastManager.sendBroadcast(intent);
    }

    /** Return true if playlist is currently being expanded by this service. */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /** Return true if playlist is currently being loaded or expanded by this service. */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the status from preferences, so callers need no reference to a running service.
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    /** Return true if playlist is currently being saved or expanded. */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

}
