/*
 * Runs as an Android IntentService that loads, expands and saves playlists one request at a time
 * on its worker thread, and reports each outcome through local broadcasts. onHandleIntent picks a
 * branch by action: load reads a saved file and keeps it only if it is young enough, expand builds
 * a fuller playlist from the last one plus string-array resources, and save writes the last
 * playlist to a file. Progress is a PlaylistStatus held both in a volatile field and in private
 * shared preferences, so static helpers can query it from other components. The newest playlist
 * sits in a static field that load and expand replace and save reads. Cancel requests arrive
 * through onStartCommand on the main thread and set the volatile loader, expander and cancelled
 * fields, which the worker checks after each step.
 */
package com.ixlevan.usaiowa;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Radio100562_PlaylistManager extends IntentService {

    /**
     * Mirrors the value last written by setStatus; broadcastError and the not-loaded broadcast
     * copy its name into EXTRA_STATUS, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in a field rather than a local so onStartCommand and onDestroy, which run on the main
     * thread, can mark a running load as cancelled; volatile makes that write visible to the
     * worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set once by a cancel request and never reset in the code shown, so every later load or
     * expand handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance; a successful load or expand replaces it, and
     * save and expand read it.
     */
    private static Playlist lastPlaylist;
    /**
     * Only assigned in onCreate, so the broadcast helpers must not run before the service is
     * created.
     */
    private LocalBroadcastManager broadcastManager;

    // playlist actions
    private static final String ACTION_CANCEL =
        "com.ixlevan.usaiowa.Radio100562.PlaylistManager.action.CANCEL";
    /**
     * Action and broadcast names share the prefix returned by getActionPrefix, while the extra
     * keys below use a different prefix without the station part.
     */
    private static final String ACTION_LOAD =
        "com.ixlevan.usaiowa.Radio100562.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
        "com.ixlevan.usaiowa.Radio100562.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
        "com.ixlevan.usaiowa.Radio100562.PlaylistManager.action.EXPAND";
    
    // action intent extras
    private static final String EXTRA_FILENAME =
        "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS =
        "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
        "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS";

    // broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.ixlevan.usaiowa.Radio100562.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.ixlevan.usaiowa.Radio100562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.ixlevan.usaiowa.Radio100562.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.ixlevan.usaiowa.Radio100562.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
        "com.ixlevan.usaiowa.Radio100562.PlaylistManager.broadcast.ERROR";
    
    /**
     * Name of the private preferences file that holds only the status, under KEY_STATUS.
     */
    private static final String PREFERENCES_FILE =
        "com.ixlevan.usaiowa.Radio100562.PlaylistManager"; 

    private static final String KEY_STATUS = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int; used only as the default maximum
     * age when a load intent has no age extra.
     */
    private static final int TWENTY_FOUR_HOURS = 24 /* hours */ * 60 /* minutes */ * 
            60 /* seconds */ * 1000 /* millis */;
    
    public Radio100562_PlaylistManager() {
        super("Radio100562_PlaylistManager");
    }

    /**
     * Builds an explicit load request for this service and sets the maximum age to 0, which
     * loadPlaylist treats as accepting a saved playlist of any age.
     */
    static android.content.Intent createLoadIntent(android.content.Context context,
            java.lang.String filename) {
        android.content.Intent intent = new android.content.Intent(ACTION_LOAD, null,
                context, Radio100562_PlaylistManager.class);
        intent.putExtra(Radio100562_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio100562_PlaylistManager.EXTRA_MAX_AGE_MILLIS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or throws an
     * IOException. If the loader only reports cancelled, the status is left as the caller set
     * it; a reported failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(java.lang.String filename, long maxAgeMillis) {
        Playlist pl = null;
        // Stored in the shared field before loading starts, so a cancel request that arrives
        // mid-load can reach this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request and not from when the load finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 1,000,000 and a saved timestamp of 900,000 give an age of
                    // 100,000 ms, which is accepted under the 86,400,000 default; a timestamp
                    // later than now gives a negative age, which counts as STALE unless the
                    // maximum is 0 or less.
                    long age = now - loader.timestamp;
                    // a non-positive maximum age accepts any saved playlist
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller broadcasts it,
                        // so the player side has it first.
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (java.io.FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the status that setStatus persisted, so any component holding a context can check
     * progress without binding to the service; it gives UNKNOWN when no status was ever saved.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_FILE, android.content.Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                java.lang.String statusStr = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored string is not the name of a PlaylistStatus
                // constant.
                status = PlaylistStatus.valueOf(statusStr);                
            }
        }
        return status;
    }
    
    /**
     * Callers can join this with "broadcast.PLAYLIST_LOADED" and the other suffixes to rebuild the
     * private action and broadcast names.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usaiowa.Radio100562.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING when the
     * write throws an IOException.
     */
    private void savePlaylist(Playlist playlist, java.lang.String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader also goes into the shared field; onDestroy skips cancelling it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (java.io.IOException e2) {
                    e2.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preferences together, so the static query methods and this
     * instance agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }
    
    private void broadcastSaved(java.lang.String filename) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(java.lang.String key, PlaylistStatus status) {
        android.content.SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_FILE, android.content.Context.MODE_PRIVATE);
        if (preferences != null) {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Each error broadcast carries the current status name as its reason; the filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(java.lang.String filename, java.lang.String playlistId) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio100562_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last status written by any
     * instance of this service.
     */
    static boolean isExpanding(android.content.ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load that is pending or running is marked cancelled when the service is torn down, but
        // a loader used for saving is left alone so the file write is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
            java.lang.String action = intent.getAction();
            // Load path: the status is LOADING, then it ends in one of CANCELLED_LOADING, a loaded
            // broadcast, or a not-loaded broadcast that carries whatever status loadPlaylist left.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                java.lang.String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no age extra the default of 24 hours applies; createLoadIntent always sends
                // 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, TWENTY_FOUR_HOURS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a playlist that loaded just before a
                    // cancel request arrived is still reported as CANCELLED_LOADING and is not
                    // stored.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(
                                Radio100562_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the source that a later expand or save uses.
                        lastPlaylist = pl;
                        loadedIntent.putExtra(
                                Radio100562_PlaylistManager.EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(
                                Radio100562_PlaylistManager.EXTRA_PLAYLIST_ID,
                                pl.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // send broadcast for playlist not loaded
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(
                                Radio100562_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(
                                Radio100562_PlaylistManager.EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(
                                Radio100562_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand path: it needs a playlist from an earlier load or from setLastPlaylist,
                // and with none it ends in ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = lastPlaylist;
                if (pl != null) {
                    // The id is copied before expanding so the error broadcasts can name the
                    // source playlist even after lastPlaylist changes.
                    java.lang.String playlistId = pl.id;
                    Playlist expandedPlaylist = null;
                    // Each array resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    java.lang.String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because only the empty string is excluded;
                    // savePlaylist then turns a null name into ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    } else if (pl != null) {
                        Resources rsrcs = getResources();
                        if (rsrcs != null) {
                            // The expander is published to the shared field before it runs, so a
                            // cancel request can stop it mid-expansion.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                java.lang.String[] files = rsrcs.getStringArray(filesResId);
                                java.lang.String[] titles = rsrcs.getStringArray(titlesResId);
                                java.lang.String[] descriptions =
                                        rsrcs.getStringArray(descriptionsResId);
                                java.lang.String[] trackTypes =
                                        rsrcs.getStringArray(trackTypesResId);
                                // The expanded playlist inherits the path, file prefix, suffix and
                                // default track type of the playlist it came from.
                                expander.basePath = pl.basePath;
                                expander.filePrefix = pl.filePrefix;
                                expander.fileSuffix = pl.fileSuffix;
                                expander.defaultTrackType = pl.defaultTrackType;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // When the cancelled flag was already set, the error was broadcast before any
                    // expansion, so nothing more is sent here.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported before expanding
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast goes out
                        // and before lastPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    Radio100562_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(
                                    Radio100562_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving happens only after the expanded broadcast, so listeners hear
                        // EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set to SAVING here and again inside savePlaylist; the file saved
                // is whichever playlist is current in lastPlaylist at this moment.
                setStatus(PlaylistStatus.SAVING);
                java.lang.String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLastPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
                ;
            }
        }
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        if (intent != null) {
            java.lang.String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while the worker may be busy, so it flags the current
                // loader and expander directly instead of waiting for its turn in the queue.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass and queued, and onHandleIntent then
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
