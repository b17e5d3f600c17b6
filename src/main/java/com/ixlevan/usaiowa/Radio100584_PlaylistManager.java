/*
 * Background service that runs playlist jobs sent as intents: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a full playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist to a file. IntentService runs onHandleIntent on one worker
 * thread, one intent at a time, while onStartCommand and onDestroy run on the main thread and
 * cancel the running loader or expander through the volatile fields. Each status change goes
 * through setStatus, which keeps it in a field and in shared preferences, so other components can
 * poll it through the static helpers. Results leave as local broadcasts, and a loaded or expanded
 * playlist goes into a static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist
 * must come first.
 */
package com.ixlevan.usaiowa;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100584_PlaylistManager extends IntentService {
    /**
     * Last status passed to setStatus; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true by a CANCEL intent in onStartCommand on the main thread; the worker checks it
     * between steps of LOAD and EXPAND.
     */
    private volatile boolean cancelled;

    /**
     * Expander of the EXPAND job in progress, published so the main thread can call cancel() on it
     * while expand runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Loader of the latest LOAD or SAVE; loadPlaylist and savePlaylist each replace it, so
     * cancellation reaches the current job.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Static, so it outlives this service instance and is shared with callers of the static
     * accessors; replaced after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Local broadcasts stay inside the app process; every broadcast helper uses this instance.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio100584_PlaylistManager() {
        super("Radio100584_PlaylistManager");
    }

    /**
     * Uses the same preferences file as getStoredStatus; commit() writes synchronously, so the
     * value is stored before the worker moves to its next step.
     */
    private void storeStatus(String name, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaiowa.Radio100584.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(name, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads what storeStatus wrote under the STATUS key; storeStatus writes enum names, which
     * valueOf maps back to constants. UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usaiowa.Radio100584.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work from any
     * component without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age (maxAgeMillis <= 0 skips the
     * staleness test); without this extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100584.PlaylistManager.action.LOAD", null, context, Radio100584_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Common prefix of every action and broadcast name in this class, which add "action." or
     * "broadcast." after it.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usaiowa.Radio100584.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so the broadcast helpers never
        // see this field unset.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is marked cancelled,
        // which onHandleIntent checks after loadPlaylist returns.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        if ("com.ixlevan.usaiowa.Radio100584.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded first, so pollers see a load in progress while the file read
            // blocks.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
            // Falls back to one day only when the extra is missing; createLoadIntent always
            // supplies 0.
            final long maxAgeMillis = intent.getLongExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
            // A null filename also lands here; broadcastError then omits the FILENAME extra and
            // sends only the ERROR_LOADING status.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked before the result is used, so a playlist read just before CANCEL is dropped
            // and CANCELLED_LOADING replaces the FRESH status loadPlaylist may have set. An
            // expander cancelled in an earlier EXPAND handled by this same instance also ends the
            // load here.
            if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlevan.usaiowa.Radio100584.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The static playlist is replaced before the broadcast is sent, so receivers
                    // calling getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixlevan.usaiowa.Radio100584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
        } else if ("com.ixlevan.usaiowa.Radio100584.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            Playlist playlist = null;
            // Local snapshot of the static field, so a setCurrentPlaylist call during the job
            // cannot change which playlist is expanded.
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                playlistId = originalPlaylist.id;
            }
            // Each id names a string array read below; all four arrays go to expand together.
            final int filesResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off; a null filename passes this test when the extra
            // is true, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (originalPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field before expand runs, so a CANCEL on the main thread can
                    // reach it mid-expansion.
                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The expanded playlist keeps the original's base path, file prefix and
                        // suffix, and default track type.
                        expander.basePath = originalPlaylist.basePath;
                        expander.filePrefix = originalPlaylist.filePrefix;
                        expander.fileSuffix = originalPlaylist.fileSuffix;
                        expander.defaultTrackType = originalPlaylist.defaultTrackType;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation during expand discards the result, even a complete one, and
            // currentPlaylist stays unchanged.
            if (this.expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, before currentPlaylist is replaced
                // below.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlevan.usaiowa.Radio100584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving runs after the EXPANDED broadcast, so listeners get PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED or a save error.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.ixlevan.usaiowa.Radio100584.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static playlist; savePlaylist reports ERROR_SAVING when it or the filename
            // is missing.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME"));
        } else if ("com.ixlevan.usaiowa.Radio100584.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled and passes the age test; FRESH
     * or STALE is set at once, while failures wait in nextStatus and are applied at the end.
     * Example with maxAgeMillis 86,400,000 (one day): a timestamp 3,600,000 ms before the start
     * gives fileAge 3,600,000, so FRESH; 90,000,000 ms gives STALE and null; a timestamp after the
     * start gives a negative age, also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus nextStatus = null;

        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward the
                // file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAge = currentTimeMillis - playlistFile.timestamp;
                    if (maxAgeMillis <= 0 || fileAge >= 0 && fileAge <= maxAgeMillis) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    // A cancelled load sets nothing here and leaves LOADING; onHandleIntent turns
                    // it into CANCELLED_LOADING.
                    nextStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fne1) {
                // FileNotFoundException extends IOException, so this clause must stay before the
                // general one; a missing file becomes NOT_FOUND, which NOT_LOADED receivers can
                // tell apart from ERROR_LOADING.
                playlist = null;
                nextStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                playlist = null;
                ioe.printStackTrace();
                nextStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        if (nextStatus != null) {
            setStatus(nextStatus);
        }

        return playlist;
    }

    /**
     * Replaces playlistFile with a loader that wraps the playlist, so cancel paths act on the save
     * rather than on an earlier load.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before writing, so onDestroy leaves this loader alone while it writes.
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlevan.usaiowa.Radio100584.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra comes from the current field, so setStatus must run before this call, as it
     * does at each call site here; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlevan.usaiowa.Radio100584.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the preferences write, so the instance sees the new value
        // even while commit() blocks.
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
     * acts while a job is running instead of waiting behind it. super still queues the CANCEL
     * intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlevan.usaiowa.Radio100584.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and the onDestroy that follows repeats the
                // cancellation for a loader or expander that is pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
