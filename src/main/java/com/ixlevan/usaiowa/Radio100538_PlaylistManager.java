/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the last loaded or expanded playlist in a static field, and reports each outcome as a
 * local broadcast. Each status change goes both into the status field and into private
 * SharedPreferences, so other components can query progress through the static getStatus helpers
 * without binding. A CANCEL intent is caught in onStartCommand on the main thread and marks the
 * running loader or expander; volatile fields carry that across threads. EXPAND and SAVE act on
 * currentPlaylist, so a LOAD or a setCurrentPlaylist call must come first.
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

public class Radio100538_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives each service instance and stays readable through
     * getCurrentPlaylist; written by LOAD and EXPAND on the worker thread and by
     * setCurrentPlaylist from callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it and mark it cancelled on the main
     * thread while the worker thread replaces it; the same field also holds the loader used for
     * saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * reading resources.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the value last written to SharedPreferences; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent("com.ixlevan.usaiowa.Radio100538.PlaylistManager.action.LOAD",
                           null,
                           context,
                           Radio100538_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
        // A zero maximum age turns off the staleness check in loadPlaylist, so loads built here
        // never come back STALE; an intent without this extra gets the 86400000 ms (24 hour)
        // default in onHandleIntent instead.
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null on cancel, open failure, staleness, a missing file or an I/O error. On cancel
     * the status stays as the caller set it; an open failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Assigned to the field before load runs so a CANCEL or onDestroy on the main thread can
        // mark this loader while it works.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so time spent loading does not add to the
                // measured age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the
                // age exceeds the limit and STALE is set; a timestamp later than now gives a
                // negative age, which is also treated as stale.
                long ageMillis = currentTimeMillis - loader.timestamp;
                // A non-positive maximum age disables the staleness check
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist loadedPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the load before onHandleIntent stores it as
                // currentPlaylist and sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(loadedPlaylist);
                playlist = loadedPlaylist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * with a context even when no service instance exists, and gives UNKNOWN when nothing is
     * stored yet. Enum.valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper inContext) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = inContext.getSharedPreferences("com.ixlevan.usaiowa.Radio100538.PlaylistManager", 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Action and broadcast names begin with this prefix; the extra keys use a different prefix
     * without the Radio100538 part.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usaiowa.Radio100538.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Radio100538_PlaylistManager() {
        super("Radio100538_PlaylistManager");
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing or empty name, or no playlist, fails before any file access; when filename is
        // null the error broadcast carries no FILENAME extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving; onDestroy leaves it unmarked while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // commit writes synchronously, so the stored status is in place before the next step
        // broadcasts and before any later getStatus call.
        saveStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaiowa.Radio100538.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
        // broadcaster is set in onCreate, which the platform runs before any intent is handled.
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences.Editor edit;
        // Mode 0 is MODE_PRIVATE; getStatus reads the same preferences file and key.
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixlevan.usaiowa.Radio100538.PlaylistManager", 0);
        if (sharedPreferences != null && (edit = sharedPreferences.edit()) != null) {
            edit.putString(key, playlistStatus.name());
            edit.commit();
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaiowa.Radio100538.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status comes from the field, so callers must call setStatus before this method for
        // the extra to name the failure.
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper inContext) {
        return getStatus(inContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper inContext) {
        PlaylistStatus status = getStatus(inContext);
        // EXPANDING counts as both loading and saving, so either query reports busy during an
        // expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper inContext) {
        PlaylistStatus status = getStatus(inContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when it is running or pending and the status is not
        // SAVING, so a save in progress is not marked.
        if (!(status == PlaylistStatus.SAVING || loader == null || (!loader.isRunning() && !loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(expander == null || (!expander.isRunning() && !expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcastIntent;
            if ("com.ixlevan.usaiowa.Radio100538.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the file name is checked, so status queries see LOADING for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
                long longExtra = intent.getLongExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                     86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                } else {
                    Playlist playlist = loadPlaylist(stringExtra, longExtra);
                    // Cancellation is tested before the null result because a cancelled load also
                    // returns null; it must be reported as an ERROR broadcast with
                    // CANCELLED_LOADING rather than as PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(stringExtra, null);
                    } else if (playlist == null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixlevan.usaiowa.Radio100538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Carries what loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING), so
                        // receivers can tell why nothing loaded.
                        broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS",
                                                 status.name());
                        broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                                                 stringExtra);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixlevan.usaiowa.Radio100538.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                                                 stringExtra);
                        broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID",
                                                 playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.ixlevan.usaiowa.Radio100538.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist expandedPlaylist;
                boolean saveAfterExpanding;
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist a previous LOAD, EXPAND or setCurrentPlaylist
                // left here.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts below can name the playlist even when expansion
                // fails.
                String playlistId = sourcePlaylist.id;
                // Each resource ID defaults to 0, which is not a valid resource, and
                // getStringArray then throws Resources.NotFoundException, so callers must supply
                // all four IDs.
                int filesResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
                                                     0);
                int descriptionsResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                           0);
                int trackTypesResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                         0);
                String filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
                // Example: the flag set with a null filename still yields true, and savePlaylist
                // then reports ERROR_SAVING; an empty filename or an absent flag yields false.
                if ("".equals(filename) || !intent.getBooleanExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = true;
                }
                // A CANCEL that arrived before this point stops the expansion before any resource
                // is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist == null) {
                    expandedPlaylist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        expandedPlaylist = null;
                    } else {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The source playlist's base path, file prefix and suffix, and default
                            // track type are copied to the expander before expand is called.
                            expander.basePath = sourcePlaylist.basePath;
                            expander.filePrefix = sourcePlaylist.filePrefix;
                            expander.fileSuffix = sourcePlaylist.fileSuffix;
                            expander.defaultTrackType = sourcePlaylist.defaultTrackType;
                            expandedPlaylist = expander.expand(files,
                                                               titles,
                                                               descriptions,
                                                               trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                }
                // A cancel during expand is reported as CANCELLED_EXPANDING even when a playlist
                // was built, because this test comes first.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This is given the expanded playlist; currentPlaylist is
                    // replaced just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixlevan.usaiowa.Radio100538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID",
                                                 expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast and moves the status on to SAVING,
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.ixlevan.usaiowa.Radio100538.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again or ERROR_SAVING; a null currentPlaylist gives
                // ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here on the main thread because onHandleIntent processes requests one after
            // another on the worker thread and would reach this intent only after the current
            // request finished.
            if ("com.ixlevan.usaiowa.Radio100538.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
        // The CANCEL intent is still passed on and queued; onHandleIntent matches no action for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
