/*
 * Runs a radio playlist screen. The playlist is either built straight from resource arrays or
 * requested from a playlist manager service, which loads, expands and saves it. The screen shows
 * the playlist in a RecyclerView and drives playback through a bound audio service. Local
 * broadcasts from the audio service, the playlist manager and the ringtone service reach inner
 * receivers that are registered in onStart and removed in onStop. The audio receiver updates the
 * play/pause buttons, title, elapsed time and seek bar, while the playlist receiver swaps in the
 * manager's playlist and hands it to the service. Context menu actions fetch track info through
 * background tasks into managed dialogs, share a track, run cache operations, or set a track as a
 * ringtone, notification or alarm sound after a write-settings and storage permission flow.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener for the PlaylistAdapter; setupTrackList passes this activity in all three roles when it
 * builds the adapter.
 */
public class Radio100537 extends AndromoActivity
                                implements View.OnClickListener,
                                PlaylistAdapter.ItemClickListener,
                                PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Created in onCreate; the layout manager is also what savePlaybackState and
     * restoreScrollPosition use to remember which row was first fully visible.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Repeat and shuffle modes are written to the named preferences file returned by getPrefs(),
     * not to this activity's own preferences.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * This key and the two after it go to getPreferences(MODE_PRIVATE), the preferences private to
     * this activity class, and are written in savePlaybackState.
     */
    private static final String PREF_PLAYLIST_POSITION = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYLIST_TRACK = "currentTrack";

    /**
     * File name handed to the playlist manager in every load, save and expand request, and to the
     * load intent built for the cache enqueue action.
     */
    private static final String PLAYLIST_FILENAME = "Radio100537_playlist.json";
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000), sent as the maximum age of a stored
     * playlist; onCreate sends 0 instead while the track info dialog or a track info fetch was in
     * progress.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
    /**
     * Written to audioService.playerType and into PLAYER_TYPE extras whenever this screen hands
     * the service a playlist or a play request, so the service receives the same player type from
     * every path here.
     */
    private static final int STREAM_PLAYER = 3;

    /**
     * Looked up lazily with findViewById while still null, so code that runs before or after the
     * controls are inflated can retry the lookup.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;

    /**
     * Besides caching the view, a null titleView tells updateNowPlaying to rewrite the title:
     * playTrack and onStop set it to null so the next update fills in the service's now-playing
     * text.
     */
    private TextView titleView;

    private int toolbarColor;
    /**
     * ARGB white with alpha 0xDF (about 87 percent opacity); used until applyToolbarColor resolves
     * a theme colour or receives one from the toolbar swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryTextColor = 0xDFFFFFFF;

    private boolean configChanging;
    /**
     * bindPending is set whenever bindService is called and serviceBound once the connection
     * arrives; onStop unbinds if either is set and clears both, so the next onStart binds again.
     */
    private boolean bindPending;
    private boolean serviceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Filled from the binder in onServiceConnected and kept after a disconnect or onStop; only
     * onDestroy sets it back to null, and callers guard it with null checks.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is read through serviceRef.get(); the connection is marked bound even if
            // that yields null, and the checks below allow for a null service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons right away; updateNowPlaying does nothing unless
            // the service is playing this screen's playlist.
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                // A paused track of this playlist makes the time display flash as soon as the
                // screen reconnects, matching what the Paused broadcast does.
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            Playlist audioPlaylist = null;
            if (playlist != null && audioService != null) {
                audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist
                // without starting playback; when it already holds the same playlist, the screen
                // adopts the service's instance instead, so its current index and state match what
                // is playing, and the adapter is pointed at it.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = STREAM_PLAYER;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = STREAM_PLAYER;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                Playlist servicePlaylist = audioService.getPlaylist();
                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist. For example, reopening the screen while this same playlist is paused
                // gives false, so the paused track is not restarted.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A track index from the launch intent wins over the general start-up auto-play;
                // both requests are cleared after one attempt, whether or not playback started, so
                // a later reconnect does not play again. setupTrackList applies the same rule, and
                // whichever first has both a playlist and a service consumes the request.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheBinder cacheSession;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Radio100537_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    private boolean timeBlinkOn = false;
    private TextView timeView;
    // Toggles the visibility of the time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the flag, so ticks alternate between hiding and showing the time;
            // timeBlinkOn starts false, so the first tick hides it. Code that stops the blinker
            // sets the view back to VISIBLE itself, since stopping may leave it hidden.
            if (timeView != null) {
                if (timeBlinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    /**
     * Receives the audio service's local broadcasts between onStart and onStop and mirrors them on
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // playback of another playlist leaves these controls alone.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other string and for null.
                AudioService.PlaybackState icon = AudioService.PlaybackState.valueOf(state);
                switch (icon) {
                    case Stopped:
                        // This branch is the only place the seek bar is looked up; until a Stopped
                        // broadcast arrives, seekBar may stay null and the other branches only
                        // update the time text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, unless it already shows the no_track
                        // message, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts the flashing time; Playing and
                        // Preparing stop the flashing and make the time visible again.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title comes straight from the service; passing
                            // true shows the pause button, because this branch is reached only
                            // while this playlist is the service's.
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // updateNowPlaying also restarts the once-a-second progress updates while
                        // the service reports it is playing.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows, so per-row state bound from the playlist
                // follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is formatted through formatTime for the time text; when the
                    // seek bar has been found it moves to the same value.
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            }
            else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track message. A non-empty text that
                // arrives while the service is stopped becomes an empty title unless the title
                // shows no_track; e.g. stopped with a title showing one track and new text "Y"
                // gives "", matching the Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String msg = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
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
     * Builds "title (album, artist, year)" from the parts that are present, then appends the uri.
     * For example, title "Song", artist "Band", year "1999" and no album gives "Song (Band,
     * 1999)", followed by a space and the uri if the item has one. Without a title the uri alone
     * is used. A null item, or one with neither title nor uri, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String msg = "";
        if (item != null) {
            // If there's a title display it.
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Look for artist, album and year information
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    msg = title + " (";
                    if (hasAlbum) {
                        msg += album;
                        if (hasArtist) {
                            msg += ", " + artist;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasArtist) {
                        msg += artist;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasYear) {
                        msg += year;
                    }
                    msg += ")";
                } else {
                    msg = title;
                }

                // Only remote items get their uri appended; a local item with a title yields the
                // title part alone.
                if (item.isRemote()) {
                    if (msg.length() > 0)
                        msg += " ";
                    msg += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        // Non-empty text is passed to the listening_to format string, so callers get the formatted
        // sentence; an empty result tells them to fall back to the station name.
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

    /**
     * One static checker shared by every instance of this activity; isParentReachable asks it with
     * the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Static flag returned by isToolbarEnabled; it starts true and nothing here changes it.
     */
    private static boolean enabled = true;

    /**
     * TrackInfoCallback - receives the information read from a track
     * and shows it to the user.
     */

    private class TrackInfoCallback implements TrackInfoListener {

        /**
         * The activity whose fields the callback writes; originalItem is the item the user asked
         * about and supplies the title and description.
         */
        Radio100537 owner;
        AudioItem originalItem;

        TrackInfoCallback(Radio100537 context, AudioItem item) {
            super();
            owner = context;
            originalItem = item;
        }

        @Override
        public void onTrackInfo(TrackInfo tags) {
            // An unreadable file has no tags.
            TrackInfo info = tags != null ? tags : new TrackInfo();
            // Clears the task and pending item and closes the progress dialog before filling the
            // fields that onPrepareDialog reads: title and description from the playlist item,
            // artist, album and year from the tags, and an empty stream details section.
            owner.trackInfoTask = null;
            owner.pendingItem = null;
            owner.removeDialog(GETTING_INFO_DIALOG);
            owner.trackInfoTitle = originalItem.title;
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = originalItem.description;
            // A fresh info dialog starts scrolled to the top; a non-zero offset only comes from
            // saved instance state.
            owner.trackInfoScrollY = 0;
            owner.trackInfoShowing = true;
            owner.showDialog(TRACK_INFO_DIALOG_ID);
        }

        public void onToast(String msg) {
            owner.showToast(msg);
            owner.trackInfoTask = null;
        }

        public void onError(AudioItem item) {
            // Something went wrong. Handle gracefully.
            owner.trackInfoTask = null;
            owner.pendingItem = null;
            owner.removeDialog(GETTING_INFO_DIALOG);
        }
    }

    /**
     * StreamInfoCallback - receives the information read from a stream
     * and shows it to the user.
     */
    private class StreamInfoCallback implements StreamInfoTask.Listener {
        Radio100537 owner;
        AudioItem item;

        StreamInfoCallback(Radio100537 context, AudioItem item) {
            super();
            owner = context;
            this.item = item;
        }

        @Override
        public void onResult(TrackResult result) {
            if (item == null) {
                item = this.item;
            }
            // showTrackInfo posts its dialog work to the main handler, so this result may be
            // delivered from any thread.
            owner.showTrackInfo(item, result);
        }

        public void onToast(String msg) {
            owner.showToast(msg);
            owner.trackInfoTask = null;
        }

        @Override
        public void onError(String url, int code) {
            // An unreachable or unreadable 7.html is not fetched again.
            if (code == -1 || code == -3) {
                // Storing the url makes hasNewHtml return false for it, so the next request for
                // that stream skips the network and shows the title with an empty result; other
                // codes only show the toast.
                owner.lastBadHtml = url;
            }
            owner.showToast(getString(R.string.unable_to_get_track_info));
        }

        public void onError(AudioItem item) {
            // Something went wrong. Handle gracefully.
            owner.trackInfoTask = null;
            owner.pendingItem = null;
            owner.removeDialog(GETTING_INFO_DIALOG);
        }
    }

    int appNameResId = -1; // don't read this from a bundle
    /**
     * Managed dialog ids: 3 is the indeterminate progress dialog shown while info is fetched and 2
     * (TRACK_INFO_DIALOG_ID) is the dialog that shows it; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    private static final int GETTING_INFO_DIALOG = 3;

    /* A block of track info fields to convey from the activity to the
     * dialog that shows the track info.
     */

    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;   // Scroll position
    /**
     * Item whose info is being fetched; it is saved as a parcelable so onCreate can tell a fetch
     * was under way, and onPrepareDialog starts the fetch from it.
     */
    AudioItem pendingItem;

    /**
     * Running info task, cancelled by onDestroy and by cancelling the progress dialog; callbacks
     * set it back to null when they finish.
     */
    TrackInfoTask trackInfoTask;
    // Use this to set the dialog text from the main Looper
    private final Handler mainHandler = new Handler();
    /**
     * Uri of the last stream whose info page failed with code -1 or -3; volatile so a write from
     * any thread is seen by later reads. It is carried across recreation in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible; OK and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean trackInfoShowing;
    /**
     * Only the two share flags start true; the ringtone, notification and alarm flags stay false,
     * so their context menu entries are not added and their menu handlers return early.
     */
    private boolean ringtoneAllowed, notificationAllowed,
            alarmAllowed, shareAllowed = true, shareVisible = true;

    /**
     * These PICK values double as runtime permission request codes: 1, 2 and 3 equal
     * PERMISSION_REQ_RINGTONE, PERMISSION_REQ_NOTIFICATION_SOUND and PERMISSION_REQ_ALARM_SOUND,
     * because setRingtoneWithPermission passes the type as the request code. Changing one set
     * without the other breaks onRequestPermissionsResult.
     */
    private static final int PICK_NOTIFICATION_SOUND = 2;
    private static final int PICK_TRACK_SOUND = 1;
    private static final int PICK_ALARM_SOUND = 3;
    private static final int PERMISSION_REQ_RINGTONE = 1;
    private static final int PERMISSION_REQ_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQ_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int SET_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Ringtone request waiting for a permission answer; -1 in either field means none is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private PlayerType preferredSource = PlayerType.STREAM;

    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * One toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;

    /**
     * True when the playlist comes through the playlist manager service rather than being built
     * directly from resources; it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    /**
     * Index from the launch intent's AutoPlayTrack extra, -1 for none; autoPlayOnStart asks for
     * track 0 on a fresh start instead.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The playlist shown on screen, replaced whenever the manager delivers one or the service's
     * instance is adopted; handlers check it for null because it stays null until loading
     * finishes.
     */
    private Playlist playlist;

    /**
     * needsRefresh keeps the refresh item in the options menu; progressPending remembers a request
     * to show refresh progress made before the menu existed.
     */
    private boolean needsRefresh, progressPending;
    private MenuItem refreshItem;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private static String formatTime(int millisecs) {
        return TimeFormatter.format(millisecs);
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing the maximum age; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers refreshPlaylist.
     */
    private void loadPlaylist(long allowedAge) {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100537.PlaylistManager.action.LOAD", null, this,
                Radio100537_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAge);
        startService(intent);
    }

    /**
     * The flag chooses between play and pause: pause is shown only when it is true and the service
     * is playing this playlist, otherwise play. Exactly one of the two ends up visible when both
     * views exist; the stop button is not touched.
     */
    private void updatePlayPauseButtons(boolean enableStop) {
        // Allow to show the play, pause or stop button as required.

        boolean enablePlay = false, enablePause = false;
        if (enableStop && isPlayingThisPlaylist())
            enablePause = true;
        else
            enablePlay = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (!enablePlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (enablePause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean hasNewHtml(String html) {
        // False for null and for the uri that last failed, which steers onPrepareDialog away from
        // another fetch of that stream.
        return (html != null && !html.equals(lastBadHtml));
    }

    private void showToast(String msg) {
        // Null or empty messages are dropped, so callbacks can pass an unread message without
        // showing a blank toast.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Task and pending item are cleared at once, on the caller's thread; the dialog work is
        // posted to the main handler because the result can come from a background task.
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    String title = "", details = "";
                    // The comparison is by reference, so only the very object returned by
                    // TrackResult.empty() counts as no result. With a result, a non-empty song
                    // title goes under the item's title after a blank line, e.g. "Station", two
                    // line separators, then "Now Song".
                    if (result != null && result != TrackResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + separator + separator + result.getSongTitle();
                        } else title = item.title;
                        // Details list status (online when status is non-zero), current and unique
                        // listeners, peak, maximum and bitrate, one per line, each formatted from
                        // a string resource.
                        details = getString((result.status != 0) ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, (result.bitrate));
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = details;
                    // Tag fields are blanked so values left from an earlier file track do not
                    // appear under a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Checks run in order and each failure shows a long toast and returns: storage mounted,
     * playlist present, index valid, not a live stream, and for ringtones a telephony service.
     * Only then does SetRingtoneService receive the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setItemAsSound(int which, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // getSoundTypeName throws for anything but the three RingtoneManager types, which are
            // the only values the callers here pass.
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(which)) {
            item = playlist.getItem(which);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Do not set live streams as default

        if (item.type.isLiveStream()) {
            String s = getString(R.string.unable_to_set_live_stream,
                                 getSoundTypeName(ringtoneType));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            return;
        }

        // Devices without telephony cannot take a ringtone; notification and alarm sounds still
        // pass this check.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setRingtoneWithPermission(int ringtoneType, int which) {
        // The request is recorded first so a permission answer or the rationale dialog can act on
        // it later.
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = which;
        // With storage permission already granted, the PICK value is mapped to its RingtoneManager
        // type and the pending request is cleared; an unknown PICK value matches no case and does
        // nothing.
        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
            // Handle the operation
            switch (ringtoneType) {
                case PICK_TRACK_SOUND:
                    setItemAsSound(which, RingtoneManager.TYPE_RINGTONE);
                break;

                case PICK_ALARM_SOUND:
                    setItemAsSound(which, RingtoneManager.TYPE_ALARM);
                break;

                case PICK_NOTIFICATION_SOUND:
                    setItemAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        } else {
            // Do we have to explain to the user, or just ask again?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the rationale should be shown, OK requests the permission again, while
                // Cancel, any other button or dismissing the dialog drops the pending request.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Here which is the dialog button id, shadowing the method's item index.
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Ask for the permission again
                                ActivityCompat.requestPermissions(Radio100537.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                // The ringtone type is the request code, so the answer reaches the matching
                // PERMISSION_REQ case with pendingPermissionItem still set.
                ActivityCompat.requestPermissions(Radio100537.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
    }

    /**
     * Always shows the explanation dialog first; OK opens the system write-settings screen for
     * this package, whose result comes back to onActivityResult, which resumes the request through
     * setRingtoneWithPermission if access was granted.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int which) {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = which;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // As above, which is the button id here, not the track index recorded in
                // pendingPermissionItem.
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Open the system screen that grants the permission
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                        startActivityForResult(intent, SET_WRITE_SETTINGS_PERMISSION);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
   }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
    /*
     * Show an alert dialog with an OK and Cancel button.
     * The button handler is passed as a parameter.
     * The caller is responsible for resetting any pending permission
     * request if the user selects "Cancel".
     */
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener serves both buttons, so it must switch on the button id it receives.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its display name resource, e.g. TYPE_ALARM to alarm_sound;
     * any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int type;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String result = getString(type);
        return result;
    }

    private void refreshPlaylist() {
        // Replace the playlist by expanding the one that is stored
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100537.PlaylistManager.action.EXPAND", null,
                                    getApplicationContext(), Radio100537_PlaylistManager.class);

        // Builds an empty playlist shell with the fixed id, automatic source, current shuffle mode
        // and repeat off, registers it as the manager's current playlist, then sends EXPAND with
        // the four resource array ids. The local playlist shadows the field, which this method
        // leaves unchanged.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio100537/radio_playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // getPlaylistMode reads the field, falling back to the service or saved preference, so the
        // expanded playlist keeps the shuffle setting in use.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();
        Radio100537_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100537_track_files);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100537_track_titles);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100537_track_descriptions);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100537_track_types);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save once expansion is done, which is why the PLAYLIST_EXPANDED
        // handler does not save.
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now or, if the menu is not built yet, once it is; the
        // PLAYLIST_EXPANDED or ERROR broadcast hides it.
        showRefreshAction();
    }

    private void setPlaylistMode(Playlist.ShuffleMode newMode, String changeMsg) {
        // Applies the shuffle mode to the screen's playlist and to the service's playlist, which
        // may be a different object, then persists the mode's name with commit(), which writes
        // synchronously.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, newMode.name());
                editor.commit();
            }
        }

        // Show a toast message if that option has been selected
        if (changeMsg != null && changeMsg.length() > 0) {
            showToast(changeMsg);
        }
    }

    /**
     * Sets the repeat mode. If the audio service is connected,
     * then set the repeat mode on the AudioService, too.
     *
     * @param mode      one of OFF, ONE_TRACK, ALL_TRACKS
     */

    private void setRepeatMode(Playlist.RepeatMode mode, String changeMsg) {
        // The service is told through setRepeatMode rather than by writing its playlist, and the
        // enum name is committed under PREF_REPEAT_MODE in the getPrefs() file.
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
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show a toast message if that option has been selected
        if (changeMsg != null && changeMsg.length() > 0) {
            showToast(changeMsg);
        }
    }

    private SharedPreferences getPrefs() {
        // The file name is fixed, unlike getPreferences(), whose file depends on the activity
        // class.
        final String PREFS_FILENAME =
                "com.ixlevan.usaiowa.AudioActivity";
        return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    }


    private Playlist.ShuffleMode getPlaylistMode() {
        // Chooses the first available source: the screen's playlist, then the service, then the
        // saved preference, and SEQUENTIAL when nothing was saved. A saved string that is not a
        // ShuffleMode name makes valueOf throw.
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    SharedPreferences prefs = getPrefs();
                    String savedMode = prefs != null ? prefs.getString(PREF_SHUFFLE_MODE, null) : null;
                    result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    private void restoreScrollPosition() {
        // Reads the row index saved by savePlaybackState, defaulting to the top (0); nothing
        // scrolls until the layout manager exists.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_PLAYLIST_POSITION, 0);
            if (layoutManager != null) {
                // Restore the saved position
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Get the first completely visible item position
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list, and is saved as 0.
            if (first == RecyclerView.NO_POSITION)
                first = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_PLAYLIST_POSITION, first);
                    // The playback state name and current index are saved only when a playlist
                    // exists; all values go out in one synchronous commit.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_PLAYLIST_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard used by most updates: false when either the service or the playlist is missing,
     * otherwise whatever isSamePlaylist says about the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null)
            return false;
        if (playlist == null)
            return false;
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Settings.System.canWrite exists from API 23 (M); earlier versions are treated as allowed
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasPhoneService() {
        // Does the phone have a telephony service?
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // none.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = android.os.Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only mounts and every other state return false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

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
     * Receives the playlist manager's broadcasts and swaps its current playlist into the screen
     * and, where the service allows, into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.Radio100537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the field is replaced: true when a service exists and either has
                // no playlist or holds one that isSamePlaylist matches with the old field. Only
                // then is the arriving playlist pushed to the service again below.
                boolean equivalent = true;
                if (audioService == null) {
                    equivalent = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        equivalent = false;
                    }
                }
                // Repeat is set to the saved mode whenever a playlist arrives from the manager.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPrefs());
                // Called before the field changes, so the shuffle mode carries over from the
                // playlist being replaced, or from the service or preference when there was none.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist activePlaylist = Radio100537_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    // Always use the last active playlist managed by PlaylistManager
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first copies the service's current track and state onto the new
                    // playlist before the adapter binds it and before it is saved.
                    syncWithServicePlaylist(playlist);
                    setupTrackList();
                    // Only the loaded case saves; the expand request already asks the manager to
                    // save after expanding.
                    savePlaylist();
                    if (equivalent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = STREAM_PLAYER;
                    }
                    updateNowPlaying();
                    // Restarts the flashing time if the adopted playlist is paused in the service.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.ixlevan.usaiowa.Radio100537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored could be loaded, so the playlist is rebuilt from resources
                // through an expand request.
                refreshPlaylist();
            } else if ("com.ixlevan.usaiowa.Radio100537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean equivalent = true;
                if (audioService == null) {
                    equivalent = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        equivalent = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPrefs());
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist activePlaylist = Radio100537_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    // Always use the last active playlist managed by PlaylistManager
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupTrackList();
                    if (equivalent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = STREAM_PLAYER;
                    }
                }
                // Progress is hidden even when no current playlist came back.
                hideRefreshAction();
            } else if ("com.ixlevan.usaiowa.Radio100537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaiowa.Radio100537.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // STATUS must name a PlaylistStatus constant; only a failed expansion needs
                    // the progress hidden, other errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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
    }

    /*
     * Hands the new playlist to the audio service, keeping the service's
     * current track and playback state where the playlists match.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // A null service or playlist does nothing. With no service playlist, the new playlist is
        // handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The comparison here uses the playlist field, which both callers have already set
                // to newPlaylist. When the playlists match, only the playback state is copied;
                // when they differ but are the same playlist, the current position is carried
                // over; otherwise the method returns and the service keeps its playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing. Otherwise that item is looked up in the new playlist, first as an
                    // item and then by uri; e.g. if it now sits at index 2, the new index becomes
                    // 2. Not found leaves -1, which isValidIndex rejects.
                    int currentPos = servicePlaylist.getCurrentIndex();
                    if (currentPos == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentPos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPos = newPlaylist.indexOf(currentItem);
                            if (currentPos == -1) {
                                currentPos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentPos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentPos)) {
                        newPlaylist.setCurrentIndex(currentPos);
                    }
                }
                // The service's playback state is copied in every case that reaches here, so rows
                // show the live state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = STREAM_PLAYER;
        }
    }

    private void playTrack(int which) {
        // Marks the index on the playlist, then needs both the adapter's item at that position and
        // a service: the service receives the playlist and a play intent with TRACK_INDEX. Without
        // a service nothing plays, but the index stays moved.
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
        AudioItem selected = (adapter != null) ? (AudioItem) adapter.getItem(which) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = STREAM_PLAYER;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", which);
            startService(intent);
            // Clearing the cached title view makes the next updateNowPlaying rewrite the title.
            titleView = null;
            if (!serviceBound) {
                // Have the onServiceConnected() method continue the queueing
                bindPending = true;
                // The same play intent binds the service, so onServiceConnected finishes the
                // start-up work.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void showRefreshAction() {
        // With no refresh item yet, the request is parked in progressPending and
        // onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Always clears progressPending so a parked request is not replayed later.
        progressPending = false;
    }

    private boolean isCachedOnDisk(String uri) {
        // True only when the cache service is bound, the string is non-empty and the path the
        // service maps it to exists as a file.
        boolean result =
                audioCacheService != null &&
                        uri != null && uri.length() > 0 &&
                        new File(audioCacheService.getCachedPath(uri)).exists();
        return result;
    }

    private void updateNowPlaying() {
        if (audioService != null) {
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // With a track, the title is rewritten only when titleView is null (after playTrack or
            // onStop); a -1 position shows 0:00. The progress runnable is removed before posting
            // so repeated calls never leave two copies queued.
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressRunnable);
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Pause is shown while the service plays, play otherwise.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100537.PlaylistManager.action.SAVE", null, this,
                Radio100537_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Hands the current playlist to the manager statically, then asks it to save to the
        // playlist file; the PLAYLIST_SAVED broadcast needs no action here.
        Radio100537_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs on the UI thread every 1000 ms while the service is playing: it reads the position,
     * updates seek bar and time, and reposts itself only while playback continues, so it stops on
     * its own after a pause or stop. A -1 position shows 0:00, and the seek bar clamps the
     * negative progress to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null)
            {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(formatTime(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void setTimeText(String time) {
        // Looks the time view up on first use and keeps it; does nothing when the layout has no
        // such view.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    private void applyToolbarColor(int textColor) {
        // -1 means no colour was supplied: the toolbar theme attribute's primary colour is used,
        // and if the attribute does not resolve the previous textColor (initially 0xDFFFFFFF)
        // stays. Any other value is used directly.
        if (textColor == -1)
        {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context themeId = ThemeUtils.getThemedContext(this, attr);
                textColor = ThemeUtils.getPrimaryColor(themeId);
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        secondaryTextColor = this.textColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context themeId = ThemeUtils.getThemedContext(this, attr);
            secondaryTextColor = ThemeUtils.getAccentColor(themeId, this.textColor);
        }

        // SRC_IN paints each icon in the text colour while keeping the icon's alpha, so play,
        // pause and stop match the title and time text.
        ImageButton button = (ImageButton) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        button = (ImageButton) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null)
            view.setTextColor(this.textColor);
        view = (TextView) findViewById(R.id.time_current);
        if (view != null)
            view.setTextColor(this.textColor);
        button = (ImageButton) findViewById(R.id.stop);
        if (button != null)
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    private void setTitleText(String title) {
        // statusText is stored before the view lookup so the text survives in instance state even
        // when the view is missing.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 leaves the controls background as it is; the text colour is passed on, where -1
        // triggers the theme lookup.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    private void setupTrackList() {
        // Does nothing before onCreate has found the list.
        if (recyclerView == null)
            return;
        // The first call creates the adapter with this activity as click, row click and context
        // menu listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100537));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring the scroll after setting the data lets the saved first row be found in the new
        // list.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Same auto-play rule as onServiceConnected: needs both a playlist and a service,
            // plays only if the service is stopped or paused on another playlist, and clears the
            // request either way.
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean theSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !theSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean theSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !theSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * onItemClick - click handler for items in a recycler view
     *
     * @param position - the position of the item in the view. To get the
     *                 AudioItem from the position, use
     *                 playlist.getItem(position).
     */

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Context Menu management
     * These methods set up and handle the context menu for the track list
     */

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions give no menu. Each entry's item id is the row position, which
        // onContextItemSelected reads back with getItemId; the group id names the action.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony; each entry appears only when its flag is
        // set.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(SET_RINGTONE_MENU, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(SET_NOTIFICATION_MENU, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(SET_ALARM_MENU, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(SHARE_MENU, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids for context menu actions; they must differ from one another because
     * onContextItemSelected switches on the group.
     */
    private static final int TRACK_INFO_MENU = 6;
    private static final int SET_RINGTONE_MENU = 1;
    private static final int SET_NOTIFICATION_MENU = 2;
    private static final int SET_ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int CACHE_ENQUEUE_MENU = 11;
    private static final int CACHE_DOWNLOAD_MENU = 12;
    private static final int CACHE_CANCEL_MENU = 13;
    private static final int CACHE_RESET_MENU = 18;
    private static final int CACHE_DELETE_MENU = 19;
    private static final int PLAYER_PLAY_QUEUED_MENU = 14;
    private static final int PLAYER_PLAY_MENU = 15;
    private static final int PLAYER_STREAM_PAUSE_MENU = 16;
    private static final int PLAYER_STREAM_STOP_MENU = 17;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int item = menuItem.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (item != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case SET_RINGTONE_MENU:
                case SET_NOTIFICATION_MENU:
                case SET_ALARM_MENU: {
                    // The flags are checked again so a menu built earlier cannot trigger a
                    // disabled action.
                    if (!ringtoneAllowed && groupId == SET_RINGTONE_MENU)
                        break;
                    if (!notificationAllowed && groupId == SET_NOTIFICATION_MENU)
                        break;
                    if (!alarmAllowed && groupId == SET_ALARM_MENU)
                        break;
                    // E.g. SET_NOTIFICATION_MENU gives PICK_NOTIFICATION_SOUND (2). Write-settings
                    // access is asked for first, then storage permission inside
                    // setRingtoneWithPermission.
                    int ringtoneType = (groupId == SET_RINGTONE_MENU) ? PICK_TRACK_SOUND :
                            (groupId == SET_NOTIFICATION_MENU) ? PICK_NOTIFICATION_SOUND : PICK_ALARM_SOUND;
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ringtoneType, item);
                    } else {
                        requestWriteSettingsThenSet(ringtoneType, item);
                    }
                    break;
                }

                case SHARE_MENU: {
                    if (!shareAllowed)
                        break;
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(item);
                        if (theItem != null) {
                            // An item with neither title nor uri gives an empty text, replaced by
                            // the station name from appNameResId.
                            String msg = buildNowPlayingText(theItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        StationNames.getName(this, appNameResId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    break;
                }

                case TRACK_INFO_MENU:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(item);
                        if (selectedItem != null) {
                            // Showing the progress dialog starts the fetch: onPrepareDialog reads
                            // pendingItem and launches the matching task.
                            pendingItem = selectedItem;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                    break;

                case CACHE_ENQUEUE_MENU:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(item);
                        // Only downloadable, non-live items can be enqueued.
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            /*
                             * Download the track and let the AudioCacheService start playback
                             * through a pending intent that carries the track index.
                             */
                            boolean autoPlay = true;
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct; with flags 0, a pending intent that differs only in extras
                            // would reuse an existing one and keep the earlier extras.
                            int requestCode = IdGenerator.next();
                            Context context = (Context) this;

                            Playlist thisPlaylist = this.playlist;
                            int trackIndex = item;
                            String title = selectedItem.title;
                            // The play intent names the track by index and the playlist by id,
                            // with a pending load intent for the playlist file, and is wrapped as
                            // autoPlayIntent for the cache service to fire later.
                            Intent downloadIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this,
                                    AudioService.class);
                            downloadIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
                            downloadIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", STREAM_PLAYER);
                            if (thisPlaylist != null)
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", thisPlaylist.id);
                            downloadIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio100537_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
                            // To be used as a PendingIntent
                            Intent loadIntent = Radio100537_PlaylistManager.createLoadIntent(context,
                                    PLAYLIST_FILENAME);
                            downloadIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(context, requestCode,
                                    downloadIntent, 0);
                            if (autoPlayIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with the uri, auto-play
                                // flag and pending intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selectedItem.uri, false, autoPlay,
                                            autoPlayIntent);
                                } else {
                                    Intent theIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    theIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", selectedItem.uri);
                                    theIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", autoPlay);
                                    theIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(theIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case CACHE_DOWNLOAD_MENU:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(item);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            // Same as enqueue but without auto-play, through downloadDefault or a
                            // DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(selectedItem.uri);
                            } else {
                                Intent theIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                theIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", selectedItem.uri);
                                theIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                                startService(theIntent);
                            }
                        }
                    }
                    break;

                case CACHE_CANCEL_MENU:
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(item);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case PLAYER_PLAY_QUEUED_MENU:
                case PLAYER_PLAY_MENU:
                    playTrack(item);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PLAYER_STREAM_PAUSE_MENU:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service holds.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item)) {
                        audioService.playerType = STREAM_PLAYER;
                        audioService.setAutoPlay(false);
                        Intent theIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(theIntent);
                    }
                    break;

                case PLAYER_STREAM_STOP_MENU:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item)) {
                        audioService.playerType = STREAM_PLAYER;
                        audioService.setAutoPlay(false);
                        Intent theIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                        startService(theIntent);
                    }
                    break;

                case CACHE_RESET_MENU:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Resetting the current track stops playback first, then zeroes its cache
                        // progress; any other track only has its progress zeroed, which needs the
                        // cache service. The list redraws when anything changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item)) {
                            // Stop the current cycle and reset the queue
                            audioService.playerType = STREAM_PLAYER;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(item), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            // Lose the downloaded progress
                            audioCacheService.setCacheProgress(playlist.getUri(item), 0);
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

                case CACHE_DELETE_MENU:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(item);
                        if (selectedItem != null) {
                            // Deletion goes to the bound cache service or, failing that, out as a
                            // DELETE intent with the uri.
                            if (audioCacheService != null)
                                audioCacheService.deleteCacheFile(selectedItem.uri);
                            else {
                                Intent theIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                theIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", selectedItem.uri);
                                startService(theIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Groups this switch does not know go to the base class; known groups return
                    // true even when a guard stopped the action.
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Click handler for ImageButton
     *
     * @param view - view that received the button click
     */

    @Override
    public void onClick(View view) {
        // A null view is ignored. Play, pause and stop need a service; prev and next fall back to
        // moving the playlist index locally.
        if (view == null) return;

        Intent intent;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over the screen's playlist and asks for its current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = STREAM_PLAYER;
                intent = new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", (playlist != null)
                                    ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", STREAM_PLAYER);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track itself;
            // otherwise only the selection in the list moves and the rows redraw.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // Toggles between SEQUENTIAL and SHUFFLE; any other mode also becomes SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the current
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    private static String getAnalyticsEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100537_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onStart() {
        super.onStart();
        preferredSource = PodcastPreferences.getPlayerType(this);
        // Binds once per start with the START action; onStop unbinds and clears both flags, so the
        // next start binds again.
        if (!serviceBound && !bindPending) {
            // Connect to the service
            bindPending = true;
            Intent i = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", STREAM_PLAYER);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so a start never registers a second copy. localBroadcastManager must already
        // exist, which onCreate ensures.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter managerFilter = new IntentFilter(
                    "com.ixlevan.usaiowa.Radio100537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.ixlevan.usaiowa.Radio100537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.ixlevan.usaiowa.Radio100537.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.ixlevan.usaiowa.Radio100537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.ixlevan.usaiowa.Radio100537.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, managerFilter);
            }
        }
        // audioService still holds the reference from an earlier connection, if any, so the views
        // can be refreshed before the new bind completes.
        updateNowPlaying();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-handled playlists are reloaded: an EXPANDED status expands again, SAVED
        // loads with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio100537_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only the Stopped broadcast looks this view up; onStop clears it.
     */
    private SeekBar seekBar;

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled from the trackInfo fields only while trackInfoShowing is set
        // and the view from onCreateDialog exists. Each section hides its heading, underline and
        // text together when its field is empty, and shows and fills them otherwise.
        if (id == TRACK_INFO_DIALOG_ID && trackInfoShowing && trackInfoView != null) { // 2
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A missing or empty title shows the track_has_no_title text.
                String title = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                }
                textView.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View underline = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
                if (artistText != null)  {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            underline = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
                if (albumText != null)  {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            underline = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
                if (yearText != null)  {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            // This section shows the stream details built in showTrackInfo; it stays hidden for
            // file tracks, whose callback sets the field to an empty string.
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            underline = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
                if (shoutcastText != null)  {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            underline = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
                if (descriptionText != null)  {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out;
                    // ScrollView clamps an immediate scroll to the old content height.
                    final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == GETTING_INFO_DIALOG) { // 3
            // Start getting the additional track information
            final AudioItem item = pendingItem;
            // Every preparation of the progress dialog starts a new fetch from pendingItem. Live
            // streams use StreamInfoTask unless their uri last failed, in which case the title is
            // shown at once; asset files are opened as a file descriptor for AssetInfoTask; other
            // files go to RemoteInfoTask with their uri.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // We just handle this like an error
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        AssetFileDescriptor afd;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder, e.g. folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or missing
                            // folder leaves the uri alone.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            afd = this.getAssets().openFd(uri);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the dialog
                            // shows the title with an empty result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (mainHandler != null) {
                // With nothing to fetch, the progress dialog is removed in a posted runnable,
                // after this preparation returns.
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Save the current position/state here
        if (pendingItem != null) {
            // A fetch in progress is saved so onCreate can restore pendingItem and load the
            // playlist with age 0.
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // key is left out and onCreate restores 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Each value here is read back in onCreate under the same key.
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished info fetch, then drops the pending item and the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: // 2
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
                // onSaveInstanceState reads for the scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear trackInfoShowing, so onPrepareDialog stops
                            // refilling the dialog and onSaveInstanceState stops saving its scroll
                            // offset.
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
                break;

            case GETTING_INFO_DIALOG: // 3
                // Create a ProgressDialog for async retrieve of track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Backing out of the progress dialog cancels the running task and removes the
                // dialog, so the next request creates it fresh; nothing happens when no task is
                // running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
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

    private View trackInfoView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is visible the share item is pinned to the action bar with its icon;
        // otherwise it is removed.
        if (shareVisible) {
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
        // The refresh item exists only for manager-handled playlists; a progress request made
        // before the menu existed is applied here.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = false;
        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        String message;
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.share:
                message = "";
                // The share text prefers the service's now-playing text, skipping the no_track
                // message, with a remote item's uri appended; otherwise the screen's current item
                // is used, and with neither the station name fills the sentence.
                if (audioService != null && audioService.hasTrack()) {
                    String title2 = audioService.getNowPlayingText();
                    if (title2 != null && title2.length() > 0 && !title2.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title2);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            StationNames.getName(this, appNameResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                result = true;
                break;

            case R.id.refresh:
                // The list position is saved before the refresh replaces the playlist, so
                // setupTrackList can scroll back to it.
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle cases return false, so the base class also sees the item.
                result = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                result = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the base class handles the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Back from the write-settings screen: if access was granted and a request is pending, it
        // continues with the storage permission step; if not, the pending request is dropped.
        if (requestCode == SET_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                // Don't keep trying to set the ringtone if permission is denied!
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The request codes equal the PICK values, so each case maps to its RingtoneManager type.
        // An empty grantResults array, which the platform gives when the request is interrupted,
        // counts as a denial.
        switch (requestCode) {
            case PERMISSION_REQ_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQ_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQ_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every answer, granted or not.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onStop() {

        super.onStop();
        // A manager-handled playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio100537_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also clears bindPending, so onStart() binds again next time. A bind still
        // pending is unbound too.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blinker and the progress runnable stop here; onServiceConnected restarts them.
        if (blinker != null) blinker.stop();
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
            // Leaves the time visible in case the blinker stopped while it was hidden.
            timeView.setVisibility(View.VISIBLE);
        }
        // The views are looked up again when next used
        titleView = null;
        seekBar = null;
        // Also drops any parked progress request.
        hideRefreshAction();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return enabled;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The delayed ad load fills the same contentAdLayout that onCreate loads into.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adLayout);
    }

    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because onStart registers every receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100537_activity_title);

        // The music_controls stub is replaced by the radio_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
             stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID as the inflated id lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        // The stub is just the holder for the radio controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Each button gets this activity as listener; onClick tells them apart by view id.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so it need not lay itself out again for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId is never restored from the bundle, so every creation picks the default
        // station id.
        if (appNameResId == -1) {
            appNameResId = StationNames.getDefaultStationId(this);
        }

        /*
         * Restore the states of several fields that store the current values
         * when the screen rotates.
         */

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Track info fields, the last failed uri and the refresh flags come back from
            // onSaveInstanceState; a saved pendingItem means a fetch was under way.
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
                // The title view is filled at once so the screen does not show an empty title
                // until the service reports.
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh launch, not when the activity is
            // recreated.
            if (savedInstanceState == null) {
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }


        // Start-up auto-play of track 0 happens only on a fresh launch that did not come from a
        // notification.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is not already busy, the resource arrays decide whether the playlist
        // needs the manager. Expandable playlists are loaded from the stored file, with age 0 if
        // track info was showing or being fetched; others are built straight from the arrays and
        // shown at once.
        if (!Radio100537_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100537_track_types,
                    R.array.Radio100537_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(
                        (trackInfoShowing || gettingTrackInfo)
                                ? 0L : MAX_PLAYLIST_AGE_MILLISECS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio100537/radio_playlist_2";
                expander = expander.withResources(this, R.array.Radio100537_track_files,
                                R.array.Radio100537_track_titles,
                                R.array.Radio100537_track_descriptions,
                                R.array.Radio100537_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                setupTrackList();
            }
        }
        else {
            // While the manager is still loading or expanding, only a fresh launch recomputes the
            // flags, a recreated activity keeps the saved ones, and progress is shown while
            // expanding; the result arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100537_track_types,
                    R.array.Radio100537_track_files);
            }
            if (Radio100537_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Resolves the text colour from the toolbar theme and tints the controls with it.
        applyToolbarColor(-1);
    }

    /*
     * Brings the cache states of the playlist's tracks in line with the
     * files on disk and with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads.
         */
        Radio100537 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and reads the activity's fields directly; with no playlist
            // or no cache service it reports no change.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                // With a service, each track with a cache entry is reconciled with disk and with
                // its playback state; without one, only the disk check runs.
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.audioCacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A track marked cached loses the mark when caching is off or
                                    // its file is missing.
                                    if (!(storageReady && activity.isCachedOnDisk(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks start
                                // downloading; a PLAYING or STREAMING state on any track that is
                                // not the service's current item of this playlist becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this playlist gets STREAMING, PLAYING or PAUSED
                            // from the service; a stopped service leaves its state alone through
                            // continue.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setCacheStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            // Same disk reconciliation without playback states; continue skips
                            // tracks that need no change, so changed is set only for real updates.
                            if (activity.audioCacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean is boxed as the Object result that onPostExecute receives.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // On the main thread, the rows redraw only when something changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
