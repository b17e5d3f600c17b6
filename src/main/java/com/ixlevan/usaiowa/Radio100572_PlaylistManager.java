/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step's status is also written to private
 * SharedPreferences, so other components can query it through the static readers without binding
 * to the service. The loaded or expanded playlist is kept in a static field: EXPAND and SAVE both
 * work on it, so a LOAD or a setCurrentPlaylist call must come first. A CANCEL intent is caught on
 * the main thread in onStartCommand, where it flags the running loader or expander and stops the
 * service.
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
 * <p>An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 * <p/>
 * An {@link android.content.Intent} is sent to
 * a {@link android.content.Context} to trigger the operation. The intent determines the playlist operation.
 * Results are sent as local broadcasts. If operations are started while an instance is running, the intents
 * will just queue up until this service has dealt with each of them.
 */
public class Radio100572_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;
    static Intent loadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
        // age is accepted.
        Intent i = new Intent("com.ixlevan.usaiowa.Radio100572.PlaylistManager.action.LOAD", null, context, Radio100572_PlaylistManager.class);
        i.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread; nothing here clears
     * it, so loads and expands still queued on this instance then report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in memory as well as persisted, because broadcastError and the not-loaded broadcast
     * read this field for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio100572_PlaylistManager() {
        super("Radio100572_PlaylistManager");
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an IO error.
     * Stale, missing, failed and IO errors set a status here; a cancel leaves LOADING in place.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return pl;
        }
        try {
            long loadStartTime = System.currentTimeMillis();
            // A cancel from onStartCommand can set the loader's state while this call runs, and
            // that is checked just below.
            loader.load(this, playlistFilename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return pl;
            }
            // Age is the load start time minus the saved timestamp; for example, a timestamp 1,000
            // ms before the start gives 1,000, which passes the 24-hour default of 86,400,000. A
            // timestamp in the future gives a negative age, which also counts as stale.
            long actualAgeMillis = loadStartTime - loader.timestamp;
            if (maxAgeMillis > 0L && (actualAgeMillis < 0L || actualAgeMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                pl = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller broadcasts PLAYLIST_LOADED and before
                // currentPlaylist is replaced.
                AudioService.onPlaylistLoaded(pl);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usaiowa.Radio100572.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // Enum valueOf throws IllegalArgumentException if the stored name is not one of
                // the PlaylistStatus constants.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static public String getPrefix() {
        // Matches the start of this service's action and broadcast names, but not its extra keys.
        return "com.ixlevan.usaiowa.Radio100572.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        Radio100572_PlaylistManager.currentPlaylist = p;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {


        // A null or empty filename, or no playlist, is reported as ERROR_SAVING plus an error
        // broadcast and never reaches the loader.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field while status is SAVING, so onDestroy leaves this save running
        // instead of cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The key is written with commit, which is synchronous, so a readStatus call from another
        // component sees the new value once this returns.
        persistStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bi = new Intent();
        bi.setAction("com.ixlevan.usaiowa.Radio100572.PlaylistManager.broadcast.PLAYLIST_SAVED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bi);
    }

    private void persistStatus(String statusKey, PlaylistStatus newStatus) {

        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaiowa.Radio100572.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent bi = new Intent();
        bi.setAction("com.ixlevan.usaiowa.Radio100572.PlaylistManager.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes whatever status was set last, so callers must call setStatus before this.
        bi.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bi.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            bi.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(bi);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts here as well as in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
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
        // A loader is cancelled only when the service is not saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.ixlevan.usaiowa.Radio100572.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the maximum age is 24 hours, that is 86,400,000 ms.
            long maxAgeMillis = intent.getLongExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist pl = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load because a CANCEL can arrive on the main thread at any point
            // during it; a cancelled load returns null, and this branch reports it before the null
            // check below.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&  expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (pl == null) {
                // The STATUS extra explains the null result, set by loadPlaylist as STALE,
                // NOT_FOUND or ERROR_LOADING.
                Intent bi = new Intent();
                bi.setAction("com.ixlevan.usaiowa.Radio100572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name());
                bi.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(bi);
                return;
            }

            if (pl != null) {
                Intent bi = new Intent();
                bi.setAction("com.ixlevan.usaiowa.Radio100572.PlaylistManager.broadcast.PLAYLIST_LOADED");
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = pl;
                bi.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
                bi.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                broadcastManager.sendBroadcast(bi);
            }
            return;
        }
        else if ("com.ixlevan.usaiowa.Radio100572.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the playlist left by an earlier load or by setCurrentPlaylist.
            Playlist p = currentPlaylist;
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistID = p.id;
            // These four extras name the string-array resources read below; each defaults to 0
            // when absent.
            int trackFilesResID = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", 0);
            int trackTitlesResID = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", 0);
            int trackDescriptionsResID = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResID = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
            // A null filename still passes this test, so saving then depends only on the flag, and
            // savePlaylist rejects the null name with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            }
            else if (p != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(p.id, p.name);
                    if (expander != null) {
                        String[] trackFiles = res.getStringArray(trackFilesResID);
                        String[] trackTitles = res.getStringArray(trackTitlesResID);
                        String[] trackDescriptions = res.getStringArray(trackDescriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        // Reads the volatile field once, so the setup and the expand call below
                        // all use the same expander instance.
                        Playlist.PlaylistExpander currentExpander = expander;
                        currentExpander.basePath = p.basePath;
                        currentExpander.filePrefix = p.filePrefix;
                        currentExpander.fileSuffix = p.fileSuffix;
                        currentExpander.defaultTrackType = p.defaultTrackType;
                        playlist = currentExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                    }
                }
            }
            // A CANCEL handled on the main thread during expand marks the expander, and that takes
            // priority over any playlist it returned.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before the PLAYLIST_EXPANDED broadcast
                // and before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            if (playlist != null) {
                Intent bi = new Intent();
                bi.setAction("com.ixlevan.usaiowa.Radio100572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                bi.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(bi);
            }

            if (saveAfterExpanding) {
                // Runs only after the expanded playlist has been broadcast, so the SAVED or error
                // broadcast follows PLAYLIST_EXPANDED.
                savePlaylist(playlist, filename);
            }
        }
        else if ("com.ixlevan.usaiowa.Radio100572.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist checks the playlist and filename itself, and it overwrites this status
            // with ERROR_SAVING, SAVING and then SAVED.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String playlistFileName = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, playlistFileName);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // Handled here rather than in onHandleIntent, which would only see it after the request
        // now running has finished.
        if (intent != null && "com.ixlevan.usaiowa.Radio100572.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, but it matches none of the actions in onHandleIntent,
        // so nothing is done with it there.
        return super.onStartCommand(intent, flags, startID);
    }
}
