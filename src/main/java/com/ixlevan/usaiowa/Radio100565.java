/*
 * Runs a radio playlist screen. It builds or loads the station playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, skip and per-row actions to AudioService as action
 * intents through startService. Loading, expanding and saving the playlist go to
 * Radio100565_PlaylistManager as service intents, and the results come back as local broadcasts;
 * PlaylistManagerReceiver swaps in the new playlist, syncs it into the audio service and refreshes
 * the adapter. AudioServiceReceiver keeps the title, time text, seek bar and play/pause buttons in
 * step with playback broadcasts, but only while the service holds this playlist. onStart binds the
 * service and registers the three receivers, and onStop undoes both. Track info is fetched in the
 * background behind progress dialog 3 and shown in detail dialog 2, whose text is kept across
 * recreation in the saved instance state.
 */
package com.ixlevan.usaiowa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. Row taps therefore arrive in onItemClick and row long-presses in
 * onCreateItemContextMenu, both keyed by row position.
 */
public class Radio100565 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * The playlist shown in the list. It stays null until onCreate builds it from resources or a
     * playlist manager broadcast delivers one. It can also be replaced by the service's own
     * instance when onServiceConnected finds both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Static, so it is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker menuHelper = new AndromoActivity.ParentChecker();
    /**
     * Last real swatch color passed to onToolbarSwatchReady, which also paints it as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last given to setTrackTitle, even when no title view exists. It is saved
     * across recreation and compared with the no_track string to decide whether a stop or a late
     * now-playing text should blank the title.
     */
    private String statusText;

    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk and
     * with what the audio service is playing. It returns true when any entry changed, so that
     * onPostExecute can redraw the list. It reads all state through the activity field, which has
     * to point at the live activity before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100565 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Returned boxed as a Boolean; onPostExecute casts it back.
            boolean changesMade = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // pass reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return changesMade; // early exit
            }
            // Both settings are read once per run, so every row in this pass is judged against the
            // same values even if they change meanwhile.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            // With no audio service bound, only the on-disk cache flags are checked; the
            // playback-state updates in the other branch need the service to know what is current.
            if (activity.audioService == null) {
                int itemCount = activity.playlist.size();
                // The loop checks isCancelled on each row, so a cancel from onStop ends it early;
                // rows already handled keep their updates.
                for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                    AudioItem audioItem = activity.playlist.getItem(itemIndex);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.uri;
                    // Rows with no cache entry are skipped entirely in this branch.
                    if (activity.audioCacheService.hasCacheEntry(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // A row flagged as cached keeps the flag only while caching is enabled, it
                        // has a file name, and that file still exists on disk; otherwise the flag
                        // is cleared.
                        if (cacheItem.cached) {
                            if (!cacheEnabled || activity.audioCacheService == null ||
                                  TextUtils.isEmpty(cacheItem.fileName) || !new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                activity.audioCacheService.setCacheFlag(uri, false);
                                changesMade = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A row marked DOWNLOADED but not flagged is promoted to cached when
                            // its file exists, or reset to NONE when it does not. Either way the
                            // row's look changes, so changesMade is set in both cases.
                            if (cacheEnabled && activity.audioCacheService != null &&
                                  !TextUtils.isEmpty(cacheItem.fileName) && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                activity.audioCacheService.setCacheFlag(uri, true);
                            } else {
                                activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changesMade = true;
                        }
                    }
                }
            } else {
                // Playback state only applies to rows of this playlist. When the service holds
                // another playlist, rows are compared with AudioItem.empty() instead of the
                // service's current item, and the final status block, which also requires
                // playingThisPlaylist, never runs.
                boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (playingThisPlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                int itemCount = activity.playlist.size();
                // Same per-row walk as the branch above, with the cancel check on every row, plus
                // auto-download and playback-state handling.
                for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                    AudioItem audioItem = activity.playlist.getItem(itemIndex);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.uri;
                    // Computed once per row and used both by the stale-state check and by the
                    // final status update, so both agree on which row is current.
                    boolean matchesCurrent = audioItem.isSameAs(currentItem);
                    if (activity.audioCacheService.hasCacheEntry(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // update cache flag if necessary
                        if (cacheItem.cached) {
                            if (!cacheEnabled || activity.audioCacheService == null ||
                                  TextUtils.isEmpty(cacheItem.fileName) || !new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                activity.audioCacheService.setCacheFlag(uri, false);
                                changesMade = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && activity.audioCacheService != null &&
                                  !TextUtils.isEmpty(cacheItem.fileName) && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                activity.audioCacheService.setCacheFlag(uri, true);
                            } else {
                                activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changesMade = true;
                        }

                        // change state if necessary
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, a QUEUED row is downloaded only when it is
                        // downloadable and not a live stream. Starting the download does not set
                        // changesMade, so it causes no redraw by itself.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                activity.audioCacheService.downloadDefault(uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            // A row still showing PLAYING or STREAMING after playback moved to
                            // another row or playlist is set to STOPPED. The continue then moves
                            // on, since the final block applies only to the current row of this
                            // playlist.
                            if (!playingThisPlaylist || !matchesCurrent) {
                                activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                changesMade = true;
                                continue;
                            }
                        }
                    }

                    // The current row's status follows the service: STREAMING or PLAYING while it
                    // plays, depending on isStreaming, and PAUSED while it is paused. A stopped
                    // service leaves the status as it is. This step runs even when the row has no
                    // cache entry.
                    if (playingThisPlaylist && matchesCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            changesMade = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
                            changesMade = true;
                        }
                    }
                }
            }

            return changesMade;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changesMade) {
            // doInBackground always returns a Boolean, so this cast holds. The isCancelled check
            // means a cancelled pass never redraws.
            Boolean changed = (Boolean) changesMade;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        // The whole list is refreshed, since any number of rows may have changed
                        // in one pass.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Station id used for the share text fallback. -1 means none was chosen, and onCreate then
     * replaces it with the default station id.
     */
    int sourceId = -1;

    // Settings
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType, this remembers a sound request across the permission
     * prompts; -1 in both means none is pending. The prompt handlers reset both to -1 when a
     * request is dropped or done.
     */
    private int pendingRequestPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;

    // Services
    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart and playTrack don't bind
     * a second time before the connection arrives. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by cacheServiceConnection. While it is null, the download and delete actions fall back
     * to starting AudioCacheService with an intent, and cancel and progress-reset do nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheBinder cacheBinding;

    /**
     * Cancelled and cleared in onStop so a pass never outlives the visible screen.
     */
    private CacheSyncTask cacheTask;

    // View elements
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to keep the first visible row across pauses
     * and playlist swaps.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The control views are looked up lazily with findViewById whenever their field is null. This
     * lets onStop drop titleText and seekBar, and later code find them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleText;
    private TextView timeText;
    private SeekBar seekBar;
    /**
     * Content of track info dialog 2. It is filled by showTrackInfo or the tag listener and saved
     * and restored with the instance state, so a recreated activity can rebuild the dialog with
     * the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Scroll offset of the dialog's scroll view. onSaveInstanceState captures it from the live
     * view, and onPrepareDialog scrolls back to it; fresh info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * One Toast reused by showToast, so quick mode toggles change its text instead of stacking
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator. It is null before
     * the menu exists or when the menu drops refresh, and showRefreshAction then defers through
     * startProgress.
     */
    private MenuItem refreshItem;

    // Colors
    private int themeColor = 0xdfffffff;
    /**
     * Both colors are overwritten by applyToolbarColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls again later.
     */
    private int accentColor = 0xdfffffff;

    // Menu visibility
    private boolean shareVisible = true;
    /**
     * These flags gate which context menu entries are added and which selections are acted on;
     * only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // state variables
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up. Its OK button and cancel clear it, and it is saved
     * across recreation. onPrepareDialog fills the dialog only while it is set, and onCreate
     * reloads an expandable playlist with max age 0 when it was set.
     */
    boolean showingTrackInfo;
    /**
     * Remembers that refresh progress should be shown once the options menu exists.
     * showRefreshAction sets it when refreshItem is still null, and onCreateOptionsMenu acts on
     * it.
     */
    private boolean startProgress;
    /**
     * Whether the refresh item stays in the options menu. It is true only when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    private boolean resumed;
    /**
     * Whether the track resources need expanding through the playlist manager. It decides between
     * loading and building directly in onCreate, and whether onStop saves the playlist and
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Visibility to apply on the next blink tick; the blink runnable flips it after every tick.
     */
    private boolean blinkOn = false;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, and autoPlayPending
     * asks for track 0 on a fresh launch that did not come from a notification. Both requests are
     * consumed by whichever of refreshPlaylistAdapter and onServiceConnected first runs with both
     * a playlist and a bound service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private int lastRotation = -1;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its children,
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    // misc
    private static boolean enabled = true;
    /**
     * Created with the activity on the main thread, so runnables posted here can change dialogs
     * and views from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Item whose info progress dialog 3 is fetching. Non-null means a fetch should start or is
     * running. It is parcelled into the saved state, so a recreated activity shows dialog 3 again
     * and restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. Cancelling progress dialog 3 or destroying the activity cancels it, and
     * the info listeners clear it when they finish.
     */
    TrackInfoTask pendingInfoTask;

    // toggles the time text on and off while paused
    private Blinker toggleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Only acts while a time view exists. Each tick flips the time text between visible
            // and invisible, which makes it blink while playback is paused. Callers stop the
            // blinker and set the text visible again when playback resumes or stops.
            if (timeText != null) {
                if (blinkOn) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Lower-cases the activity type word and appends a suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shared by the binds in onStart and playTrack. On connect it stores the service, adopts or
     * seeds the service playlist and runs any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The later checks allow audioService to be null even after a successful connect.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // Restarts the blink when reconnecting to a service that is paused on this playlist,
            // since the blink state does not survive onStop.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && Radio100565.this.toggleBlinker != null) {
                Radio100565.this.toggleBlinker.start();
            }

            if (playlist != null && Radio100565.this.audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist. When the service already holds the same
                // playlist, the activity adopts the service's instance instead and points the
                // adapter at it, so the list reflects the service's current index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested track plays only when the service is stopped, or when it is paused
                // on a different playlist (&& binds tighter than ||). This way a session already
                // running is not interrupted, and the request is cleared either way. Example:
                // AutoPlayTrack 2 while the service is paused on this same playlist plays nothing
                // and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Without a specific track, a fresh launch starts from track 0 under the same
                    // stopped-or-paused-elsewhere rule, and the request is cleared.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * On connect it stores the cache service, sets audio_cache.dat as its current file, then calls
     * loadIfNotNotFound with this screen's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Radio100565_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Sets a track as ringtone, notification or alarm sound once writing to external storage is
     * granted. The request is stored in the pending fields first so onRequestPermissionsResult can
     * finish it, and type doubles as the permission request code, which is why that handler
     * switches on 1 to 3. When already granted, types 1, 2 and 3 map to RingtoneManager's ringtone
     * (1), notification (2) and alarm (4) constants.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRequestType = type;
        pendingRequestPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the user denied the permission before, an explanation dialog comes first. Only OK
            // continues to the system prompt; the negative button, any other button and cancelling
            // all drop the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE; it and the default branch reset
                        // the pending request in the same way.
                        switch (i) {
                            case -2:
                                pendingRequestType = -1;
                                pendingRequestPosition = -1;
                                return;
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestType becomes the request code, so the result
                                // handler knows which sound type to set.
                                ActivityCompat.requestPermissions(Radio100565.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingRequestPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestPosition = -1;
                    }
                });
            } else {
                // No explanation is needed, so the system prompt is shown directly, again with the
                // type as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
            }
            // The sound has been requested from SetRingtoneService, so nothing is pending any
            // more.
            pendingRequestType = -1;
            pendingRequestPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing
     * max_age_millisecs as the maximum-age extra. onCreate and onRestart pass 0 or 86400000 (24 ×
     * 60 × 60 × 1000 ms). The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the resources instead.
     */
    private void loadPlaylist(long max_age_millisecs) {
        Intent playlistIntent = new Intent("com.ixlevan.usaiowa.Radio100565.PlaylistManager.action.LOAD", null,
              Radio100565.this, Radio100565_PlaylistManager.class);
        playlistIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100565_playlist.json");
        playlistIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        startService(playlistIntent);
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device reporting
     * PHONE_TYPE_NONE loses the ringtone menu entry and gets the ringtone-on-Wi-Fi toast.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state passes. A read-only mount reports a different state, so
     * setAsSound refuses it too.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Decides whether a track info lookup is worth a network request. lastBadHtml is kept in the
     * saved instance state, so a skipped URL stays skipped after rotation. When this returns
     * false, onPrepareDialog shows empty stream info instead of starting a StreamInfoTask.
     */
    private boolean hasNewHtml(String html) {
        // false for the URL whose last lookup gave no usable result
        if (html == null) {
            return false;
        } else if (html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * The same listener serves both buttons, so it must tell them apart by its which argument.
     * Dismissing the dialog without pressing a button goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
              .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. An
     * expander with this screen's id and modes is set as the manager's current playlist, then the
     * service is started with the four resource array ids and told to save the result. The refresh
     * indicator stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent audioIntent = new Intent("com.ixlevan.usaiowa.Radio100565.PlaylistManager.action.EXPAND", null,
              getApplicationContext(), Radio100565_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same id that onCreate uses when it builds the playlist straight from resources.
        playlistExpander.id = "Radio100565/radio_playlist_17";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        // Repeat starts OFF here, but PlaylistManagerReceiver overwrites it with the saved
        // REPEAT_MODE when the expanded playlist arrives.
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        // The playlist is handed over through a static setter rather than an intent extra, before
        // the service intent is sent.
        Radio100565_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        audioIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100565_track_files);
        audioIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100565_track_titles);
        audioIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100565_track_descriptions);
        audioIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100565_track_types);
        audioIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100565_playlist.json");
        audioIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(audioIntent);

        showRefreshAction();
    }

    /**
     * Publishes this activity's playlist as the manager's current one, then asks the service to
     * write it to the JSON file. The PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.ixlevan.usaiowa.Radio100565.PlaylistManager.action.SAVE", null,
              this, Radio100565_PlaylistManager.class);
        playlistIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100565_playlist.json");
        Radio100565_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * The group id encodes the action and the item id carries the row position, which is how
     * onContextItemSelected finds the track: 6 is track info, 1 ringtone, 2 notification, 3 alarm
     * and 4 share. An invalid position adds nothing at all. A null item gets only a generic header
     * with no track info entry, but the other entries are still offered.
     */
    @Override // com.ixlevan.usaiowa.PlaylistAdapter.OnItemContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check setAsSound makes before
        // acting.
        if (ringtoneAllowed && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Tints the play, pause and stop images and colors the title and time text with themeColor. A
     * swatchColor of -1 means the color is taken from the toolbar theme's primary color, and it
     * stays unchanged if no toolbar theme resolves; any other value is used as is. accentColor is
     * then derived from the resulting themeColor.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            themeColor = swatchColor;
        }

        // accentColor defaults to themeColor and is only refined when a toolbar theme exists.
        accentColor = themeColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            accentColor = ThemeUtils.getAccentColor(themedContext, themeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        playImage = (ImageView) findViewById(R.id.pause);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        playImage = (ImageView) findViewById(R.id.stop);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only RingtoneManager's ringtone, notification and alarm types have names; any other value
     * throws, so setAsSound must be given one of those three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks before handing off to SetRingtoneService: storage must be mounted, a playlist and a
     * valid index must exist, live streams are refused, and ringtones need telephony. Each failure
     * shows a long toast and starts nothing. On success the item, the playlist folder and the type
     * go to the service, which reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Radio100565.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            // An out-of-range index leaves item null, which ends in the could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Radio100565.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio100565.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intentSetRingtone = new Intent(Radio100565.this,
                            SetRingtoneService.class);
                    intentSetRingtone.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intentSetRingtone.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intentSetRingtone.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intentSetRingtone);
                }
            } else {
                Toast.makeText(Radio100565.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio100565.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override // com.ixlevan.usaiowa.PlaylistAdapter.ItemClickListener
    public final void onItemClick(int trackIndex) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * One named preferences file holds PLAYLIST_MODE and REPEAT_MODE. getSharedPreferences is
     * app-wide by name, so any screen opening the same name shares these modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from the local playlist, otherwise from the service, otherwise from the saved
     * PLAYLIST_MODE, and otherwise SEQUENTIAL. The local playlist wins even while the service
     * plays, and setPlaylistMode writes to every source so they agree. A saved value that is not a
     * ShuffleMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    // With neither, the mode saved by setPlaylistMode is used.
                    SharedPreferences prefs = getPrefs();
                    String mode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                    shuffleMode = mode != null ? Playlist.ShuffleMode.valueOf(mode) : Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }


    /**
     * Reads listIndex from the activity-private preferences given by getPreferences, which are
     * separate from getPrefs. With nothing saved it scrolls to row 0.
     */
    private void restoreListPosition() {
        // recover list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, along with the
     * playlist's playback state name and current index. commit writes synchronously, so the values
     * are stored before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether playing, paused or stopped. UI
     * updates and playback broadcast handling are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position. If the service is already bound, any pending auto-play runs here. If not,
     * onServiceConnected runs it later, and whichever path comes second finds the request already
     * cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, item-click listener and context-menu listener for
            // the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100565));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // recover list position
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean isAudioItemPlaying;
            if (autoPlayTrack >= 0) {
                isAudioItemPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // play the requested track when stopped, or when paused on another playlist
                if (audioService.isStopped() || audioService.isPaused() && !isAudioItemPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) { // start at the first track if needed
                isAudioItemPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isAudioItemPlaying) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Writes the shuffle mode to the local playlist, to the service's playlist (which may be a
     * different object), and to PLAYLIST_MODE in getPrefs. It then shows the optional toast; a
     * null or empty toastText, as the options menu passes, shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        // set shuffle mode and save modes
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode through the service's setter rather than on its playlist, then on the
     * local playlist and in REPEAT_MODE. PlaylistManagerReceiver reads REPEAT_MODE back whenever a
     * playlist is loaded or expanded, so the choice survives a reload.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // set repeat mode and save modes
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Looks the view up lazily, so it works before the first update and after the field was
     * dropped. It does nothing when the layout has no time_current view.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.timeText == null) {
            this.timeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeText != null) {
            this.timeText.setText(timeText);
        }
    }

    /**
     * Reuses one Toast created on first use, updating its text before each show; null or empty
     * text is ignored.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so the saved state and the
     * stopped-state checks still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * The pause button shows and play hides only when isPlaying is true and the service holds this
     * playlist. Otherwise play shows. Example: a service playing another playlist still leaves the
     * play button visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playVisible = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            playVisible = true;
        }
        // OK, set which button is visible
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playVisible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playVisible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the track as current, gives this playlist to the service and starts it with the play
     * action and TRACK_INDEX. This needs the adapter to return an item for the index and a
     * non-null service; otherwise only the local index changes. titleText is cleared so that the
     * next updateNowPlayingUi finds the view again and sets the now-playing text.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Start playlist at that track
        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (audioAdapter != null) {
            item = (AudioItem) audioAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleText = null;
            // When not yet bound, it binds with the same play intent, and the UI update waits for
            // onServiceConnected.
            if (!serviceBound) { // Bind to service
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Refreshes the time text, title and buttons from the service, and only when the service holds
     * this playlist. The title is refreshed only while titleText is null, as after playTrack or
     * onStop. A position of -1 shows 0:00.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // update status/current time
            if (audioService.hasTrack()) {
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String timeText;
                if (currentPosition != -1) {
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                // determine if we should start progress timer
                if (audioService.isPlaying()) {
                    // While playing, progressRunnable is scheduled one second ahead.
                    // removeCallbacks comes first so repeated calls keep a single loop running.
                    if (this.timeText != null) {
                        this.timeText.removeCallbacks(progressRunnable);
                        this.timeText.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // show or hide play/pause button as appropriate
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu does not exist
     * yet, startProgress asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction() {
        boolean showRefreshActionProgress;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showRefreshActionProgress = false;
        } else {
            showRefreshActionProgress = true;
        }
        startProgress = showRefreshActionProgress;
    }

    /**
     * Collapses the indicator and clears any deferred request, so a later menu creation does not
     * show progress again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Ticks once a second while the service plays. Each tick updates the seek bar if it exists and
     * the time text, then reposts itself on the view it used; the loop ends by not reposting once
     * playback stops. A position of -1 goes to the seek bar as is but shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            boolean postDelay;
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                postDelay = audioService.isPlaying();
                if (postDelay) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                postDelay = audioService.isPlaying();
                if (postDelay) {
                    timeText.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Gives the service a freshly loaded playlist without losing its place. When the service's
     * playlist does not match the local one but is the same playlist as the new one, the new
     * playlist's current index is moved to the service's current item. A service on an unrelated
     * playlist is left untouched by the early return. The new playlist also takes the service's
     * playback state.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    // local playlist was not part of service playlist
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // update new playlist batch index
                    int batchIndex = currentPlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item being
                    // played; otherwise the item is searched for, first by item and then by URI.
                    // Example: index 4 holds track B while C plays, so C's position in the new
                    // playlist, say 2, is used; if C is not found, the index is left alone.
                    if (batchIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(batchIndex), audioService.getCurrentItem())) {
                        // reset batch index to current item, if possible
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            batchIndex = newPlaylist.indexOf(currentItem);
                            // if the item didn't match, attempt to find its uri
                            if (batchIndex == -1) {
                                batchIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            batchIndex = -1;
                        }
                    }
                    // if the index is valid, set it
                    if (newPlaylist.isValidIndex(batchIndex)) {
                        newPlaylist.setCurrentIndex(batchIndex);
                    }
                }
                // Copied even when the index sync above was skipped because the playlists already
                // match.
                newPlaylist.playbackState = audioService.getState();
            }
            // update service with new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the controls and list, restores the dialog and progress state, then picks a playlist
     * source. If the manager is already busy, it only notes expandability and shows progress.
     * Otherwise an expandable playlist is loaded from its saved JSON, and a fixed one is built
     * straight from the resource arrays and shown. autoPlayPending is set only on a fresh launch
     * that did not come from a notification.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean autoPlay = false;
        setToolbarTitle(R.string.Radio100565_activity_title);

        // The controls layout is inflated into the stub. With inflated id -1 (View.NO_ID), the
        // inflated layout keeps the id from its own XML.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control button is cached and wired to onClick; a button missing from the layout is
        // skipped.
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // get a reference to the RecyclerView
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improve performance if RecyclerView's layout size never changes
        this.recyclerView.setHasFixedSize(true);

        // set RecyclerView's LayoutManager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // -1 means no station chosen yet, so the default station id is used.
        if (sourceId == -1) {
            sourceId = StationNames.getDefaultStationId(this);
        }

        // When restoring, a showing dialog or an unfinished info fetch sets autoPlay. Below, that
        // makes an expandable playlist reload with max age 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            autoPlay = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                autoPlay = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last status text is shown again right away and stays until the service reports
            // something new.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean isNotificationPending = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no specific track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isNotificationPending = intent.getBooleanExtra("fromNotification", false);
        }
        // A restored activity and a notification launch never auto-play. Example: a first launch
        // with no extras sets autoPlayPending true and autoPlayTrack -1, so track 0 plays once the
        // service is bound, a playlist exists and the service is stopped.
        autoPlayPending = savedInstanceState == null && !isNotificationPending;

        // check if playlist is loading or expanding
        boolean playlistManagerActive = Radio100565_PlaylistManager.isLoadingOrExpanding(Radio100565.this);
        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made here.
        if (!playlistManagerActive) {
            playlistExpandable = Playlist.isExpandable(Radio100565.this,
                    R.array.Radio100565_track_types, R.array.Radio100565_track_files);
            // An expandable playlist waits for PLAYLIST_LOADED, or for PLAYLIST_NOT_LOADED
            // followed by an expansion, so playlist stays null until a broadcast arrives.
            if (playlistExpandable) {
                needRefresh = true;
                if (showingTrackInfo || autoPlay) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000);
                }
            } else {
                // A fixed playlist is built synchronously from the same four resource arrays and
                // shown at once; needRefresh keeps its false default, so the refresh item is
                // removed.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Radio100565/radio_playlist_17";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Radio100565_track_files, R.array.Radio100565_track_titles,
                        R.array.Radio100565_track_descriptions, R.array.Radio100565_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                // Update playlist
                playlist = resourceExpander.build();

                // Set the normal adapter
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the saved flags were already restored above, so they are only
            // recomputed on a fresh start.
            if (savedInstanceState == null) {
                // Check if the playlist can be expanded
                playlistExpandable = Playlist.isExpandable(Radio100565.this,
                        R.array.Radio100565_track_types, R.array.Radio100565_track_files);
                needRefresh = playlistExpandable;
            }

            // check to see if we're still expanding
            if (Radio100565_PlaylistManager.isExpanding(this)) {
                // Progress is shown only for expanding, not for a plain load.
                showRefreshAction();
            }
        }

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Handle Ad
        LinearLayout contentAdRoot = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, contentAdRoot);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may repaint later with
        // a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Handles the control bar. Play, pause and stop send intents to the service class and need a
     * non-null service. Prev and next go through the service when it holds this playlist, and
     * otherwise only move the local index. The indicators toggle shuffle and cycle repeat, with a
     * toast for each change.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Play gives the service this playlist and resumes at its current index, or at 0 when
            // there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // start service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            // pause service
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            // stop service
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // When the service holds this playlist, skipping is its job, and its broadcasts update
            // the screen.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            // Without the service on this playlist, only the local index moves and the list is
            // redrawn; nothing starts playing.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes; getShuffleMode supplies the current one even
            // when there is no playlist.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Without a playlist the cycle starts from OFF, so the first tap sets ONE_TRACK on the
            // service and in the preferences only.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // toggle order is off > one track > all tracks > off
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action, as set by
     * onCreateItemContextMenu; id -1 and unknown groups go to the superclass. Each action checks
     * its allowed flag and the playlist again, so a menu opened before those changed does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
                    // pendingItem.
                    showDialog(3);
                }
            }
            return true;
        }
        boolean logEvent = false;
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // From API 23 on, setting sounds needs the write-settings grant. That grant is
                    // asked for first through the system settings screen, and the storage
                    // permission is checked after it.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // buildTrackText already wraps its text in listening_to; empty text
                            // falls back to the station name.
                            String text = buildTrackText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Download-and-play applies only to downloadable items that are not live
                    // streams. It builds a pending PLAY intent for AudioService carrying the track
                    // index, playlist id, manager prefix, title and a pending load intent for the
                    // saved playlist. It passes that to the bound cache service with the download,
                    // or otherwise sends the same request as a DOWNLOAD intent with AUTOPLAY set.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents from matching earlier ones
                        // for the same intent, which would otherwise reuse the old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100565_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio100565_PlaylistManager.createLoadIntent(this,
                                "Radio100565_playlist.json");
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Download applies only to downloadable items that are not live streams. It
                    // goes to the bound cache service, or, if there is none, to AudioCacheService
                    // as a DOWNLOAD intent without autoplay.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it, nothing happens.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;
            case 16:
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // Pause and stop act only on the row the service is currently on in this same
                    // playlist; other rows are ignored.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Stops the service when this row is current, and in both cases resets the row's
                // cache progress to 0 when the cache service is bound. The list is redrawn only if
                // something changed. Example: a row that is not current, with no cache service
                // bound, changes nothing.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Without a bound cache service, the delete is sent to AudioCacheService
                        // as a DELETE intent.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the play and download-and-play actions set logEvent.
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options and either shows share as an action icon or removes it. Refresh is kept
     * only when needRefresh is set. The superclass overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            // show share icon
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // check if action items should be shown
        if (needRefresh) {
            // refreshItem exists only now, so a progress request deferred through startProgress is
            // applied here.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return menuHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100565_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * A swatch other than -1 is stored and painted as the controls background. The controls are
     * then tinted from defaultColor, which applyToolbarColors treats as a theme lookup when it is
     * -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout navigationLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (navigationLayout != null) {
                navigationLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(defaultColor);
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean isAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isAllowed = Settings.System.canWrite(this);
        }
        return isAllowed;
    }

    /**
     * Stores the pending request and offers the system write-settings screen. onActivityResult
     * with request code 50 resumes the request through setRingtoneWithPermission if the grant was
     * given; the negative button, other buttons and cancelling drop it.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestType = type;
        pendingRequestPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -2:
                        pendingRequestType = -1;
                        pendingRequestPosition = -1;
                        return;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly instead of
                        // a list of apps.
                        intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingRequestPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingRequestPosition = -1;
            }
        });
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setRingtoneWithPermission. A grant
     * finishes the stored request at pendingRequestPosition, and a denial or empty result drops
     * it; other codes go to the superclass. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Save file permission
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setAsSound(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setAsSound(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setAsSound(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission used. The storage permission step still
        // follows, through setRingtoneWithPermission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // retry the pending request now that settings may be written
                if (pendingRequestType != -1 && pendingRequestPosition != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingRequestPosition);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles this screen's items and passes the rest to the superclass. The shuffle items set the
     * mode without a toast and leave itemHandled false, so they are also offered to the
     * superclass. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        Intent intent;
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistAdapter can
                // restore it when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text, unless it equals no_track, plus the URI
                // of a remote current item. Otherwise the text is built from the playlist's
                // current item, and as a last resort it names the station. Example: now playing
                // "Song" from a remote item at U gives the listening_to text for "Song", a space,
                // then U.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                itemHandled = true;
                break;
            case R.id.stop:  // stop service
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            default:
                break;
        }

        // handle parent class
        boolean parentHandled = false;
        if (!itemHandled) {
            parentHandled = super.onOptionsItemSelected(item);
        }

        return itemHandled | parentHandled;
    }

    /**
     * Builds "title (artist, album, year)", leaving out any empty part, then adds the uri if it is
     * shareable. For example, title Song, artist A and year 1999 give "Song (A, 1999)". A non-empty
     * result is wrapped in the listening_to string, and an empty one is returned as "".
     */
    private String buildTrackText(AudioItem audioItem) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String currentTrackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // automatically generate track title if we have extra metadata to add
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                currentTrackText = title;
                // append the item's uri when it should be shared
                if (audioItem.isRemote()) {
                    if (currentTrackText.length() > 0) {
                        currentTrackText += " ";
                    }
                    currentTrackText += audioItem.uri;
                }
            } else {
                // A track with no title is described by its uri alone. If the uri is also empty,
                // the result is empty.
                String desc = audioItem.uri;
                if (desc != null && desc.length() > 0) {
                    currentTrackText = audioItem.uri;
                }
            }
        }
        // A null item, or one with neither title nor URI, gives empty text, which both share paths
        // replace with the station name.
        if (currentTrackText.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, currentTrackText);
    }

    /**
     * Runs each time a managed dialog is shown, so the content is refreshed here rather than in
     * onCreateDialog. Dialog 2 copies the trackInfo fields into its view and hides each heading,
     * line and text trio whose value is empty. Dialog 3 starts the fetch for pendingItem, and with
     * no pendingItem it removes itself on the next handler message.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // update text in dialog
        switch (id) {
            case 2: // track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        // An empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            text = getString(R.string.track_has_no_title);
                        } else {
                            text = trackInfoTitle;
                        }
                        textView.setText(text);
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistTextSeparator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistTextSeparator != null) {
                            artistTextSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistTextSeparator != null) {
                            artistTextSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumTextSeparator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumTextSeparator != null) {
                            albumTextSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumTextSeparator != null) {
                            albumTextSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearTextSeparator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearTextSeparator != null) {
                            yearTextSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearTextSeparator != null) {
                            yearTextSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastTextSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastTextSeparator != null) {
                            shoutcastTextSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextSeparator != null) {
                            shoutcastTextSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionTextSeparator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionTextSeparator != null) {
                            descriptionTextSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextSeparator != null) {
                            descriptionTextSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out, when
                                // the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3: // getting track info
                if (pendingItem != null) {
                    // Live streams get station statistics through StreamInfoTask. A null or empty
                    // result marks the URL in lastBadHtml, so opening the dialog again skips the
                    // request.
                    if (pendingItem.type.isLiveStream()) {
                        if (hasNewHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            StreamInfoTask.Listener trackInfoListener = new StreamInfoTask.Listener() {
                                @Override
                                public final void onResult(TrackResult result) {
                                    if (result == null || result == TrackResult.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // An unreachable or unreadable 7.html is not fetched again.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                    Toast.makeText(Radio100565.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                            pendingInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // A URL already marked bad shows the info dialog at once with empty
                            // statistics.
                            showTrackInfo(pendingItem, TrackResult.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        // Other items read tags. The listener closes the progress dialog and opens
                        // dialog 2 with the item's title and description and the tag artist, album
                        // and year, using empty strings for missing ones.
                        TrackInfoListener trackInfoListener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo tags) {
                                // An unreadable file has no tags.
                                TrackInfo info = tags != null ? tags : new TrackInfo();
                                pendingInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = info.artist != null ? info.artist : "";
                                trackInfoAlbum = info.album != null ? info.album : "";
                                trackInfoYear = info.year != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Assets are opened by path, prefixed with the playlist folder when one is
                        // set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3", while
                        // an empty or null folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            pendingInfoTask = assetInfoTask;
                            try {
                                String filename = item.uri;
                                String baseDir = playlist != null ? playlist.folder : null;
                                if (baseDir == null || "".equals(baseDir)) {
                                    baseDir = filename;
                                } else {
                                    baseDir += "/" + filename;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(baseDir);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset can't be opened, the fetch is dropped and an info
                                // dialog without tags is shown. That work is posted, so it runs
                                // after onPrepareDialog returns.
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                            pendingInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing to fetch, as when the dialog comes back after its fetch ended,
                    // the progress dialog removes itself once this call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns a stream lookup result into dialog 2 content. It always posts to the main-thread
     * handler, so it may be called from a task callback. With a result, the title gains the song
     * title after a blank line, and the statistics list status, listeners, peak, maximum and
     * bitrate, one per line. Without one, only the title and description show. Artist, album and
     * year are always cleared.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineDelim;
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        lineDelim = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                              item.title + lineDelim + lineDelim + result.getSongTitle() : item.title;
                        // A status of 0 reads as offline and any other value as online.
                        trackInfoShoutcast =
                              getString(result.status != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline) + lineDelim +
                                    getString(R.string.metadata_current_listeners,
                                          result.currentListeners, result.uniqueListeners) + lineDelim +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineDelim +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineDelim +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Creates the two managed dialogs once; their content is set in onPrepareDialog. Dialog 2
     * clears showingTrackInfo on OK or cancel. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the running fetch and removes the dialog, so the next showDialog(3) builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: // getting track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only acts while a fetch is running; otherwise cancelling just closes the
                        // dialog.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Binds to AudioService with the START action unless already bound or binding, and registers
     * the audio, ringtone and playlist manager receivers with the local broadcast manager. Each
     * null check prevents a second registration before onStop runs. updateNowPlayingUi then
     * refreshes the display, and does nothing while audioService is null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Register for state change messages
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register for Ringtone Service messages
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register for playlist manager messages
        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.ixlevan.usaiowa.Radio100565.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ixlevan.usaiowa.Radio100565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ixlevan.usaiowa.Radio100565.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ixlevan.usaiowa.Radio100565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ixlevan.usaiowa.Radio100565.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }

        // update time
        updateNowPlayingUi();
    }

    /**
     * Cancels any info fetch and stops the blinker so neither runs after the activity is gone;
     * unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        if (toggleBlinker != null) {
            toggleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list position and playback index every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // save list position
        saveListPosition();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists are refreshed here. If the manager's last status is EXPANDED, the
     * playlist is expanded again; if SAVED, it is reloaded with a one-day maximum age. Any other
     * status keeps the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus playlistStatus = Radio100565_PlaylistManager.getStatus(this);
            // check if we need to expand or load it again
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // load the playlist with cache duration of one day
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache task. It then unbinds and unregisters everything onStart set up, stops the
     * progress loop, drops view references and hides the refresh indicator.
     */
    @Override
    public void onStop() {
        super.onStop();

        // persist playlist
        if (playlistExpandable) {
            if (!Radio100565_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress, since bindService was already called
            // when serviceBinding was set.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister from state change messages
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister from Ringtone Service messages
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister from playlist manager service messages
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress loop restarts from updateNowPlayingUi when the service reconnects.
        if (timeText != null) {
            timeText.removeCallbacks(progressRunnable);
        }

        // Squelch view references
        titleText = null;
        // With titleText null, the next updateNowPlayingUi reads the title from the service again.
        seekBar = null;

        // hide the refresh progress
        hideRefreshAction();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Saves everything onCreate reads back: the pending info item, the bad URL, the dialog flag
     * and texts, the progress and refresh flags, expandability and the status text. The scroll
     * offset is saved only while the dialog shows and its view exists; otherwise it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoTextView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoTextView != null) {
                trackInfoScrollY = trackInfoTextView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdRoot = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, contentAdRoot);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies playback broadcasts to the controls, ignoring all of them unless the service holds
     * this playlist. STATE_CHANGED updates the time display and buttons for each state and redraws
     * the list. POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the
     * title, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String currentTrackText;
            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                String str = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(str)) {
                    // Preparing shows the pause button, stops the blink with the time visible and
                    // zeroes progress before the new track reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (toggleBlinker != null && timeText != null) {
                            toggleBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped zeroes progress and shows the play button. It clears the title
                    // unless it already reads no_track or was never set.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        // reset progress to start
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (toggleBlinker != null && timeText != null) {
                            toggleBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        // reset program title text
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (toggleBlinker != null && timeText != null) {
                            toggleBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink on the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (toggleBlinker != null) {
                            toggleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, only the time text follows the position.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text becomes no_track. Non-empty text that arrives while the
                // service is stopped blanks the title instead, unless the title currently reads
                // no_track or was never set.
                currentTrackText = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                if (currentTrackText != null && currentTrackText.length() != 0) {
                    if (audioService != null &&
                          audioService.getState() == AudioService.PlaybackState.Stopped &&
                          statusText != null &&
                          !statusText.equals(getString(R.string.no_track))) {
                        currentTrackText = "";
                    }
                } else {
                    currentTrackText = getString(R.string.no_track);
                }
                setTrackTitle(currentTrackText);
            } else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved repeat mode and the current shuffle mode, sync it into the service
     * and refresh the list. LOADED also saves it and refreshes the now-playing display, and
     * EXPANDED hides the refresh indicator. NOT_LOADED falls back to expanding, and an
     * ERROR_EXPANDING status hides the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.Radio100565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // determine whether audioService's playlist should be updated
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist playlist;
                boolean isAudioPlaylistCurrent = false;
                if (audioService != null) {
                    // Decided before the swap: a service holding no playlist or the old local one
                    // should receive the new playlist.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio100565.this.playlist)) {
                        isAudioPlaylistCurrent = true;
                    }
                }

                // A loaded playlist starts with the saved REPEAT_MODE, and its shuffle mode comes
                // from getShuffleMode.
                repeatMode = getSavedRepeatMode(getPrefs());
                // getShuffleMode runs while the old playlist is still in the field, so the old
                // playlist's shuffle mode carries over to the new one.
                shuffleMode = getShuffleMode();
                playlist = Radio100565_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio100565.this.playlist = playlist;
                    Radio100565.this.playlist.repeatMode = repeatMode;
                    Radio100565.this.playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist already hands the service this playlist unless the
                    // service holds an unrelated one; the later setPlaylist repeats it only when
                    // the service was on the old playlist or none.
                    updateServicePlaylist(Radio100565.this.playlist);

                    // refresh Adapter
                    refreshPlaylistAdapter();
                    // save the refreshed playlist
                    savePlaylist();
                    // if service was (or is) using this playlist, update it
                    if (isAudioPlaylistCurrent) {
                        audioService.setPlaylist(Radio100565.this.playlist);
                        audioService.playerType = 3;
                    }
                    // set service progress position and current text
                    updateNowPlayingUi();

                    // Resume blinking if necessary
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (toggleBlinker != null) {
                                toggleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaiowa.Radio100565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.ixlevan.usaiowa.Radio100565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // determine whether audioService's playlist should be updated
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist playlist;
                boolean isAudioPlaylistCurrent = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio100565.this.playlist)) {
                        isAudioPlaylistCurrent = true;
                    }
                }

                repeatMode = getSavedRepeatMode(getPrefs());
                // As with LOADED, the shuffle mode is read before the field is replaced, so the
                // previous playlist's mode carries over.
                shuffleMode = getShuffleMode();
                playlist = Radio100565_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio100565.this.playlist = playlist;
                    Radio100565.this.playlist.repeatMode = repeatMode;
                    Radio100565.this.playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(Radio100565.this.playlist);

                    // refresh Adapter
                    refreshPlaylistAdapter();
                    if (isAudioPlaylistCurrent) {
                        audioService.setPlaylist(Radio100565.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // stop the refresh progress indicator
                hideRefreshAction();
            } else if ("com.ixlevan.usaiowa.Radio100565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.ixlevan.usaiowa.Radio100565.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name it doesn't know; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // hide refresh indicator
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
