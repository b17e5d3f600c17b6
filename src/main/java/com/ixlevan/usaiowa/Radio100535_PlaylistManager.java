/*
 * Runs playlist work off the main thread as an IntentService that handles load, expand, save and
 * cancel requests sent as Intents, one at a time on the service's worker thread. A load reads a
 * named file, checks its age and makes the result the shared static current playlist. An expand
 * turns that current playlist, as a template, into a new one from four string-array resources, and
 * may save it. A save writes the current playlist. Each step records a status both in a field and
 * in private SharedPreferences, so other components can query it through the static helpers, and
 * reports the outcome through local broadcasts.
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

public class Radio100535_PlaylistManager extends IntentService {

    /**
     * The prefix is shared by the action names and the broadcast names, so receivers can filter on
     * it; getActionPrefix returns it.
     */
    public static final String ACTION_PREFIX = "com.ixlevan.usaiowa.Radio100535.PlaylistManager.";

    // Actions that can be performed on this service, sent using Intents:
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";            // load a playlist
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";        // cancel any operation in progress
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";            // save a playlist
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";        // expand the current template playlist

    // Extras (additional parameters) associated with actions:

    public static final String EXTRA_FILENAME = "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day instead.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extras for the EXPAND action
    public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extras for broadcast receivers:
    public static final String EXTRA_STATUS = "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID";

    // actions broadcast by this service:
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";            // playlist loaded successfully
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";    // playlist could not be loaded; check status
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Set in onCreate, so it is ready before any intent reaches onHandleIntent; all results go
     * only to receivers in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // statuses
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread; savePlaylist also replaces it with a loader that does the saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a cancel request and read by the worker thread between steps.
     */
    private volatile boolean cancelled;

    // the most recently loaded or expanded playlist
    private static Playlist currentPlaylist;

    /**
     * Returns null when the file is missing, stale, failed to read or the load was cancelled; the
     * status records which case applied. When the loader reports an error without throwing, the
     * status is ERROR_LOADING; a cancel without throwing leaves it LOADING.
     */
    private Playlist loadPlaylist(String shortFilename, long maxFileAge) {

        Playlist playlist = null;
        // The previous loader is replaced, so a later cancel reaches only this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the file's age is measured from when the
                // load began.
                final long now = System.currentTimeMillis();
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                loader.load(this, shortFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long fileAge = now - loader.timestamp;
                    // Because && binds tighter than ||, a non-positive limit accepts any age. With
                    // a one-day limit of 86400000 and a file written two hours earlier, fileAge is
                    // 7200000, so the file is FRESH. A timestamp in the future gives a negative
                    // age and is STALE.
                    if (maxFileAge <= 0 || fileAge >= 0 && fileAge <= maxFileAge) {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // send audio service a reference to the playlist
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public Radio100535_PlaylistManager() {
        super("Radio100535_PlaylistManager");
    }

    public static String getActionPrefix() {
        return Radio100535_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Passes a limit of zero, so a load started this way accepts the file however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100535_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted value rather than the field, so it works without a running service
     * instance. It gives UNKNOWN when no status was ever written. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usaiowa.Radio100535.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            curStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return curStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return curStatus == PlaylistStatus.LOADING ||
                curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return curStatus == PlaylistStatus.SAVING ||
                curStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING, the loader is left alone, so a save in progress is not marked
     * cancelled. A pending or running expander is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
     * instead of waiting behind queued work. The cancel intent is still passed to super and
     * queued, and it does nothing when it reaches onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // default maximum file age: one day
            long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename fails before any loader is created, so the error
            // broadcast carries no filename extra.
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            Playlist playlist = loadPlaylist(playlistFilename, maxFileAge);
            // check for cancel signal
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // Checked after the load returns, so even a successfully read playlist is dropped
                // when a cancel arrived meanwhile; currentPlaylist keeps its old value.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            if (playlist != null) {
                // The shared playlist is replaced only on success, and receivers get its id to
                // match against.
                currentPlaylist = playlist;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio100535_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Radio100535_PlaylistManager.EXTRA_FILENAME, playlistFilename);
                broadcastIntent.putExtra(Radio100535_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio100535_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name tells receivers why nothing was loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(Radio100535_PlaylistManager.EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(Radio100535_PlaylistManager.EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expanding needs a prior successful load, expand or setCurrentPlaylist; otherwise it
            // fails at once with ERROR_EXPANDING.
            Playlist template = Radio100535_PlaylistManager.getCurrentPlaylist();
            if (template == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String templateId = template.id;
            Playlist playlist = null;

            // Each ID must name a string-array resource. If an extra is missing, the ID is 0,
            // which getStringArray cannot resolve, so it throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off here. A null filename passes this test, and
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // check for cancel signal
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
                return;
            } else if (template != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expanded playlist takes the template's id and name.
                    expander = new Playlist.PlaylistExpander(template.id, template.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The template's base path, file prefix and suffix, and default track type
                        // carry over to the expanded playlist.
                        expander.basePath = template.basePath;
                        expander.filePrefix = template.filePrefix;
                        expander.fileSuffix = template.fileSuffix;
                        expander.defaultTrackType = template.defaultTrackType;

                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // check for cancellation signal
            if (expander != null && expander.isCancelled()) {
                // The broadcast carries the template's id, captured before expanding, so receivers
                // can tell which template was abandoned.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, templateId);
                return;
            }
            if (playlist != null) {
                // The status is set before the audio service hears of the playlist, so anything
                // that reads the status during that call sees EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);

                // tell the audio service that a new template and playlist are in use
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio100535_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes the shared current one, so a later save writes
                    // it and a later expand uses it as the template.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(Radio100535_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after an expand with
                // save the persisted status shows the save's result, not EXPANDED.
                if (saveAfterExpanding) {
                    // save to the given file (this will broadcast PLAYLIST_SAVED if successful)
                    savePlaylist(playlist, playlistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, templateId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // set status to saving
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current; if nothing has been loaded or expanded yet, the playlist
            // is null and the result is ERROR_SAVING.
            savePlaylist(Radio100535_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }


    /**
     * The field serves the broadcasts from this instance; the persisted copy serves the static
     * readers in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaiowa.Radio100535.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, which is acceptable on the worker thread and means
            // readStatus sees the new value as soon as this returns.
            editor.commit();
        }
    }

    /**
     * Rejects a null playlist and a null or empty name before touching the loader, broadcasting
     * ERROR_SAVING with whatever filename was given.
     */
    private void savePlaylist(Playlist playlist, String shortFilename) {
        if (playlist == null || shortFilename == null || "".equals(shortFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(shortFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the shared loader field, so a later cancel or onDestroy targets this
        // saving loader rather than an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, shortFilename);
                // SAVED is set only when save returns without throwing; any IOException leaves
                // ERROR_SAVING and an error broadcast instead.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(shortFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(shortFilename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String shortFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio100535_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio100535_PlaylistManager.EXTRA_FILENAME, shortFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is read from the field, so callers set the failing status first. A non-null
     * template id travels under EXTRA_PLAYLIST_ID, and null arguments add no extra.
     */
    private void broadcastError(String filename, String templateId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio100535_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (templateId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, templateId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
