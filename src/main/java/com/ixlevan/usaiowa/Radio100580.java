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
 * Acts as the click listener for the play, pause and stop buttons and as the item-click and
 * item-context-menu listener for PlaylistAdapter, which receives this activity three times when
 * refreshPlaylistAdapter creates it.
 */
public class Radio100580 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable hands it this activity and the
     * key "material".
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Keys in the activity's own private preferences from getPreferences. saveListPosition writes
     * all three, while restoreListPosition reads back only the list position.
     */
    private static final String STATE_LIST_POSITION = "listIndex";
    private static final String STATE_PLAYER = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";

    /**
     * Keys in the player preferences file from getPlayerPreferences. Each holds an enum constant
     * name: SHUFFLE_MODE is written by setShuffleMode and turned back by valueOf in
     * getPlaylistMode, so renaming a constant breaks a value already saved.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. The string values are
     * what the bundle stores, so changing one loses state saved under the old value.
     */
    private static final String STATE_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PROGRESS_SHOWING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Set when the playlist can be expanded. onCreateOptionsMenu keeps the refresh item only while
     * this is true, and the flag survives recreation through STATE_NEED_REFRESH.
     */
    private boolean needsRefresh;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing. The Stopped
     * and now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * True when the track resources describe a playlist that the playlist manager must expand. It
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Rotation of the default display, read once in onCreate; it stays -1 when no display was
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean configChanging;

    /**
     * Request codes for the storage-permission round trip. setRingtoneAfterPermission and
     * onRequestPermissionsResult both map them to ringtone types: code 1 to type 1, code 2 to type
     * 2 and code 3 to type 4.
     */
    public static final int PERMISSION_REQUEST_RINGTONE = 1;
    public static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    public static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission
     * and matched in onActivityResult.
     */
    public static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs, shared by showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids for context-menu items. The item id carries the playlist position, so
     * onContextItemSelected switches on the group and looks the track up by item id.
     */
    public static final int MENU_GROUP_SET_RINGTONE = 1;
    public static final int MENU_GROUP_SET_NOTIFICATION = 2;
    public static final int MENU_GROUP_SET_ALARM = 3;
    public static final int MENU_GROUP_SHARE = 4;
    public static final int MENU_GROUP_TRACK_INFO = 6;
    public static final int MENU_GROUP_DOWNLOAD = 11;
    public static final int MENU_GROUP_DOWNLOAD_AS = 12;
    public static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    public static final int MENU_GROUP_PLAY_STREAM = 14;
    public static final int MENU_GROUP_PLAY_DOWNLOAD = 15;
    public static final int MENU_GROUP_PAUSE_PLAYBACK = 16;
    public static final int MENU_GROUP_STOP_PLAYBACK = 17;
    public static final int MENU_GROUP_QUEUE = 18;
    public static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Launch-intent extra naming a track index to play at once. onCreate reads it only when there
     * is no saved state.
     */
    private static final String EXTRA_AUTOPLAY = "AutoPlayTrack";

    /**
     * None of these flags is reassigned, so the ringtone, notification and alarm entries are never
     * added to the context menu and their handlers do nothing, while both share paths stay active.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown in the list. It can be replaced by the service's own instance when both
     * describe the same playlist, or by a playlist delivered from the playlist manager.
     */
    private Playlist playlist;
    private boolean titleVisible = false;
    /**
     * serviceBound turns true in onServiceConnected. serviceStarting marks a bind that is already
     * requested, so onStart does not bind twice and onStop unbinds even before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Autoplay requests. autoPlayTrack is a track index from the launch intent, with -1 meaning
     * none, and autoPlayPending asks for track 0 on a fresh launch that did not come from the
     * notification. Whichever of onServiceConnected and refreshPlaylistAdapter first has both a
     * playlist and a service consumes them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Background color from the toolbar swatch, painted onto the music controls layout by
     * onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;

    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on each successful bind. It stores the service, refreshes the controls, restarts
        // the pause blinker, reconciles the two playlists and then fires any pending autoplay, in
        // that order.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds only a reference to the service, and get() can yield null, which is
            // why the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // updatePlaybackState tests for a null service itself, so it can run before the check
            // below.
            updatePlaybackState();
            if (audioService != null) {
                // onStop stopped the blinker, so a service that is still paused on this playlist
                // gets its blinking back here.
                if (isPlaylistPlaying()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            // Hand our playlist to the service unless it already holds a
            // non-empty playlist; a matching one replaces ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the same value this activity sends in its PLAYER_TYPE
                    // extras; autoplay is switched off on the service so only the logic below
                    // decides what starts.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Adopting the service's instance lets the list and the service share one
                    // current index and one playback state, so the rows reflect what the service
                    // is doing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Autoplay runs once, after the playlist handoff, and only while the service is
                // idle. A track named by the launch intent wins over the first track, and both
                // flags are cleared.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a stopped service gives true; a service paused on some other playlist
                // gives true; a service paused on this playlist, or playing, gives false, so
                // autoplay never restarts an ongoing session.
                boolean serviceIdle = audioService.isStopped() ||
                        audioService.isPaused() && ! samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        // playTrack returns without playing when the adapter has no item at that
                        // index, yet the request is still dropped below.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the service reference itself stays until
            // onDestroy.
            serviceBound = false;
        }
    };

    private AudioServiceReceiver audioReceiver;
    /**
     * Receives the service's local broadcasts and mirrors them in the title, time text, seek bar,
     * play and pause buttons and blinker. It is registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio100580 activity = Radio100580.this;
            String action = intent.getAction();
            // isPlaylistPlaying also needs a bound service, so broadcasts arriving before the
            // connection are dropped along with those for other playlists.
            if (! activity.isPlaylistPlaying()) {
                // Unrelated playlist
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                // valueOf throws when the extra is missing or names no constant, so the service
                // must send one of PlaybackState's names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    // Preparing shows the service's now-playing text, switches to the pause button
                    // and resets the clock and seek bar to zero with the time text visible.
                    case Preparing:
                        if (audioService != null) {
                            String currentTitle = audioService.getNowPlayingText();
                            activity.setTrackTitle(currentTitle);
                        }
                        activity.updatePlayControls(true);
                        if (titleBlinker != null) {
                            if (timeText != null) {
                                titleBlinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        break;

                    // onStop cleared the cached seek bar, so it is looked up again before being
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        activity.updatePlayControls(false);
                        if (titleBlinker != null) {
                            if (timeText != null) {
                                titleBlinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        // The no_track text survives a stop, while any other title is blanked; a
                        // null statusText is left as it is.
                        String noTrackText = activity.getString(R.string.no_track);
                        if (Radio100580.this.statusText != null &&
                                !Radio100580.this.statusText.equals(noTrackText)) {
                            activity.setTrackTitle("");
                        }
                        break;

                    // updatePlaybackState re-reads the position and schedules the one-second
                    // progress loop again.
                    case Playing:
                        updatePlaybackState();
                        activity.updatePlayControls(true);
                        if (titleBlinker != null) {
                            if (timeText != null) {
                                titleBlinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused brings back the play button and starts the blinker flashing the time
                    // text.
                    case Paused:
                        activity.updatePlayControls(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows, whatever the new state is.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent; the seek bar may be missing from
                // the controls layout, and then only the text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    activity.setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION",
                            0);
                    activity.setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // While stopped, keep the title blank unless it shows the "no track" text
                String nowPlaying = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = activity.getString(R.string.no_track);
                }
                else if(audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        String noTrackText = activity.getString(R.string.no_track);
                        if (Radio100580.this.statusText != null &&
                                !Radio100580.this.statusText.equals(noTrackText)) {
                            nowPlaying = "";
                        }
                    }
                }
                activity.setTrackTitle(nowPlaying);
            }
            else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action) ) {
            }
            else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; an error without a message leaves the
                // title as it is.
                String message = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }

    private AudioCacheBinder connectionHolder;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current file name is set before loadIfNotNotFound runs, on every connect.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotNotFound("Radio100580_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            connectionHolder = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Toggles the time text each time the Blinker runs it: with titleVisible false the text is
     * hidden and the flag flips to true, so the next run shows it again. The places that stop the
     * blinker also set the text visible so it does not stay hidden mid-blink.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeText != null) {
                if (titleVisible) {
                    timeText.setVisibility(View.VISIBLE);
                }
                else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                titleVisible = ! titleVisible;
            }
        }
    });

    /**
     * Builds share text for one item. With a title, whichever of album, artist and year are
     * non-empty follow in parentheses in that order, and a remote item then gets a space and its
     * uri. Example: title T, empty album, artist B and year Y gives "T (B, Y)". Callers replace an
     * empty result with the station name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumAvailable = album != null && album.length() > 0;
                boolean artistAvailable = artist != null && artist.length() > 0;
                boolean yearAvailable = year != null && year.length() > 0;
                if (albumAvailable || artistAvailable || yearAvailable) {
                    // Example: album A, artist B and year Y give "T (A, B, Y)"; album A alone
                    // gives "T (A)".
                    text = title + " (";
                    if (albumAvailable) {
                        text += album;
                        if (artistAvailable) {
                            text += ", " + artist;
                        }
                        if (yearAvailable) {
                            text += ", " + year;
                        }
                    }
                    else if (artistAvailable) {
                        text += artist;
                        if (yearAvailable) {
                            text += ", " + year;
                        }
                    }
                    else if (yearAvailable) {
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }
                // A remote item gets its uri appended even when it has a title, separated by one
                // space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // Without a title isRemote is not consulted: any non-empty uri becomes the whole
                // text.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    // Playing Internet radio stream
                    text = item.uri;
                }
            }
        }
        // Non-empty text goes through the listening_to format. An item with neither title nor URL
        // gives an empty string.
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * Walks each playlist item on a background thread and brings its cache entry into line with
     * the files on disk and with what the service is doing. It returns a Boolean that is true when
     * any entry changed, so onPostExecute redraws the rows. The radio field must be set before
     * execute, because every read goes through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100580 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean cacheChanged = false;
            // Nothing is checked without both a playlist and a cache service, and the result is
            // then false.
            if (currentPlaylist != null && radio.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // The service may be playing an item of this playlist
                    boolean playing = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service holds another playlist, playing is false, so the
                    // current-track update further down never runs for any item.
                    AudioItem currentItem = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    // isCancelled is tested on each pass, so cancel(true) from onStop ends the
                    // walk between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentUrl = item.isSameAs(currentItem);
                            if (radio.cacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A flagged entry loses its flag when caching is off or its
                                    // file is gone.
                                    if (!(cacheEnabled && radio.cacheFileExists(cacheItem.fileName))) {
                                        // Cached file was removed. Clear downloaded flag
                                        radio.cacheService.setCacheFlag(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.cacheService.setCacheFlag(url, true);
                                    }
                                    else {
                                        radio.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading only
                                // when its item is downloadable and not a live stream.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        radio.cacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (! playing || ! currentUrl)) {
                                    // Was playing but has now stopped playing
                                    radio.cacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's state; in any other state continue leaves its entry
                            // alone and skips the change flag for it.
                            if (playing && currentUrl) {
                                CacheItem.CacheState state;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (! radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                radio.cacheService.setCacheStatus(url, state);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    // No service running: only check previously downloaded items
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.cacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // continue skips the change flag at the end of the block, so
                                    // only entries that were actually altered count.
                                    if (cacheEnabled && radio.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.cacheService.setCacheFlag(url, false);
                                }
                                else {
                                    // Entries that are neither flagged nor DOWNLOADED are not
                                    // touched in this branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.cacheService.setCacheFlag(url, true);
                                    }
                                    else {
                                        radio.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // doInBackground returns the boxed cacheChanged, so the cast always succeeds; a
            // cancelled task or a missing list view does not redraw.
            Boolean result = (Boolean)resultObj;
            if (! isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * False for a missing cache service or a null or empty name; otherwise it checks whether the
     * file at getCachedPath(fileName) exists.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Pulls the service's current state into the controls, and only while the service holds this
     * playlist. The title is read only when trackTitleText is null, for example after playTrack or
     * onStop cleared it, so an ordinary refresh keeps the title set by broadcasts. A position of
     * -1 shows "0:00".
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleText == null) {
                    String currentTitle = audioService.getNowPlayingText();
                    setTrackTitle(currentTitle);
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                // Any pending run posted on timeText is removed before a new one is posted one
                // second out.
                if (audioService.isPlaying() && timeText != null) {
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            // isPlaylistPlaying is already true here, so updatePlayControls shows pause exactly
            // when the service reports playing.
            boolean playing = audioService.isPlaying();
            updatePlayControls(playing);
        }
    }

    /**
     * Polls the service once a second while it plays: each run copies the position into the seek
     * bar and time text and posts itself again only if isPlaying is still true, so the loop ends
     * on its own when playback stops. updatePlaybackState starts it, including through the Playing
     * broadcast.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * View caches filled on first use with findViewById. onStop clears trackTitleText and seekBar
     * so they are looked up again after the next start.
     */
    private TextView trackTitleText;
    private SeekBar seekBar;
    private TextView timeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Pending permission request: the request code and the track index it applies to, kept across
     * dialogs and system screens. -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    /**
     * Colors for the controls, set by applyThemeColor.
     */
    private int themeColor = 0xdfffffff;
    private int darkThemeColor = 0xdfffffff;

    /**
     * Colors the play, pause and stop icons and the title and time text. A color of -1 means none
     * was supplied, so the primary color of the toolbar theme is used when that theme attribute
     * resolves; any other value is used as given. darkThemeColor starts as themeColor and becomes
     * the theme's accent color when the theme resolves.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(
                    this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            themeColor = color;
        }
        darkThemeColor = themeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            darkThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }
        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with themeColor.
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        buttonView = (ImageView)findViewById(R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
	}

    /**
     * Maps ringtone types to display names: 1 is ringtone, 2 notification sound and 4 alarm sound,
     * and any other type throws IllegalArgumentException. The same type values go to
     * setRingtoneFromTrack and on to SetRingtoneService.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = 0;
        switch (type) {
            case 1: {
                resourceId = R.string.ringtone;
                break;
            }
            case 2: {
                resourceId = R.string.notification_sound;
                break;
            }
            case 4: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resourceId);
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index names an item, that the item is not a live stream and, for type 1, that the device has
     * telephony. The first failure shows a toast and stops; otherwise SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which leads to the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this,
                                message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1, the ringtone, needs telephony; notification and alarm sounds go
                    // through on devices without it.
                    if (! isPhoneAvailable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Launch set ringtone service and return
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this,
                    message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request code and track index first, so the rationale dialog and
     * onRequestPermissionsResult can finish the job later. When storage permission is already
     * granted, it maps the code to type 1, 2 or 4, sets the ringtone at once and clears the
     * pending pair.
     */
    private void setRingtoneAfterPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionRequestType = trackIndex;
        boolean permitted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        if (! permitted) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio100580.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any button other than OK, drops the
                                        // pending request.
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Example: PERMISSION_REQUEST_NOTIFICATION_SOUND (2) becomes type 2 and
            // PERMISSION_REQUEST_ALARM_SOUND (3) becomes type 4.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE: {
                    setRingtoneFromTrack(trackIndex, 1);
                    break;
                }
                case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                    setRingtoneFromTrack(trackIndex, 2);
                    break;
                }
                case PERMISSION_REQUEST_ALARM_SOUND: {
                    setRingtoneFromTrack(trackIndex, 4);
                    break;
                }
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Finishes a storage-permission request using the track index stored in permissionRequestType;
     * a denied or empty result does nothing. The pending pair is cleared for every code, including
     * codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRequestType, 1);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRequestType, 2);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRequestType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Shows exactly one of play and pause: pause while playing and play otherwise. Each button is
     * looked up again whenever its cache is empty.
     */
    private void updatePlayControls(boolean playing) {
        // Do not show pause if the current playlist is not playing
        if (! isPlaylistPlaying()) {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the last title still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * The view is looked up on first use; without it the text is dropped.
     */
    private void setTimeText(String time) {
        if (timeText == null) {
            timeText = (TextView)findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(time);
        }
    }

	/**
	 * Returns "radio_event": the lower-cased type name followed by "_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

    /**
     * Starts the given track on the service. The local current index moves first, even when
     * nothing can play. Playback then needs an adapter item at that index and a service, and the
     * playlist is handed over before the PLAY intent with TRACK_INDEX is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view makes the next updatePlaybackState read the now-playing text
            // from the service again.
            trackTitleText = null;
            // Without a binding, the same PLAY intent is used to bind, and onServiceConnected
            // refreshes the controls once the connection arrives.
            if (! serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackState();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item uses the row position as its id so onContextItemSelected can find the track. The
     * header uses the item's title, or a generic title when the slot holds no item; track info is
     * offered only for a real item, and ringtone also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Hooks read by the base activity: the analytics title and type, window color handling, parent
     * class names from a resource array, the detail and toolbar flags, and whether the parent is
     * reachable.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100580_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Player type read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Set in onCreate; all three receivers register through it, so they get only broadcasts sent
     * within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Installs playlists reported by Radio100580_PlaylistManager, falls back to expansion when
     * loading fails, and hides the refresh action when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio100580 activity = Radio100580.this;
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.Radio100580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // autoplayChanged is true only when there is a service whose playlist is missing
                // or matches the playlist being replaced, so the later audioService call is
                // reached only with a service.
                boolean autoplayChanged = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        autoplayChanged = true;
                    }
                    else {
                        Playlist playlist = audioService.getPlaylist();
                        // This compares against the old playlist, before the field is replaced
                        // below.
                        if (playlist.isSamePlaylist(Radio100580.this.playlist)) {
                            autoplayChanged = true;
                        }
                    }
                }
                // Both modes are read before the playlist is replaced, so getPlaylistMode returns
                // the outgoing playlist's shuffle mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPlayerPreferences());
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio100580_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio100580.this.playlist = newPlaylist;
                    // Every arriving playlist gets the saved repeat mode and the shuffle mode from
                    // getPlaylistMode.
                    Radio100580.this.playlist.repeatMode = repeatMode;
                    Radio100580.this.playlist.shuffleMode = shuffleMode;
                    // The service gets the playlist first, then the adapter shows it and may start
                    // autoplay, and only then is it written to Radio100580_playlist.json.
                    activity.syncServicePlaylist(Radio100580.this.playlist);
                    activity.refreshPlaylistAdapter();
                    activity.savePlaylistToFile();
                    if (autoplayChanged) {
                        audioService.setPlaylist(Radio100580.this.playlist);
                        audioService.playerType = 3;
                    }
                    activity.updatePlaybackState();

                    // Same pause-blinker restart as on connect, since the new playlist may match
                    // the one the service has paused.
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.usaiowa.Radio100580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion from the resource
                // arrays.
                activity.expandPlaylist();
            }
            else if ("com.ixlevan.usaiowa.Radio100580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without saving, since the EXPAND request
                // already asked the manager to save. The refresh action is hidden even when no
                // playlist came back.
                boolean autoplayChanged = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        autoplayChanged = true;
                    }
                    else {
                        Playlist playlist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(Radio100580.this.playlist)) {
                            autoplayChanged = true;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPlayerPreferences());
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio100580_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio100580.this.playlist = newPlaylist;
                    Radio100580.this.playlist.repeatMode = repeatMode;
                    Radio100580.this.playlist.shuffleMode = shuffleMode;
                    activity.syncServicePlaylist(Radio100580.this.playlist);
                    activity.refreshPlaylistAdapter();
                    if (autoplayChanged) {
                        audioService.setPlaylist(Radio100580.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                activity.hideRefreshAction();
            }
            else if ("com.ixlevan.usaiowa.Radio100580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlevan.usaiowa.Radio100580.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the refresh action; valueOf throws if the status is
                // not a PlaylistStatus name.
                String statusCode = intent.getStringExtra(
                        "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            activity.hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the current track
    // and playback state when the service is already playing a matching playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches is tested against the current field, the playlist being replaced. When
                // the service is on that one, the index search is skipped; when it is on another,
                // the handoff goes ahead only if that playlist isSamePlaylist with the new one.
                if (! servicePlaylist.matches((Object) playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the one playing; otherwise the
                    // playing item is searched in the new playlist with indexOf, then by uri with
                    // indexOfUri. Example: service index -1 with the playing item at position 5 of
                    // the new playlist gives current index 5. The result passes through
                    // isValidIndex before use.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so the rows and
                // saveListPosition report it.
                newPlaylist.playbackState = audioService.getState();
            }
            // When the service had no playlist, the new one is handed over without any index
            // search.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Picks the shuffle mode from the local playlist, else from the service, else from the saved
     * preference, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null ){
                mode = audioService.getShuffleMode();
            }
            else {
                // With neither, the mode saved by setShuffleMode is used.
                SharedPreferences prefs = getPlayerPreferences();
                String saved = prefs != null ? prefs.getString(SHUFFLE_MODE, null) : null;
                // valueOf throws on a saved name that is not a ShuffleMode constant.
                mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * refreshPending remembers a show request made before the menu existed; onCreateOptionsMenu
     * replays it and onSaveInstanceState keeps it. refreshItem is null whenever the menu has no
     * refresh entry.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;

    /**
     * Expands the refresh item's action view, or defers the request until the menu exists.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }
    /**
     * Collapses the action view if there is one and always drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Contents of the track-info dialog, filled by showTrackInfo or by the tag listener in
     * onPrepareDialog, read by onPrepareDialog and saved across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root of the inflated track-info layout, kept for onPrepareDialog and for reading the scroll
     * offset on save.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Track whose details are being fetched; it is non-null while the progress dialog waits, and
     * it is saved so onCreate can resume the fetch.
     */
    private AudioItem pendingTrack;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    private TrackInfoTask infoTask;
    /**
     * Uri of a stream whose lookup failed; isNewHtml skips a fresh lookup for that uri and the
     * dialog shows empty stream details instead.
     */
    volatile String lastBadHtml;

    /**
     * Holds the value from StationNames.getDefaultStationId, set in onCreate while still -1 and
     * passed to StationNames.getName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Shows details for a live stream. It clears the task and pending track at once, then posts
     * the dialog work to uiHandler so it runs on the main thread. A null or empty result leaves
     * only the item's title and description; otherwise the title gains the song title after a
     * blank line and the status text lists online state, listeners, peak, maximum and bitrate.
     * Artist, album and year are always blanked here.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackResult result) {
        infoTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String info = "";
                    // The empty result is detected by reference comparison with
                    // TrackResult.empty().
                    if (result != null && result != TrackResult.empty()) {
                        String lineSep = java.lang.System.getProperty("line.separator");
                        String title = result.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = trackItem.title + lineSep + lineSep + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }
                        // A non-zero status counts as online; each following line is joined with
                        // the platform line separator.
                        info = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        info += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep;
                        info += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
                        info += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;
                        info += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri other than the one stored in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Created while the activity is constructed on the main thread, so work posted to it runs
     * there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Builds a playlist from an expander given only the id, source, shuffle mode, repeat OFF and
     * owner class, publishes it to the manager, then sends EXPAND with the four resource arrays
     * and the JSON file name and asks for a save afterward. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh action shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100580.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100580_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio100580/radio_playlist_32";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio100580_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100580_track_files);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100580_track_titles);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100580_track_descriptions);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100580_track_types);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100580_playlist.json");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Publishes the current playlist to the manager and then sends SAVE with the JSON file name;
     * the order matters because the intent itself carries no playlist.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100580.PlaylistManager.action.SAVE",
                null, this, Radio100580_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                "Radio100580_playlist.json");
        Radio100580_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use and swapping its playlist
     * otherwise, then restores the saved scroll position and, once a service is bound, runs any
     * pending autoplay. With no pending request it returns early and leaves the flags alone; with
     * no service they stay pending for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        // Ignore early broadcasts before the recycler view has been initialized
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio100580);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // By operator precedence this reads isStopped() || (isPaused() &&
                    // !samePlaylist). A paused service on this same playlist is left alone.
                    if (audioService.isStopped() ||
                            audioService.isPaused() &&
                                    ! samePlaylist) {
                        // After an explicit track the request is dropped whether or not it played,
                        // and autoPlayPending is cleared below as well.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() &&
                                    ! samePlaylist) {
                        playTrack(0);
                    }
                }
                else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to load Radio100580_playlist.json, sending maxAgeMillis as
     * MAX_AGE_MILLISECS; the reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100580.PlaylistManager.action.LOAD",
                null, this, Radio100580_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                "Radio100580_playlist.json");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, saves its name
     * under SHUFFLE_MODE with a synchronous commit, and shows the message when one is given; the
     * menu callers pass null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Same pattern for repeat mode, except that the service is told through setRepeatMode instead
     * of through its playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast instance, replacing its text on each call rather than creating a new toast.
     */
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
    private Toast toast = null;

    /**
     * Records the pending request, then asks for confirmation before opening the system screen for
     * this package's write-settings permission; the answer returns through onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionRequestType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no runtime grant for writing system settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
        }
        return mExternalStorageAvailable;
    }

    /**
     * A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds an OK and Cancel dialog. Both buttons share clickListener, which tells them apart by
     * its which argument, and dismissal by back goes to cancelListener.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved; nothing scrolls
     * before the layout manager exists.
     */
    private void restoreListPosition() {
        int trackIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            trackIndex = prefs.getInt(STATE_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's playback state name and current index. Runs in onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_POSITION, firstVisible);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * A separate file from getPreferences; it holds the shuffle mode and is passed to
     * getSavedRepeatMode.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True when the service's playlist isSamePlaylist as ours, whether that playlist is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())) {
            playing = true;
        }
        return playing;
    }

    /**
     * On return from the write-settings screen, a grant with a pending request moves on to the
     * storage-permission step; without the grant the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    setRingtoneAfterPermission(permissionRequestCode, permissionRequestType);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands the playlist to the service and starts its current
     * index, or 0 without a playlist; pause and stop send the service's own actions. Previous and
     * next go through the service when it holds this playlist, and otherwise only move the local
     * index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on and is toggled off.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step;
            // without a playlist it starts from OFF.
            switch (currentMode) {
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
     * Dispatches context-menu picks by group, using the item id as the track index. Items with id
     * -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the track and shows the progress dialog; onPrepareDialog starts
        // the actual lookup.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrack = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each ringtone-type pick first makes sure system settings can be written, then checks
            // storage permission through setRingtoneAfterPermission.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildNowPlayingText(selected);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, accentColor)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && ! selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // The load intent and the autoplay intent are then not matched to each
                        // other or to earlier ones.
                        int requestCode = IdGenerator.next();
                        // The PLAY intent carries the track index, player type, playlist id, the
                        // manager's action prefix, the title when present and a pending load
                        // intent for the saved playlist; the whole is wrapped as a PendingIntent
                        // that goes along with the download request.
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100580_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio100580_PlaylistManager.createLoadIntent(this,
                                "Radio100580_playlist.json");
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                            // pending intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(selected.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without autoplay, through the bound cache service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD_AS:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && ! selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.downloadDefault(selected.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY_STREAM:
            case MENU_GROUP_PLAY_DOWNLOAD:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE_PLAYBACK:
                // Pause and stop act only when the picked row is the current track of the playlist
                // the service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP_PLAYBACK:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_QUEUE:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // Queueing the current track stops playback first; for any track the cache
                    // progress resets to 0, and the list redraws when playback was stopped or
                    // progress was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Without a bound cache service the delete goes out as a DELETE intent.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteCacheFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls, the list and the saved state, then decides how to get the playlist.
     * When the manager is idle, an expandable playlist is loaded from file and any other is built
     * directly from resources; when the manager is busy, the activity waits for its broadcast.
     * Theme colors are applied last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100580_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID (-1) keeps the id the inflated layout already has.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the station id as not yet set.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultStationId(this);
        }
        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(STATE_TRACK_INFO);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A saved pending track means a lookup was under way, so it counts as a track-info
            // request.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts the last title back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(STATE_PROGRESS_SHOWING);
            needsRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        else {
            trackInfoRequested = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The intent's autoplay track is honored only on a fresh create, so recreation does
            // not play it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Autoplay of track 0 is wanted only on a fresh launch that did not come from the
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (! Radio100580_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100580_track_types,
                    R.array.Radio100580_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // A track-info dialog being shown or restored passes 0 instead of 86,400,000 ms
                // (24 hours) as the maximum age.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            }
            else {
                // A playlist that is not expandable is built straight from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio100580/radio_playlist_32";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio100580_track_files,
                        R.array.Radio100580_track_titles,
                        R.array.Radio100580_track_descriptions,
                        R.array.Radio100580_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is busy no new request is sent; the expandable flag is recomputed
            // only on a fresh create, and the refresh action shows if an expansion is running.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100580_track_types,
                        R.array.Radio100580_track_files);
            }
            if (Radio100580_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is the platform's music stream, so the hardware volume keys adjust media volume on
        // this screen.
        setVolumeControlStream(3);
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColor to take the toolbar theme's primary color.
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs once; their contents are filled in onPrepareDialog each time
     * they show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing by OK or by cancel clears showingTrackInfo, so the dialog is no
                        // longer saved as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait stops a running lookup and removes the dialog, so
                        // the next showDialog builds it afresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share as an always-visible action or removes it, and keeps
     * the refresh item only while needsRefresh is set; a deferred refresh request is replayed once
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info lookup and drops the pending track and the service reference before
     * the base teardown.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items. Share prefers the service's current track: its now-playing text
     * unless that is empty or the no_track string, plus the uri for a remote item; otherwise the
     * local current item through buildNowPlayingText; an empty result falls back to the station
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items report handled only when a playlist exists; otherwise super gets the
            // item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, accentColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle items change the mode but report false, so super.onOptionsItemSelected also
            // runs.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

    /**
     * Saves the list position on every pause and clears configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * For track info, each of the artist, album, year, stream-status and description sections
     * shows its heading, line view and text only when the text is non-empty. For the wait dialog
     * it starts the lookup for pendingTrack: live streams use StreamInfoTask, assets AssetInfoTask
     * and anything else RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                            // The scroll is posted so it runs after the dialog lays out its text,
                            // restoring trackInfoScrollY.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // A stream that failed before is not queried again; the dialog shows with an empty
                // result instead.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        StreamInfoTask.Listener handler = new StreamInfoTask.Listener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(track, result);
                            }

                            @Override
                            public void onError(String html, int errorType) {
                                // Only error types -3 and -1 keep the URL in lastBadHtml.
                                if (errorType == -3 || errorType == -1) {
                                    lastBadHtml = html;
                                }
                                Toast.makeText(Radio100580.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(handler);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackResult.empty());
                    return;
                }
                this.pendingTrack = track;
                TrackInfoListener handler = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        // An unreadable file has no tags, so artist, album and year stay empty.
                        TrackInfo info = tags != null ? tags : new TrackInfo();
                        // When tags arrive, the task and pending track are cleared and the wait
                        // dialog removed before the fields are filled and the track-info dialog
                        // shown.
                        infoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = track.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(handler);
                    infoTask = assetTask;
                    try {
                        String url = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingTrack = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(track, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(handler);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending track the progress dialog is removed in a later pass of the main
            // loop rather than during its preparation.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, coming back to the foreground expands again when the manager's
     * last status is EXPANDED, and reloads with a 24-hour maximum age when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio100580_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; the next onPause clears
     * the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, refresh flags and title. The scroll offset is read from the live
     * dialog only while it is showing, and the pending track goes in as a Parcelable so onCreate
     * can restore it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_SHOWING, refreshPending);
        outState.putBoolean(STATE_NEED_REFRESH, needsRefresh);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService with a START action unless a bind is already under way, registers the
     * three local receivers once each, and refreshes the controls from whatever service is already
     * known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.Radio100580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaiowa.Radio100580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaiowa.Radio100580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaiowa.Radio100580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaiowa.Radio100580.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackState();
    }

    /**
     * Undoes onStart: saves an expandable playlist when the manager is idle, cancels the cache
     * task, unbinds, stops the blinker and progress loop, unregisters the receivers and drops view
     * caches so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio100580_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceStarting also counts, since a bind requested but not yet connected still has to
        // be released.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The blinker and the progress loop restart when the service reconnects.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
            timeText.setVisibility(View.VISIBLE);
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;
        // The refresh action is collapsed and any deferred show request dropped.
        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch color; the text color goes to applyThemeColor, where -1
     * means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout to the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
