/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, tracking
 * progress as a PlaylistStatus held both in a volatile field and in private SharedPreferences so
 * other components can query it through the static helpers. onHandleIntent dispatches on action
 * strings built from ACTION_PREFIX: load goes through loadPlaylist, expand builds a
 * PlaylistExpander from the static current playlist plus string-array resources, and save goes
 * through savePlaylist. Outcomes are reported as local broadcasts through the
 * LocalBroadcastManager obtained in onCreate. A successful load or expand replaces the static
 * currentPlaylist. A cancel intent is acted on in onStartCommand on the main thread, which flips
 * the shared volatile loader, expander and cancelled state that the worker checks.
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

public class Radio100564_PlaylistManager extends IntentService
{
	/**
	 * Prefix for both the incoming action names and the outgoing broadcast action names.
	 */
	private static final String ACTION_PREFIX = "com.ixlevan.usaiowa.Radio100564.PlaylistManager.";

	/**
	 * Key under which setStatus persists the status name in the preferences file read by
	 * getStatus.
	 */
	private static final String STATUS = "STATUS";
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write or cancel them on the
	 * main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist survives between service instances; it is read by the expand and
	 * save actions.
	 */
	private static Playlist currentPlaylist;

	public Radio100564_PlaylistManager()
	{
		super("Radio100564_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
				Radio100564_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, because that check
		// only applies when lastFreshMillis is greater than 0.
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or hit an error. When the loader was cancelled no status is set here, so the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long lastFreshMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The start time is taken before loading, so the age is measured against when the
				// request began. For example, with a one-day limit and a file stamped two hours
				// earlier, the age is 7,200,000 ms and the playlist is fresh. A timestamp in the
				// future gives a negative age and counts as stale.
				long started = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long lastModified = loader.timestamp;
					long age = started - lastModified;
					if (lastFreshMillis > 0 && (age < 0L || age > lastFreshMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service. valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usaiowa.Radio100564.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		{
			String statusName = prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Succeeds only with a non-null playlist and a non-empty filename. Any other input, or an
	 * IOException from save, ends in ERROR_SAVING and an error broadcast. The early return keeps a
	 * successful save from reaching that error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * Every status change is written to preferences as well, so the static is… helpers see it from
	 * other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS, status);
	}
	
    private void sendPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaiowa.Radio100564.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, which blocks the worker thread and not the main
				// thread.
				editor.commit();
			}
		}
	}

	private void sendError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which failure happened from the status field, which the caller must set
		// before calling this method.
		intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast manager must exist before any send. onCreate runs before the first
		// onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is left untouched. Otherwise, a pending or
		// running loader is marked cancelled, and a pending or running expander is cancelled
		// regardless of status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null
					&& (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action))
			{
				// LOADING is stored first so that isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent
						.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit defaults to one day in milliseconds.
				// createLoadIntent sets it to 0, which means no limit.
				long lastFreshMillis = intent
						.getLongExtra(
								"com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, lastFreshMillis);
				// Any of the three cancel signals wins over a result, so even a loaded playlist is
				// reported as CANCELLED_LOADING.
				if (cancelled
						|| (loader != null && loader
                                .isCancelled())
						|| (expander != null && expander
								.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadIntent = new Intent();
							loadIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", filename);
							loadIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(loadIntent);
						}
					}
					else
					{
						// The status sent here is whatever loadPlaylist set, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent notLoadIntent = new Intent();
						notLoadIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS",
								status.name());
						notLoadIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
								filename);
						localBroadcastManager.sendBroadcast(notLoadIntent);
					}
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					String playlistId = playlist.id;
					Playlist xPlaylist = null;
					// Each missing resource id defaults to 0.
					int filesResId = intent.getIntExtra(
							"com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra(
							"com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra(
							"com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String expandedFilename = intent
							.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// The save flag is read only when the filename is not the empty string. With a
					// null filename the flag is still read, and savePlaylist then rejects the null
					// name with ERROR_SAVING.
					if (!"".equals(expandedFilename))
					{
						saveAfterExpanding = intent
								.getBooleanExtra(
										"com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					// This checks for a cancel that arrived before the expander was created. Once
					// it exists, the expander's own flag is checked after expand returns.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null)
							{
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descsResId);
								String[] trackTypes = resources
										.getStringArray(typesResId);
								// The expander starts from the current playlist's path, prefix, suffix and type.
								// expand then adds the arrays read from resources.
								expander.basePath = playlist.basePath;
								expander.filePrefix = playlist.filePrefix;
								expander.fileSuffix = playlist.fileSuffix;
								expander.defaultTrackType = playlist.defaultTrackType;
								xPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A null expander (no resources) falls through to the xPlaylist null branch
					// and reports ERROR_EXPANDING. A cancelled expander reports
					// CANCELLED_EXPANDING.
					if (expander == null
							|| !expander.isCancelled())
					{
						if (xPlaylist != null)
						{
							// The order is: status EXPANDED, AudioService notified,
							// currentPlaylist replaced, broadcast sent, then an optional save that
							// moves the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(xPlaylist);
							if (xPlaylist != null)
							{
								Intent expandIntent = new Intent();
								expandIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
								expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = xPlaylist;
								expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID", xPlaylist.id);
								localBroadcastManager.sendBroadcast(expandIntent);
							}
							if (saveAfterExpanding)
							{
								savePlaylist(xPlaylist, expandedFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
				}
				else
				{
					// No current playlist exists to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action))
			{
				// This sets SAVING before the current playlist is read. savePlaylist sets it again
				// only when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent
						.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				// Flag the running load or expand operation as cancelled.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service also leads to onDestroy, which repeats the cancellation for
				// anything still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
