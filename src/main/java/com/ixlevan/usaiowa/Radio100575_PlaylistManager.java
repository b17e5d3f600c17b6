package com.ixlevan.usaiowa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio100575_PlaylistManager extends IntentService
{
    // Current / last playlist loaded
    private static Playlist currentPlaylist;
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * This field is volatile because onStartCommand and onDestroy read it on the main thread while
     * the worker thread replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    // Playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Flag to indicate whe the task has been cancelled
    private volatile boolean cancelled;
    
    // Handle to an expander object
    private volatile Playlist.PlaylistExpander expander;
    
    public Radio100575_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio100575_PlaylistManager");
    }

    
    /**
     * Returns an intent requesting the loading of the specified playlist
     * file.
     * @param context
     * @param filename - the playlist filename
     * @return
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100575.PlaylistManager.action.LOAD", null,
                context, Radio100575_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads a
        // file of any age. If this extra is left out, onHandleIntent uses a 24-hour default
        // instead.
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    
    /**
     * Loads the supplied playlist file returning a Playlist instance or null
     * if the loading operation fails.
     * @param filename
     * @return
     */
    private Playlist loadPlaylist(final String filename,
            final long expiryMillis)
    {
        this.loader = new Playlist.PlaylistLoader();
        Playlist retVal = null;
        
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If the loader is cancelled, this returns null and leaves the status as set by the
                // caller. A loader error reported without throwing sets ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // When a max age is specified, a playlist whose age is
                    // unknown or greater than that max age is stale.
                    long playlistAge = now - this.loader.timestamp;
                    // Only a positive max age enables the check. For example, with the 86400000 ms
                    // default, a file aged 90000000 ms is stale. A negative age (timestamp in the
                    // future or unknown) is also stale.
                    if (expiryMillis > 0) {
                        // Valid max age specified
                        if (playlistAge < 0 // Unknown age
                                || playlistAge > expiryMillis) {
                            // Playlist is stale
                            setStatus(PlaylistStatus.STALE);
                            // A stale file is never read or cached. The caller gets null and
                            // broadcasts PLAYLIST_NOT_LOADED with status STALE.
                            return retVal;
                        }
                    }
                    // The file is read only after the age check passes. Only a successfully read
                    // playlist is marked FRESH and cached.
                    retVal = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Keep in cache the newly loaded playlist
                    AudioService.onPlaylistLoaded(retVal);
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e)    {
                // This catch must stay ahead of the IOException catch. FileNotFoundException is a
                // subclass, so putting it second would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return retVal;
    }
    
    /**
     * Retrieves the status of the last playlist operation. Note that
     * this is a static method that can be called outside the context of
     * the PlaylistManager service. This allows Activities to query the
     * service state by retrieving a value that was persisted earlier in the
     * Playlist "shared preferences".
     * @param context
     * @return The status of the last execuated operation.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        final String key = "STATUS";
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        // This preferences name and key must match those in persistStatus, or the persisted status
        // is never seen.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.ixlevan.usaiowa.Radio100575.PlaylistManager",
                Context.MODE_PRIVATE);
        // A key that has never been written reads as UNKNOWN.
        if ((prefs != null) &&
            (prefs.contains(key))) {
            String name = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            retVal = PlaylistStatus.valueOf(name);
        }
        return retVal;
    }
    
    /**
     * Get the protected action prefix for this service
     * @return
     */
    public static String getActionPrefix()
    {
        // Every action string handled by this service starts with this prefix.
        return "com.ixlevan.usaiowa.Radio100575.PlaylistManager.";
    }
    
    /**
     * Set the current playlist.
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        // This is static, so it is shared by all service instances and callers. EXPAND and SAVE
        // both work on this playlist.
        Radio100575_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the supplied playlist to the given playlist file.
     * @param playlist
     */
    private void savePlaylist(final Playlist playlist,
            final String playlistFilename)
    {
        // A null or empty filename, or a null playlist, skips the write and falls through to
        // ERROR_SAVING plus an error broadcast.
        if ((playlist != null)  &&
            (playlistFilename != null) &&
            (!"".equals(playlistFilename)))   {
            setStatus(PlaylistStatus.SAVING);
            // Save the playlist
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null)    {
                try {
                    this.loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                    // Returning here keeps the error status and error broadcast below for failures
                    // only.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Error occurred
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, /* playlistId */ null);
    }
    
    /**
     * Sets the status of the currently executing task and saves the status
     * in this service's SharedPreferences to make it accessible outside
     * the service/AsyncTask context
     * @param status
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The status is persisted so that the static getStatus can read it from components without
        // a service reference.
        persistStatus("STATUS", this.status);
    }
    
    private void broadcastPlaylistSaved(final String filename)  {
        Intent saveIntent = new Intent();
        saveIntent.setAction("com.ixlevan.usaiowa.Radio100575.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(saveIntent);
    }
    
    /**
     * Persist the supplied status value to the PlaylistManager's shared
     * preferences.
     * @param status
     */
    private void persistStatus(final String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaiowa.Radio100575.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null)  {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows setStatus.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an ERROR event
     * @param filename
     * @param playlistId
     */
    private void broadcastError(final String filename, final String playlistId)  {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaiowa.Radio100575.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is read from the field, so setStatus must be called before
        // broadcastError.
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)   {
            intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)   {
            intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Retrieves the most recently loaded or expanded playlist. When playlists
     * are expanded a new Playlist instance is created and maintained in this
     * variable - otherwise, the currently loaded playlist is maintained in
     * this variable.
     * @return
     */
    static Playlist getCurrentPlaylist()
    {
        return Radio100575_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns a boolean indicating whether or not a playlist expansion
     * operation is in progress.
     * @param context
     * @return
     */
    static boolean isExpanding(final ContextWrapper context)  {
        boolean retVal = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING)    {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Returns true if the current status corresponds to the loading
     * or expanding states.
     * @param context
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)   {
        boolean retVal = false;
        PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING)) {
            retVal = true;
        }
        return retVal;
    }
    
    /**
     * Returns true if the current status corresponds to the playlist
     * saving or expanding states.
     * @param context
     * @return
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)   {
        boolean retVal = false;
        PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING)) {
            retVal = true;
        }
        return retVal;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this field, so it must be assigned before any intent is
        // handled.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cancel loading/expansion (if not a save)
        if ((this.status != PlaylistStatus.SAVING) &&
            (this.loader != null) &&
            (this.loader.isPending() || this.loader.isRunning()))  {
            // The loader is cancelled by setting its state directly. A save in progress is left to
            // finish.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) &&
            (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.Radio100575.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Load the playlist
                final String filename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
                // When the extra is absent, files older than 86400000 ms (24 hours) are treated as
                // stale.
                final long maxAgeMillis = intent.getLongExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    // Invalid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, /* playlistId */ null);
                    return;
                }
                // Load a new playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancellation wins over a successful load, so a playlist read after a cancel is
                // not broadcast as loaded. The expander field persists across intents, so a
                // cancelled expander from an earlier EXPAND in this instance also counts.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                    || this.expander != null && this.expander.isCancelled()) {
                    // Task has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, /* playlistId */ null);
                    return;
                }
                // A null result covers stale, not found, read errors, and loader errors. Receivers
                // tell these apart by the STATUS extra.
                if (playlist != null) {
                    // Playlist loaded - broadcast event
                    broadcastPlaylistLoaded(intent, playlist);
                } else {
                    // Playlist not loaded - broadcast event
                    broadcastPlaylistNotLoaded(intent, playlist);
                }

            } else if ("com.ixlevan.usaiowa.Radio100575.PlaylistManager.action.EXPAND".equals(action))   {
                // Expand the supplied playlist
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static current playlist, not on a playlist carried in the
                // intent.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                int filesResId, titlesResId, descriptionResId, trackTypesResId;
                boolean doSave = false;
                String playlistFilename = null;
                if (playlist == null) {
                    // Invalid playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/* filename */ null, playlistId);
                    return;
                }
                playlistId = playlist.id;
                // A missing resource ID extra yields 0, which getStringArray rejects with
                // Resources.NotFoundException.
                filesResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                // Optionally save the playlist after expanding
                playlistFilename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
                // A null filename still passes this test. In that case savePlaylist ends with
                // ERROR_SAVING.
                doSave = !"".equals(playlistFilename) &&
                    intent.getBooleanExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                
                // Check for cancellation before expanding
                if (this.cancelled) {
                    // Task has been cancelled. Broadcast error message
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/* filename */ null, /* playlistId */ playlist.id);
                    return;
                } else if (playlist != null)   {
                    Resources res = getResources();
                    if (res != null)   {
                        // Expand the playlist
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null)  {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Ensure that expansion picks up parameters
                            // of original playlist
                            this.expander.defaultTrackType = playlist.defaultTrackType;
                            this.expander.basePath = playlist.basePath;
                            this.expander.filePrefix = playlist.filePrefix;
                            this.expander.fileSuffix = playlist.fileSuffix;
                            expandedPlaylist = this.expander.
                                    expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked again after expansion, so a cancel during expand() is
                // reported instead of a result.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    // Task has been cancelled - broadcast error event
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/* filename */ null, /* playlistId */ playlistId);
                } else if (expandedPlaylist != null)  {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Tell the audio service about the playlist that was expanded
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // This broadcast replaces currentPlaylist with the expanded one, so a later
                    // SAVE writes the expanded playlist.
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (doSave) {
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                } else {
                    // Error message
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/* filename */ null, /* playlistId */ playlistId);
                }
            } else if ("com.ixlevan.usaiowa.Radio100575.PlaylistManager.action.SAVE".equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String playlistFilename = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, playlistFilename);
            } else if ("com.ixlevan.usaiowa.Radio100575.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Broadcast an event to indicate that the playlist has been expanded
     * @param playlist
     */
    private void broadcastPlaylistExpanded(final Playlist playlist)   {
        if (playlist != null)   {
            Intent expandIntent = new Intent();
            expandIntent.setAction("com.ixlevan.usaiowa.Radio100575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
            // this playlist.
            currentPlaylist = playlist;
            expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(expandIntent);
        }
    }
    
    /**
     * Broadcast a message to indiocate that the playlist has been loaded
     * @param intent
     * @param playlist
     */
    private void broadcastPlaylistLoaded(final Intent intent, final Playlist playlist)  {
        Intent loadIntent = new Intent();
        loadIntent.setAction("com.ixlevan.usaiowa.Radio100575.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is assigned before the broadcast, so receivers that read it get the new
        // playlist.
        currentPlaylist = playlist;
        loadIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME"));
        loadIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(loadIntent);
    }
    
    /**
     * Broadcast a message to indicate that the playlist was not loaded correctly
     * @param intent
     * @param playlist
     */
    private void broadcastPlaylistNotLoaded(final Intent intent, final Playlist playlist)  {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(
            "com.ixlevan.usaiowa.Radio100575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME"));
        this.broadcastManager.sendBroadcast(notLoadedIntent);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. Handling CANCEL here
        // lets it reach a task already running on the worker thread, which onHandleIntent would
        // only reach after that task ends.
        if ((intent != null) &&
            ("com.ixlevan.usaiowa.Radio100575.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // Cancel the current PlaylistManager operation
            this.cancelled = true;
            if (this.loader != null)    {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null)  {
                this.expander.cancel();
            }
            // Finish this PlaylistManager instance
            stopSelf();
        }
        // CANCEL is still passed to super, so it is queued and reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
