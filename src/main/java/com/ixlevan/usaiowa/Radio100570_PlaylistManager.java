/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Each step's
 * PlaylistStatus is kept in a volatile field and also written to private SharedPreferences, so
 * other components can query it through the static readStatus helpers. onHandleIntent dispatches
 * LOAD, EXPAND and SAVE. A successful load stores its result in the static loadedPlaylist, which
 * EXPAND and SAVE then read, so those two need an earlier load or a setLoadedPlaylist call.
 * Outcomes go out as local broadcasts named under BROADCAST_BASE, while CANCEL is handled in
 * onStartCommand so it reaches the loader or expander currently running.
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

public class Radio100570_PlaylistManager extends IntentService {
    /**
     * Shared prefix for both the action names and the broadcast names; getActionPrefix returns it
     * so receivers can build matching filters.
     */
    private static final String ACTION_BASE = "com.ixlevan.usaiowa.Radio100570.PlaylistManager.";

    /**
     * Written only by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it is volatile to make the write visible across threads.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the value last persisted by setStatus; broadcastError and the NOT_LOADED broadcast
     * copy it into EXTRA_STATUS, so setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader currently in use so that onStartCommand and onDestroy, running on the main
     * thread, can mark it cancelled; savePlaylist also replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set during EXPAND and kept afterwards, so the cancel checks in both LOAD and EXPAND can see
     * an expander from an earlier request.
     */
    private volatile Playlist.PlaylistExpander expander;

    private static final String STATUS_PREF_KEY = "STATUS";
    private static final String PREFS_NAME = "com.ixlevan.usaiowa.Radio100570.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE
            + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE
            + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE
            + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE
            + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    private static final String EXTRA_FILENAME = "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, used only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 1000L * 60L * 60L * 24L; /* 1 day */

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives individual service instances; successful LOAD and EXPAND and
     * setLoadedPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    public Radio100570_PlaylistManager() {
        super("Radio100570_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which makes loadPlaylist skip the staleness check, so an intent from
     * this factory never yields STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio100570_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the loader was cancelled or failed, when the file is stale or missing, or
     * on I/O error. Only the cancelled case leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so a file's age is measured from the start of the request
                // rather than from when the read ends.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a file timestamp two days old, ageMillis
                    // is 172,800,000, so the status becomes STALE and null is returned. A
                    // timestamp in the future gives a negative age, which is also treated as
                    // STALE.
                    long ageMillis = now - loader.timestamp;

                    if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass; in the other order NOT_FOUND could never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * for a stored string that is not a constant name, and saveStatus only ever writes
     * status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast
     * without touching the loader. Otherwise the playlist is wrapped in a new loader for writing,
     * and that loader replaces the field seen by onDestroy.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is what makes onDestroy leave this loader alone, so it must be set before the
        // field is replaced.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory field first, so that a broadcast sent right after this call reports
     * the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(STATUS_PREF_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a receiver that calls readStatus after the
                // following broadcast sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when they are non-null; the status extra
     * is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so callers outside this
     * service instance can use them with any ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so destroying the service does not
        // mark a save in progress as cancelled. Pending or running loaders are marked cancelled
        // otherwise, and pending or running expanders are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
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

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // The status stays LOADING for the whole load, and loadPlaylist leaves it unchanged if the
        // loader is cancelled.
        if (ACTION_LOAD.equals(action)) {
            // The status is LOADING for the whole load. If the loader is cancelled,
            // loadPlaylist leaves it at LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to DEFAULT_MAX_AGE, while createLoadIntent's explicit 0
            // turns the staleness check off.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE);

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before success. It counts as cancelled if the flag is
                // set, if the loader was cancelled, or if an expander left from an earlier EXPAND
                // was cancelled; any of these produces CANCELLED_LOADING even when a playlist was
                // read.
                if (cancelled
                        || (loader != null && loader.isCancelled() || (expander != null && expander
                                .isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent bintent = new Intent();

                        bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bintent);
                    }
                } else {
                    // The status copied into this broadcast was set by loadPlaylist (STALE,
                    // NOT_FOUND or ERROR_LOADING), so receivers can tell why nothing was loaded.
                    final Intent bintent = new Intent();

                    bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(EXTRA_STATUS, status.name());
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bintent);
                }
            } else {
                // A null or empty filename is reported as ERROR_LOADING without any read being
                // attempted.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on whatever loadedPlaylist holds; when it is null the request ends
            // with ERROR_EXPANDING and a null playlist id.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist inputPlaylist = getLoadedPlaylist();
            String playlistId = null;
            Playlist expandedPlaylist = null;

            if (inputPlaylist != null) {
                playlistId = inputPlaylist.id;

                // Each resource id defaults to 0 when the extra is absent; the four ids name
                // string arrays that are passed to the expander in the same order.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;

                // An empty filename turns saving off whatever the extra says. A null filename
                // falls through to the extra, and savePlaylist then rejects it with ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Resources resources = null;

                // A cancel that arrived before the expander was created ends the request here, so
                // no resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else {
                    if (inputPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                                    inputPlaylist.name);

                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // The expander copies the path, prefix, suffix and default track
                                // type from the loaded playlist, so expanded tracks resolve their
                                // files the same way.
                                expander.basePath = inputPlaylist.basePath;
                                expander.filePrefix = inputPlaylist.filePrefix;
                                expander.fileSuffix = inputPlaylist.fileSuffix;
                                expander.defaultTrackType = inputPlaylist.defaultTrackType;
                                expandedPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // As in LOAD, a cancelled expander overrides any result, so a built playlist is
                // dropped and CANCELLED_EXPANDING is reported.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // The order is: status EXPANDED, AudioService notified, loadedPlaylist
                    // replaced and broadcast, then an optional save. The save moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent bintent = new Intent();

                        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        bintent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bintent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE always uses the current loadedPlaylist; savePlaylist handles a null playlist or
            // filename as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = getLoadedPlaylist();

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL marks
        // the running loader and expander at once instead of waiting behind the current
        // onHandleIntent call.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed to IntentService for queuing; when CANCEL
        // reaches onHandleIntent it matches no work branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
