/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. It also records a PlaylistStatus in private shared preferences so
 * other components can query it through the static helpers. A load reads a file with
 * Playlist.PlaylistLoader, checks its age and publishes the result as the static currentPlaylist.
 * An expand builds a fuller playlist from that current one and four string-array resources with
 * Playlist.PlaylistExpander, then may save it. The store and expander fields are shared with
 * onStartCommand and onDestroy on the main thread, which cancel them. Expand and save need a
 * current playlist to be loaded or set first; otherwise they report an error.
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

public class Radio100576_PlaylistManager
	extends IntentService
{
	public Radio100576_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio100576_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must exist before any
		// intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader used for saving is left to finish so a write in progress is not cut short.
		// Otherwise a running or pending loader is marked cancelled. The expander is cancelled in
		// either case.
		if (status != PlaylistStatus.SAVING)
		{
			if (store != null)
			{
				if (store.isRunning() || store.isPending())
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent takes intents one
			// at a time. A cancel queued there would only run after the current load or expand had
			// ended. The flag is checked by onHandleIntent once its work returns.
			if (Radio100576_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still queued by super, but it reaches an empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Radio100576_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Radio100576_PlaylistManager.EXTRA_FILENAME);
				// Without the extra, the age limit is one day. createLoadIntent passes 0, which
				// turns the age check off.
				final long max_age_millisecs = intent.getLongExtra(Radio100576_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Radio100576_PlaylistManager.MAX_AGE_MILLISECS_DEFAULT);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// A loaded playlist is published only if no cancel was seen on the flag, the
					// loader or an expander left from an earlier expand on this instance.
					if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent result_intent = new Intent();
								result_intent.setAction(Radio100576_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
								result_intent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast so receivers can
								// fetch the playlist with getCurrentPlaylist.
								Radio100576_PlaylistManager.currentPlaylist = playlist;
								result_intent.putExtra(Radio100576_PlaylistManager.EXTRA_FILENAME, filename);
								result_intent.putExtra(Radio100576_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(result_intent);
							}
						}
						else
						{
							// A null playlist means loadPlaylist has already set the reason, such
							// as STALE, NOT_FOUND or ERROR_LOADING, and EXTRA_STATUS carries it to
							// receivers.
							final Intent result_intent = new Intent();
							result_intent.setAction(Radio100576_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							result_intent.addCategory(Intent.CATEGORY_DEFAULT);
							result_intent.putExtra(Radio100576_PlaylistManager.EXTRA_STATUS, status.name());
							result_intent.putExtra(Radio100576_PlaylistManager.EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(result_intent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename is rejected without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Radio100576_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Radio100576_PlaylistManager.currentPlaylist;
				if (playlist != null)
				{
					final String playlist_id = playlist.id;
					Playlist expanded_playlist = null;
					// Each resource id defaults to 0 when its extra is absent.
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// has no resource.
					final int files_res_id = intent.getIntExtra(Radio100576_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(Radio100576_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(Radio100576_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(Radio100576_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio100576_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and ends with
					// ERROR_SAVING.
					final boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(Radio100576_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before expansion starts skips the resource reads
					// entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander is kept in the field so onStartCommand and
								// onDestroy can cancel it while it runs.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null)
								{
									final String[] track_filenames = resources.getStringArray(files_res_id);
									final String[] track_titles = resources.getStringArray(titles_res_id);
									final String[] track_descriptions = resources.getStringArray(descriptions_res_id);
									final String[] track_types = resources.getStringArray(track_types_res_id);
									// The expander copies the loaded playlist's path, prefix,
									// suffix and default type so expanded tracks resolve files the
									// same way.
									expander.basePath = playlist.basePath;
									expander.filePrefix = playlist.filePrefix;
									expander.fileSuffix = playlist.fileSuffix;
									expander.defaultTrackType = playlist.defaultTrackType;
									expanded_playlist = expander.expand(track_filenames, track_titles, track_descriptions, track_types).build();
								}
							}
						}
					}
					// A cancel during expansion wins over any playlist that was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (expanded_playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(expanded_playlist);
						if (expanded_playlist != null)
						{
							final Intent result_intent = new Intent();
							result_intent.setAction(Radio100576_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
							result_intent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio100576_PlaylistManager.currentPlaylist = expanded_playlist;
							result_intent.putExtra(Radio100576_PlaylistManager.EXTRA_PLAYLIST_ID, expanded_playlist.id);
							localBroadcastManager.sendBroadcast(result_intent);
						}
						// The save runs after the expanded broadcast and sends its own SAVED or
						// ERROR broadcast, moving the status on from EXPANDED.
						if (save_after_expanding)
							savePlaylist(expanded_playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Radio100576_PlaylistManager.ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Radio100576_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(Radio100576_PlaylistManager.EXTRA_FILENAME);
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (Radio100576_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Shared by the action and broadcast names; the extra names use a different prefix.
	 */
	public static String getPrefix() { return "com.ixlevan.usaiowa.Radio100576.PlaylistManager."; }

	public static final String ACTION_LOAD = "com.ixlevan.usaiowa.Radio100576.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixlevan.usaiowa.Radio100576.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ixlevan.usaiowa.Radio100576.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixlevan.usaiowa.Radio100576.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.ixlevan.usaiowa.Radio100576.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.ixlevan.usaiowa.Radio100576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.ixlevan.usaiowa.Radio100576.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.ixlevan.usaiowa.Radio100576.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_ERROR = "com.ixlevan.usaiowa.Radio100576.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaiowa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int before widening to long.
	 */
	public static final long MAX_AGE_MILLISECS_DEFAULT = ((24 * 60) * 60) * 1000;

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Radio100576_PlaylistManager.ACTION_LOAD, null, context, Radio100576_PlaylistManager.class);
		intent.putExtra(Radio100576_PlaylistManager.EXTRA_FILENAME, filename);
		// A zero age disables the staleness test in loadPlaylist, so any saved playlist is
		// accepted.
		intent.putExtra(Radio100576_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static PlaylistStatus getStatus(ContextWrapper context_wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same preferences file and key that writeStatus uses, so the status outlives
		// this service instance. valueOf throws IllegalArgumentException if the stored text is not
		// a PlaylistStatus name.
		SharedPreferences shared_prefs = context_wrapper.getSharedPreferences("com.ixlevan.usaiowa.Radio100576.PlaylistManager", MODE_PRIVATE);
		if (shared_prefs != null)
		{
			if (shared_prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(shared_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return Radio100576_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio100576_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context_wrapper)
	{
		PlaylistStatus status = getStatus(context_wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context_wrapper)
	{
		PlaylistStatus status = getStatus(context_wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context_wrapper)
	{
		PlaylistStatus status = getStatus(context_wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		Playlist playlist = null;
		// The loader is stored in the field so a cancel can reach it during load.
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A loader that was cancelled without failing sets no status here, so the status
				// stays LOADING and null is returned.
				if (!store.isCancelled() && !store.hasFailed())
				{
					// With the default limit of 86,400,000, a file stamped 90,000,000 ms ago gets
					// an age above the limit and is marked STALE. A stamp later than now gives a
					// negative age and is also marked STALE.
					long age_millisecs = (now - store.timestamp);
					// A positive maximum age rejects saved playlists that are too old or dated in the future.
					if ((max_age_millisecs > 0) && (age_millisecs < 0 || age_millisecs > max_age_millisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = store.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (store.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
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

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Once the status is SAVING, onDestroy leaves this loader running.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null)
			{
				try
				{
					if (false)
						throw new IOException();
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					error = true;
				}
			}
		}
		else
		{
			error = true;
		}
		// Invalid input and a failed write both end here with one status and one error broadcast.
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent result_intent = new Intent();
		result_intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		result_intent.addCategory(Intent.CATEGORY_DEFAULT);
		result_intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(result_intent);
	}

	private void broadcastError(String filename, String playlist_id)
	{
		Intent result_intent = new Intent();
		result_intent.setAction(BROADCAST_ACTION_ERROR);
		result_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is the last one set, so receivers learn the reason, for example NOT_FOUND or
		// CANCELLED_EXPANDING.
		result_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			result_intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			result_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		localBroadcastManager.sendBroadcast(result_intent);
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		// The field feeds broadcasts from this instance, and the preference lets other components
		// read the status through getStatus.
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences shared_prefs = getSharedPreferences("com.ixlevan.usaiowa.Radio100576.PlaylistManager", MODE_PRIVATE);
		if (shared_prefs != null)
		{
			SharedPreferences.Editor editor = shared_prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before the broadcast that follows it.
				editor.commit();
			}
		}
	}

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the worker thread assigns these while the main thread reads and cancels
	 * them in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist is shared across service instances and with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never cleared within an instance; onStartCommand calls stopSelf right after setting it.
	 */
	private volatile boolean cancelled;
}
