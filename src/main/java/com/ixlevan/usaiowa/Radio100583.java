/*
 * Runs a radio playlist screen. It lists the stations in a RecyclerView and drives playback
 * through a bound AudioService, partly by direct calls and partly by action intents. It handles
 * cache downloads through AudioCacheService, and each row's context menu offers track info,
 * sharing and ringtone setting. The playlist is either built from resource arrays at once, or
 * loaded and expanded by Radio100583_PlaylistManager, whose broadcasts hand it back to be adopted
 * and synced with the service. The playlist, audioService, the one-shot autoplay requests, the
 * pending permission pair and the track info fields are shared across callbacks, and the last two
 * survive recreation. onStart binds the service and registers the local receivers, and onStop
 * undoes both.
 */
package com.ixlevan.usaiowa;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Listens for clicks on the play, pause and stop buttons wired in onCreate. It is also passed
 * twice to the PlaylistAdapter that refreshPlaylistView creates, once as item-click listener and
 * once as context-menu listener. A row tap goes to onItemClick and a long press to
 * onCreateItemContextMenu. A chosen entry goes to onContextItemSelected, where the menu item id
 * carries the row's playlist index.
 */
public class Radio100583 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Ids of the two managed dialogs. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog
     * start a metadata fetch. The fetch result then removes that dialog and shows
     * DIALOG_TRACK_INFO, whose views onPrepareDialog fills from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Delay between runs of progressUpdater while the service reports playing. The updater reposts
     * itself with this delay, so the time text advances in one-second steps.
     */
    private static final int TICK_MILLIS = 1000;
    /**
     * Time text shown when there is no track or the service reports position -1.
     */
    private static final String STATUS_TIME_TEXT = "0:00";

    private static boolean featureEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Both are set in onCreate. layoutManager also supplies the first fully visible row, which
     * saveListIndex stores and restoreListIndex scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Index passed to StationNames when the fallback share text is built. It stays -1 until
     * onCreate picks the default station.
     */
    int stationNameIndex;
    /**
     * Refresh action handshake. startRefreshAnimation can run before onCreateOptionsMenu has found
     * refreshMenuItem; in that case it sets startProgressWhenActionReady, and the menu code starts
     * the animation later. needRefreshAction decides whether the refresh item stays in the menu.
     * Both flags survive recreation through the saved state.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    /**
     * True while the result dialog is open; its OK button or a cancel clears it. It is saved with
     * the instance state. When it is set at creation, onCreate loads the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the list shows. onServiceConnected may swap it for the object the service returns.
     * The playlist manager receivers replace it with each loaded or expanded playlist.
     */
    private Playlist playlist;
    private AudioCacheBinder cacheHelper;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved with
     * the instance state. The Stopped and now-playing handlers compare it with the no_track string
     * to decide whether the title is cleared.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection. While audioCacheService is null, the context menu download
     * and delete actions start AudioCacheService with an intent instead. Cancel does nothing,
     * cachedFileExists returns false, and the cache sync work skips everything.
     */
    private boolean isCacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Read from PodcastPreferences in each onStart; the constructor value holds only until the
     * first start.
     */
    private PlayerType playerType;
    private int controlsColor;
    private int controlsSecondaryColor;
    /**
     * isBindingService is set before bindService, so onStart does not bind a second time while a
     * connection is pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean isServiceBound;
    private boolean isBindingService;
    /**
     * Checked both when onCreateItemContextMenu adds the entries and when onContextItemSelected
     * handles them. showShareAction decides whether the toolbar share action is forced visible or
     * removed.
     */
    private boolean allowRingtone;
    private boolean allowNotificationSound;
    private boolean allowAlarmSound;
    private boolean allowShare;
    private boolean showShareAction;
    // Toggled by the blinker while playback is paused
    private boolean timeTextVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. The track
     * info callbacks use it to move dialog changes onto that thread.
     */
    private final Handler handler;
    /**
     * PLAYLIST_FILENAME is the name every load, expand and save request gives the playlist
     * manager. CACHE_FILENAME becomes the cache service's current file. CACHE_PREFIX + "cache.dat"
     * yields "Radio100583_cache.dat", which is passed to loadIfNotNotFound on connect.
     */
    private final String PLAYLIST_FILENAME = "Radio100583" + "_playlist.json";
    private final String CACHE_FILENAME = "audio" + "_cache.dat";
    private final String CACHE_PREFIX = "Radio100583" + "_";
    /**
     * True when Playlist.isExpandable reports the resource arrays need the manager. It makes
     * onStop save the playlist, makes onRestart reload or expand it, and turns on the refresh
     * action.
     */
    private boolean playlistIsExpandable;
    /**
     * One-shot requests consumed by refreshPlaylistView or onServiceConnected, whichever sees both
     * a playlist and a service. autoPlayTrack holds the AutoPlayTrack intent extra, with -1
     * meaning none. autoPlayFirstTrack is set only on a fresh launch that did not come from a
     * notification.
     */
    private boolean autoPlayFirstTrack;
    private int displayRotation;
    private int autoPlayTrack;
    /**
     * Set when the activity hands over a non-configuration instance, and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     * trackInfoScrollY carries the description's scroll offset across recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts the result dialog shows; a null or empty one hides its heading, rule and text.
     * setTrackInfo and the tag listener fill them, and they are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * trackInfoItem is the item whose metadata is being fetched; a non-null value at save time is
     * stored, so a recreated activity knows a fetch was pending. trackInfoTask is the running
     * fetch. It is cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose info lookup failed with code -1 or -3, and the value isNewHtml
     * compares against. It is written from the stream task's error callback and saved with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * Carry a sound request through the storage rationale dialog, the system permission prompt and
     * the write-settings screen. pendingPermissionRequest is 1, 2 or 3 (ringtone, notification,
     * alarm), and pendingTrackIndex is the playlist row. -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    /**
     * Null until serviceConnection connects, and null again after onDestroy. A disconnect does not
     * clear it.
     */
    private AudioService audioService;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * The blinker flips the time text while playback is paused, and progressUpdater refreshes the
     * position while it plays. onStop halts both.
     */
    private Blinker timeBlinker;
    private Runnable progressUpdater;

    /**
     * Fields are set here rather than at declaration. Each connection object is created once per
     * activity, so the instance onStop passes to unbindService is the same one onStart and
     * playTrack bound with.
     */
    public Radio100583() {
        handler = new Handler();
        stationNameIndex = -1;
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        controlsColor = -536870913;
        controlsSecondaryColor = -536870913;
        isServiceBound = false;
        isBindingService = false;
        allowRingtone = false;
        allowNotificationSound = false;
        allowAlarmSound = false;
        allowShare = true;
        showShareAction = true;
        timeTextVisible = false;
        displayRotation = -1;
        autoPlayTrack = -1;
        serviceConnection = new ServiceConnection() {
            // Takes the service from the binder, redraws the controls, and starts the blink if
            // this playlist is paused in the service. It then reconciles playlists. A non-empty
            // service playlist that is the same playlist replaces the activity's and is handed to
            // the adapter. A missing or empty one receives the activity's playlist. A different
            // non-empty one is left alone. Finally any pending autoplay request is served.
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                isServiceBound = true;
                refreshPlayerUi();
                if (!(audioService == null) && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
                if (!(playlist == null) && !(audioService == null)) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (!(adapter == null)) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service had no playlist or an empty one, so it takes this one.
                        // Autoplay is switched off on this branch as on the one above, so only the
                        // explicit requests below start playback.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track from the launching intent wins over first-track autoplay.
                    // Both requests are cleared once either plays, so a later reconnect does not
                    // start playback again. As in refreshPlaylistView, playback starts only when
                    // the service is stopped, or paused on another playlist.
                    final boolean b = playlist.isSamePlaylist(audioService.getPlaylist());
                    final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !b);
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayFirstTrack = false;
                        return;
                    }
                    if (autoPlayFirstTrack) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayFirstTrack = false;
                    }
                }
            }

            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                isServiceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            // On connection the cache service is told which file is current, and is asked to load
            // the index file named from CACHE_PREFIX.
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                isCacheServiceBound = true;
                audioCacheService.setCurrentFile(CACHE_FILENAME);
                audioCacheService.loadIfNotNotFound(CACHE_PREFIX + "cache.dat");
            }

            // Clears the bound flag and cacheHelper; audioCacheService itself keeps its reference.
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                isCacheServiceBound = false;
                cacheHelper = null;
            }
        };
        // Each run applies the current flag and then inverts it. With timeTextVisible false the
        // text is hidden and the next run shows it, so successive runs alternate. Nothing happens
        // while the time view has not yet been looked up.
        timeBlinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (!(timeText == null)) {
                    if (timeTextVisible) {
                        timeText.setVisibility(View.VISIBLE);
                    } else {
                        timeText.setVisibility(View.INVISIBLE);
                    }
                    timeTextVisible = !timeTextVisible;
                }
            }
        });
        // Shows the service position once, then reposts itself after TICK_MILLIS only while the
        // service reports playing, so the loop ends by itself on pause or stop. A position of -1
        // shows "0:00" instead of a formatted time. The repost goes to the seek bar when one is
        // known, otherwise to the time text.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (!(audioService == null)) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setTimeText(STATUS_TIME_TEXT);
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, TICK_MILLIS);
                        }
                        return;
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText(STATUS_TIME_TEXT);
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, TICK_MILLIS);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". A remote item then gets a space and its uri appended. An empty
     * title falls back to the uri alone, and a null item to an empty string. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String t = audioItem.title;
            if (t == null || t.length() <= 0) {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            } else {
                String t2 = t;
                final String f = audioItem.artist;
                final String g = audioItem.album;
                final String h = audioItem.year;
                final boolean b = f != null && f.length() > 0;
                final boolean b2 = g != null && g.length() > 0;
                final boolean b3 = h != null && h.length() > 0;
                // Parts are joined with ", " in the order artist, album, year, skipping empty
                // ones. Artist "A" and album "B" give " (A, B)", and album "B" alone gives " (B)".
                // With none of the three set, no parentheses are added.
                if (b || b2 || b3) {
                    t2 += " (";
                    if (b) {
                        t2 += f;
                        if (b2) {
                            t2 = t2 + ", " + g;
                        }
                        if (b3) {
                            t2 = t2 + ", " + h;
                        }
                    } else if (b2) {
                        t2 += g;
                        if (b3) {
                            t2 = t2 + ", " + h;
                        }
                    } else if (b3) {
                        t2 += h;
                    }
                    t2 += ")";
                }
                if (audioItem.isRemote()) {
                    if (t2.length() > 0) {
                        t2 += " ";
                    }
                    t2 += audioItem.uri;
                }
                s = t2;
            }
        }
        // The share handlers treat the empty return as the cue to fall back to the station name.
        return s.length() > 0 ? this.getString(R.string.listening_to, s) : "";
    }

    /**
     * Runs the ringtone, notification and alarm actions once write-settings access is settled. j
     * (1, 2 or 3) doubles as the permission request code, and k is the playlist row. Without
     * storage permission it records both, then either explains first or asks directly, and
     * onRequestPermissionsResult resumes the work. With permission it acts at once and clears the
     * pending pair.
     */
    private void setRingtoneOrSound(final int j, final int k) {
        this.pendingPermissionRequest = j;
        this.pendingTrackIndex = k;
        // A result other than 0 (PackageManager.PERMISSION_GRANTED) means storage access is still
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. One
                            // listener serves both buttons of showPermissionDialog, and declining
                            // drops the pending request.
                            case -1: {
                                ActivityCompat.requestPermissions(Radio100583.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio100583.this.pendingPermissionRequest);
                                break;
                            }
                            case -2: {
                                Radio100583.this.pendingPermissionRequest = -1;
                                Radio100583.this.pendingTrackIndex = -1;
                                return;
                            }
                            default: {
                                Radio100583.this.pendingPermissionRequest = -1;
                                Radio100583.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio100583.this.pendingPermissionRequest = -1;
                        Radio100583.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code j lets onRequestPermissionsResult map the answer back to the
                // same sound kind.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, j);
            }
        } else {
            // Menu kinds map to the sound types getSoundTypeName accepts: 1 to 1, 2 to 2 and 3 to
            // 4. An alarm request (3) therefore calls setItemAsSound(k, 4). Other values set
            // nothing but still clear the pending pair.
            switch (j) {
                case 1: {
                    setItemAsSound(k, 1);
                    break;
                }
                case 2: {
                    setItemAsSound(k, 2);
                    break;
                }
                case 3: {
                    setItemAsSound(k, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio100583_PlaylistManager to load the saved playlist file, passing maxAge along. The
     * answer comes back as a broadcast. PLAYLIST_LOADED is handled by adopting the playlist, and
     * PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.ixlevan.usaiowa.Radio100583.PlaylistManager.action.LOAD",
                null, this, Radio100583_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Result path for stream metadata. The fetch state is cleared first, so an instance saved
     * after this point no longer records a pending fetch. The swap from progress dialog to result
     * dialog is then posted through handler.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (!(handler == null)) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog texts from the item and an optional stream result. A null result, or the
     * object TrackResult.empty() returns, gives just the item title and no stream section.
     * Otherwise the song title follows two line separators: title "Station" and song "Tune" give
     * "Station", a blank line, then "Tune". Artist, album and year are reset to empty so values
     * from an earlier dialog do not linger; the tag listener fills them after calling this.
     */
    private void setTrackInfo(final AudioItem audioItem, final TrackResult result) {
        String shoutcast;
        if (result != null && result != TrackResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A non-zero status selects the online string. The listener counts, peak, maximum and
            // bitrate follow, one per line.
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * One listener handles both buttons and tells them apart by its which argument. The cancel
     * listener covers dismissal by back press or a touch outside.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown and play hidden only when b is true and this playlist is the one the service
     * holds; in every other case play is shown. The buttons are looked up lazily, so this works
     * even before onCreate has cached them.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean b2 = b && this.isPlayingPlaylist();
        if (this.playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (!(this.playButton == null)) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (!(this.pauseButton == null)) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or without a file name. Otherwise it checks whether the
     * path the cache service maps the name to exists.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * A null lastBadHtml makes every non-null URI new. A null URI is never new, so a live stream
     * without a URI goes straight to the dialog with the empty result.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Used when WRITE_SETTINGS access is missing. OK opens the system screen for this package with
     * request code 50, which onActivityResult matches. Cancel or dismissal clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(final int j, final int k) {
        this.pendingPermissionRequest = j;
        this.pendingTrackIndex = k;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case -1: {
                                final Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                                Radio100583.this.startActivityForResult(intent, 50);
                                break;
                            }
                            case -2: {
                                Radio100583.this.pendingPermissionRequest = -1;
                                Radio100583.this.pendingTrackIndex = -1;
                                return;
                            }
                            default: {
                                Radio100583.this.pendingPermissionRequest = -1;
                                Radio100583.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio100583.this.pendingPermissionRequest = -1;
                        Radio100583.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Makes the given playlist the service's one, keeping the position of the track being played
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // If the service's playlist matches this.playlist, newPlaylist keeps its own index. If it
        // neither matches nor is the same playlist as newPlaylist, the method returns without
        // touching the service. Otherwise the index is moved over. The service's index is kept
        // when its item there is still the playing one; else the playing item is looked up in
        // newPlaylist, by equality and then by URI. Example: the service's index 3 holds a
        // different item and the playing item sits at 5, so newPlaylist gets index 5.
        if (audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed lookup is rejected here, leaving newPlaylist's
                    // own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The copied state is what saveListIndex later stores as playerState.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused and its text replaced, so rapid messages replace each other instead of
     * queueing. Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (!(this.toast == null)) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * color -1 asks for the toolbar theme's primary color; if the theme attribute does not
     * resolve, controlsColor keeps its previous value. Any other color is taken as is. The
     * secondary color is the theme's accent, with controlsColor as the fallback. The play, pause
     * and stop icons are tinted and the title and time texts recolored, skipping views the layout
     * lacks.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
                this.controlsColor = color;
            }
        } else {
            this.controlsColor = color;
        }
        controlsSecondaryColor = this.controlsColor;
        final int id2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (id2 != 0) {
            controlsSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id2), this.controlsColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (!(imageView == null)) {
            imageView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (!(imageView2 == null)) {
            imageView2.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (!(textView == null)) {
            textView.setTextColor(controlsColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (!(textView2 == null)) {
            textView2.setTextColor(controlsColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
        if (!(imageView3 == null)) {
            imageView3.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * n is the playlist row and n2 the sound type (1, 2 or 4). Checks run in order: external
     * storage mounted, playlist present, valid row, not a live stream, and telephony when a
     * ringtone is asked for. Each failure shows a long toast. When all pass, the item, the
     * playlist folder and the type go to SetRingtoneService.
     */
    private void setItemAsSound(final int n, final int n2) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(n)) {
                    audioItem = playlist.getItem(n);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(n2)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Example: a device with no phone radio asking for type 1 gets
                    // unable_to_set_ringtone_on_wifi, while types 2 and 4 go ahead.
                    if (!this.hasTelephony() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", n2);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                this.getSoundTypeName(n2)), Toast.LENGTH_LONG).show();
    }

    /**
     * Caches the time view on first use and does nothing if the layout has none.
     */
    private void setTimeText(String val) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (!(timeText == null)) {
            timeText.setText(val);
        }
    }

    /**
     * Sets the playlist index even when nothing can be played. Playback needs both an adapter item
     * at n and a known service; the service then gets the playlist and a play intent with
     * TRACK_INDEX n. trackTitleText is cleared because refreshPlayerUi writes the title only while
     * that view is uncached. When not yet bound, a bind with flag 1 (BIND_AUTO_CREATE) is made and
     * the connection callback redraws. Otherwise the controls are redrawn now.
     */
    private void playTrack(final int n) {
        if (playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (!(playlistAdapter == null)) {
            audioItem = (AudioItem) playlistAdapter.getItem(n);
        }
        if (!(audioItem == null) && !(audioService == null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", n);
            this.startService(intent);
            trackTitleText = null;
            if (!isServiceBound) {
                isBindingService = true;
                this.bindService(intent, serviceConnection, 1);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the Stopped
     * handling still see the latest text.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (!(trackTitleText == null)) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Accepts only 1, 2 and 4, and throws IllegalArgumentException for any other value such as 3.
     * That is why setRingtoneOrSound maps menu kind 3 to type 4.
     */
    private String getSoundTypeName(final int i) {
        int n = 0;
        switch (i) {
            case 1: {
                n = R.string.ringtone;
                break;
            }
            case 2: {
                n = R.string.notification_sound;
                break;
            }
            case 4: {
                n = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(i));
            }
        }
        return this.getString(n);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays. A descriptor with id, automatic source,
     * current shuffle mode, repeat OFF and owner class goes to the manager through its static
     * setter. The intent carries the ids of the file, title, description and type arrays and asks
     * for a save after expanding. A PLAYLIST_EXPANDED reply, or an ERROR reply with status
     * ERROR_EXPANDING, stops the refresh animation started here; onStop stops it too.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlevan.usaiowa.Radio100583.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio100583_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Radio100583/radio_playlist_35";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio100583_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100583_track_files);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100583_track_titles);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100583_track_descriptions);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100583_track_types);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context listener;
     * later calls only swap its playlist. The saved scroll row is restored either way. A pending
     * autoplay is served only when the service is already known; otherwise it waits for
     * onServiceConnected. Example: onCreate builds a resource playlist before onStart binds, so
     * audioService is null here and the first-track request survives until the connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio100583));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (!(playlistAdapter == null)) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        this.restoreListIndex();
        if (!(playlist == null) && !(audioService == null)) {
            boolean b;
            if (autoPlayTrack >= 0) {
                b = playlist.isSamePlaylist(audioService.getPlaylist());
                // The explicit request is cleared even when the service state prevents playing,
                // and autoPlayFirstTrack is cleared with it after the branch.
                if (audioService.isStopped() || (audioService.isPaused() && !b)) {
                    this.playTrack(autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                b = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !b)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * Preferences file shared under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE.
     * The list scroll and playback snapshot go to the activity's own getPreferences store instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Priority: the activity playlist's mode, then the service's, then the saved PLAYLIST_MODE,
     * then SEQUENTIAL. setShuffleMode stores a constant name that Enum.valueOf turns back into the
     * mode; any other stored string would throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode d = null;
        if (d == null) {
            if (playlist != null) {
                d = playlist.shuffleMode;
            } else if (audioService != null) {
                d = audioService.getShuffleMode();
            } else {
                final SharedPreferences prefs = getPrefs();
                final String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                d = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return d;
    }

    /**
     * The controls stub is inflated before the buttons are looked up. Saved state and the launch
     * intent are read before the playlist decision, so the max age and the autoplay flag reflect
     * them. If the manager is idle, an expandable playlist is loaded asynchronously, and any other
     * is built from the resource arrays and shown at once. If the manager is busy, its broadcast
     * will deliver the playlist. Volume keys, ads, rotation and control colors are set last.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100583_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (!(viewStub == null)) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id its root already has.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (!(this.playButton == null)) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (!(this.pauseButton == null)) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (!(this.stopButton == null)) {
            this.stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationNameIndex == -1) {
            stationNameIndex = StationNames.getDefaultStationId(this);
        }
        boolean b = false;
        if (!(savedInstanceState == null)) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // b records that a metadata fetch was pending at save time. Together with
            // showingTrackInfo it forces max age 0 below.
            b = !(this.trackInfoItem == null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (!(this.statusText == null)) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean booleanExtra = false;
        if (!(intent == null)) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            booleanExtra = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from a notification, or a recreation after rotation, gives false, so
        // neither case starts playback by itself.
        this.autoPlayFirstTrack = (savedInstanceState == null && !booleanExtra);
        if (!Radio100583_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio100583_track_types, R.array.Radio100583_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // 0 while a track info dialog or fetch is being restored, otherwise 86400000 ms,
                // which is 24 hours.
                if (!this.showingTrackInfo && !b) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Radio100583/radio_playlist_35";
                final Playlist.PlaylistExpander tracksBuilder = playlistBuilder.withResources(this, R.array.Radio100583_track_files,
                        R.array.Radio100583_track_titles, R.array.Radio100583_track_descriptions,
                        R.array.Radio100583_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // A fresh start computes the flags the saved state would otherwise supply, and the
            // busy manager's broadcast brings the playlist.
            if (savedInstanceState == null) {
                this.needRefreshAction = (this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio100583_track_types, R.array.Radio100583_track_files));
            }
            // Keeps the refresh animation running across recreation while an expansion is under
            // way.
            if (Radio100583_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (!(defaultDisplay == null)) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady passes a
        // real one.
        this.applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio100583_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return Radio100583.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Codes 1 to 3 are the ones setRingtoneOrSound requests. An empty result array, as when the
     * request is interrupted, or a first result other than 0 (PERMISSION_GRANTED) sets nothing.
     * Other codes go to the superclass. The pending pair is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    setItemAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    setItemAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    setItemAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so access counts as given.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Code 50 is the write-settings screen. If access is now granted and a request is pending,
     * setRingtoneOrSound resumes it, and may still ask for storage permission. Without access the
     * request is dropped. The result always goes on to the superclass.
     */
    @Override
    public void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    this.setRingtoneOrSound(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop only send intents to a known service; play first hands it this playlist
     * and the current index, or 0 without a playlist. Previous and next go to the service when it
     * plays this playlist; otherwise they move the local index and redraw. Shuffle toggles. Repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back, and treats a missing playlist as OFF, so the
     * first tap gives ONE_TRACK.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (!(this.audioService == null)) {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", (playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (!(this.audioService == null)) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (!(this.audioService == null)) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The menu item id is the playlist row set in onCreateItemContextMenu, and the group picks the
     * action. An id of -1 and unknown groups go to the superclass. Every handled group returns
     * true, even when its guards leave it doing nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a sound. Each is gated by its allow flag, and write-settings
            // access is secured first; setRingtoneOrSound then deals with storage permission.
            case 1: {
                if (this.allowRingtone) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneOrSound(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.allowNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneOrSound(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.allowAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneOrSound(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Shares the text getNowPlayingText builds for the row, or listening to the station
            // name when that text is empty. A missing playlist or row shows a long toast instead.
            case 4: {
                if (this.allowShare) {
                    int toastMessageId = 0;
                    Intent intent = null;
                    if (!(this.playlist == null)) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (!(audioItem == null)) {
                            String s = this.getNowPlayingText(audioItem);
                            if (s.length() == 0) {
                                s = this.getString(R.string.listening_to, StationNames.getName(this, stationNameIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
                        } else {
                            toastMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        toastMessageId = R.string.error_no_playlist;
                    }
                    if (intent == null) {
                        Toast.makeText(this, toastMessageId, Toast.LENGTH_LONG).show();
                    } else {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // fetch when that dialog is prepared.
            case 6: {
                final Playlist currentPlaylist = this.playlist;
                if (!(currentPlaylist == null)) {
                    final AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (!(audioItem == null)) {
                        this.trackInfoItem = audioItem;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Download, then play. A PendingIntent to AudioService's play action carries the row,
            // player type, playlist id, the manager's action prefix, the title when non-empty, and
            // a pending load intent for the saved playlist. The bound cache service gets it with
            // the download request. When that service is not bound, a DOWNLOAD intent carries it
            // with AUTOPLAY true. Live streams and items that are not downloadable are ignored.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem2 = this.playlist.getItem(itemId);
                    if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents apart. Extras do not count
                        // when the system matches PendingIntents, so two downloads with the same
                        // code would share one intent and its track index.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem2.title;
                        final Intent playIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX", Radio100583_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio100583_PlaylistManager.createLoadIntent(this, this.PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (!(service == null)) {
                            if (!(this.audioCacheService == null)) {
                                this.audioCacheService.downloadFile(audioItem2.uri, false, true, service);
                            } else {
                                final Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem2.uri);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: the bound cache service's downloadDefault, or else a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem3 = this.playlist.getItem(itemId);
                    if (audioItem3 != null && audioItem3.isDownloadable() && !audioItem3.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem3.uri);
                            intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            audioCacheService.downloadDefault(audioItem3.uri);
                        }
                    }
                }
                break;
            }
            // Cancel needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem4 = this.playlist.getItem(itemId);
                    if (!(audioItem4 == null)) {
                        audioCacheService.cancelDownload(audioItem4.uri);
                    }
                }
                break;
            }
            // Both groups simply play the row.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current index of the playlist the
            // service holds, so an entry for another row does nothing.
            case 16: {
                if (!(audioService == null)) {
                    if (!(this.playlist == null)) {
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            }
            case 17: {
                if (!(audioService == null)) {
                    if (!(this.playlist == null)) {
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            }
            // For the service's current row, playback is stopped and cache progress is reset to 0
            // if the cache service is bound. For any other row only the progress is reset, which
            // needs the bound cache service. The list is redrawn only if something changed, and
            // nothing happens without a service.
            case 18: {
                boolean b2 = false;
                if (!(audioService == null)) {
                    if (!(this.playlist == null)) {
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
                            }
                            b2 = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
                            b2 = true;
                        }
                        if (b2) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when it is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem5 = this.playlist.getItem(itemId);
                    if (!(audioItem5 == null)) {
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem5.uri);
                            this.startService(intent);
                        } else {
                            audioCacheService.deleteCacheFile(audioItem5.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * The share action is forced always visible with its icon when showShareAction is set, and
     * removed otherwise. The refresh item is kept and remembered only when needRefreshAction is
     * set, and a start requested before the menu existed runs now. If the item is removed,
     * refreshMenuItem stays null and startRefreshAnimation only records the request.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater supportMenuInflater = this.getMenuInflater();
        supportMenuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (!(item == null)) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (!(item == null)) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(supportMenuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = false;
        switch (menuItem.getItemId()) {
            // The scroll row is saved before expanding, so restoreListIndex in refreshPlaylistView
            // returns to it when the expanded list arrives.
            case R.id.refresh: {
                this.saveListIndex();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            // When the service has a track, the text comes from it: its now-playing text, plus the
            // URI of a remote item. Otherwise getNowPlayingText describes the playlist's current
            // item. Example: service text "Tune" on a local file gives listening_to with "Tune".
            // With nothing available the station name is used.
            case R.id.share: {
                String nowPlayingText = "";
                if (!(this.audioService == null) && this.audioService.hasTrack()) {
                    final String text = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, text);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String s = nowPlayingText;
                if (nowPlayingText.length() == 0) {
                    s = this.getString(R.string.listening_to, StationNames.getName(this, stationNameIndex));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                startActivity(intent);
                b = true;
                break;
            }
            case R.id.stop: {
                if (!(this.audioService == null)) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (!(this.playlist == null)) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (!(this.playlist == null)) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (!(this.playlist == null)) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;
            }
        }
        // The superclass sees only the items not handled here.
        return b || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Row n becomes the id of every entry, so onContextItemSelected knows the row, and the group
     * id names the action. Rows outside the playlist get no entries. Track info is offered only
     * for an existing item, and the ringtone entry only on a device with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist == null || !this.playlist.isValidIndex(n)) {
            return;
        }
        final AudioItem audioItem = this.playlist.getItem(n);
        if (!(audioItem == null)) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.allowRingtone && this.hasTelephony()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.allowNotificationSound) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.allowAlarmSound) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.allowShare) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * For the result dialog, each section is shown only when its text is non-empty, and the title
     * falls back to track_has_no_title. For the progress dialog the fetch starts here, so every
     * showing starts a new one. Live streams use StreamInfoTask unless isNewHtml rejects their
     * URI. Assets use AssetInfoTask on the opened file, and any other item uses RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && !(this.trackInfoView == null)) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (!(textView == null)) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (!(viewById == null)) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (!(viewById2 == null)) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (!(textView2 == null)) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!(viewById == null)) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (!(viewById2 == null)) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (!(textView2 == null)) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (!(viewById3 == null)) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (!(viewById4 == null)) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (!(textView3 == null)) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!(viewById3 == null)) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (!(viewById4 == null)) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (!(textView3 == null)) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (!(viewById5 == null)) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (!(viewById6 == null)) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (!(textView4 == null)) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!(viewById5 == null)) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (!(viewById6 == null)) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (!(textView4 == null)) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (!(viewById7 == null)) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (!(viewById8 == null)) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (!(textView5 == null)) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!(viewById7 == null)) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (!(viewById8 == null)) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (!(textView5 == null)) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (!(viewById9 == null)) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (!(viewById10 == null)) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (!(textView6 == null)) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (!(scrollView == null)) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (!(viewById9 == null)) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (!(viewById10 == null)) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (!(textView6 == null)) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null item only removes the progress dialog, posted through handler.
            final AudioItem audioItem = this.trackInfoItem;
            if (!(audioItem == null)) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        final StreamInfoTask.Listener streamInfoTaskListener = new StreamInfoTask.Listener() {
                            @Override
                            public final void onResult(final TrackResult trackResult) {
                                showTrackInfo(audioItem, trackResult);
                            }

                            @Override
                            public final void onError(final String html, final int code) {
                                // An unreachable or unreadable 7.html is not fetched again. The
                                // empty result that follows shows the dialog without stream info.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                                showToast(getString(R.string.unable_to_get_track_info));
                            }
                        };
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoTaskListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A URI isNewHtml rejects is not fetched; the dialog opens with the item's own
                    // texts and no stream section.
                    this.showTrackInfo(audioItem, TrackResult.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                final TrackInfoListener trackInfoTaskListener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo tags) {
                        // An unreadable file has no tags.
                        final TrackInfo info = tags != null ? tags : new TrackInfo();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        setTrackInfo(audioItem, null);
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Assets are opened from the app's assets through the folder-prefixed path. Every
                // other non-stream item is read by RemoteInfoTask from its URI.
                if (audioItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = audioItem.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (!(this.handler == null)) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoTaskListener);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (!(this.handler == null)) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * The result dialog's view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Its OK button and a cancel both clear showingTrackInfo, so a later save
     * does not reopen it. Cancelling the progress dialog stops a running task with interruption
     * and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        Dialog dialog = null;
        switch (n) {
            case DIALOG_TRACK_INFO: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(n);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the reads in onCreate. The scroll offset is read from the live dialog
     * only while it is shown; otherwise no value is written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!(this.trackInfoItem == null)) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && !(this.trackInfoView == null)) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (!(viewById == null)) {
                this.trackInfoScrollY = viewById.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * n is a background color for the controls bar and is ignored when -1. a goes to
     * applyThemeColors, where -1 means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(final int n, final int a) {
        if (n != -1) {
            toolbarColor = n;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (!(linearLayout == null)) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        this.applyThemeColors(a);
    }

    /**
     * A running fetch is cancelled with interruption, and the fetch state cleared, before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll row and playback snapshot are written on every pause, so they are current even if
     * the process ends afterwards.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListIndex();
        retainingInstance = false;
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status on record triggers a new
     * expansion, and SAVED a load with the 24-hour max age. Any other status leaves the current
     * list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.onRestart();
            final PlaylistStatus playlistStatus = Radio100583_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds to AudioService with BIND_AUTO_CREATE (flag 1) unless it is already bound or binding.
     * Each of the three local receivers is registered only if not already registered, and onStop
     * undoes all of this. The final refresh draws the controls from audioService when an earlier
     * connection left it set; otherwise onServiceConnected does so.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.isServiceBound && !this.isBindingService) {
            this.isBindingService = true;
            final Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            this.bindService(intent, serviceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (!(this.audioServiceReceiver == null)) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (!(this.setRingtoneReceiver == null)) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.ixlevan.usaiowa.Radio100583.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.ixlevan.usaiowa.Radio100583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.ixlevan.usaiowa.Radio100583.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.ixlevan.usaiowa.Radio100583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.ixlevan.usaiowa.Radio100583.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (!(this.playlistManagerReceiver == null)) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.refreshPlayerUi();
    }

    /**
     * Teardown mirrors onStart. An expandable playlist is saved only while the manager is neither
     * saving nor expanding. The cached title and seek bar views are dropped so they are looked up
     * again, and the null trackTitleText makes the next refreshPlayerUi rewrite the title.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Radio100583_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.isServiceBound || this.isBindingService) {
            this.unbindService(serviceConnection);
            this.isServiceBound = false;
            this.isBindingService = false;
        }
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blinker and the position updater restart when the service reconnects after onStart.
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
            timeText.setVisibility(View.VISIBLE);
        }
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Acts only when this playlist is the service's. The title is written only while
     * trackTitleText is uncached, so a refresh does not overwrite text set by broadcasts. The time
     * text shows the formatted position or "0:00", and the updater loop restarts while playing.
     */
    private void refreshPlayerUi() {
        if (!(audioService == null) && this.isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int n = this.audioService.getPosition();
                String val = STATUS_TIME_TEXT;
                if (n != -1) {
                    val = TimeFormatter.format(n);
                }
                this.setTimeText(val);
                if (audioService.isPlaying() && !(timeText == null)) {
                    // Removing first keeps a single pending updater; otherwise each refresh would
                    // start another once-per-second chain.
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, TICK_MILLIS);
                }
            } else {
                this.setTimeText(STATUS_TIME_TEXT);
            }
            this.updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh item's action view when the menu already exists; otherwise it records
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean m;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            m = false;
        } else {
            m = true;
        }
        this.startProgressWhenActionReady = m;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenActionReady = false;
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Does nothing until the time view exists. Otherwise it leaves the text visible, so stopping
     * the blink mid-cycle never leaves it hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeText != null) {
            timeBlinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on Stopped: looks up the seek bar lazily, rewinds it to 0 and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText(STATUS_TIME_TEXT);
    }

    /**
     * The playlist goes to the manager through its static setter, and the SAVE intent names the
     * file. The receiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlevan.usaiowa.Radio100583.PlaylistManager.action.SAVE",
                null, this, Radio100583_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", this.PLAYLIST_FILENAME);
        Radio100583_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is (for example in an empty list). With a
     * playlist it also stores its playback state name and current index. commit writes
     * synchronously.
     */
    private void saveListIndex() {
        if (!(this.layoutManager == null)) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (!(preferences == null)) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (!(edit == null)) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (!(this.playlist == null)) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Only listIndex is read back, with 0 when it was never saved.
     */
    private void restoreListIndex() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (!(preferences == null)) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (!(this.layoutManager == null)) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
    }

    /**
     * Gate for the player UI updates and the audio broadcast receiver. It is true only with a
     * known service whose playlist is the same playlist as this one.
     */
    private boolean isPlayingPlaylist() {
        return !(this.audioService == null) && !(this.playlist == null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony. Phone type 0 (PHONE_TYPE_NONE), as on a
     * device without a phone radio, does not.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Applies the mode to the service and the playlist, saves it as REPEAT_MODE, and shows s only
     * when it is non-empty. The options menu passes null and stays silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (!(this.audioService == null)) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (!(this.playlist == null)) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (!(prefs == null)) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (!(edit == null)) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (!(s == null) && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, which may be the same object.
     * It then saves PLAYLIST_MODE, the fallback getPlaylistMode reads when neither a playlist nor
     * a service exists.
     */
    private void setShuffleMode(final Playlist.ShuffleMode d, final String s) {
        if (!(this.playlist == null)) {
            this.playlist.shuffleMode = d;
        }
        Playlist servicePlaylist = null;
        if (!(this.audioService == null)) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (!(servicePlaylist == null)) {
            servicePlaylist.shuffleMode = d;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (!(prefs == null)) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (!(edit == null)) {
                edit.putString("PLAYLIST_MODE", d.name());
                edit.commit();
            }
        }
        if (!(s == null) && s.length() > 0) {
            this.showToast(s);
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because the background work reads through it without a null
         * check and does so off the main thread.
         */
        Radio100583 activity;

        /**
         * Returns whether any cache entry changed. For each row with a cache entry, a cached flag
         * whose file is gone, or set while caching is disabled, is cleared. A DOWNLOADED entry
         * without the flag gets it back if its file exists, and otherwise drops to NONE. With the
         * service known, queued entries start downloading when auto-download is on, stale PLAYING
         * or STREAMING marks become STOPPED, and the current row takes the service's state.
         * Cancellation is checked before each row.
         */
        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.activity.playlist;
            boolean b = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean playingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasCacheEntry(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // Example: a cached entry with caching turned off loses its
                                    // flag even though the file still exists.
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setCacheFlag(uri, false);
                                        b = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    // A playing or streaming mark on any row that is not the
                                    // current item of the service's playlist is out of date, so it
                                    // becomes STOPPED.
                                    this.activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, and PAUSED when paused. Any other service state leaves the
                            // entry alone.
                            if (playingPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setCacheStatus(uri, newState);
                                b = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and file reconciliation runs.
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasCacheEntry(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCacheFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                b = true;
                            }
                        }
                    }
                }
            }
            return b;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the work changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless this playlist is the service's, so playback of another
     * playlist never touches these controls. STATE_CHANGED maps the state to button, blink and
     * progress updates and then redraws the rows. POSITION_CHANGED moves the seek bar and time.
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio100583.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (!(Radio100583.this.audioService == null)) {
                            Radio100583.this.setTrackTitle(Radio100583.this.audioService.getNowPlayingText());
                        }
                        Radio100583.this.updatePlayPauseButtons(true);
                        Radio100583.this.stopTimeBlink();
                        if (!(Radio100583.this.seekBar == null)) {
                            Radio100583.this.seekBar.setProgress(0);
                        }
                        Radio100583.this.setTimeText(STATUS_TIME_TEXT);
                        break;
                    }
                    case Stopped: {
                        Radio100583.this.resetProgress();
                        Radio100583.this.updatePlayPauseButtons(false);
                        Radio100583.this.stopTimeBlink();
                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if (!(Radio100583.this.statusText == null) && !Radio100583.this.statusText.equals(Radio100583.this.getString(R.string.no_track))) {
                            Radio100583.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio100583.this.refreshPlayerUi();
                        Radio100583.this.updatePlayPauseButtons(true);
                        Radio100583.this.stopTimeBlink();
                        break;
                    }
                    // Paused shows play and starts the blink. Playing stops the blink, and
                    // refreshPlayerUi restarts the updater.
                    case Paused: {
                        Radio100583.this.updatePlayPauseButtons(false);
                        Radio100583.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio100583.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                if (!(Radio100583.this.seekBar == null)) {
                    // A missing position extra reads as 0.
                    final int intExtra = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    Radio100583.this.seekBar.setProgress(intExtra);
                    Radio100583.this.setTimeText(TimeFormatter.format(intExtra));
                } else {
                    final int intExtra2 = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    Radio100583.this.setTimeText(TimeFormatter.format(intExtra2));
                }
            } else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                // An empty text always becomes the no_track placeholder. Example: with the service
                // stopped and the title showing "Tune", a new text "Tune" becomes "", so a stopped
                // player shows no title.
                if (stringExtra2 == null || stringExtra2.length() == 0) {
                    stringExtra2 = Radio100583.this.getString(R.string.no_track);
                } else if (!(Radio100583.this.audioService == null) && Radio100583.this.audioService.getState() == AudioService.PlaybackState.Stopped && !(Radio100583.this.statusText == null)) {
                    if (!Radio100583.this.statusText.equals(Radio100583.this.getString(R.string.no_track))) {
                        stringExtra2 = "";
                    }
                }
                Radio100583.this.setTrackTitle(stringExtra2);
            } else if (!"com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Radio100583.this.setTrackTitle(stringExtra3);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the delivered playlist
     * with the saved repeat mode and the current shuffle mode, move the service's position over,
     * redraw the list, and may autoplay. LOADED also saves the playlist back, refreshes the
     * controls and resumes the blink when paused. NOT_LOADED falls back to expanding from
     * resources. EXPANDED, or an ERROR carrying ERROR_EXPANDING, stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.usaiowa.Radio100583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when a service exists and has
                // either no playlist or the same playlist as the old one. Example: a service
                // playing another playlist gives false, so loading here does not take it over.
                final boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode savedRepeat = getSavedRepeatMode(getPrefs());
                // getPlaylistMode runs while the old playlist is still set, so a shuffle choice
                // made on it carries over to the loaded one.
                final Playlist.ShuffleMode playlistMode = Radio100583.this.getPlaylistMode();
                final Playlist loadedPlaylist = Radio100583_PlaylistManager.getCurrentPlaylist();
                if (!(loadedPlaylist == null)) {
                    playlist = loadedPlaylist;
                    // A loaded playlist gets the saved repeat mode, OFF if none, while shuffle comes
                    // from getPlaylistMode.
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = playlistMode;
                    Radio100583.this.syncServicePlaylist(playlist);
                    Radio100583.this.refreshPlaylistView();
                    Radio100583.this.savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    Radio100583.this.refreshPlayerUi();
                    if (!(audioService == null) && Radio100583.this.isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio100583.this.startTimeBlink();
                    }
                }
            } else if ("com.ixlevan.usaiowa.Radio100583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio100583.this.expandPlaylist();
            } else if ("com.ixlevan.usaiowa.Radio100583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode savedRepeat2 = getSavedRepeatMode(getPrefs());
                final Playlist.ShuffleMode playlistMode2 = Radio100583.this.getPlaylistMode();
                final Playlist expandedPlaylist = Radio100583_PlaylistManager.getCurrentPlaylist();
                if (!(expandedPlaylist == null)) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeat2;
                    playlist.shuffleMode = playlistMode2;
                    Radio100583.this.syncServicePlaylist(playlist);
                    Radio100583.this.refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                Radio100583.this.stopRefreshAnimation();
            } else if (!"com.ixlevan.usaiowa.Radio100583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaiowa.Radio100583.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws for a status that is not a PlaylistStatus name, and only
                    // ERROR_EXPANDING has an effect.
                    final PlaylistStatus valueOf = PlaylistStatus.valueOf(stringExtra);
                    switch (valueOf) {
                        case ERROR_EXPANDING: {
                            Radio100583.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
