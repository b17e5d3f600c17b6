/*
 * Shows a radio playlist in a RecyclerView and controls playback by binding to AudioService and
 * sending it command intents. Local broadcasts from the service and from
 * Radio100573_PlaylistManager then update the title, elapsed time, buttons and rows. The playlist
 * is either built directly from resource arrays or, when expandable, loaded from and saved to
 * "Radio100573_playlist.json" through the manager; each success reply is read back from the
 * manager's static getLoadedPlaylist. onStart binds the service and registers three receivers, and
 * onStop saves, unbinds, unregisters and halts the blinker and progress loop, so code that reads
 * audioService must allow null until the connection callback runs. Per-row context actions include
 * track info fetched by one of three background tasks behind a progress dialog, sharing, sound
 * settings through a write-settings and storage permission chain, and cache downloads.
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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Radio playback activity with playlist, cache, and track info support.
 */
public class Radio100573 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Dialog ids for the managed showDialog/removeDialog calls; onCreateDialog builds each dialog
     * and onPrepareDialog fills it or starts its lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes serve as permissionType values and as the requestCode passed to
     * requestPermissions, so onRequestPermissionsResult can map a grant back to the ringtone,
     * notification or alarm slot.
     */
    private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_ALARM = 3;
    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with the row position as its
     * item id, so onContextItemSelected switches on the group and reads the row from getItemId.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Per-row playback and cache groups; onContextItemSelected handles them with the row index
     * carried in the item id, like the groups above.
     */
    private static final int MENU_PLAY_ITEM = 11;
    private static final int MENU_DOWNLOAD_ITEM = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PAUSE_ITEM = 16;
    private static final int MENU_STOP_ITEM = 17;
    private static final int MENU_STOP_AND_RESET_ITEM = 18;
    private static final int MENU_DELETE_CACHE_FILE = 19;
    private static boolean initialised = true;

    /**
     * True when the playlist comes through the manager (load, expand, save) rather than being
     * built straight from resources; saved in instance state and checked by onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that didn't come from the notification. Cleared by whichever of
     * onServiceConnected or refreshPlaylistAdapter first runs with both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity hands over state for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Can be null: the layout may lack it, and onStop clears it, after which the Stopped broadcast
     * looks it up again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Obtained in onCreate; onStart registers and onStop unregisters all three receivers through
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop, and null doubles as the
     * "not registered" test.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Sound slot and row index of a pending set-as-sound request, kept across the settings screen
     * and the permission dialogs. Both go back to -1 after every outcome, and -1 means nothing is
     * pending.
     */
    private int permissionType = -1;
    private int permissionItemIndex = -1;
    /**
     * Content view inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text shown by the track info dialog, filled before showDialog and carried across recreation
     * through the saved bundle. An empty or null optional field hides its heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured on save and reapplied after the dialog
     * lays out.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up; non-null while a lookup is pending. It is saved as
     * "GettingTrackInfo", and onCreate then treats the dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the live stream whose last lookup failed with code -1 or -3. A new request for that
     * same URI shows the dialog without listener figures instead of fetching again.
     */
    volatile String lastBad7Html;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it, and onCreate
     * uses it to load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Cancelled and dropped in onStop so no reconciliation result arrives after the activity
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheBinder cacheConnectionHelper;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColor, which onCreate calls, replaces it from the theme when
     * the toolbar theme attribute resolves.
     */
    private int textColor = -536870913;
    /**
     * Background colour taken from the toolbar swatch and painted on the control panel.
     */
    private int toolbarColor;
    private int highlightColor = -536870913;
    /**
     * Set in onCreate and used afterwards without null checks by several handlers that call
     * getAdapter on it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the options menu exists or when refresh was removed; startRefreshAnimation then
     * defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh spinner requested before the menu item existed; onCreateOptionsMenu starts it and
     * instance state keeps it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * audioServiceBinding is set when bindService is called and audioServiceBound when the
     * connection arrives. onStart binds only when both are false; onStop unbinds when either is
     * true.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private Playlist playlist;
    /**
     * Null until onServiceConnected and set to null again in onDestroy; a disconnect only clears
     * audioServiceBound, so the reference can outlive the connection.
     */
    private AudioService audioService;
    /**
     * Fixed switches for the context menu: an entry is added and acted on only while its flag is
     * true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Bound cache service; when null, the download and delete actions go through startService
     * intents instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkerVisible = false;
    /**
     * Main-thread handler used to post dialog changes from lookup callbacks and from inside
     * onPrepareDialog.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh launch, or -1. When set it takes
     * precedence over autoPlayOnStart and is cleared once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Shared checker behind isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle, saved and restored with the activity. Compared with the
     * no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * Views looked up lazily on first use; onStop and playTrack clear trackTitleView so the next
     * lookup and title refresh happen again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * -1 until onCreate picks the default station; its name is the fallback share text.
     */
    int stationIndex = -1;

    /**
     * Applies service broadcasts to the control panel, but only while the service holds this
     * activity's playlist, so playback started from another list leaves these views alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int position;

            String action = intent.getAction();

            // isPlaylistActive is false with no bound service or no playlist, which drops all five
            // actions until both exist.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the extra is missing or names no PlaybackState constant.
                String stateIntentName = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateIntentName);

                switch (state) {
                    // A new track is being prepared: show its title and the pause button, reset
                    // progress to zero, and stop the blinker. Visibility is forced on because the
                    // blinker may have left the time hidden.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // onStop clears seekBar, so it is looked up again before being reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked only when it isn't the no_track text, so that
                        // message stays visible after a stop while a leftover song title is
                        // removed.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // updatePlaybackUi also restarts the one-second progress loop, which ends by
                    // itself when playback is no longer running.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // While paused, the blinker toggles the elapsed time on and off; Playing,
                    // Preparing and Stopped all stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state broadcast, whatever the state, redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is shown through TimeFormatter; without
                    // a seek bar only the time text changes.
                    position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. Otherwise, with the service
                // stopped, a title is blanked unless the last shown text was no_track. For
                // example, stopped with "Song A" shown and "Song B" arriving displays "", while
                // stopped with no_track shown displays "Song B".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Don't display leftover track title
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                // Service errors replace the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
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
     * Handles replies from Radio100573_PlaylistManager. The success replies carry no playlist; it
     * is read from the manager's static getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.Radio100573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the playlist held before the reply replaces it: true when the
                // service holds the same playlist or none at all, false when no service is bound
                // or it holds another one. Only when true is the new playlist handed to the
                // service below.
                boolean audioPlaylistActive;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            audioPlaylistActive = false;
                        } else {
                            audioPlaylistActive = true;
                        }
                    } else {
                        audioPlaylistActive = true;
                    }
                } else {
                    audioPlaylistActive = false;
                }

                // Repeat is taken from the saved REPEAT_MODE and shuffle from getPlaylistMode,
                // whatever the loaded file held.
                Playlist.RepeatMode playbackMode = getSavedRepeatMode(getPlayerPreferences());
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Null means the manager produced nothing, and then the current playlist, adapter
                // and service stay as they are.
                Playlist serializedLoadedPlaylist = Radio100573_PlaylistManager.getLoadedPlaylist();
                if (serializedLoadedPlaylist != null) {
                    playlist = serializedLoadedPlaylist;

                    playlist.repeatMode = playbackMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist syncedSerializedLoadedPlaylist = playlist;
                    // Copies the service's current track and playback state into the replacement
                    // so the highlighted row survives the reload.
                    resetPlaylistCurrentTrack(syncedSerializedLoadedPlaylist);

                    refreshPlaylistAdapter();
                    // Writes the loaded playlist straight back, now carrying the saved repeat mode
                    // and current shuffle mode.
                    savePlaylist();

                    if (audioPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is the value every command in this class sends to the
                        // service.
                        audioService.playerType = 3;
                    }

                    // After a load the panel is refreshed, and if the service is paused on this
                    // playlist the blinker restarts, since the broadcast that normally starts it
                    // may have arrived earlier.
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaiowa.Radio100573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the playlist is rebuilt from resources; the reply
                // comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.ixlevan.usaiowa.Radio100573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, but without a save here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean audioPlaylistActive;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            audioPlaylistActive = false;
                        } else {
                            audioPlaylistActive = true;
                        }
                    } else {
                        audioPlaylistActive = true;
                    }
                } else {
                    audioPlaylistActive = false;
                }

                Playlist.RepeatMode playbackMode = getSavedRepeatMode(getPlayerPreferences());
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio100573_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = playbackMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newPlaylist = playlist;
                    resetPlaylistCurrentTrack(newPlaylist);

                    refreshPlaylistAdapter();

                    if (audioPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.ixlevan.usaiowa.Radio100573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.usaiowa.Radio100573.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that isn't a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:

                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with the service's playback, returning whether anything changed so onPostExecute redraws the
     * list. Everything goes through owner, which must be set before execute. Each loop checks
     * isCancelled so onStop can end a pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100573 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean haveUpdates = false;

            // Runs only with both a playlist and a bound cache service.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean activePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // isCurrentItem is only read together with activePlaylist, so comparing
                    // against the empty item for another playlist never marks a row current.
                    AudioItem currentItem = (activePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasCacheEntry(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                                // An entry flagged as cached keeps the flag only when caching is
                                // enabled and the named file exists. With caching disabled, every
                                // flagged entry is cleared, and each clearing marks the pass as
                                // changed.
                                if (cacheItem.cached) {
                                    boolean cached = false;
                                    if (cacheEnabled) {
                                        if (owner.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(owner.audioCacheService.getCachedPath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    cached = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!cached) {
                                        owner.audioCacheService.setCacheFlag(path, false);
                                        haveUpdates = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if the file has been cleared from the cache directory
                                    // If so, clear the database entry and reset cache status
                                    boolean cached = false;
                                    if (cacheEnabled) {
                                        if (owner.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(owner.audioCacheService.getCachedPath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    cached = true;
                                                }
                                            }
                                        }
                                    }

                                    if (cached) {
                                        owner.audioCacheService.setCacheFlag(path, true);
                                    } else {
                                        owner.audioCacheService.setCacheStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    haveUpdates = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start a download only when auto download is on,
                                // and never for live streams or items that aren't downloadable.
                                if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!activePlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setCacheStatus(path, CacheItem.CacheState.STOPPED);
                                        haveUpdates = true;
                                    }
                                }
                            }

                            // The current row follows the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Any other service state leaves the
                            // mark as it was.
                            if (activePlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setCacheStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setCacheStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    haveUpdates = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setCacheStatus(path, CacheItem.CacheState.PAUSED);
                                    haveUpdates = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and no playback marks
                    // change.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (owner.audioCacheService.hasCacheEntry(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    boolean cached = false;
                                    if (cacheEnabled) {
                                        if (owner.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(owner.audioCacheService.getCachedPath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    cached = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!cached) {
                                        owner.audioCacheService.setCacheFlag(path, false);

                                        haveUpdates = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if the file has been cleared from the cache directory
                                    // If so, clear the database entry and reset cache status
                                    boolean cached = false;
                                    if (cacheEnabled) {
                                        if (owner.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(owner.audioCacheService.getCachedPath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    cached = true;
                                                }
                                            }
                                        }
                                    }

                                    if (cached) {
                                        owner.audioCacheService.setCacheFlag(path, true);
                                    } else {
                                        owner.audioCacheService.setCacheStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    haveUpdates = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return haveUpdates;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground decides whether to redraw; a cancelled task never
            // touches the adapter.
            boolean haveUpdates = (Boolean) result;
            if (!isCancelled() && haveUpdates) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Toggles the elapsed time view to make it blink while paused
    private Blinker blinkHelper = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // Starting from false, the first tick hides the time and sets the flag to true;
                // the next shows it again, so the text blinks at whatever rate Blinker runs this.
                if (blinkerVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkerVisible = !blinkerVisible;
            }
        }
    });

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder audioServiceBinder = (ServiceBinder) service;
            // The service comes from a reference held by the binder, and later steps still check
            // audioService for null.
            audioService = (AudioService) audioServiceBinder.serviceRef.get();
            audioServiceBound = true;

            // Refreshes title, time and buttons from the service, which already holds a state, and
            // restarts the progress loop when it is playing.
            updatePlaybackUi();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // If the service already holds a non-empty copy of this playlist, the activity
            // switches to the service's instance so both share one current index. If it holds none
            // or an empty one, this playlist is pushed to it. A different non-empty playlist is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play fires only when the service is stopped, or paused on some other
                // playlist. For example, returning while this station plays or is paused leaves it
                // untouched, though the pending flags are still cleared.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A requested track index takes precedence over starting at track 0, and both
                // flags are cleared so a later reconnect doesn't start playback again.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference and the next onStart
            // binds again.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder cacheServiceBinder = (ServiceBinder) service;
            // The cache service comes from the binder's reference like the audio service; callers
            // test audioCacheService itself rather than cacheServiceBound.
            audioCacheService = (AudioCacheService) cacheServiceBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Radio100573_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheConnectionHelper = null;
        }
    };

    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so the loop ends by itself after a pause or stop. It posts on the seek bar when
     * there is one and on the time view otherwise. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // Keep updating every second if the player is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    // Keep updating every second if the player is playing
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared by onStart and onStop to register and unregister the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100573_activity_title);

        // Inflate the radio control panel
        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            // With NO_ID the inflated root keeps the id from its own layout; if inflation returns
            // nothing, the stub is hidden.
            audioControls.setLayoutResource(R.layout.radio_controls);
            audioControls.setInflatedId(View.NO_ID);
            View inflatedView = audioControls.inflate();
            if (inflatedView == null) {
                audioControls.setVisibility(View.GONE);
            }
        }
        // The transport buttons report to onClick; a layout without one of them simply skips it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the whole list when only row contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex is still -1 here on every creation, so the default station is always
        // chosen.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultStationId(this);
        }

        boolean wasShowingTrackInfo = false;

        // A pending lookup item counts as a showing dialog, which below forces a fresh playlist
        // load with max age 0.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh creation, so a rotation doesn't replay the
            // requested track.
            if (savedInstanceState == null) {
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a relaunch from the notification sets false, so playback continues instead
        // of restarting at track 0.
        if (savedInstanceState == null && !fromNotification) {
            autoPlayOnStart = true;
        } else {
            autoPlayOnStart = false;
        }

        // If the manager is idle, an expandable playlist is loaded through the manager and a plain
        // one is built here. If the manager is busy, its pending broadcast will deliver the
        // playlist, so only the spinner is restored.
        if (!Radio100573_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100573_track_types, R.array.Radio100573_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // 86400000 ms is 24 hours: a saved file older than a day is not loaded, and a
                // pending track info request asks for a fresh load with 0.
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist directly from four resource arrays under a fixed id, with
                // repeat OFF; unlike the manager path, no saved repeat mode is applied here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Radio100573/radio_playlist_25";

                expander = expander.withResources(this,
                        R.array.Radio100573_track_files,
                        R.array.Radio100573_track_titles,
                        R.array.Radio100573_track_descriptions,
                        R.array.Radio100573_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                Playlist navAdapterPlaylist = expander.build();

                playlist = navAdapterPlaylist;
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh creation while the manager is busy, expandability is worked out here; on
            // recreation the saved value stays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100573_track_types, R.array.Radio100573_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is deferred through startProgressWhenReady when the menu isn't built
            // yet.
            if (Radio100573_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adView);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * The framework creates each managed dialog once per id and calls onPrepareDialog before every
     * showing. The progress dialog is removed after each lookup, so it is created anew, and
     * prepared anew, next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
                // scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag so a recreated activity
                                // doesn't reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and forgets its item,
                        // so the dialog isn't restored as pending.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section is shown with its heading and rule only when its text is
        // non-empty; otherwise all three are GONE. The title falls back to the track_has_no_title
        // string.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position of the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling earlier could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the lookup. Live streams go to
            // StreamInfoTask, assets to AssetInfoTask on a file descriptor, and anything else to
            // RemoteInfoTask on its URI.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Skip the lookup for a stream that failed last time
                    if (isDifferentFromLastBad(trackItem.uri)) {
                        trackInfoItem = trackItem;
                        StreamInfoTask.Listener shoutcastListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(trackItem, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // An unreachable or unreadable 7.html is not fetched again.
                                if (code == -1 || code == -3) {
                                    lastBad7Html = url;
                                }
                                showToast(getString(R.string.unable_to_get_track_info));
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // An empty result makes showTrackInfo show the item title with no listener
                    // figures.
                    showTrackInfo(trackItem, TrackResult.empty());
                    return;
                }
                trackInfoItem = trackItem;
                // Shared by the asset and remote tasks. It clears the pending state, removes the
                // progress dialog and fills the fields. A non-empty tag title wins over the item
                // title, and the description always comes from the item.
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        // An unreadable file has no tags.
                        TrackInfo info = tags != null ? tags : new TrackInfo();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : trackItem.title;
                        trackInfoAlbum = info.album;
                        trackInfoArtist = info.artist;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An asset path is prefixed with the playlist folder when that is
                        // non-empty: folder "music" and uri "a.mp3" give "music/a.mp3", while a
                        // null or empty folder leaves "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset can't be opened, the dialog still opens with the item's
                        // title and description. It is posted so the switch happens after this
                        // onPrepareDialog call returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = trackItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Remaining items, neither live nor assets, are read by URI in the background.
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item, such as a dialog restored without one, the progress dialog is
            // just removed.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        int menuResourceId = R.menu.radio_list_options_menu;
        inflater.inflate(menuResourceId, menu);

        MenuItem item = null;

        // When sharing is enabled the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only for expandable playlists. A spinner requested before the menu existed
        // starts now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                // With no track in the service, the text comes from the playlist's current item
                // through buildNowPlayingText. Otherwise it is the service title wrapped in
                // listening_to, with a remote item's URI appended after a space. An untitled
                // remote item yields the bare URI, and an empty result falls back to the station
                // name.
                String nowPlayingText = "";

                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(item1);
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += item1.uri;
                        }
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                result = true;

                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop command goes through startService with the service's own stop
                    // action, so the service handles it like any other command.
                    Intent commandIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(commandIntent);
                }
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only once a playlist exists; they change no toast because
                // they pass null text.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first; refreshPlaylistAdapter restores it when the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String eventLabel = getActivityTitleForAnalytics();

                result = true;
                break;
            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play pushes this playlist to the service and starts its current index; with no
            // playlist, track 0 is requested.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent commandIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                commandIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
                commandIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                startService(commandIntent);

                String eventName = getAnalyticsEventName();
                String eventLabel = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent commandIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(commandIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent commandIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(commandIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, the service changes track. Otherwise only the
            // local cursor moves and the list redraws, without starting playback.
            if (isPlaylistActive()) {
                Intent commandIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(commandIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances when it holds this playlist, and
            // otherwise only the local cursor moves.
            if (isPlaylistActive()) {
                Intent commandIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(commandIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast at each step. With no
            // playlist the mode reads as OFF, so the first tap sets ONE_TRACK in the service and
            // preferences.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under
     * REPEAT_MODE. commit writes synchronously, so the value is in place before any later load
     * reads it. The toast is shown only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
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
     * The local and service playlists are updated separately because they can be different
     * objects. The name stored under PLAYLIST_MODE is what getPlaylistMode falls back to when
     * neither exists.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded into the content layout again once the delayed load fires.
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adView);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100573_activity_title);
    }

    /**
     * Private preferences file holding the REPEAT_MODE and PLAYLIST_MODE values.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences sharedPrefs = getSharedPreferences("com.ixlevan.usaiowa.AudioActivity",
                Context.MODE_PRIVATE);
        return sharedPrefs;
    }


    /**
     * Order of precedence: the local playlist, then the service, then the saved PLAYLIST_MODE,
     * then SEQUENTIAL. valueOf throws if the saved name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // With neither, the mode saved by setPlaylistMode is used.
                SharedPreferences prefs = getPlayerPreferences();
                String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The gate for broadcasts, buttons and the progress loop: true only when the service's
     * playlist is the same playlist as this activity's.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // The title is pulled from the service only when trackTitleView is unset, as on
                // first use or after playTrack and onStop clear it; otherwise broadcasts keep it
                // current.
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int currentPosition = audioService.getPosition();
                String time;
                // -1 means the service has no position, shown as 0:00; other values go through
                // TimeFormatter.
                if (currentPosition != -1) {
                    time = TimeFormatter.format(currentPosition);
                } else {
                    time = "0:00";
                }
                setTimeText(time);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Progress updates start only while the service plays. progressUpdater
                        // keeps itself going from there. A running loop is removed first.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // The buttons follow the service even when it has no track, so a stopped service shows
            // play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTimeText(String time) {
        // The view is looked up once; if the layout has no time_current, setting the time does
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so saved state and the no_track checks
        // still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void applyThemeColor(int color) {
        // -1 takes the primary colour of the themed toolbar context; if the theme attribute
        // doesn't resolve, the previous textColor stays. The accent becomes highlightColor,
        // falling back to textColor.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            textColor = color;
        }
        highlightColor = textColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), textColor);
        }

        // play, pause and stop are tinted with SRC_IN, which replaces the icon colour while
        // keeping its shape; the title and time text take the same colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void loadPlaylist(long maxAgeMilliSeconds) {
        // The playlist manager replies with a broadcast
        Intent playlistLoader = new Intent("com.ixlevan.usaiowa.Radio100573.PlaylistManager.action.LOAD",
                null,
                this,
                Radio100573_PlaylistManager.class);
        // The manager reads this file name and refuses a saved file older than the given age,
        // replying with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        playlistLoader.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100573_playlist.json");
        playlistLoader.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(playlistLoader);
    }

    private void savePlaylist() {
        Intent playlistSaver = new Intent("com.ixlevan.usaiowa.Radio100573.PlaylistManager.action.SAVE",
                null,
                this,
                Radio100573_PlaylistManager.class);
        playlistSaver.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100573_playlist.json");
        // The playlist itself is handed over through the manager's static setter; the intent
        // carries only the file name.
        Radio100573_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistSaver);
    }

    private void expandPlaylist() {
        // Built on the application context so the request doesn't hold this activity.
        Intent playlistExpander = new Intent("com.ixlevan.usaiowa.Radio100573.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio100573_PlaylistManager.class);

        // A template with the fixed id, the current shuffle mode and repeat OFF is placed in the
        // manager before the request; the resource array ids in the extras supply the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Radio100573/radio_playlist_25";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();

        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlistFormat = expander.build();
        Radio100573_PlaylistManager.setLoadedPlaylist(playlistFormat);

        playlistExpander.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100573_track_files);
        playlistExpander.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100573_track_titles);
        playlistExpander.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100573_track_descriptions);
        playlistExpander.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100573_track_types);
        playlistExpander.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100573_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // doesn't call savePlaylist.
        playlistExpander.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpander);

        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click and context menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio100573);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Start the requested track, or the first one on a fresh start
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    private void restoreListScroll() {
        int restoredIndex = 0;
        // getPreferences is private to this activity; listIndex comes from saveListState and
        // defaults to the top row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            restoredIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoredIndex);
            }
        }
    }

    private void saveListState() {
        int index = 0;

        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible; the
            // playlist's state and current index are saved with it.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service plays this playlist; for example, while another
        // station plays, this screen shows play.
        boolean active = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // Sets the current index first, then reads the row back through the adapter; a
            // position with no item does nothing further.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                audioService.setAutoPlay(false);

                // The play command carries the row index, and the service is started as well as
                // bound, so playback isn't tied to this activity's binding.
                Intent commandIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                commandIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", position);

                startService(commandIntent);
                // Cleared so updatePlaybackUi pulls the new title from the service.
                trackTitleView = null;

                // When not yet bound, the same intent binds the service and onServiceConnected
                // refreshes the panel; otherwise the panel is refreshed at once.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(commandIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // Syncs the service's current track into the newly loaded playlist
    private void resetPlaylistCurrentTrack(Playlist newPlaylist) {
        // If the service's playlist matches this activity's, the index step is skipped; a
        // different playlist returns without touching the service. Otherwise the service's index
        // is kept when it points at the service's current item, or that item is searched in the
        // new playlist by object and then by URI. For example, service index 2 holding another
        // item, with the current item found at 5, sets 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state and makes the new playlist the service's own.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share text. For title "Song", artist "A" and year "1999" the text inside
     * listening_to is "Song (A, 1999)", and a remote item adds " " plus its URI. With no title the
     * URI is used; with neither, the result is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder details = new StringBuilder();
                    if (hasArtist) {
                        details.append(item.artist);
                    }
                    if (hasAlbum) {
                        if (details.length() > 0) {
                            details.append(", ");
                        }
                        details.append(item.album);
                    }
                    if (hasYear) {
                        if (details.length() > 0) {
                            details.append(", ");
                        }
                        details.append(item.year);
                    }
                    title = title + " (" + details + ")";
                }
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // Only a non-empty text is wrapped in listening_to, so callers can test for "" and fall
        // back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getAnalyticsEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position. Track info is offered only for an existing
        // item, and ringtone also needs a telephony device.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        final int itemId = item.getItemId();
        // An item id of -1 carries no row, so the superclass handles it.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // The three sound groups share one flow: with write-settings access the storage
                // step starts at once; otherwise the system settings screen is opened first and
                // onActivityResult continues. The enable flags are checked again here.
                case MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(PERMISSION_REQUEST_WRITE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_RINGTONE, itemId);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(PERMISSION_REQUEST_WRITE_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(PERMISSION_REQUEST_WRITE_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_ALARM, itemId);
                        }
                    }
                    break;
                // Builds the text for the chosen row, falling back to the station name when the
                // item gives no text.
                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(itemId);
                            if (item1 != null) {
                                String shareText = buildNowPlayingText(item1);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                // Setting the item and showing the progress dialog makes onPrepareDialog start the
                // lookup.
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            trackInfoItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_PLAY_ITEM:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        // Only downloadable, non-live items: the file is downloaded first and the
                        // play intent wrapped below is fired afterwards to start it.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Download the file first, then autoplay it through the pending intent
                            Context context = this;
                            // Each PendingIntent gets a fresh request code, since intents
                            // differing only in extras would otherwise resolve to an earlier
                            // PendingIntent and keep its old track index.
                            int requestCode = IdGenerator.next();

                            Playlist playlist1 = playlist;
                            String title = item1.title;

                            Intent audioIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY",
                                    null,
                                    context,
                                    AudioService.class);
                            audioIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX",
                                    itemId);
                            audioIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                            if (playlist1 != null) {
                                audioIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID",
                                        playlist1.id);
                            }

                            audioIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio100573_PlaylistManager.getPrefix());

                            boolean titleIsValid = (title != null && !title.isEmpty());
                            if (titleIsValid) {
                                audioIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
                            }

                            // A pending playlist load travels inside the play intent along with
                            // the playlist id and manager prefix.
                            Intent loadIntent = Radio100573_PlaylistManager.createLoadIntent(this, "Radio100573_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0);
                            audioIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent submitPendingIntent = PendingIntent.getService(this,
                                    requestCode,
                                    audioIntent,
                                    0);
                            if (submitPendingIntent != null) {
                                // The bound cache service is called directly; without it the same
                                // request goes out as a DOWNLOAD intent with autoplay on.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item1.uri,
                                            false,
                                            true,
                                            submitPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", item1.uri);
                                    cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", submitPendingIntent);
                                    startService(cacheIntent);
                                }
                                String eventName = getAnalyticsEventName();
                                String eventLabel = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_DOWNLOAD_ITEM:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Downloads without autoplay: through the bound service's default
                            // download, or a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.downloadDefault(item1.uri);
                            }
                        }
                    }
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row straight away.
                case 14:
                case 15:
                    playTrack(itemId);
                    String eventName = getAnalyticsEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                    break;
                case MENU_PAUSE_ITEM:
                    if (audioService != null && playlist != null) {
                        boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds.
                        boolean canControlIndex = isActivePlaylist && playlist.isCurrentIndex(itemId);
                        if (canControlIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent commandIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(commandIntent);
                        }
                    }
                    break;
                case MENU_STOP_ITEM:
                    if (audioService != null && playlist != null) {
                        boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canControlIndex = isActivePlaylist && playlist.isCurrentIndex(itemId);
                        if (canControlIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent commandIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(commandIntent);
                        }
                    }
                    break;
                case MENU_STOP_AND_RESET_ITEM:
                    if (audioService != null && playlist != null) {
                        RecyclerView.Adapter adapter = null;
                        boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canControlIndex = isActivePlaylist && playlist.isCurrentIndex(itemId);
                        boolean listUpdated = false;
                        // For the current row, playback stops and its cache progress resets to 0.
                        // For another row only the progress resets, and only with a bound cache
                        // service. The list redraws when anything changed.
                        if (canControlIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                String uniqueId = playlist.getUri(itemId);
                                audioCacheService.setCacheProgress(uniqueId, 0);
                            }
                            listUpdated = true;
                        } else {
                            if (audioCacheService != null) {
                                String uniqueId = playlist.getUri(itemId);
                                audioCacheService.setCacheProgress(uniqueId, 0);
                                listUpdated = true;
                            }
                        }
                        if (listUpdated) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_DELETE_CACHE_FILE:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            // Deletion goes to the bound cache service, or to a DELETE intent when
                            // none is bound.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", item1.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCacheFile(item1.uri);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Write-settings access became a runtime check at API 23; older versions always report
        // true.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package, whose return lands in onActivityResult; cancel or dismissal clears
     * the pending state.
     */
    private void requestWriteSettingsPermission(int permissionType, int index) {
        this.permissionType = permissionType;
        this.permissionItemIndex = index;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionIntent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                        startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                       // Set back to defaults
                       Radio100573.this.permissionType = -1;
                       Radio100573.this.permissionItemIndex = -1;
                       break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Set back to defaults
                Radio100573.this.permissionType = -1;
                Radio100573.this.permissionItemIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, dialogListener, cancelListener);
    }

    /**
     * Second stage of a sound request, which needs storage write permission. If the user was
     * refused before, an explanation dialog comes first; otherwise the system prompt opens. The
     * request code is the slot type, so onRequestPermissionsResult knows which slot to set.
     */
    private void requestRingtoneSet(int permissionType, int index) {
        this.permissionType = permissionType;
        this.permissionItemIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int requestCode = permissionType;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio100573.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Radio100573.this.permissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Set back to defaults
                                Radio100573.this.permissionType = -1;
                                Radio100573.this.permissionItemIndex = -1;

                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Set back to defaults
                        Radio100573.this.permissionType = -1;
                        Radio100573.this.permissionItemIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, dialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // Already granted: the sound is set at once and the pending state cleared.
            switch (permissionType) {
                case PERMISSION_REQUEST_WRITE_RINGTONE:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_ALARM:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionType = -1;
            this.permissionItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        boolean consumed = true;
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_RINGTONE:
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row comes from permissionItemIndex, stored before the prompt, because
                    // the result carries no row.
                    startSetRingtoneService(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_ALARM:
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                consumed = false;
                break;
        }
        if (!consumed) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Set back to defaults
        this.permissionType = -1;
        this.permissionItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The settings screen's result code isn't used; canWriteSettings is checked again.
                // When allowed and a request is pending, the flow moves on to the storage step.
                if (canWriteSettings()) {
                    if (permissionType != -1 && permissionItemIndex != -1) {
                        requestRingtoneSet(permissionType, permissionItemIndex);
                    }
                } else {
                    this.permissionType = -1;
                    this.permissionItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onButtonClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back and outside taps.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClickListener)
                .setNegativeButton(android.R.string.cancel, onButtonClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void startSetRingtoneService(int index, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and a ringtone needs telephony. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeLabel(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
                        String audioFolderPath = playlist.folder;
                        intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", audioFolderPath);
                        intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                // Callers pass only the three RingtoneManager types, so any other value is a
                // programming error.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE, as on a device
        // without telephony, gives false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress. With no item yet, the
        // request is remembered and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also drops a deferred request, so a menu built later doesn't start a spinner.
        startProgressWhenReady = false;
    }

    private static String getAnalyticsEventName() {
        String currentClassName = "Radio";
        // Yields "radio_event".
        return currentClassName.toLowerCase() + "_event";
    }

    private boolean isDifferentFromLastBad(String streamUri) {
        // A null URI gives false; any other URI is different unless it equals lastBad7Html, and
        // with nothing recorded every URI counts as different.
        boolean differentFromLastBad = false;
        if (streamUri != null) {
            if (!streamUri.equals(lastBad7Html)) {
                differentFromLastBad = true;
            }
        }
        return differentFromLastBad;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll row and playback position each time the screen goes to the background.
        saveListState();

        retainedForConfigChange = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, which
        // would save on its own.
        if (playlistExpandable) {
            if (!Radio100573_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // audioServiceBinding covers a bind whose connection hasn't arrived yet, so it is undone
        // as well.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinker and the progress updates restart when the service connects again.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        // Visibility is restored so the time isn't left hidden by the blinker.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cleared so both views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // The menu item may not be there after a restart, so any pending spinner request is
        // dropped too.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its callback doesn't post dialogs for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type from PodcastPreferences is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            // Marked before bindService so a second onStart can't bind twice while waiting for the
            // connection.
            audioServiceBinding = true;

            Intent commandIntent = new Intent("com.ixlevan.usaiowa.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            commandIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            bindService(commandIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            localFilter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, localFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, localFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.ixlevan.usaiowa.Radio100573.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.ixlevan.usaiowa.Radio100573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.ixlevan.usaiowa.Radio100573.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.ixlevan.usaiowa.Radio100573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.ixlevan.usaiowa.Radio100573.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, localFilter);
            }
        }

        // On a restart audioService still holds the previous reference, so the panel can refresh
        // before the new connection arrives; on first start it does nothing.
        updatePlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup is saved so onCreate can treat the dialog as showing and force a fresh
        // playlist load.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is open; otherwise no value is saved and
        // onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that this instance is being replaced for a configuration change; onPause clears
        // it.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart an expandable playlist is refreshed: EXPANDED expands again, SAVED
        // reloads with the one-day limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio100573_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 keeps the current panel background; the title colour goes through applyThemeColor,
        // where -1 means the theme colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether a parent screen can be reached is decided by parentHelper for the "material"
        // style.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handleCustomWindowColor = false;

        return handleCustomWindowColor;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;

        return enabled;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Parent class names come from the activity_000_classes resource array.
        String[] parentClassNamesArray = res.getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    void showTrackInfo(AudioItem item, TrackResult trackResult) {
        // The pending state is cleared at once; the dialog work is posted to the main thread
        // because task callbacks may arrive while onPrepareDialog is running.
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            final AudioItem fItem = item;
            final TrackResult fTrackResult = trackResult;
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String listenerInfo;
                    // TrackResult.empty() is compared by reference, so only that shared empty
                    // result shows no listener figures.
                    if (fTrackResult != null && fTrackResult != TrackResult.empty()) {
                        String endl = System.getProperty("line.separator");
                        if (fTrackResult.getSongTitle().length() > 0) {
                            // The song line goes below the station title with a blank line
                            // between: "Station" and "Tune" become "Station", an empty line, then
                            // "Tune".
                            trackInfoTitle = fItem.title + endl + endl + fTrackResult.getSongTitle();
                        } else {
                            trackInfoTitle = fItem.title;
                        }
                        String statusStr;
                        // A non-zero status reads as online; the listener lines are then joined
                        // with the platform line separator into the shoutcast section.
                        if (fTrackResult.status != 0) {
                            statusStr = getString(R.string.metadata_status_online);
                        } else {
                            statusStr = getString(R.string.metadata_status_offline);
                        }
                        String listenersCurrentPeakStr = getString(R.string.metadata_current_listeners,
                                fTrackResult.currentListeners, fTrackResult.uniqueListeners);
                        String listenersPeakStr = getString(R.string.metadata_peak_listeners, fTrackResult.peakListeners);
                        String listenersMaxStr = getString(R.string.metadata_max_listeners, fTrackResult.maxListeners);
                        String bitrateStr = getString(R.string.metadata_bitrate, fTrackResult.bitrate);
                        listenerInfo = statusStr + endl +
                                listenersCurrentPeakStr + endl +
                                listenersPeakStr + endl +
                                listenersMaxStr + endl +
                                bitrateStr;
                    } else {
                        trackInfoTitle = fItem.title;
                        listenerInfo = "";
                    }

                    trackInfoShoutcast = listenerInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(fItem.uri);
                }
            });
        }
    }
}
