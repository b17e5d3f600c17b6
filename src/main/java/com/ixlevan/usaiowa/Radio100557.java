/*
 * Shows one radio playlist in a RecyclerView and drives a separately running AudioService to play
 * it, while reflecting the service's state in the play, pause and stop controls, the time text and
 * the track title. The playlist is either built directly from resource arrays or, when those
 * arrays describe an expandable playlist, handed to Radio100557_PlaylistManager to load, expand
 * and save; results come back as local broadcasts to PlaylistManagerReceiver. onStart binds the
 * player service and registers three receivers, and onStop saves, unbinds and unregisters them, so
 * every service call here tolerates a null or stale audioService. Row context menus start
 * track-info fetches, cache downloads, sharing or a permission chain that ends in
 * SetRingtoneService. Track-info and permission state live in fields that are saved in
 * onSaveInstanceState and read back in onCreate.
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
 * Acts as its own click listener for the player buttons and as the adapter's row-click and
 * row-context-menu listener, so the adapter needs this activity passed in for all three roles.
 */
public class Radio100557 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Playlist cache age, in seconds; callers multiply by 1000L, so 86400 becomes 86,400,000
     * milliseconds (one day) passed as a long to loadPlaylist.
     */
    private static final int CACHE_PLAYLIST_SECONDS = 86400;

    /**
     * The same file name goes to the load, expand, save and load-intent requests, so every
     * PlaylistManager operation reads and writes one file.
     */
    private static final String PLAYLIST_FILENAME = "Radio100557_playlist.json";

    /**
     * Dialog ids for the deprecated showDialog API; the progress dialog (3) is shown first and its
     * onPrepareDialog starts the fetch, then it is removed and the info dialog (2) is shown with
     * the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from 1, 2 and 3, which are used as runtime-permission request codes for ringtone,
     * notification and alarm.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // List and corresponding playlist.
    private Playlist playlist;
    /**
     * -1 means no station chosen; onCreate replaces it with the default station id, which only the
     * share text fallback reads.
     */
    int stationId = -1;
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about this activity.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    // Player UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so each message updates the text of one Toast object
     * rather than making a new one.
     */
    private Toast toast = null;

    // Themes
    private int toolbarColor;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    // Receivers.
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Player service, its cache service.
    private AudioCacheBinder cacheTask;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
     */
    private PlaylistCacheTask playlistCacheTask;
    private AudioService audioService;
	/**
	 * serviceBinding is raised before bindService returns a connection; onStop unbinds when either
	 * flag is set, because a bind that has not yet connected still has to be released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
    /**
     * Non-null only after cacheConnection connects; most cache actions below fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState to
     * capture the description scroll offset.
     */
    private View trackInfoView;

    /**
     * The track-info fields hold what the info dialog shows; they are written to the
     * saved-instance bundle and read back in onCreate so the dialog content survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The fetch running behind the progress dialog; cancelling that dialog or destroying the
     * activity cancels it and clears this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml returns false when a live item's uri equals this value, and the progress dialog
     * then shows info with empty metadata instead of fetching again; volatile so a write made in a
     * task callback is visible to the main thread.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays need expanding; it routes loading through PlaylistManager in
     * onCreate and enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * autoPlayPending is true only on a fresh launch not opened from a notification; autoPlayTrack
     * holds an explicit index from the launching intent, -1 when absent; whichever of
     * onServiceConnected or refreshPlaylistView runs with both a playlist and a service consumes
     * them once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    private int displayRotation = -1;

    // Context menu.
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    private static boolean enabled = true;
    /**
     * When true the share item is forced onto the toolbar; when false it is removed from the
     * options menu.
     */
    private boolean showShareAction = true;

    // Used to restore pending ringtone requests.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Null until the options menu is built, and null again when the refresh item is removed from
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; saved across
     * recreation.
     */
    private boolean refreshActionNeeded;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it, and a true value on
     * recreation makes onCreate load with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle; saved and restored, and compared with the no_track string
     * so a stop does not wipe a "no track" message.
     */
    private String statusText;

    //
    // Blink timer.
    //
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time view's visibility, making it blink. stopBlinking forces it visible
     * when blinking stops.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Called on every timer callback.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //
    // Set up a handler for updating the progress.
    //
    private final Handler handler = new Handler();
    /**
     * Reads the service position, shows it on the seek bar and as text, and re-posts itself one
     * second later only while the service reports playing, so the loop ends on its own after a
     * pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the text then falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setTimeText(time);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Re-run after a second.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String time = TimeFormatter.format(position);
                        setTimeText(time);
                    } else {
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Re-run after a second.
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    //--------------------------------------------------------------------------
    //
    // Metadata.
    //

    private boolean isNewHtml(String html) {
        // A null value is never new, and a value equal to lastHtml is not new; for example with
        // lastHtml "x", "x" gives false and "y" gives true.
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Completion path of the live-stream fetch: clears the task and item first so a state save no
     * longer reports a fetch in progress, then on the main thread swaps the progress dialog for
     * the info dialog built from the metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackResult metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Format the shoutcast metadata.
                    String shoutcast;
                    // Compared by reference with TrackResult.empty(); either case shows only the
                    // item's title and no listener details.
                    if (metadata == null || metadata == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // The song title is placed under the station title after two line
                            // separators, e.g. "Station", separator, separator, "Song".
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status picks the online string, zero the offline one;
                        // listener counts, peaks, maximum and bitrate follow on separate lines.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                                                                     : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                    metadata.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Reset to defaults (in case not already set).
                    trackInfoShoutcast = shoutcast;
                    // Stream fetches give no tags, so artist, album and year are blanked so values
                    // from a previous file track's dialog do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Shown only after every field is set, because onPrepareDialog reads these
                    // fields to fill the view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Second step of the ringtone chain: with storage permission already granted it sets the sound
     * at once; otherwise it asks, showing a rationale first when the platform says one is due.
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm here and in
     * onRequestPermissionsResult, and must stay in step.
     */
    private void requestStoragePermissionAndSave(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // A separate "Permission needed" dialog will not be shown if "Never ask again" was checked.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The user has previously denied the request, but has not clicked "Never ask again"
                // so we show another dialog just before asking for permission again.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, so
                                // onRequestPermissionsResult gets back the same code that chose
                                // the sound type.
                                ActivityCompat.requestPermissions(Radio100557.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK abandons the request, so the pending
                                // pair is cleared.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed: we request the permission here.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // Permission is already granted, so the code maps straight to a RingtoneManager
                // type without a round trip through onRequestPermissionsResult.
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request finished synchronously, so nothing stays pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks PlaylistManager to read the saved playlist file; the answer arrives later as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on PlaylistManagerReceiver. onCreate passes 0 while a
     * track-info dialog is pending and one day otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent service = new Intent("com.ixlevan.usaiowa.Radio100557.PlaylistManager.action.LOAD", null, this,
                Radio100557_PlaylistManager.class);
        service.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        service.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    /**
     * The same click listener serves both buttons, so callers switch on the button code;
     * dismissing with back goes to the cancel listener instead, so callers reset their pending
     * state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Example: title "Song", artist "A", album "B", year "1999" give "Song (A, B, 1999)"; with
     * only a year, "Song (1999)". A public URL is appended after a space. With no title the URL
     * alone is used. A null item gives an empty value. A non-empty value is wrapped in the
     * listening_to string; otherwise the result is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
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

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // An empty result stays empty so callers can detect it and fall back to the station name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass optional text without checking
        // it.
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

    /**
     * A color of -1 means "take it from the toolbar theme": onCreate passes -1, and the swatch
     * callback passes its color. If the theme attribute is absent primaryColor keeps its earlier
     * value. The chosen color then tints the play, pause and stop icons and the title and time
     * text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // Accent starts equal to primary and is replaced with the theme's accent when the toolbar
        // theme resolves.
        this.accentColor = this.primaryColor;
        int accentThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentThemeId), primaryColor);
        }

        // Control colors.
        ImageView play = (ImageView) findViewById(R.id.play);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        TextView timeline = (TextView) findViewById(R.id.track_title);
        TextView time = (TextView) findViewById(R.id.time_current);
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (play != null) {
            // SRC_IN keeps the icon's shape from its alpha and replaces its color with the primary
            // color.
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if (timeline != null) {
            timeline.setTextColor(primaryColor);
        }
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean cacheFileExists(String path) {
        // False without a bound cache service or with an empty path; otherwise checks whether the
        // file exists at the location the cache service maps the name to.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    private void stopBlinking() {
        // Called when a track is preparing, stopped or playing, so the time text is never left
        // hidden by the last blink tick.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        // Also runs from receiver callbacks, which can arrive after onStop cleared seekBar, so the
        // bar is looked up again here.
        if (seekBar == null) {
            // The view may not have been inflated yet.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    //--------------------------------------------------------------------------
    //
    // Service binding.
    //

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {

            // The binder hands out the service through serviceRef; later code checks audioService
            // for null, so an empty reference only skips those steps.
            audioService = (AudioService) ((ServiceBinder) baseBinder).serviceRef.get();
            serviceBound = true;

            // Runs before any playlist change so the buttons, title and time reflect what the
            // service is already doing.
            refreshPlaybackState();

            // Make sure the blink timer is running if we're paused and have a playlist.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The aim is one playlist object for both sides: the service's copy is adopted when it
            // is the same playlist, so current index and state stay shared; a service with no
            // playlist is given ours.
            if (playlist != null && audioService != null) {
                // There is a playlist--check to see if we can "re-use" the service's one.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service holds a different, non-empty playlist it is left untouched
                    // and the activity keeps its own until the user plays something.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the default start at track
                // 0. Both flags are cleared, so autoplay happens once. This only runs when a
                // playlist already exists; otherwise refreshPlaylistView handles it later. Like
                // there, it plays only when the service is stopped, or paused on another playlist.
                boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !matchesService);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        // Start playing the requested track.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last value, so later calls may still
            // reach the old instance.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; it sets the service's current file and calls
     * loadIfNotNotFound with this screen's cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) baseBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotNotFound("Radio100557_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache task depends on the service, so it is dropped with it.
            cacheTask = null;
        }
    };

    //------------------------------------------------------------------------------------
    //
    // Broadcast receivers.
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events of a playlist other than ours.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws for a
                // missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and restarts the time at "0:00"; blinking
                    // is stopped so the time stays visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no_track text,
                        // so that message survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackState re-arms the one-second progress loop, which ends
                        // itself when playback stops.
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A blinking time marks the paused state until a later state stops it.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Row appearance depends on playback state, so every state change redraws the
                // list; listView is set in onCreate before any broadcast can arrive.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                // Without a seek bar only the time text follows the seek position.
                int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Handle an updated streaming shoutcast metadata callback.
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // An empty now-playing text is replaced with the no_track string so the title
                    // is never blank from this path.
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Check the current state in case it changed quickly.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR passes this test; TRACK_CHANGED and any other action end here with no
            // effect, and an error without message text leaves the title as it was.
            if (!"com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives PlaylistManager results: a loaded or expanded playlist replaces the current one, a
     * missing file triggers an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaiowa.Radio100557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be against the new list; a service with no playlist counts as
                // playing ours.
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAudioPreferences());

                // The shuffle mode is read before replacement and carried over; repeat is taken
                // from the saved REPEAT_MODE preference.
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                // The manager hands the result over through a static current playlist; null leaves
                // everything unchanged.
                Playlist updatePlaylist = Radio100557_PlaylistManager.getCurrentPlaylist();
                if (updatePlaylist != null) {
                    playlist = updatePlaylist;
                    playlist.repeatMode = repeatMode;
                    // The shuffle mode read from the old playlist is copied, so a reload does not
                    // change what the user chose.
                    playlist.shuffleMode = prevShuffleMode;

                    // Must follow the assignment above: updateAudioService moves the service's
                    // current track onto this new object before the list is redrawn.
                    updateAudioService(playlist);

                    refreshPlaylistView();

                    // Writes the freshly loaded list back through the manager, which also makes it
                    // the manager's current playlist.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackState();

                    // Make sure the blink timer is running if we're paused and have a playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // After a reload the blink timer is restarted if the service is paused on
                        // this playlist, since nothing else restarts it.
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.ixlevan.usaiowa.Radio100557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from resources; the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            // Same replacement as PLAYLIST_LOADED except it does not save, because expandPlaylist
            // already asked the manager to save after expanding.
            if ("com.ixlevan.usaiowa.Radio100557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAudioPreferences());

                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist updatePlaylist = Radio100557_PlaylistManager.getCurrentPlaylist();
                if (updatePlaylist != null) {
                    playlist = updatePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    updateAudioService(playlist);

                    refreshPlaylistView();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist came back, so the progress indicator always stops
                // after an expansion.
                hideRefreshAction();
                return;
            }
            if (!"com.ixlevan.usaiowa.Radio100557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaiowa.Radio100557.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; its STATUS extra must name a PlaylistStatus constant,
                // and only ERROR_EXPANDING changes the UI.
                String statusValue = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Keeps the service's current track when a new playlist object replaces the old one. If
         * the service holds a different playlist the method returns without touching it; otherwise
         * the new list gets the service's index and playback state and is handed to the service.
         */
        private void updateAudioService(Playlist playlist) {
            if (audioService != null && playlist != null) {
                // Copy the state from the existing service's playlist.
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist != null) {
                    Playlist.prepare();

                    // The activity field already holds the new playlist here, since callers assign
                    // it before calling this method.
                    if (!existingPlaylist.matches(Radio100557.this.playlist)) {
                        if (!existingPlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        // Find the service's current track in the new playlist.
                        int selectedTrack = existingPlaylist.getCurrentIndex();
                        // When the service's index is -1 or no longer points at its current item,
                        // the item is searched for in the new list, first as an item and then by
                        // URI; e.g. current item X at index 4 before and at index 2 now gives 2.
                        if (selectedTrack == -1 || !AudioItem.areSame(existingPlaylist.getItem(selectedTrack),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                selectedTrack = playlist.indexOf(currentItem);
                                if (selectedTrack == -1) {
                                    selectedTrack = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                selectedTrack = -1;
                            }
                        }
                        // An index not found (-1) or out of range is ignored and the new list
                        // keeps its own current index.
                        if (playlist.isValidIndex(selectedTrack)) {
                            playlist.setCurrentIndex(selectedTrack);
                        }
                    }
                    // The state is copied so rows can show playing or paused on the new object.
                    playlist.playbackState = audioService.getState();
                }

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Background pass that reconciles cache entries for every row with the files on disk and,
     * while the service plays this playlist, marks the current row's state. It returns whether
     * anything changed; onPostExecute then redraws the list. The activity field must be assigned
     * before execute, since doInBackground dereferences it.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Radio100557 activity;

        @Override
        protected Object doInBackground(Object ... args) {
            Playlist playlist = activity.playlist;
            boolean updateNeeded = false;

            if (playlist != null && activity.cacheService != null) {
                // Update tracks with cache info.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is playing, rows are compared with AudioItem.empty()
                    // so no row is marked as the current one.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag is kept only while auto caching is on and the
                                    // file still exists; otherwise the flag is cleared.
                                    if (!(autoCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        // Mark as not saved.
                                        activity.cacheService.setCacheFlag(url, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCacheFlag(url, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    // Don't queue up live or any audio that's not downloadable.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isCurrentItem)) {
                                    // Change to stopped.
                                    activity.cacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped service leaves
                            // the row's state unchanged.
                            if (isPlaylist && isCurrentItem) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setCacheStatus(url, status);
                                updateNeeded = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Mark as not saved.
                                    activity.cacheService.setCacheFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCacheFlag(url, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return updateNeeded;
        }

        @Override
        protected void onPostExecute(Object oResult) {
            Boolean updateNeeded = (Boolean) oResult;

            // Nothing is redrawn after cancellation or when no entry changed.
            if (!isCancelled() && updateNeeded && activity.listView != null) {
                RecyclerView.Adapter adapter = activity.listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean isExternalStorageMounted() {
        // Compares the external storage state with MEDIA_MOUNTED; any other state counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as
        // telephony present.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
        // returns true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only stores the item and opens the progress dialog; onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem trackInfoItem = playlist.getItem(trackIndex);
                if (trackInfoItem != null) {
                    this.trackInfoItem = trackInfoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:     // Ringtone.
                // Ringtone chain: write-settings access first if missing, then storage permission,
                // then setRingtoneFromTrack; the request codes 1 to 3 equal the group ids.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:     // Notification sound.
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:     // Alarm sound.
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:     // Share.
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null)  {
                            String nowPlayingText = buildNowPlayingText(currentItem);
                            // An item with no title and no URI gives empty text, so the station
                            // name is used instead.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-and-play builds a PendingIntent that will send PLAY for this track to
            // AudioService, carrying the playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the playlist file; the cache service fires it once the
            // download completes.
            case 11:    // Download and play.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // A new request code per call keeps each PendingIntent distinct, since
                        // PendingIntents with equal intents and request codes are reused.
                        int requestCode = IdGenerator.next();
                        Playlist activePlaylist = this.playlist;
                        String title = currentItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                        if (activePlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", activePlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100557_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio100557_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // service is started with a DOWNLOAD intent carrying the same URI and
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadFile(currentItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:    // Download.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Live streams and non-downloadable items are skipped; an unbound cache
                        // service is reached through a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadDefault(currentItem.uri);
                        }
                    }
                }
                break;
            case 13:    // Cancel downloading.
                // Cancelling needs the bound cache service; when unbound the item does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            case 14:    // Play.
            case 15:    // Stream.
                // Play and stream share one path; playTrack decides nothing about the source.
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:    // Pause.
                // Pause and stop act only on the row the service is currently playing from this
                // playlist; other rows ignore them.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:    // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:    // Reset.
                // Reset stops playback if the row is the service's current track, and in either
                // case sets the row's cache progress to 0 when a cache service is bound; the list
                // redraws only if something changed.
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
                        }
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:    // Delete.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)  {
                        // Without a bound cache service the deletion is sent to AudioCacheService
                        // as a DELETE intent.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCacheFile(currentItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with telephony, the same condition
        // setRingtoneFromTrack enforces.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, as a list may report for no row, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Assign our playlist and start playing it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // When another playlist is playing, previous and next only move this
                        // list's selection and redraw it, without starting playback.
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = listView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = listView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF; without a playlist the
                    // cycle starts from OFF, so the first tap gives ONE_TRACK.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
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
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100557_activity_title);

        // Inflate the player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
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

        listView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view; later code uses listView without a null
        // check.
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress when the state was saved also counts as pending track info.
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autoplay is wanted only on a fresh launch; recreation after rotation or an open from the
        // notification must not restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When PlaylistManager is idle, an expandable playlist is loaded from its file and any
        // other one is built synchronously from the resource arrays; when it is busy, its result
        // arrives by broadcast.
        if (!Radio100557_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100557_track_types,
                    R.array.Radio100557_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Zero is passed while a track-info dialog is pending or showing; otherwise 86400
                // * 1000L = 86,400,000 ms.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? CACHE_PLAYLIST_SECONDS * 1000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio100557/radio_playlist_9";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio100557_track_files,
                        R.array.Radio100557_track_titles,
                        R.array.Radio100557_track_descriptions,
                        R.array.Radio100557_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                // The id set here is the one expandPlaylist uses, so both builds name the same
                // playlist.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation these flags were restored from the bundle; only a first creation
            // computes them here.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100557_track_types, R.array.Radio100557_track_files);
            }
            if (Radio100557_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarColor take colors from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item stays only when needed, and a progress request made before the menu
        // existed is replayed now.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // There is no jump to the current track; the item always shows the
                // no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.refresh: {
                // Re-expand the playlist and refresh the list.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.share: {
                // Get the title of the current track.
                String nowPlayingText = "";
                // Share text prefers the service's now-playing text, skipping the no_track string,
                // then adds a remote item's URI; without a service track it uses the playlist's
                // current item, and finally the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.stop: {
                // Stop the service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
            default:
                processed = false;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    //--------------------------------------------------------------------------
    //
    // Methods to get/set the shuffle and repeat modes.
    //

    // Stores the repeat mode and, if "text" is not empty, shows it in a toast.
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf, so renaming a RepeatMode
                // constant would break saved values.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    // Stores the shuffle mode and, if "text" is not empty, shows it in a toast.
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // The service's playlist may be a different object from ours, so both are updated.
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }


    /**
     * Returns the mode from, in order, this playlist, the service, the saved preference, and
     * finally SEQUENTIAL.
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
                    // With neither, the mode saved by setShuffleMode is used.
                    SharedPreferences prefs = getAudioPreferences();
                    String mode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                    shuffleMode = mode != null ? Playlist.ShuffleMode.valueOf(mode) : Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both sides exist and the service's playlist is the same playlist as ours;
        // callers use it to ignore events and states from other playlists.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private static String getAnalyticsEventName() {
        // Always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    //------------------------------------------------------------------------------------------------------------------------
    //
    // "Refresh" action in action bar.
    //

    private void showRefreshAction() {
        // Expanding the refresh action view shows its progress; before the menu exists the request
        // is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a stale request is not replayed later.
        startProgressWhenReady = false;
    }

    /**
     * Hands PlaylistManager a new empty playlist with the fixed id and current modes through its
     * static setter, then starts EXPAND with the resource array ids; the setter must run before
     * the intent is started. The manager replies with PLAYLIST_EXPANDED or ERROR, and saves the
     * result to the playlist file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100557.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100557_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio100557/radio_playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio100557_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100557_track_files);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100557_track_titles);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100557_track_descriptions);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100557_track_types);

        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, restores the scroll
     * position, and performs any pending autoplay once. The autoplay flags are cleared only when a
     * service is present; otherwise onServiceConnected handles them.
     */
    private void refreshPlaylistView() {
        if (listView == null) {
            return;
        }

        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100557));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay happens only when the service is stopped, or paused on another
                // playlist, so an ongoing session of this playlist is never restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
                    // Start playing the requested track.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // With no explicit track and no pending autoplay there is nothing to start.
                    return;
                }
                boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shared preference file for repeat and shuffle modes; the list position uses the
        // activity's own preferences instead.
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", Context.MODE_PRIVATE);
    }

    //--------------------------------------------------------------------------
    //
    // List position.
    //

    private void restoreListPosition() {
        // getPreferences is private to this activity class; the saved index defaults to 0, the top
        // of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, so the top is stored instead.
            int listViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listViewIndex == -1) {
                listViewIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listViewIndex);

                    if (playlist != null) {
                        // Also records the playlist's playback state and current index with the
                        // list position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100557_activity_title);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int primaryColor) {
        // A color is ready for the toolbar.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the primary color to the player controls.
        applyToolbarColor(primaryColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection then runs
            // onServiceConnected.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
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
            // Register for broadcast events.
            IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.Radio100557.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaiowa.Radio100557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaiowa.Radio100557.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaiowa.Radio100557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaiowa.Radio100557.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // After a restart audioService still holds the reference from before onStop, since only
        // onDestroy clears it, so the controls can update before the new connection arrives.
        refreshPlaybackState();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this playlist; exactly one of play and pause
        // is visible.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Stored before the view update so the text is saved and compared even when the view is
        // not found.
        this.statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Syncs title, time, progress loop and buttons with the service, but only while it plays this
     * playlist.
     */
    private void refreshPlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // Show the current track.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                boolean playing = audioService.isPlaying();
                if (playing && currentTimeView != null) {
                    // Any pending tick is removed before posting, so only one progress loop runs.
                    currentTimeView.removeCallbacks(progressTicker);
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Marks the position current, then hands the service this playlist and a PLAY intent for it.
     * The item is read from the adapter, so adapter positions must match playlist positions;
     * without an item or a service nothing is played.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Start playing the track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // Not yet bound: the same PLAY intent is used to bind, and onServiceConnected
                // refreshes the controls when the connection arrives.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackState();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100557.PlaylistManager.action.SAVE", null, this,
                Radio100557_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist from its static current playlist, so it is set before the
        // SAVE request is started.
        Radio100557_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * First step of the ringtone chain when settings cannot be written: on OK the system screen
     * for this package opens, and onActivityResult continues with the stored pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private String ringtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used here are valid; anything else throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * Checks, in order, external storage, a playlist, a valid item, that it is not a live stream,
     * and telephony for the ringtone type, showing a toast for the first check that fails;
     * otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index, including -1, gives a null item and the "could not get
                // selected item" toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Without telephony a ringtone can't be set.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // If live, show error in toast message.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // If no external storage is available, show error in toast message.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the chain at the storage step only when
        // access is now granted and a request is still pending.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSave(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onPause() {
		super.onPause();

        // The scroll position is stored here so refreshPlaylistView can restore it when the list
        // is rebuilt.
        saveListPosition();

        retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the track_has_no_title string.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                                                                            : getString(R.string.track_has_no_title));
                }

                View divider;
                TextView textView;

                // Artist.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                divider = trackInfoView.findViewById(R.id.artist_line);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album.
                header = trackInfoView.findViewById(R.id.album_heading);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                divider = trackInfoView.findViewById(R.id.album_line);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year.
                header = trackInfoView.findViewById(R.id.year_heading);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                divider = trackInfoView.findViewById(R.id.year_line);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    textView = text;
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    textView = text;
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast.
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    textView = text;
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    textView = text;
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description.
                header = trackInfoView.findViewById(R.id.description_heading);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                divider = trackInfoView.findViewById(R.id.description_line);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    textView = text;
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll view is only sized after layout, so restore the scroll position then.
                        final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    textView = text;
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI equals lastHtml skips the fetch and shows the info
                    // with empty metadata.
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onResult(TrackResult metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // An unreachable or unreadable 7.html is not fetched again.
                                if (code == -3 || code == -1) {
                                    lastHtml = html;
                                }
                                showToast(getString(R.string.unable_to_get_track_info));
                            }
                        };
                        StreamInfoTask fetchTask = new StreamInfoTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        // An unreadable file has no tags.
                        TrackInfo info = tags != null ? tags : new TrackInfo();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = item.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String assetUrl = item.uri;
                        String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins folder and URI, e.g. folder "music" and "a.mp3"
                        // give "music/a.mp3"; a null or empty folder gives "a.mp3".
                        String assetPath = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + assetUrl : assetUrl;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        // The dialog is being prepared right now, so its removal is posted to run
                        // afterwards.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask loader = new RemoteInfoTask(listener);
                trackInfoTask = loader;
                loader.execute(new String[] {item.uri});
                return;
            }
            // No item to fetch, as after a recreation without one, so the progress dialog is
            // simply closed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int whichButton) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancel this operation.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

	@Override
    public void onResume() {
		super.onResume();
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view at save time, since it is not
                // tracked while scrolling.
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
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so its own write is not overlapped.
        if (playlistExpandable && !Radio100557_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

        // Disconnect from the player.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
			serviceBinding = false;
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

        // The progress loop restarts from refreshPlaybackState when the service reconnects.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTicker);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onRestart();

            PlaylistStatus result = Radio100557_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (result == PlaylistStatus.SAVED) {
                // loadPlaylist() determines if the playlist must be refreshed from its source.
                loadPlaylist(CACHE_PLAYLIST_SECONDS * 1000L);
            }
        }
    }

    @Override
	public void onDestroy() {
		// Cancels any running track-info fetch and stops the blink timer so neither calls back
		// into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

        trackInfoItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;

		super.onDestroy();
	}

    @Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" argument.
		return navigationHelper.isReachable(this, "material");
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
