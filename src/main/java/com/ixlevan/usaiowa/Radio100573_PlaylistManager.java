/*
 * Runs playlist work on an IntentService worker thread. Load intents read a playlist file and
 * check its age, expand intents build a fuller playlist from string-array resources, and save
 * intents write the current playlist to a file. Each outcome goes out as a local broadcast
 * carrying the filename, the playlist id or the status name. Each status change is also stored in
 * private shared preferences, so the static helpers can report it to other components. The loaded
 * or expanded playlist lives in a static field that the expand and save actions read. Cancel
 * intents are caught in onStartCommand, which sets a flag and cancels the active loader and
 * expander while the worker finishes its current step.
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
 * IntentService queues start intents and handles them one at a time on a single worker thread, so
 * load, expand and save never overlap; only onStartCommand and onDestroy run on the main thread
 * alongside them.
 */
public class Radio100573_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate, so it is ready before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces it for each load or save, while onStartCommand
     * and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand; load and expand check it after their work and
     * report a cancel instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * The current playlist; broadcast receivers are told its id.
     */
    private static Playlist loadedPlaylist;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name, while other components read the stored copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Preference constants */
    private static final String PREFS_NAME = "com.ixlevan.usaiowa.Radio100573.PlaylistManager"; //$NON-NLS-1$
    /**
     * Shared-preferences key under which setStatus stores the status enum name.
     */
    private static final String KEY_STATUS = "STATUS"; //$NON-NLS-1$

    /** Action constants */
    private static final String ACTION_LOAD = "com.ixlevan.usaiowa.Radio100573.PlaylistManager.action.LOAD"; //$NON-NLS-1$
    private static final String ACTION_EXPAND = "com.ixlevan.usaiowa.Radio100573.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
    private static final String ACTION_SAVE = "com.ixlevan.usaiowa.Radio100573.PlaylistManager.action.SAVE"; //$NON-NLS-1$
    private static final String ACTION_CANCEL = "com.ixlevan.usaiowa.Radio100573.PlaylistManager.action.CANCEL"; //$NON-NLS-1$

    /** Broadcast constants */
    private static final String BROADCAST_PLAYLIST_LOADED 		= "com.ixlevan.usaiowa.Radio100573.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.ixlevan.usaiowa.Radio100573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_EXPANDED     = "com.ixlevan.usaiowa.Radio100573.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_SAVED        = "com.ixlevan.usaiowa.Radio100573.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

    private static final String BROADCAST_ERROR 		        = "com.ixlevan.usaiowa.Radio100573.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$

    /**
     * Extra keys are shared between incoming intents and outgoing broadcasts, so the filename
     * given to load or save is echoed back in the result broadcast.
     */
    private static final String EXTRA_FILENAME 				    = "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$

    private static final String EXTRA_MAX_AGE_MILLISECS 	    = "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
    private static final String EXTRA_DESCRIPTIONS_RES_ID	    = "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TITLES_RES_ID 		    = "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_FILES_RES_ID			    = "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TRACK_TYPES_RES_ID	    = "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    private static final String EXTRA_PLAYLIST_ID 	    		= "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
    private static final String EXTRA_STATUS               	    = "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

    /**
     * The system creates the service through this no-argument constructor; the string names the
     * worker thread.
     */
    public Radio100573_PlaylistManager() {
        super("Radio100573_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load a playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component targets this service, and the action is what onHandleIntent
        // switches on.
        final Intent res = new Intent(ACTION_LOAD, null, context, Radio100573_PlaylistManager.class);
        res.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age turns off the staleness check in loadPlaylistFile, whereas an intent
        // without this extra gets the one-day default in onHandleIntent.
        res.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return res;
    }

    /**
     * @param filename name of the playlist file
     * @param maxAgeInMillis max valid age of the file (0 for no maximum)
     * @return the resulting playlist; null if it could not be loaded
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAgeInMillis) {
        Playlist res = null;

        // Kept in the field rather than a local so a cancel arriving on the main thread can reach
        // the loader while load is running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load leaves the status unchanged and returns null; onHandleIntent
                // then sees the cancel and sets the status itself.
                if (loader.isCancelled()) {
                    // Cancelled
                }
                else if (loader.hasFailed()) {
                    // Error loading
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // Am I too old?
                    final long age = now - loader.timestamp;
                    // With maxAgeInMillis 86400000 (one day), a timestamp ten hours old gives age
                    // 36000000 and is fresh, one 25 hours old is stale, and a timestamp later than
                    // now gives a negative age, which also counts as stale; with 0 the whole check
                    // is skipped.
                    if ((maxAgeInMillis > 0) && ((age < 0) || (age > maxAgeInMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // This is the only branch that yields a non-null result, and the only one
                        // that hands the playlist on to AudioService.
                        res = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(res);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return res;
    }

    /**
     * Reads the last stored status of this service.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        // UNKNOWN is returned while nothing has been stored yet.
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(KEY_STATUS)) {
            // Only setStatus writes this key, always with an enum name, so valueOf gets back the
            // same constant.
            res = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return res;
    }

    /**
     * Matches the start of every action and broadcast name declared above, but not the start of
     * the extra keys.
     */
    public static String getPrefix() {
        return "com.ixlevan.usaiowa.Radio100573.PlaylistManager.";
    }

    /**
     * Lets other code replace the shared playlist that expand and save intents work on.
     */
    static void setLoadedPlaylist(final Playlist playlist) { loadedPlaylist = playlist; }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename all fall through to the error
        // status and broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well as by the save action, so a save made after expanding also shows
            // SAVING, which onDestroy checks to let the save finish.
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the given playlist and is kept in the field, where onStartCommand
            // can still cancel it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                // The early return keeps a successful save from reaching the error path below.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on bad input or when save throws IOException; filename may be null here, and
        // broadcastError then leaves it out.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the stored copy in step; getStatus and the is-helpers read
     * only the stored copy.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        // Sent through LocalBroadcastManager, so only receivers in this app process see it;
        // because every category on an intent must appear in the filter, receivers must list
        // CATEGORY_DEFAULT to match.
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously on the worker thread, so the stored status is on
                // disk before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Every failure or cancel goes out as this one broadcast; receivers tell the cases apart by
     * the status extra, and filename or id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set the status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * These helpers read the stored status, so they work from any component without a service
     * instance and still report the last status after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast; IntentService calls onCreate before the first intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any unfinished load, but let a save run to its end
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the maximum age is 86400000 ms, one day; createLoadIntent always
            // passes 0 instead, so its loads never go stale.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Returns null on cancel, failure, a missing file or a stale file; each of these
            // except cancel has already set its own status.
            final Playlist playlist = loadPlaylistFile(filename, maxAge);

            // Checked after loading, because a cancel from onStartCommand can arrive while the
            // load is running; this overrides whatever status the load set.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending, so a receiver that calls getLoadedPlaylist on this
                // broadcast finds the new playlist.
                loadedPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            else {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra tells receivers why loading gave nothing: not found, stale or
                // load error.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local, so a later change to the static field does not affect this
            // expand.
            final Playlist source = loadedPlaylist;

            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = source.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a missing filename is null, passes this test,
            // and then makes savePlaylist report an error saving.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;

            // A cancel that arrived before expanding began skips the resource reads entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            }
            else {
                final Resources resources = getResources();

                if (resources != null) {
                    // Kept in the field so onStartCommand and onDestroy can cancel it while expand
                    // runs.
                    expander = new Playlist.PlaylistExpander(source.id, source.name);

                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        final Playlist.PlaylistExpander currentExpander = expander;
                        currentExpander.basePath = source.basePath;
                        currentExpander.filePrefix = source.filePrefix;
                        currentExpander.fileSuffix = source.fileSuffix;
                        currentExpander.defaultTrackType = source.defaultTrackType;
                        // The four string arrays come from resources named by the intent's ids and
                        // are handed to expand together; build then yields the new playlist.
                        expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during expand wins over its result, so the expanded playlist is dropped and
            // not published.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist.
                AudioService.onPlaylistExpanded(expanded);

                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaces the shared playlist before the broadcast, so a following save intent
                // writes the expanded one.
                loadedPlaylist = expanded;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(broadcast);

                // The save runs on the same worker thread after the expanded broadcast is sent, so
                // receivers learn of the expansion before the save result.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist the static field holds; savePlaylist sets SAVING again and
            // treats a null playlist or filename as an error.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as soon as the intent arrives, before it waits in the queue, so
        // a cancel can reach work already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf with no start id stops the service, and onDestroy then runs its own cancel
            // checks on the loader and expander.
            stopSelf();
        }

        // The cancel intent is still passed to IntentService, which queues it; onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
