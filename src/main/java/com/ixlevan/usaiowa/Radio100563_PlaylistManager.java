/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a saved playlist
 * file with an optional age limit, expanding the shared playlist from four string-array resources,
 * and saving the shared playlist to a file. Each job records its progress through setStatus, which
 * keeps an in-memory field and a SharedPreferences copy, so other components can poll the stored
 * status through the static helpers. Outcomes are reported as local broadcasts carrying a
 * filename, playlist ID or status name. The static sharedPlaylist links the jobs: a successful
 * load or expansion stores its result there, and expand and save read it, so expand and save need
 * a playlist placed there first. A CANCEL intent is acted on in onStartCommand, outside the queue.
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

public class Radio100563_PlaylistManager extends IntentService {
    /**
     * The four action strings select the branch in onHandleIntent and, like the broadcast actions,
     * begin with the prefix returned by getIntentPrefix.
     */
    private static final String ACTION_LOAD = "com.ixlevan.usaiowa.Radio100563.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlevan.usaiowa.Radio100563.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlevan.usaiowa.Radio100563.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlevan.usaiowa.Radio100563.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them; every one is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaiowa.Radio100563.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaiowa.Radio100563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaiowa.Radio100563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaiowa.Radio100563.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlevan.usaiowa.Radio100563.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys lack the Radio100563 segment, so they do not begin with getIntentPrefix();
     * senders and receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME =  "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =  "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =  "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =  "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =  "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The SharedPreferences file and key under which the status enum name is stored, so the status
     * can be read after this service instance is gone.
     */
    private static final String SP_FILENAME = "com.ixlevan.usaiowa.Radio100563.PlaylistManager";
    private static final String SP_KEY_STATUS = "STATUS";

    /**
     * The default age limit for LOAD intents that carry no max-age extra; createLoadIntent always
     * sets 0, which turns the check off.
     */
    private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;

    /**
     * Static, so it lives as long as the process rather than this service instance; LOAD and
     * EXPAND write it, EXPAND and SAVE read it.
     */
    private static Playlist sharedPlaylist;
    static Playlist getSharedPlaylist() { return sharedPlaylist; }

    /**
     * Prefix shared by the actions and broadcasts of the PlaylistManager.
     */
    public static String getIntentPrefix() {
        return "com.ixlevan.usaiowa.Radio100563.PlaylistManager.";
    }

    /**
     * Test if the PlaylistManager is currently expanding the playlist.
     * @param contextWrapper Used to get the SharedPreferences instance for reading the status
     * flag.
     * @return True if the stored status is EXPANDING, otherwise false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, not the instance field, so any component with a Context can
        // call it whether or not the service is running.
        return readStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING;
    }

    /**
     * A stored LOADING or EXPANDING stays until the job stores another status, so this reflects
     * the last recorded step, not a live check of the worker thread.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Replaces the playlist that a later EXPAND or SAVE will use.
     */
    static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

