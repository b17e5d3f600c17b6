/*
 * Shows one radio station's playlist in a RecyclerView above play, pause and stop controls, and
 * drives a bound AudioService by sending it start intents and reading its local broadcasts. The
 * playlist is either built straight from bundled resource arrays or obtained from
 * Radio100559_PlaylistManager, a service that loads, expands and saves a JSON file and answers
 * through broadcasts handled by PlaylistManagerReceiver. onStart binds the player and registers
 * the receivers; onStop saves the playlist, unbinds and unregisters them again, so UI updates
 * arrive only between those two calls. A per-track context menu offers track info, sharing, cache
 * actions and setting a track as ringtone, notification or alarm sound, the last behind a
 * settings-write and storage permission flow. Track info is fetched asynchronously behind progress
 * dialog 3 and then shown in dialog 2.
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
 * Serves as the click listener for its own control buttons and as both the item-click and
 * context-menu listener of the PlaylistAdapter that refreshList creates, passing this for each
 * role.
 */
public class Radio100559 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean unusedFlag = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers a
     * receiver when its field is null, and onStop unregisters it and sets it back to null, so a
     * second onStart cannot register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * -1 means no station chosen yet; onCreate replaces it with the default station id, and the
     * share actions use the station's name as fallback text.
     */
    int stationId = -1;
    /**
     * The context-menu group (1 ringtone, 2 notification sound, 3 alarm sound) held across the
     * permission dialogs and the system settings screen; -1 means no action is waiting.
     */
    private int pendingGroup = -1;
    /**
     * The playlist index that goes with pendingGroup; both are set together and reset to -1
     * together.
     */
    private int pendingItem = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType sourceMode = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused afterwards, with only its text changed.
     */
    private Toast toast = null;
    private int toolbarColor = -536870913;
    /**
     * Stores the last swatch other than -1 passed to onToolbarSwatchReady, which also becomes the
     * background of the music controls.
     */
    private int toolbarSwatch;
    private int accentColor = -536870913;
    /**
     * Set when the player connection delivers its binder and cleared in onDestroy; it may be null
     * at any point, so every use is guarded.
     */
    private AudioService audioService;
    /**
     * True once onServiceConnected has run and false again after onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop; with serviceBound it keeps onStart from binding
     * twice and lets onStop unbind even when the connection has not arrived yet.
     */
    private boolean serviceBinding = false;
    /**
     * The three sound flags decide which of the ringtone, notification and alarm entries the track
     * context menu offers and whether their selections are acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry in the track context menu and its handling.
     */
    private boolean shareAllowed = true;
    /**
     * Decides whether the share item stays in the options menu and is shown as an action with the
     * share icon.
     */
    private boolean shuffleAllowed = true;
    /**
     * Flipped by the blinker task on each tick so the time text alternates between visible and
     * invisible.
     */
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;

    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;

    private View trackInfoView;

    private AudioCacheBinder cacheTaskHolder;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none was
     * requested.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that does not come from a notification; together with autoPlayTrack
     * it is consumed by whichever of onServiceConnected and refreshList first finds both a
     * playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources describe a playlist that must be expanded by the playlist
     * manager; it is saved in instance state and decides whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * True when the options menu should keep its refresh item, which shows progress while the
     * playlist is expanding.
     */
    private boolean needRefresh;
    /**
     * Records a request to show the refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshPending;

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only non-null after onCreateOptionsMenu when needRefresh is true; showRefresh and
     * hideRefresh expand and collapse its action view.
     */
    private MenuItem refreshItem;

    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Last text passed to setTrackTitle, even when no view could be found; saved in instance state
     * and reapplied to the title in onCreate.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;

    private boolean activityPaused;

    /**
     * Toggles the time text on each tick while playback of this playlist is paused; it is started
     * on the Paused state and stopped on Preparing, Playing, Stopped and in onDestroy, each of
     * which also makes the time text visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The view may not have been looked up yet, in which case the tick does nothing and
            // the blink phase is not advanced.
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * True while the track info dialog (id 2) is meant to be visible; it is saved in instance
     * state, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the track info text, captured in onSaveInstanceState and restored in
     * onPrepareDialog; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields are filled by the asset, remote and stream lookups and read back by
     * onPrepareDialog; each empty or null one hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose information is being fetched; set before showDialog(3) and cleared when the
     * lookup finishes, fails or is cancelled. It is saved as a Parcelable so a recreated activity
     * knows a lookup was running.
     */
    AudioItem pendingItem2;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * URL of the last stream whose info lookup failed with code -1 or -3; isNewHtml compares
     * against it so the same stream is not looked up again, and it is saved in instance state.
     */
    volatile String lastBadHtml;

    /**
     * Shows the playback position once a second. The task reposts itself only while the service
     * reports playing, so pausing or stopping ends the loop; syncPlayerUi starts it and onStop
     * removes it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the service's value for no known position; the bar is still set to it
                    // but the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The loop is posted on the seek bar when there is one, otherwise on the
                        // time text view, which must then already be set, as setTimeText above
                        // ensures when the view exists.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the AudioService binder. On connect it syncs the controls, restarts the pause
     * blink, settles which playlist object the service uses and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be this app's ServiceBinder; serviceRef.get() can yield
            // null, which is why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Run first so the controls reflect playback that was already going on before the
            // playlist handover below.
            syncPlayerUi();
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused
                    && blinker != null) {
                // A paused player on this playlist makes the time text blink, as the Paused
                // broadcast does.
                blinker.start();
            }
            // With no playlist yet nothing is handed over and auto-play waits for refreshList. If
            // the service's playlist differs from this one and is not empty, it is left alone so
            // playback of another playlist is not replaced.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                // An empty or missing service playlist is simply replaced by this one, with
                // auto-play in the service switched off.
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // 3 is the player type this class uses at every place it sets or sends one.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playlist2)) {
                    // Use the service's playlist so both stay in sync
                    playlist = playlist2;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An explicit track from the launching intent wins over the plain first-track
                // request. Both flags are cleared once used, so a later reconnect does not start
                // playback again. As in refreshList, playback starts only if the service is
                // stopped, or is paused on a different playlist.
                boolean sameAsPlayerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a stopped service gives true; a service paused on another playlist
                // gives true; one paused on this playlist or playing anything gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameAsPlayerPlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder and points the service at its cache files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder shape as the player connection; unlike there, cacheService is used
            // straight away without a null check.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotNotFound("Radio100559_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheTaskHolder = null;
        }
    };

    /**
     * Brings the title, time text and play/pause buttons in line with the service, but only when
     * the service is playing this activity's playlist; otherwise it returns without touching the
     * UI.
     */
    private void syncPlayerUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            // playTrack and onStop set trackTitleView to null, so this branch also runs after a
            // new track is started or the activity comes back to the foreground.
            if (trackTitleView == null) {
                // Only set the title if no status message is being shown
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying() && timeCurrentView != null) {
                // Removing before posting keeps a single progress loop queued even when this
                // method runs several times in a row.
                timeCurrentView.removeCallbacks(progressRunnable);
                timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        } else {
            // The service has no track, so the time resets to 0:00 while the buttons are still
            // updated below.
            setTimeText("0:00");
        }
        updateControls(audioService.isPlaying());
    }

    /**
     * Reconciles the cache service's entries for each playlist item with the files on disk and
     * with the player's state, off the UI thread. It returns whether any entry changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute, since
     * doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100559 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoDelete = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays a different playlist, an empty item stands in for the
                    // current one so no row is matched as playing.
                    AudioItem playItem = (playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // The loop also ends early once the task is cancelled, as onStop does.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem chkItem = activity.playlist.getItem(i);
                        if (chkItem != null) {
                            String chkUrl = chkItem.uri;
                            boolean chkPlay = chkItem.isSameAs(playItem);
                            if (activity.cacheService.hasCacheEntry(chkUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(chkUrl);
                                // A flagged entry keeps its flag only when auto caching is on and
                                // the named file exists; otherwise the flag is cleared. With auto
                                // caching off every flagged entry is cleared.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (autoCache) {
                                        exists = (activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    }
                                    if (!exists) {
                                        activity.cacheService.setCacheFlag(chkUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (autoCache) {
                                        exists = (activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    }
                                    if (exists) {
                                        activity.cacheService.setCacheFlag(chkUrl, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(chkUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is only downloaded when auto download is on and
                                // the item is downloadable and not a live stream.
                                if (autoDelete && state == CacheItem.CacheState.QUEUED) {
                                    if (chkItem.isDownloadable() && !chkItem.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(chkItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !chkPlay) {
                                        activity.cacheService.setCacheStatus(chkUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state is copied from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. changed is set even when
                            // the stored state was already the same.
                            if (playingThis && chkPlay) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setCacheStatus(chkUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setCacheStatus(chkUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setCacheStatus(chkUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; playing states are left as they
                    // are.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem chkItem = activity.playlist.getItem(i);
                        if (chkItem == null) {
                            continue;
                        }
                        String chkUrl = chkItem.uri;
                        if (activity.cacheService.hasCacheEntry(chkUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(chkUrl);
                            if (cacheItem.cached) {
                                boolean exists = false;
                                if (autoCache) {
                                    exists = (activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                }
                                if (!exists) {
                                    activity.cacheService.setCacheFlag(chkUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (autoCache) {
                                    exists = (activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                }
                                if (exists) {
                                    activity.cacheService.setCacheFlag(chkUrl, true);
                                } else {
                                    activity.cacheService.setCacheStatus(chkUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground; a cancelled task or one with
            // no changes leaves the list alone.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true when no TelephonyManager is available; false only when the phone type is NONE,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API 23 the permission is granted with the app, so the result is true without asking.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this));
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getTypeLabel(int type) {
        int id;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share text as the title followed by whatever of artist, album and genre is
     * present, in brackets. For example, title "Song", artist "A" and genre "Rock" give "Song (A,
     * Rock)". Named items have their URL appended after a space. With no title the URL alone is
     * used. A non-empty result is passed through the listening_to string; otherwise it is empty.
     */
    private String getNowPlayingText(AudioItem chkItem) {
        String text = "";

        if (chkItem != null) {
            String title = chkItem.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = chkItem.artist;
                String album = chkItem.album;
                // The third bracketed value comes from the item's year field.
                String genre = chkItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                if (hasArtist || hasAlbum || hasGenre) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasGenre) {
                            text += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasGenre) {
                            text += ", " + genre;
                        }
                    } else if (hasGenre) {
                        text += genre;
                    }
                    text += ")";
                }
                // The URL is added only for items whose isRemote is true; a title and URL are
                // joined by a single space.
                if (chkItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += chkItem.uri;
                }
            } else {
                String url = chkItem.uri;
                if (url != null && url.length() > 0) {
                    text = chkItem.uri;
                }
            }
        }

        // Example: title "Song" with no other fields and a local item gives the listening_to
        // string filled with "Song"; an item with neither title nor URL gives "".
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Builds the menu for one playlist row. Each entry's group id selects the action and its item
     * id carries the row index, which onContextItemSelected reads back. An invalid index or
     * missing playlist gives no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || (!playlist.isValidIndex(index))) {
            return;
        }
        AudioItem chkItem = playlist.getItem(index);
        if (chkItem != null) {
            menu.setHeaderTitle(chkItem.title);
            // Group 6 (track info) is offered only when the row's item could be read.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone, since setAsRingtone refuses ringtones without
        // one.
        if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the playlist
     * index. An item id of -1 or an unknown group is passed to the superclass; every handled group
     * returns true, even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
        // Groups 1 to 3 first need permission to write system settings; when it is missing the
        // user is asked to open the settings screen, and onActivityResult resumes the same action
        // afterwards.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestSetPermission(1, index);
                } else {
                    requestWriteSettings(1, index);
                }
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestSetPermission(2, index);
                } else {
                    requestWriteSettings(2, index);
                }
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestSetPermission(3, index);
                } else {
                    requestWriteSettings(3, index);
                }
            }
            break;
        // With nothing to say about the item, the share text falls back to the station's name; a
        // missing playlist or item shows an error instead of sharing.
        case 4:
            if (shareAllowed) {
                Intent intent2 = null;
                if (playlist != null) {
                    AudioItem chkItem = playlist.getItem(index);
                    if (chkItem != null) {
                        String text = getNowPlayingText(chkItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }
                        intent2 = new Intent(Intent.ACTION_SEND);
                        intent2.setType("text/plain");
                        intent2.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent2 != null) {
                    startActivity(intent2);
                }
            }
            break;
        // Downloads the track and has it played when done. The play request is wrapped in a
        // PendingIntent holding the track index, player type, playlist id, playlist manager
        // prefix, the title when present, and a second PendingIntent that reloads the saved
        // playlist JSON.
        case 11:
            // Download the track, then play it
            if (playlist != null) {
                AudioItem chkItem = playlist.getItem(index);
                if (chkItem != null && chkItem.isDownloadable() && !chkItem.type.isLiveStream()) {
                    // Separate IdGenerator request codes keep the play and load PendingIntents
                    // apart.
                    int requestId = IdGenerator.next();
                    Playlist playlist2 = playlist;
                    String title = chkItem.title;
                    Intent playIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                    if (playlist2 != null) {
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", playlist2.id);
                    }
                    playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX", Radio100559_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio100559_PlaylistManager.createLoadIntent(this, "Radio100559_playlist.json");
                    playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingPlay = PendingIntent.getService(this, requestId, playIntent, 0);
                    if (pendingPlay != null) {
                        // With a bound cache service the download is requested directly; otherwise
                        // the same request goes to AudioCacheService as a DOWNLOAD intent carrying
                        // the auto-play flag and intent.
                        if (cacheService != null) {
                            cacheService.downloadFile(chkItem.uri, false, true, pendingPlay);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", chkItem.uri);
                            downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(downloadIntent);
                        }
                        // Return values are discarded; these calls stand where analytics names are
                        // gathered elsewhere.
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Download only, without auto-play; live streams and items that are not downloadable are
        // skipped.
        case 12:
            if (playlist != null) {
                AudioItem chkItem = playlist.getItem(index);
                if (chkItem != null && chkItem.isDownloadable() && !chkItem.type.isLiveStream()) {
                    if (cacheService == null) {
                        Intent cacheIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", chkItem.uri);
                        cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    } else {
                        cacheService.downloadDefault(chkItem.uri);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem chkItem = playlist.getItem(index);
                if (chkItem != null) {
                    cacheService.cancelDownload(chkItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // Resets the row's cache progress to 0, first stopping playback when the row is the
        // service's current track. The list is redrawn only when something changed; with no cache
        // service and a different row nothing happens.
        case 18:
            if (audioService != null && playlist != null) {
                boolean needUpdate = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(index), 0);
                    }
                    needUpdate = true;
                } else if (cacheService != null) {
                    cacheService.setCacheProgress(playlist.getUri(index), 0);
                    needUpdate = true;
                }
                if (needUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached file, directly through the bound service or with a DELETE intent to
        // AudioCacheService.
        case 19:
            if (playlist != null) {
                AudioItem chkItem = playlist.getItem(index);
                if (chkItem != null) {
                    if (cacheService == null) {
                        Intent cacheIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", chkItem.uri);
                        startService(cacheIntent);
                    } else {
                        cacheService.deleteCacheFile(chkItem.uri);
                    }
                }
            }
            break;
        // Remembers the item and opens progress dialog 3, whose onPrepareDialog starts the lookup.
        case 6:
            if (playlist != null) {
                AudioItem chkItem = playlist.getItem(index);
                if (chkItem != null) {
                    pendingItem2 = chkItem;
                    showDialog(3);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Chooses the shuffle mode from this activity's playlist first, then the service, then the
     * PLAYLIST_MODE preference saved by setPlaylistMode, defaulting to SEQUENTIAL. A stored name
     * that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // With neither, the mode saved by setPlaylistMode is used.
                SharedPreferences prefs = getSettings();
                String mode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                shuffleMode = mode != null ? Playlist.ShuffleMode.valueOf(mode) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * Returns "radio_event": the class name lowercased plus "_event".
     */
    private static String getEventName() {
        String className = "Radio";
        return className.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to the JSON file afterwards. A playlist with this activity's id, modes and owner is
     * published through setCurrentPlaylist before the intent goes out; PLAYLIST_EXPANDED or ERROR
     * later hides the refresh progress shown at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100559.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100559_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio100559/radio_playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio100559_PlaylistManager.setCurrentPlaylist(builder.build());
        // Configure the expansion in the manager
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100559_track_files);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100559_track_titles);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100559_track_descriptions);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100559_track_types);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100559_playlist.json");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefresh();
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ixlevan.usaiowa.Radio100559.PlaylistManager.action.LOAD", null, this, Radio100559_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100559_playlist.json");
        loadIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The current playlist is handed over through the manager's static setter before the SAVE
     * intent is sent; PLAYLIST_SAVED is received but ignored.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlevan.usaiowa.Radio100559.PlaylistManager.action.SAVE", null, this, Radio100559_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100559_playlist.json");
        Radio100559_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and only swapping its
     * playlist afterwards, then scrolls to the saved position. It returns at once before onCreate
     * has found the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Try to reuse existing adapter if possible
        if (recyclerView.getAdapter() == null) {
            // This activity is passed three times, as context and as the item click and
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio100559));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null && audioService != null) {
            // Auto-play here starts only if the service is stopped, or is paused on a
            // different playlist. The flags are cleared whether or not playback starts, so the
            // request is used up on the first list refresh.
            if (autoPlayTrack >= 0) {
                boolean sameAsPlayerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlayerPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameAsPlayerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlayerPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Saves the first completely visible row, or 0 when no row is completely visible, plus the
     * playlist's playback state and current index. commit writes synchronously, so the values are
     * stored before onPause returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index;

            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by savePosition, or to 0 when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity
     * preferences used for the scroll position.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", 0);
    }

    /**
     * A negative index, such as the adapter may report for a stale row, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100559_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh item's progress view when the menu exists; otherwise it records the
     * request in refreshPending for onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending in every case so a later menu creation does not show progress again.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Builds the controls and list, restores saved state, records the auto-play request and then
     * either starts loading the playlist through the manager or builds it directly from resources.
     * The player service is not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100559_activity_title);

        ViewStub container = (ViewStub) findViewById(R.id.music_controls);
        if (container != null) {
            // Inflate the radio controls in place of the stub
            container.setLayoutResource(R.layout.radio_controls);
            // The stub is replaced by the radio controls layout; when inflation returns nothing
            // the stub is hidden.
            container.setInflatedId(-1);
            View contentView = container.inflate();
            if (contentView == null) {
                container.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not yet set, since updateControls may find them first.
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

        // The layout must contain the RecyclerView; it is dereferenced without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        boolean gettingTrackInfo = false;
        // gettingTrackInfo is true when the info dialog was open or an info lookup was still
        // pending when the state was saved.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem2 = state.getParcelable("GettingTrackInfo");
            if (pendingItem2 != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // A saved status line is shown again straight away, before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = state.getBoolean("StartProgressWhenActionReady");
            needRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        boolean isNotificationLaunch = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isNotificationLaunch = intent.getBooleanExtra("fromNotification", false);
        }
        // Recreation after rotation has saved state, so it does not auto-play a second time; a
        // launch from the notification does not either.
        autoPlayPending = state == null && !isNotificationLaunch;

        // When the manager is idle, an expandable playlist is loaded from its JSON file and
        // anything else is built from resources and shown at once. When it is busy, its result
        // will arrive by broadcast; on a fresh launch the expandable flags are recomputed, and
        // refresh progress is shown if it is expanding.
        if (!Radio100559_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100559_track_types, R.array.Radio100559_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a normal launch accepts a saved playlist up to 86400000 ms (24 hours)
                // old; with track info showing or being fetched the age limit is 0.
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist directly from the bundled resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio100559/radio_playlist_11";
                builder = builder.withResources(this,
                        R.array.Radio100559_track_files,
                        R.array.Radio100559_track_titles,
                        R.array.Radio100559_track_descriptions,
                        R.array.Radio100559_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100559_track_types, R.array.Radio100559_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio100559_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Sets toolbarColor and accentColor and tints the play, pause and stop icons and the title and
     * time texts. -1 means read the primary color from the toolbar theme; if that attribute cannot
     * be resolved, toolbarColor keeps its previous value.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
                this.toolbarColor = color;
            }
        } else {
            this.toolbarColor = color;
        }

        accentColor = toolbarColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
        }

        // Adjust button colors
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(toolbarColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(toolbarColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays its current
     * track, pause and stop go straight to the service, and previous and next go to the service
     * when it plays this playlist or otherwise move the local current track and redraw the list.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        Intent intent = null;
        if (id == R.id.play) {
            // Without a connected service the play, pause and stop buttons do nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the play request falls back to track 0.
                intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist counts as OFF, so the first tap selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Both the OK and Cancel buttons use okListener, so it must switch on the button it receives;
     * cancelListener covers dismissal by back or an outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        dialog.create().show();
    }

    /**
     * Request 50 comes back from the system write-settings screen opened by requestWriteSettings.
     * If the permission is now granted, the stored menu action continues with the storage check;
     * otherwise the pending action is dropped. The superclass is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            // Check for WRITE SETTINGS permission
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingItem != -1) {
                    requestSetPermission(pendingGroup, pendingItem);
                }
            } else {
                pendingGroup = -1;
                pendingItem = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the menu group and row, then asks whether to open the system write-settings screen
     * for this package. Declining or cancelling clears the stored action; accepting opens the
     * screen with request 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int group1, int pending2) {
        pendingGroup = group1;
        pendingItem = pending2;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                permIntent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                                startActivityForResult(permIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItem = -1;
                    }
                });
    }

    /**
     * Stores the action, then checks the storage permission. The menu group (1 to 3) doubles as
     * the permission request code, so onRequestPermissionsResult knows which sound type to set.
     * When the permission is already granted the sound is set at once and the stored action
     * cleared.
     */
    private void requestSetPermission(int group1, int pending2) {
        pendingGroup = group1;
        pendingItem = pending2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not currently granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio100559.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingGroup = -1;
                                        pendingItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGroup = -1;
                                pendingItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group1);
            }
        } else {
            switch (group1) {
                case 1:
                    setAsRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroup = -1;
            pendingItem = -1;
        }
    }

    /**
     * Codes 1 to 3 set the matching sound type on a grant; a denial does nothing. The stored
     * action is cleared for every code, including the ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingGroup = -1;
        pendingItem = -1;
    }

    /**
     * Validates and then asks SetRingtoneService to set the item as the given sound type. Each
     * failed check shows its own toast: no mounted external storage, no playlist, invalid index, a
     * live stream, or a ringtone on a device without a phone.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder goes along with the item, as asset paths are relative to
                    // it.
                    serviceIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores it under REPEAT_MODE,
     * from where PlaylistManagerReceiver reads it back for each loaded playlist. The toast is
     * skipped for null or empty messages.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Writes the mode to both this activity's playlist and the service's playlist, which can be
     * the same object, then stores it under PLAYLIST_MODE for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist2 = null;
        if (audioService != null) {
            playlist2 = audioService.getPlaylist();
        }
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and replays a
     * refresh progress request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shuffleAllowed) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(com.ixlevan.usaiowa.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured before showRefresh is called, so the pending request can expand
        // it here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles options menu items; any item not marked handled also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This entry only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before the playlist is rebuilt.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.share: {
            String text = "";
            // Prefers the service's now-playing text unless it equals the no_track string,
            // appending the URI for remote items; otherwise the playlist's current item is
            // described, and the station name is the last fallback.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        // Both shuffle entries report false, so the superclass also sees them after the mode is
        // set.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still keeps
     * the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time view is looked up lazily and kept; onStop does not clear it, unlike the title view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * False whenever either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean retval = false;
        if (audioService != null && playlist != null) {
            retval = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return retval;
    }

    /**
     * Marks the track current and, when the adapter has an item at that index and a service is
     * connected, hands this playlist to the service and sends PLAY with the index. Without a
     * service only the index changes. recyclerView must already be set.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(index);
        }
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Dropping the cached title view lets syncPlayerUi write the new now-playing text.
            trackTitleView = null;
            // Binding here covers a start before the connection exists; once bound the UI is
            // synced at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, 1);
            } else {
                // Update immediately
                syncPlayerUi();
            }
        }
    }

    /**
     * The pause button is shown only while playing and while the service plays this playlist; the
     * play button is shown in every other case.
     */
    private void updateControls(boolean isPlaying) {
        boolean controlsReversed = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (controlsReversed) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (controlsReversed) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track in step
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the playlist field first, so the matches check
        // compares the service's playlist with the new one. A service playing an unrelated
        // playlist is left alone and gets nothing.
        if (audioService != null && newPlaylist != null) {
            Playlist playlist2 = audioService.getPlaylist();
            if (playlist2 != null) {
                Playlist.prepare();
                if (!playlist2.matches(playlist)) {
                    if (!playlist2.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept while it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by URI. Example: service index 4 no longer matches its current
                    // item, which sits at 2 in the new list, so the new playlist's current index
                    // becomes 2.
                    int currentIndex = playlist2.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(playlist2.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, even when the
                // two already match.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's playlist,
     * reapply the saved repeat and shuffle modes, sync it with the service and redraw the list;
     * LOADED also saves it and updates the controls. NOT_LOADED falls back to expansion, and
     * EXPANDED and ERROR_EXPANDING end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaiowa.Radio100559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    // Computed before playlist is replaced, so it compares the service's playlist
                    // with the old one; true when the service has none. It is true only when
                    // audioService is non-null, which guards the use below.
                    isSamePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getSettings());
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio100559_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // A paused player on this playlist makes the time text blink.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused
                            && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.ixlevan.usaiowa.Radio100559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlevan.usaiowa.Radio100559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    isSamePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getSettings());
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio100559_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefresh();
            } else if ("com.ixlevan.usaiowa.Radio100559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlevan.usaiowa.Radio100559.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Results are not reported to the user
            if (!"com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the player's broadcasts. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                // The player type extra is read but not used.
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                // Preparing shows the new title and the pause button, stops the blink with the
                // time visible, and resets position to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateControls(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Playing:
                    syncPlayerUi();
                    updateControls(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(android.view.View.VISIBLE);
                    }
                    break;
                case Paused:
                    updateControls(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                // Stopped looks up the seek bar if it is not yet set, resets to 0:00 and clears
                // the title unless it shows the no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updateControls(false);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // After any state change the list is redrawn so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While the player is stopped, non-empty
                // text is replaced by "" unless the current status already is the no_track string.
                String text = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String text = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Saves the keys that onCreate reads back. The dialog's scroll position is taken from the live
     * view only while the track info dialog is showing; otherwise the last captured value is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem2 != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem2);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        Object retval = super.onRetainCustomNonConfigurationInstance();
        return retval;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        savePosition();
        activityPaused = false;
    }

    /**
     * For an expandable playlist the manager's status decides: EXPANDED expands again, and SAVED
     * reloads the file with a 24-hour (86400000 ms) maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio100559_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the player service with a START intent and player type 3 unless a bind is done or
     * under way, then registers the three receivers on the local broadcast manager. The final
     * syncPlayerUi has an effect only if the service is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        sourceMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, 1);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.Radio100559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100559.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        syncPlayerUi();

    }

    /**
     * Saves the playlist unless the manager is saving or expanding, cancels the cache task,
     * unbinds the player and unregisters the receivers. The progress loop is removed and cached
     * views are dropped so the next start looks them up again and syncPlayerUi restarts the
     * updates.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio100559_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The position updates restart from syncPlayerUi when the service reconnects.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    /**
     * Cancels a running info lookup and the blink before the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem2 = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 2 shows track info, and both its OK button and cancelling mark it as no longer
     * showing. Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup and
     * removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int button) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    });
            dialog = builder.create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The dialog is removed only when a task was still running; otherwise
                    // cancelling just dismisses it.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem2 = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, hiding the heading, line and text of each
     * empty section. Preparing dialog 3 starts a lookup for pendingItem2 each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Nothing is filled unless showingTrackInfo is set and the dialog's view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll is applied after the description text has
                            // been set; scroll is restored only when a description is shown.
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
            break;
        case 3:
            final AudioItem itemCopy = pendingItem2;
            // With no pending item the progress dialog has nothing to wait for, so its removal is
            // posted and nothing else runs.
            if (itemCopy == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams are queried only when their URL is not the last one that failed; a
            // repeat of that URL shows the item's own title and description with an empty result.
            if (itemCopy.type.isLiveStream()) {
                if (isNewHtml(itemCopy.uri)) {
                    pendingItem2 = itemCopy;
                    StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                        @Override
                        public final void onResult(TrackResult result) {
                            showTrackInfo(itemCopy, result);
                        }

                        @Override
                        public final void onError(String url, int code) {
                            // Remember the last bad response for these result codes
                            if (code == -3 || code == -1) {
                                lastBadHtml = url;
                            }
                            Toast.makeText(Radio100559.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                    pendingTask = task;
                    task.execute(new String[] { itemCopy.uri });
                    return;
                }

                showTrackInfo(itemCopy, TrackResult.empty());
                return;
            }

            pendingItem2 = itemCopy;
            // Assets are opened relative to the playlist folder when one is set. Example: folder
            // "music" and URI "a.mp3" open "music/a.mp3". A file that cannot be opened clears the
            // pending lookup and removes the progress dialog.
            if (itemCopy.isAsset()) {
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackInfo result) {
                        // A null result shows no info dialog, but the pending lookup is still
                        // cleared and the progress dialog removed.
                        TrackInfo localResult = result;
                        if (localResult != null) {
                            trackInfoTitle = localResult.title;
                            trackInfoAlbum = localResult.album;
                            trackInfoArtist = localResult.artist;
                            trackInfoYear = localResult.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = localResult.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                        pendingTask = null;
                        pendingItem2 = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                };
                AssetInfoTask task = new AssetInfoTask(listener);
                pendingTask = task;
                try {
                    // Asset paths are relative to the playlist folder when one is set
                    String assetPath = itemCopy.uri;
                    if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                        assetPath = playlist.folder + "/" + assetPath;
                    }

                    AssetFileDescriptor fd = getAssets().openFd(assetPath);
                    task.execute(new AssetFileDescriptor[] { fd });
                } catch (IOException exception) {
                    exception.printStackTrace();
                    pendingTask = null;
                    pendingItem2 = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            } else {
                // Items that are neither live streams nor assets are read from their URI by
                // RemoteInfoTask, with the same result handling as for assets.
                RemoteInfoTask task = new RemoteInfoTask(new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackInfo result) {
                        TrackInfo localResult = result;
                        if (localResult != null) {
                            trackInfoTitle = localResult.title;
                            trackInfoAlbum = localResult.album;
                            trackInfoArtist = localResult.artist;
                            trackInfoYear = localResult.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = localResult.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                        pendingTask = null;
                        pendingItem2 = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                });
                pendingTask = task;
                task.execute(new String[]{itemCopy.uri});
            }
            break;
        default:
            break;
        }

    }

    /**
     * Clears the pending lookup at once and posts the dialog work to the handler. An empty result
     * shows the item's title; otherwise the stream's song title follows the item title after a
     * blank line, and a block with online status, listeners, peak, maximum and bitrate fills the
     * shoutcast section. Artist, album and year are cleared.
     */
    void showTrackInfo(AudioItem item, TrackResult result) {
        final TrackResult localResult = result;
        final AudioItem itemCopy = item;
        pendingItem2 = null;
        pendingTask = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            // The empty result is recognised by identity with TrackResult.empty().
                            if (localResult == null || localResult == TrackResult.empty()) {
                                trackInfoTitle = itemCopy.title;
                                trackInfoShoutcast = "";
                            } else {
                                String eol = System.getProperty("line.separator");
                                String desc = "";
                                if (localResult.getSongTitle().length() > 0) {
                                    desc = eol + eol + localResult.getSongTitle();
                                }
                                trackInfoTitle = itemCopy.title;
                                if (desc.length() > 0) {
                                    trackInfoTitle += desc;
                                }
                                trackInfoShoutcast = (
                                        (localResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + eol
                                        + getString(R.string.metadata_current_listeners, localResult.currentListeners, localResult.uniqueListeners)
                                        + eol + getString(R.string.metadata_peak_listeners, localResult.peakListeners)
                                        + eol + getString(R.string.metadata_max_listeners, localResult.maxListeners)
                                        + eol + getString(R.string.metadata_bitrate, localResult.bitrate)
                                );
                            }
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = itemCopy.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewHtml(itemCopy.uri);
                        }
                    }
            );
        }
    }

    /**
     * False for a null URL or for the URL of the last failed stream lookup, true otherwise.
     */
    boolean isNewHtml(String url) {
        boolean isNew = url != null && !url.equals(lastBadHtml);
        return isNew;
    }

}
