package com.ixlevan.usaiowa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usaiowa.Playlist.PlaylistExpander;
import com.ixlevan.usaiowa.Playlist.PlaylistLoader;
import com.ixlevan.usaiowa.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves one playlist on its worker thread, one intent at a
 * time, and reports each result through local broadcasts. Status is mirrored to private
 * SharedPreferences so the static is* queries can read it without the service.
 */
public class Radio100583_PlaylistManager extends IntentService
{
    // Action to be sent to start loading a playlist.
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    // Action to be sent to start expanding a playlist.
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // Action to be sent to start saving a playlist.
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Action to be sent to cancel loading, expanding, or saving a playlist.
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcast sent to indicate that a playlist has been loaded successfully.
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    // Broadcast sent to indicate that a playlist has NOT been loaded successfully.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast sent to indicate that a playlist has been expanded successfully.
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast sent to indicate that a playlist has been saved successfully.
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Broadcast sent to indicate that a playlist error has occurred.
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Extra indicating the filename of the playlist to load or save.
    private static final String EXTRA_FILENAME = "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME";

    // Extra set in broadcast intents indicating the playlist ID.
    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID";

    // Extra to be set in a ACTION_LOAD intent indicating the maximum allowed age of the playlist to
    // load. If the playlist age is greater than the value supplied as the maximum age (or if the
    // age is negative), then the playlist will not be loaded. A value of 0 disables this check.
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra to be set in BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR intents indicating the
    // value of the playlist status.
    private static final String EXTRA_STATUS = "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS";

    // Extra to be set in the ACTION_EXPAND intent indicating the ID of the string array resource
    // containing file names.
    private static final String EXTRA_FILES_RES_ID =
            "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID";

    // Extra to be set in the ACTION_EXPAND intent indicating the ID of the string array resource
    // containing titles.
    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID";

    // Extra to be set in the ACTION_EXPAND intent indicating the ID of the string array resource
    // containing descriptions.
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Extra to be set in the ACTION_EXPAND intent indicating the ID of the string array resource
    // containing track types.
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Extra to be set in the ACTION_EXPAND intent indicating whether to save the playlist to
    // storage after expanding it.
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Name of the private SharedPreferences of the playlist manager.
    private static final String PREFS_NAME_PLAYLIST_MANAGER_PRIVATE =
            "com.ixlevan.usaiowa.Radio100583.PlaylistManager";

    // Used with the private SharedPreferences to store the playlist status.
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, which must see cancellation set there.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Static so the playlist outlives this service instance; EXPAND and SAVE work on whatever an
     * earlier LOAD or EXPAND stored here.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public Radio100583_PlaylistManager()
    {
        super("Radio100583_PlaylistManager");
    }

    // Creates and returns an intent that can be sent to load a playlist without an age check.
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio100583_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check; without this extra, onHandleIntent falls back to a 24-hour
        // limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled or fails, the playlist is stale, or the file is
     * missing or unreadable. Status is set for all but a cancelled read, which the caller reports.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader == null)
        {
            return playlist;
        }
        try
        {
            // Time is taken before reading, so the read itself is not counted in the age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
            {
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            final long playlistAge = now - loader.timestamp;
            // Example: with maxAgeMillis 86,400,000 (24 h) and a timestamp 90,000,000 ms before
            // now, the age exceeds the limit and the playlist is STALE. A negative age, meaning a
            // timestamp later than now, is also STALE, but only when a limit is set.
            if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before currentPlaylist is set and before the LOADED broadcast
            // is sent in onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (final FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Reads the playlist status from the playlist manager's private shared preferences.
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        // Stays UNKNOWN when nothing was ever stored. valueOf throws IllegalArgumentException if
        // the stored string names no PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFS_NAME_PLAYLIST_MANAGER_PRIVATE, 0);
        if (preferences != null && preferences.contains(PREF_KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast name starts with this prefix, so senders and receivers must agree
     * on it. It is a static method because the static initializers above call it.
     */
    public static String getActionPrefix()
    {
        return "com.ixlevan.usaiowa.Radio100583.PlaylistManager.";
    }

    // Sets the current playlist in this class.
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING before any write. The loader
     * field is replaced here, so a cancel during the write targets the writer.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every change is written through to preferences so the static is* queries in other components
     * see it.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        storeStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME_PLAYLIST_MANAGER_PRIVATE, 0);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell which operation failed and why.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    // Gets the current playlist. It may be null!
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // Queries the stored playlist status to see if a playlist is currently expanding.
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    // Queries the stored playlist status to see if a playlist is currently loading or expanding.
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Queries the stored playlist status to see if a playlist is currently saving or expanding.
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running when the service is destroyed. Only a pending or
        // running load, and any expander, are cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // Stored first so isLoadingOrExpanding reports true for the whole read.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a playlist older than 86,400,000 ms (24 h) is rejected as STALE.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24L * 60L * 60L * 1000L);

            if (filename != null && !"".equals(filename))
            {
                final Playlist p = loadPlaylist(filename, maxAgeMillis);

                // Checked after the read because a cancel can arrive through onStartCommand while
                // the read is running. Any playlist already read is then discarded.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status carried here is the one loadPlaylist set (STALE, NOT_FOUND or
                // ERROR_LOADING).
                if (p == null)
                {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                }

                if (p != null)
                {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting so receivers calling getCurrentPlaylist get the
                    // playlist just loaded.
                    setCurrentPlaylist(p);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND works only on currentPlaylist, so a playlist must already have been loaded or
            // expanded in this process.
            final Playlist playlist = getCurrentPlaylist();
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;
            // Each ID defaults to 0, which names no resource, so getStringArray throws
            // Resources.NotFoundException unless all four extras are set.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Needs both the flag and a filename that is not empty. A null filename passes this
            // test and is rejected later by savePlaylist.
            final boolean saveAfterExpanding =
                    !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null)
            {
                final Resources resources = getResources();

                if (resources != null)
                {
                    expander = new PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null)
                    {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.basePath = playlist.basePath;
                        expander.filePrefix = playlist.filePrefix;
                        expander.fileSuffix = playlist.fileSuffix;
                        expander.defaultTrackType = playlist.defaultTrackType;
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during expand discards newPlaylist, and currentPlaylist stays the
            // unexpanded playlist.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives newPlaylist and is called before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null)
                {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting so receivers read the expanded playlist.
                    setCurrentPlaylist(newPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding)
                {
                    savePlaylist(newPlaylist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Set before savePlaylist validates its input, so isSavingOrExpanding already reports
            // true.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                    Radio100583_PlaylistManager.getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand() so that running work can be interrupted.
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Handled here on the main thread because the worker thread may still be busy with the
        // intent being cancelled. A CANCEL handled in onHandleIntent would only run after that
        // work finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Stays true for the life of this instance, so a LOAD or EXPAND reached later by this
            // instance reports cancelled.
            cancelled = true;
            if (loader != null)
            {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf() without a start ID stops the service even with intents still queued.
            // onDestroy then cancels a running expander, and also a running load unless a save is
            // in progress.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