    /**
     * Read the status of the most recent action taken by the Playlist Manager.
     * @param contextWrapper Used to get the SharedPreferences instance.
     * @return The stored status.  If the key is missing, the status defaults to UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // Mode 0 is MODE_PRIVATE, the same file and mode writeStatusPref uses.
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(SP_FILENAME, 0);
        if (sharedPreferences != null && sharedPreferences.contains(SP_KEY_STATUS)) {
            // The stored string is the enum name written by writeStatusPref, so valueOf maps it
            // back to the constant.
            ret = PlaylistStatus.valueOf(
                sharedPreferences.getString(SP_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    /**
     * The max age of 0 makes loadPlaylist skip the staleness check; pass the result to
     * startService to queue the load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100563_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * loader, expander and cancelled are written on the worker thread and also from onStartCommand
     * and onDestroy on the main thread; volatile makes each write visible to the other thread.
     */
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Load the playlist file and check its age.
     * @param filename The name of the file to load.
     * @param maxAgeMillis The maximum number of milliseconds the file is allowed to be away from
     * the current system time; 0 or less skips this check.
     * @return Returns the loaded `Playlist`, or `null` if nothing was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) { return ret; }
        try {
            // now is taken before loading, so the age is measured against the moment the load
            // began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled loader returns null without changing the status; onHandleIntent then
            // checks for cancellation. A failed loader sets ERROR_LOADING.
            if (loader.isCancelled()) { return ret; }
            if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return ret; }
            // Example: with the one-day default limit of 86400000 and a timestamp 90000000 ms
            // before now, the age exceeds the limit, so the status becomes STALE and null is
            // returned. A negative age means the timestamp is later than now and is also treated
            // as stale. A limit of 0 or less skips both tests.
            long loaderAge = (now - loader.timestamp);
            if (maxAgeMillis > 0 &&
                    (loaderAge < 0 || loaderAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return ret;
            }
            // Only this path sets FRESH and notifies AudioService, which happens before
            // onHandleIntent stores and broadcasts the playlist.
            ret = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(ret);
        } catch(FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return ret;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast whose filename may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the loader field, so a CANCEL arriving during the save marks
        // this loader, while onDestroy leaves it alone as long as the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) { return; }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch(IOException ex) { ex.printStackTrace(); }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(SP_FILENAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor =
                    sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the status is persisted
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // broadcastError and the not-loaded broadcast read this field, so setStatus must run
        // before them.
        status = newStatus;
        writeStatusPref(SP_KEY_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed; filename and playlist ID are added
        // only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Radio100563_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Radio100563_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and every broadcast
        // helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked CANCELLED unless a save is in progress; a running
        // or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here because onHandleIntent takes queued intents one by one and would
        // reach it only after the current job. cancelled is never cleared, so any later LOAD or
        // EXPAND handled by this instance ends as cancelled; the intent still goes to super and
        // later reaches the empty CANCEL branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
            if (expander != null) { expander.cancel(); }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Playlist manager Intent handler (invoked when a call to startService()
     * is made).  The intent loads, expands or saves the playlist.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcastIntent;
            if (ACTION_LOAD.equals(action)) {
                // Set the status to "Loading".
                setStatus(PlaylistStatus.LOADING);
                // Read the values for loading a playlist.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_IN_MILLISECONDS);
                Playlist localPlaylist;
                if (filename == null || "".equals(filename)) {
                    // The Intent is busted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Go ahead and load the playlist.
                localPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so even a loaded playlist is
                // discarded once a cancel has been seen; the expander tested here can be one left
                // from an earlier EXPAND in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Uh oh!  We got shut off in the middle of loading!
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (localPlaylist != null) {
                    if (localPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getSharedPlaylist find
                        // the new playlist.
                        sharedPlaylist = localPlaylist;
                        // Pass back the filename and playlist ID.
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            localPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // No playlist was loaded (the file is missing, stale or
                // unreadable), so the broadcast `PLAYLIST_NOT_LOADED` is sent.
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status carries the reason: NOT_FOUND, STALE or ERROR_LOADING, or still
                // LOADING when the loader was cancelled.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before any check, so a status poll sees EXPANDING while the resource arrays
                // are read and expanded.
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs the shared playlist.  If it isn't there,
                // abort!
                Playlist localPlaylist = sharedPlaylist;
                String playlistId;
                if (localPlaylist != null) {
                    playlistId = localPlaylist.id;
                } else {
                    // Expanding isn't happening from an empty Playlist object.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each resource ID defaults to 0 when its extra is missing; all four are passed to
                // getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set to true and a filename other than the empty string.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist;
                // Checked before expansion starts, so a cancel seen earlier skips the work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, localPlaylist.id);
                    return;
                } else if (localPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
                        if (expander != null) {
                            String[] fileNames =
                                resources.getStringArray(filesResId);
                            String[] trackTitles =
                                resources.getStringArray(titlesResId);
                            String[] trackDescriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                            // The source playlist's folder, base path, default track type and name
                            // are copied onto the expander before expand and build produce the new
                            // playlist.
                            expander.folder = localPlaylist.folder;
                            expander.basePath = localPlaylist.basePath;
                            expander.defaultTrackType = localPlaylist.defaultTrackType;
                            expander.name = localPlaylist.name;
                            expandedPlaylist = expander.expand(fileNames, trackTitles,
                                trackDescriptions, trackTypes).build();
                        } else {
                            // The PlaylistManager couldn't allocate a PlaylistExpander object.
                            expandedPlaylist = null;
                        }
                    } else {
                        // The PlaylistManager couldn't get access to the app's resources.
                        expandedPlaylist = null;
                    }
                } else {
                    // There is no shared playlist to expand.
                    expandedPlaylist = null;
                }
                // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
                // with the source playlist's ID.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the broadcast and before
                    // sharedPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist here means a later SAVE writes the
                        // expanded version.
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers get a separate
                    // SAVED or error broadcast afterwards.
                    if (saveAfterExpanding) { savePlaylist(expandedPlaylist, filename); }
                    return;
                }
                // Reached when the resources, the expander or the built playlist is null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no shared playlist
                // or no filename.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancellation is handled in onStartCommand().
            }
        }
    }

}
