/*
 * Runs playlist load, expand and save requests on a background IntentService worker and reports
 * each outcome through local broadcasts. Each step writes a PlaylistStatus to a volatile field and
 * to shared preferences, so the static query helpers can read progress from any context without a
 * reference to the service. A successful load or expansion replaces the static currentPlaylist,
 * which later expand and save requests read instead of going to disk. AudioService is handed each
 * new playlist before the broadcast goes out. A cancel request is caught in onStartCommand on the
 * main thread, which flags the loader or expander that the worker thread may be running; onDestroy
 * cancels a running loader unless a save is under way, and a running expander in any case.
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

public class Radio100567_PlaylistManager extends IntentService {
    /**
     * Shared namespace for the action and broadcast strings; PREFS_NAME is this prefix without its
     * trailing dot. The extras use their own literal prefix, so changing this value does not
     * rename them.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usaiowa.Radio100567.PlaylistManager.";
    }

    /**
     * Actions
     */
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    /**
     * These actions are package-visible so callers can build their own intents; the load action is
     * private and is only reached through createLoadIntent.
     */
    static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Broadcasts
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finishes without a playlist and without being cancelled; it carries the
     * status and the filename.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extras
     */
    static final String EXTRA_STATUS = "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * When the extra is absent, onHandleIntent uses 86400000 ms (24 hours); createLoadIntent sets
     * 0, which turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when the filename extra is the empty string; with no filename extra at all,
     * savePlaylist receives null and reports ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences
     */
    private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    /**
     * Key under which the enum name of the most recent status is stored in the preferences file
     * named by PREFS_NAME.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Create an intent suitable for loading the specified playlist file and not
     * expanding it.
     *
     * @param ctx        Context
     * @param filePath   path of the file to load (including name)
     */
    static Intent createLoadIntent(Context ctx, String filePath) {
        // Explicit intent aimed at this service. A max age of 0 makes loadPlaylist accept the file
        // whatever its timestamp.
        Intent parms = new Intent(ACTION_LOAD_PLAYLIST, null, ctx,
                Radio100567_PlaylistManager.class);
        parms.putExtra(EXTRA_FILENAME, filePath);
        parms.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return parms;
    }

    /**
     * Load the indicated playlist file
     *
     * @param filePath    path of the file to load (including name)
     * @param maxAgeMSecs specifies that stale (older than this) files are
     *                    rejected, unless 0 or less, which means file age not checked
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMSecs) {
        // Only the fresh, successful path returns a playlist. Cancellation, failure, staleness and
        // exceptions all return null. On cancellation the status is left at LOADING, and the
        // caller reports CANCELLED_LOADING. The loader goes into the field so onStartCommand or
        // onDestroy can cancel it mid-load.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus = PlaylistStatus.FRESH;
            try {
                // Taken before loading, so age is measured from when the load began. Example:
                // timestamp 1,000, currentTime 90,000,000 and max age 86,400,000 give elapsed
                // 89,999,000, which exceeds the limit, so the result is STALE.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filePath);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long elapsed = currentTime - loader.timestamp;
                        // A negative elapsed time (a timestamp later than currentTime) counts as
                        // stale whenever checking is on.
                        if (maxAgeMSecs <= 0 || (elapsed >= 0 && elapsed <= maxAgeMSecs)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(newStatus);
                            // AudioService gets the playlist here, before onHandleIntent stores it
                            // in currentPlaylist and broadcasts.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            newStatus = PlaylistStatus.STALE;
                            setStatus(newStatus);
                        }
                    } else {
                        newStatus = PlaylistStatus.ERROR_LOADING;
                        setStatus(newStatus);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException because FileNotFoundException is its subclass, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * Static so the loaded or expanded playlist outlives the service instance, which IntentService
     * may destroy between requests.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields are written by the worker thread in onHandleIntent and read or changed
     * by onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true; each new service instance starts with false.
     */
    private volatile boolean cancelled = false;

    /**
     * Reads the persisted status rather than the instance field, so it works when no service is
     * running. The stored string must be a PlaylistStatus name, which is what saveStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx
                .getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Radio100567_PlaylistManager() {
        super("Radio100567_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Null or empty arguments are rejected before any loader is made. The playlist is wrapped in a
     * new loader held in the field; onDestroy leaves that loader alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }
        // Set before writing so isSavingOrExpanding reports true for the whole write.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filePath);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filePath, null);
            }
        }
    }

    /**
     * The field is what broadcastError and the not-loaded broadcast report. Persisting it as well
     * keeps readStatus and the static helpers in step.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(PREFS_STATUS, s);
    }

    private void broadcastPlaylistSaved(String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value before the caller moves on.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status name so receivers can tell kinds of error apart; the filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filePath, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            intent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so a status left behind by an earlier run still
     * counts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, which runs before any onHandleIntent call, so every broadcast path
        // can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader saving the playlist is not cancelled here, so a write under way is allowed to
        // finish.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the sender omitted the extra.
                long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist newPlaylist = null;
                // A missing or empty filename fails at once, without creating a loader.
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                } else {
                    newPlaylist = loadPlaylist(filePath, maxAgeMSecs);
                    // Any cancel signal (the service flag, the loader's state or a cancelled
                    // expander) is reported as CANCELLED_LOADING, even if a playlist was returned.
                    if (cancelled || ((loader != null && loader.isCancelled())) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else if (newPlaylist != null) {
                        final Playlist playlist = newPlaylist;

                        // notify of loaded playlist
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so receivers that call getCurrentPlaylist see the
                            // new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filePath);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                    } else {
                        // notify playlist could not be loaded
                        Intent notLoaded = new Intent();
                        // The status is normally STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist.
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filePath);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // need to hold on to original playlist in order to expand it
                final Playlist original = currentPlaylist;
                // Expansion needs a playlist already loaded; without one the error broadcast
                // carries neither filename nor id.
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = original.id;
                // A missing extra yields resource id 0.
                int files_stringsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int names_stringsId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descs_stringsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int types_stringsId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; otherwise the flag decides.
                boolean saveOnDisk = "".equals(filePath) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;
                // A cancel that arrived before expansion began ends the request here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else if (original != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so a cancel can reach it while expand runs.
                        expander = new Playlist.PlaylistExpander(original.id, original.name);
                        if (expander != null) {
                            // The four string arrays come from resources and go to the expander,
                            // together with the original's base path, file prefix, suffix and
                            // default track type.
                            String[] files = res.getStringArray(files_stringsId);
                            String[] titles = res.getStringArray(names_stringsId);
                            String[] descs = res.getStringArray(descs_stringsId);
                            String[] types = res.getStringArray(types_stringsId);
                            expander.basePath = original.basePath;
                            expander.filePrefix = original.filePrefix;
                            expander.fileSuffix = original.fileSuffix;
                            expander.defaultTrackType = original.defaultTrackType;
                            newPlaylist = expander.expand(files, titles, descs, types).build();

                        }
                    }
                }
                // Checked again after expand returns, because onStartCommand can cancel the
                // expander while it runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (newPlaylist != null) {
                    Playlist expanded = newPlaylist;

                    // The order is: persist EXPANDED, hand the playlist to AudioService, replace
                    // currentPlaylist, then broadcast.
                    setStatus(PlaylistStatus.EXPANDED);

                    // notify the audio service of the expanded playlist
                    AudioService.onPlaylistExpanded(expanded);

                    // replace current playlist
                    final Playlist playlist = newPlaylist;
                    // AudioService has already been given the expanded playlist. currentPlaylist
                    // changes before the broadcast goes out.
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Saving happens after the expanded broadcast. savePlaylist then moves the
                    // status to SAVING and on to SAVED or ERROR_SAVING, and sends its own
                    // broadcast.
                    if (saveOnDisk) {
                        savePlaylist(expanded, filePath);
                    }

                } else {
                    // Reached when resources or the build gave no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves the in-memory currentPlaylist; a null playlist or empty filename makes
                // savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // use in-memory copy of playlist rather than loading from disk
                final Playlist playlist = currentPlaylist;
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filePath);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for every start request, before IntentService
        // queues the intent. This lets a cancel reach work the worker thread is already doing. The
        // queued cancel intent itself does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // signal the loader to stop
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop once queued work is done; onDestroy then cancels anything
            // still running.
            stopSelf();

        }
        return super.onStartCommand(intent, flags, startId);
    }
}
