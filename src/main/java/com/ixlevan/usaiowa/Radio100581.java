/*
 * Runs a screen that lists a radio playlist, keeps its play, pause and stop controls in step with
 * a bound AudioService, and lets the user share tracks, view track details, set device sounds and
 * manage cached downloads. The playlist either is built at once from resource arrays or arrives
 * later from Radio100581_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver;
 * that receiver installs the list, syncs it into the service and redraws the RecyclerView.
 * Playback state travels back from the service as local broadcasts to AudioServiceReceiver, which
 * updates the buttons, the time text and the blinker. onStart binds the service and registers the
 * receivers, and onStop undoes both, so the listeners are live only between those two calls. An
 * auto-play request is used up by whichever of refreshList and onServiceConnected first runs with
 * both a playlist and a service present.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so the playlist rows and the control bar both feed into the handlers
 * defined in this class.
 */
public class Radio100581 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it the
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only from onToolbarSwatchReady when the toolbar color is not -1, and then used as the
     * background of the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, stored even when the title view cannot be found; it is
     * saved as "StatusText" and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Null until onServiceConnected fills it and set back to null in onDestroy, so every playback
     * path checks it before use; onServiceDisconnected leaves it set and only clears serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheServiceConnection; when it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an explicit intent
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop so a background cache pass never outlives the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved as "TrackInfoScrollY" and reapplied by
     * onPrepareDialog after the description text is set; reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the content of the track info dialog; they are saved and restored
     * across recreation so dialog 2 can be refilled without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before showDialog(3), cleared once a result
     * arrives or the progress dialog is cancelled, and saved as the "GettingTrackInfo" parcelable
     * so onCreate knows a fetch was in flight.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the string reported by the last stream-info failure with code -1 or -3; isTrackCached
     * treats a uri equal to it as not worth another lookup, and the value is carried across
     * recreation as "LastBad7Html".
     */
    volatile String lastBad7Html;

    /**
     * True when the resource arrays must be expanded by the playlist manager; it decides in
     * onCreate between loading through the manager and building the list directly, and gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification; refreshList
     * or onServiceConnected clears it after acting on it once.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when the menu does not exist yet or the refresh action is
     * removed; showRefreshIcon and hideRefreshIcon check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu can start it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show content; onPrepareDialog fills dialog 2 only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheBinder audioCacheBinder = null;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station used for share text when no track title is available; -1 means not chosen yet, and
     * onCreate replaces it with the default station.
     */
    int stationIndex = -1;
    /**
     * Sound type waiting for a permission answer: 1 ringtone, 2 notification, 3 alarm, -1 none;
     * kept with pendingItemPosition so the request can be resumed after a permission dialog or the
     * system settings screen returns.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColor, which onCreate calls before the controls are
     * shown.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true after onServiceConnected; serviceBinding is true from the bindService
     * call until onStop, so a second bind is not issued while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled by the blinker on each run to alternate the time text between shown and hidden.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index requested through the "AutoPlayTrack" launch extra, or -1 when none; it takes
     * priority over autoPlayPending, which starts track 0.
     */
    private int autoPlayTrack = -1;

    // Toggles the visibility of the current time while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // The value read here is the state before the flip: with blinkState false the text
                // is hidden and the flag becomes true, so the next run shows it again, giving one
                // on-off cycle every two runs.
                int visibility = (blinkState) ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });


    /**
     * Writes the mode to the displayed playlist and to the service's playlist, which can be
     * different objects, then stores its name under PLAYLIST_MODE so savedShuffleMode can recover
     * it; the menu callers pass a null message and so get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String message) {
        if (playlist != null) {
            playlist.shuffleMode = value;
        }
        // The service's list is updated separately because it need not be the same object as the
        // displayed one; if onServiceConnected adopted the service list, both writes hit one
        // object.
        Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = value;
        }

        SharedPreferences settings = preferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter rather than a field, then to the
     * displayed list, and is saved under REPEAT_MODE, which getSavedRepeatMode reads when a
     * playlist is loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String message) {
        // First set on the service
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        // Then set on the displayed playlist
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        // Then save persistent setting
        SharedPreferences settings = preferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns true for any non-null path except the one equal to lastBad7Html; while lastBad7Html
     * is null every non-null path passes. onPrepareDialog uses a false result to skip the stream
     * lookup and show the dialog without stream details.
     */
    private boolean isTrackCached(String path) {
        return ((path != null) && !path.equals(lastBad7Html));
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise asks the
     * service for the file's cached path and checks that it is on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Builds the share text for one item: the title with album, artist and year in parentheses,
     * followed by the uri for remote items, or the uri alone when the title is empty; the result
     * is wrapped in the listening_to string.
     */
    private String listeningToText(AudioItem audioItem) {
        String itemTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = audioItem.album;
                if (album != null && (album.length() > 0)) {
                    hasAlbum = true;
                }
                String artist = audioItem.artist;
                if (artist != null && (artist.length() > 0)) {
                    hasArtist = true;
                }
                String year = audioItem.year;
                if (year != null && (year.length() > 0)) {
                    hasYear = true;
                }
                // Example: title "Song", album "Live", no artist, year "1999" becomes "Song (Live,
                // 1999)"; with only an artist "Band" it becomes "Song (Band)", and with none of
                // the three the title stays "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For a remote item the uri follows the decorated title after one space, so "Song
                // (Band)" with uri U becomes "Song (Band) U"; local items keep only the title.
                itemTitle = audioItem.isRemote() ? ((title.length() > 0) ? title + " " : title) + audioItem.uri : title;
            } else {
                // With no title the uri alone is used. A null item, or one with neither title nor
                // uri, yields an empty string.
                String audioUri = audioItem.uri;
                if (audioUri != null && (audioUri.length() > 0)) {
                    itemTitle = audioItem.uri;
                }
            }
        }

        // Returns an empty string instead of a formatted message when nothing was found, so
        // callers can test the length and fall back to the station name.
        return (itemTitle.length() > 0) ? getString(R.string.listening_to, itemTitle) : "";
    }

    /**
     * Ignores null and empty messages; the Toast is created once with empty text and later only
     * has its text replaced before being shown.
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

    /**
     * A color of -1 means take the primary color of the toolbar theme; any other value is used
     * directly. The accent color starts as the theme color and is replaced only when the toolbar
     * theme attribute resolves; only themeColor is applied to the play, pause and stop icons and
     * the two text views.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), themeColor);
        }

        // Set radio_controls theme appropriately
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the sound type and row position first so every later step, including
     * onRequestPermissionsResult and the dialog handlers, can resume or clear the same request;
     * the type doubles as the permission request code.
     */
    private void setRingtoneWithPermission(int type, final int position) {
        pendingRequestCode = type;
        pendingItemPosition = position;
        // Storage write permission is needed before the sound file can be set; when it is already
        // granted the sound is set at once and the pending fields are cleared.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // See if we should show a dialog to explain
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingRequestCode, which still equals the
                                // type stored above, so onRequestPermissionsResult maps it back to
                                // ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Radio100581.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative and any other button clear the pending request so a
                                // later permission result does not act on a stale position.
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio100581.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted
            switch (type) {
                // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other
                // code sets nothing.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * The same click listener serves both OK and Cancel, so it must tell them apart by the which
     * argument; dismissing without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to read the saved playlist file; callers pass 86400000 ms,
     * one day, or 0 when onCreate is restoring track-info state. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(this, Radio100581_PlaylistManager.class);
        intent.setAction("com.ixlevan.usaiowa.Radio100581.PlaylistManager.action.LOAD");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100581_playlist.json");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called when a stream lookup finishes; clears the task and pending item at once, then posts
     * the dialog work to the main-thread handler, where it closes the progress dialog, fills the
     * track-info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // A null result or the empty() result leaves only the item title and an empty
                    // stream section, which onPrepareDialog then hides.
                    if (result != null && result != TrackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // With item title "Station" and song title "Tune" the title reads
                            // "Station", a blank line, then "Tune"; an empty song title leaves
                            // just "Station".
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Status nonzero reads as online, zero as offline; the listener counts and
                        // bitrate follow on separate lines, each formatted by its own string
                        // resource.
                        shoutcast = getString(
                                (result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream lookups give no artist, album or year, so these are emptied and
                    // onPrepareDialog hides those rows rather than showing values from an earlier
                    // track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Fresh info always opens at the top; only a restored dialog reuses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isTrackCached(audioItem.uri);
                }
            });
        }
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track index in
     * the activity's own preferences; this runs only while the layout manager exists, and
     * restoreScrollPosition later reads listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Save the position of the RecyclerView
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example on an empty list, so the saved
            // index falls back to the top.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Save the playback state of the current playlist
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same list as the displayed one; it does not check
     * whether anything is actually playing, so a paused or stopped service on this list also
     * counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            playing = playlist.isSamePlaylist(p);
        }
        return playing;
    }

    /**
     * Does nothing unless the service is on the displayed list. The title is set from the service
     * only when the title view reference has been cleared, as playTrack and onStop do; a position
     * of -1 shows "0:00".
     */
    private void syncPlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps a single progress chain; without it each sync
                    // would add another one-second updater loop.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            setPlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Before Android 6.0 apps need no runtime grant to write system settings, so the check passes;
     * from 6.0 on it asks the platform.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Assumes telephony when the TelephonyManager cannot be obtained; otherwise a phone type of
     * NONE, as on Wi-Fi-only tablets, means no telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * When the menu item does not exist yet, sets startProgressWhenReady so onCreateOptionsMenu
     * starts the animation once the item is created; with the item present the flag is cleared.
     */
    private void showRefreshIcon() {
        boolean postpone = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            postpone = true;
        }
        startProgressWhenReady = postpone;
    }

    /**
     * Also clears startProgressWhenReady so a menu created later does not start an animation for
     * work that has already finished.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is handed to the manager through its static current-playlist slot before the
     * service starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(this, Radio100581_PlaylistManager.class);
        intent.setAction("com.ixlevan.usaiowa.Radio100581.PlaylistManager.action.SAVE");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100581_playlist.json");
        Radio100581_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expansion starts from a skeleton playlist that carries the id, shuffle, repeat and owner
     * settings plus the resource array ids; the manager fills it, saves it because
     * SAVE_AFTER_EXPANDING is true, and answers with PLAYLIST_EXPANDED, where the saved repeat
     * mode replaces the OFF set here.
     */
    private void expandPlaylist() {
        // Expand the playlist
        Intent intent = new Intent(getApplicationContext(), Radio100581_PlaylistManager.class);
        intent.setAction("com.ixlevan.usaiowa.Radio100581.PlaylistManager.action.EXPAND");

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio100581/radio_playlist_33";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio100581_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100581_track_files);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100581_track_titles);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100581_track_descriptions);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100581_track_types);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100581_playlist.json");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the progress icon
        showRefreshIcon();
    }

    /**
     * Creates the adapter on first use, otherwise gives the existing adapter the current playlist,
     * then restores the saved scroll row and uses up any auto-play request; it returns early
     * before onCreate has found the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100581));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Auto-start playing, if needed
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only starts when the service is idle or paused on another list, so
                // reopening the screen does not restart or take over a track paused on this list.
                // Example: launched with AutoPlayTrack 2 and a stopped service plays track 2; with
                // the service paused on this list nothing plays, yet the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the track the service is
     * on. A service list that differs from this one returns without changes; a new version of the
     * same list gets its current index mapped to the service's track. The service's state is then
     * copied in and the list is installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is on a different list altogether, so it keeps that list and
                        // nothing here is changed.
                        return;
                    }
                    // New version of the current list was loaded
                    int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
                    // See if the track has actually changed
                    if (servicePlaylistTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            servicePlaylistTrackIndex = newPlaylist.indexOf(serviceAudioItem);
                            if (servicePlaylistTrackIndex == -1) {
                                // Try to match by uri instead
                                servicePlaylistTrackIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else {
                            servicePlaylistTrackIndex = -1;
                        }
                    }
                    // Example: the service was on index 4 and that entry still equals its current
                    // item, so index 4 is kept; if the entry moved, the item is searched in the
                    // new list, then by uri, and a miss of -1 leaves the new list's own index
                    // untouched.
                    if (newPlaylist.isValidIndex(servicePlaylistTrackIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistTrackIndex);
                    }
                }
                // Update the playback state
                newPlaylist.playbackState = audioService.getState();
            }
            // Make the service aware of the current playlist
            audioService.setPlaylist(newPlaylist);
            // The same player type value is written every time this screen hands the service a
            // list or a command.
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed in the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A toolbar color of -1 leaves the controls bar background unchanged; the swatch color goes to
     * applyThemeColor, where -1 means use the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout radioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (radioControls != null) {
                radioControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(swatchColor);
    }

    private static String eventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100581_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission and match its sound types; a
     * cancelled request delivers empty arrays, so the length is checked before reading the first
     * entry. The pending fields are cleared afterwards in every case, including codes handed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Only expandable playlists are refreshed here: an EXPANDED status expands again from
     * resources, a SAVED status reloads the saved file if it is at most one day old, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-expand if necessary
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio100581_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Re-expand the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name; it is separate from the
     * activity's own getPreferences file, which holds the scroll position and playback state.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Looks the view up lazily because onStop does not clear this reference but the controls may
     * not exist yet when it is first needed.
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
     * Records the text before touching the view so it is still saved and restorable when the title
     * view is missing; the view is looked up again after playTrack or onStop has cleared it.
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
     * Sets the playlist's current index first so the service receives the chosen position with the
     * list, then asks the service to play through a started intent. Clearing trackTitleView makes
     * the next syncPlaybackUi read the title from the service again; if the service is not bound
     * yet the same intent is used to bind, and the UI syncs when it connects.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Request the play
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter; with no adapter, or no item at that index,
        // nothing is sent to the service.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Checks run in a fixed order: mounted external storage, a playlist, a valid item, not a live
     * stream, and telephony when a ringtone is asked for. Each failure shows a long toast and
     * stops; on success the work goes to SetRingtoneService, whose reply arrives at
     * SetRingtoneReceiver.
     */
    private void setAsSound(final int position, final int soundType) {
        // Check if external storage is mounted
        if (!isStorageMounted()) {
            // Storage is not available, show toast
            String str = soundTypeName(soundType);
            // Build the message
            String message = getString(R.string.unable_to_set_no_external_storage, str);
            Toast.makeText(Radio100581.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String str = soundTypeName(soundType);
                    String message = getString(R.string.unable_to_set_live_stream, str);
                    Toast.makeText(Radio100581.this, message, Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio100581.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Pass the work off to SetRingtoneService
                    Intent intent = new Intent(Radio100581.this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
            } else {
                Toast.makeText(Radio100581.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio100581.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException, and setAsSound only passes the three handled types.
     */
    private String soundTypeName(int soundType) {
        int resId = R.string.ringtone;
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100581_activity_title);

        // Inflate the radio_controls view stub
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.radio_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsViewStub.inflate();
            if (musicControlsView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held, then wired to this activity's
        // onClick.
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

        // Get a handle to the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Specify whether the RecyclerView items are of fixed size
        recyclerView.setHasFixedSize(true);
        // Use a LinearLayoutManager in order to position the items in a vertical list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize the station ID if necessary
        if (stationIndex == -1) {
            // The station is picked once per instance; it is the fallback source for share text.
            stationIndex = StationNames.getDefaultStationId(this);
        }

        boolean playlistNeedsLoad = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored track-info dialog or a fetch in progress means the list must be reloaded
            // at once, so the one-day reuse window is skipped below.
            playlistNeedsLoad = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                playlistNeedsLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored right away so the control bar shows the last status text
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An auto-play track can be requested, which is handled later
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Check if activity was launched from the playlist notification
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A recreated screen or a launch from the notification must not start playback on its own,
        // so only a fresh ordinary launch marks auto-play as pending.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // When the manager is not already loading or expanding, an expandable list is loaded from
        // its saved file and other lists are built at once from the resource arrays.
        if (!Radio100581_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100581_track_types, R.array.Radio100581_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed when track-info state is being restored; otherwise a
                // saved list up to one day old is accepted.
                loadPlaylist(!showingTrackInfo && !playlistNeedsLoad ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built directly from the four resource arrays, so they
                // are shown in this same call without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio100581/radio_playlist_33";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Radio100581_track_files,
                        R.array.Radio100581_track_titles, R.array.Radio100581_track_descriptions,
                        R.array.Radio100581_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the list; only a fresh
            // start needs to work out the expandable flag, since a restored one came from saved
            // state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100581_track_types,
                        R.array.Radio100581_track_files);
            }
            // An expansion in progress shows the refresh animation now, or as soon as the menu
            // exists.
            if (Radio100581_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColor take the toolbar theme's primary color until a swatch color
        // arrives.
        applyThemeColor(-1);
    }

    /**
     * Saves the scroll row and playback state on every pause so restoreScrollPosition has current
     * values when the list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Undoes what onStart set up. An expandable list is saved unless the manager is already saving
     * or expanding; the service is unbound even when a bind is still pending; all three receivers
     * are unregistered; the cached title and seek bar references are dropped so they are looked up
     * again after the restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio100581_PlaylistManager.isSavingOrExpanding(this)) {
                // Save the current playlist
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The blinker and the progress updates restart when the service reconnects after onStart.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshIcon();
    }

    /**
     * The pause button shows only when the service is playing and on the displayed list; in every
     * other case play is visible and pause is gone.
     */
    private void setPlayButtons(boolean playing) {
        int playVisibility = View.VISIBLE;
        int pauseVisibility = View.GONE;
        if (playing && isCurrentPlaylistPlaying()) {
            playVisibility = View.GONE;
            pauseVisibility = View.VISIBLE;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playVisibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * Negative positions are ignored; any other row click starts that track through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Play the track at the position
        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry carries its action as the group id and the row position as the item id, and
     * onContextItemSelected reads both back. Example: sharing row 5 adds group 4 with item id 5;
     * the details entry is added only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // Get the track of the current position
            AudioItem audioItem = playlist.getItem(position);
            // Add the track information and allow the user to set the ringtone and/or share
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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
    }

    /**
     * Binds the audio service with the START action unless a bind exists or is pending, registers
     * the three local receivers once each, then syncs the controls. On a first start audioService
     * is still null, so the sync waits for onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Load the player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service if not done already
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Register the AudioServiceReceiver to receive playback state changes
        if (audioServiceReceiver == null) {
            // The service's state, now-playing text, position, track and error broadcasts all go
            // to one receiver, which ignores them unless the service is on the displayed list.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register the SetRingtoneReceiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register the PlaylistManagerReceiver
        if (playlistManagerReceiver == null) {
            // Every playlist manager answer for this screen, whether loaded, not loaded, saved,
            // expanded or error, reaches the same receiver.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.Radio100581.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100581.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100581.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update the UI to match the app state
        syncPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the instance is being retained for a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        Object retainedObject = super.onRetainCustomNonConfigurationInstance();
        return retainedObject;
    }

    @Override
    public void onDestroy() {
        // A running details fetch is cancelled so its listener does not open dialogs on a
        // destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the track-info fields and flags that onCreate reads back. The scroll offset is taken
     * from the live dialog only while it is showing, so otherwise the key is absent and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the item whose track info is being fetched
        if (pendingTrackItem != null) {
            // Saving the item lets the recreated screen know a fetch was in flight and load the
            // list at once.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is shown the share item is forced into the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without the refresh action the item is removed and its reference cleared, so the refresh
        // helpers become no-ops.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Catches a refresh that started before this menu existed, for example during
            // onCreate.
            if (startProgressWhenReady) {
                showRefreshIcon();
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

    /**
     * Dialog 3 is the progress dialog shown while details load, and dialog 2 shows the details;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog only while a task is
                        // recorded; with no task the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                // Show the track information dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new view is inflated for each dialog instance and stored so onPrepareDialog
                // and onSaveInstanceState reach the current one.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both closing paths clear the flag, so onPrepareDialog stops filling the
                        // dialog and the saved state no longer asks to reopen it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 each row of the details view is shown only when its value is non-empty; for
     * dialog 3 preparing the progress dialog is what starts the fetch for pendingTrackItem, chosen
     * by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    // Update the title, either Unknown or the real name
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text of each row share one visibility, so an empty
                    // value hides the whole row; the album, year, stream and description rows
                    // below follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to the correct position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed in a posted call that runs after this prepare step returns.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        // A stream whose uri equals lastBad7Html skips the network lookup and
                        // shows the dialog at once with an empty result.
                        if (isTrackCached(item.uri)) {
                            // Start getting the info about the streaming item
                            pendingTrackItem = item;

                            StreamInfoTask.Listener streamInfoHandler = new StreamInfoTask.Listener() {
                                @Override
                                public void onError(String html, int code) {
                                    // The empty result that follows shows the dialog without stream info.
                                    if (code == -1 || code == -3) {
                                        lastBad7Html = html;
                                    }
                                    showToast(getString(R.string.unable_to_get_track_info));
                                }

                                @Override
                                public void onResult(TrackResult result) {
                                    // showTrackInfo posts to the main handler, which closes the
                                    // progress dialog and opens dialog 2.
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoHandler);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // Bad7 -- skip the info check since it will reply with an error page
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        // Start getting the info about the local asset
                        pendingTrackItem = item;

                        // Shared by the asset and remote tasks; it fills the fields from the tags
                        // and shows dialog 2 directly, unlike the stream path, which goes through
                        // showTrackInfo.
                        TrackInfoListener remoteInfoHandler = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                // An unreadable file has no tags.
                                TrackInfo info = tags != null ? tags : new TrackInfo();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                // Launch the track info dialog
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask taskA = new AssetInfoTask(remoteInfoHandler);
                            trackInfoTask = taskA;
                            try {
                                // Open the audio file
                                String audioFile = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                // The playlist folder is prefixed when non-empty: folder "audio"
                                // and uri "a.mp3" open "audio/a.mp3" from the assets.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    audioFile = audioFolder + "/" + audioFile;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(audioFile);

                                // Start the async task
                                taskA.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Launch the track info dialog
                                            showTrackInfo(item, TrackResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are read from their
                            // uri by RemoteInfoTask.
                            RemoteInfoTask taskR = new RemoteInfoTask(remoteInfoHandler);
                            trackInfoTask = taskR;
                            String audioUrl = item.uri;
                            taskR.execute(new String[]{audioUrl});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Dismiss the progress dialog
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * handled starts true and is set false for items that should also reach the superclass: both
     * shuffle items always, the repeat items when there is no playlist, and any unknown item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only ever shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // Preserve the scroll position that will soon be lost
                savePlaylistState();
                // Expand the playlist again
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share the station or current track
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        // The no_track placeholder is not shared as a title; a remote item's uri
                        // can still be added on its own.
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = listeningToText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                // Show share intent
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(share);
                break;
            case R.id.stop:
                // Stop the player
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
        }
        // Items not handled here, or marked unhandled, go to the superclass.
        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    /**
     * The item id is the row position and the group id the action, as set in
     * onCreateItemContextMenu; an id of -1 goes straight to the superclass. Handled groups return
     * true even when a flag or a null check stops the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Only allow if ringtone is allowed
                if (ringtoneAllowed) {
                    // Writing system settings is checked before storage permission; without it the
                    // system settings screen is opened and onActivityResult resumes the request
                    // with the same type and position.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                // Only allow if notification is allowed
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                // Only allow if alarm is allowed
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4: {
                // Share the selected track
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        // The row's item is passed through listeningToText, and an empty text
                        // falls back to the station name just as the options-menu share does.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningTo = listeningToText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }
            case 6: {
                // Show the track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because preparing that dialog
                        // reads pendingTrackItem to choose and start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // Check if it is downloadable
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Generate the id to use for the cache
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        // Despite its name this holds the item's title, which is passed as the
                        // TITLE extra when non-empty.
                        final String audioUri = audioItem.title;

                        Intent playIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", pl.id);
                        }
                        // Pass along the playlist manager prefix
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX", Radio100581_PlaylistManager.getActionPrefix());
                        // Pass along the title
                        if (audioUri != null && !audioUri.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", audioUri);
                        }

                        // The playlist load intent travels inside the play intent as a
                        // PendingIntent, so whoever fires the play intent after the download can
                        // also reload this playlist.
                        Intent loadPlaylistIntent = Radio100581_PlaylistManager.buildLoadIntent(this, "Radio100581_playlist.json");
                        playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        // Start the download and pass along an intent meant to be launched when the download is finished
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound the download is requested directly
                                // with the play intent attached; otherwise the DOWNLOAD action
                                // starts the service with AUTOPLAY true and the same intent.
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // This should work if the service is not running
                                Intent intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Check if it is downloadable
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Same download as group 11 but without an auto-play intent, and with
                            // AUTOPLAY false on the fallback path.
                            audioCacheService.downloadDefault(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback for this
                // action.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                // Groups 14 and 15 both play the selected row.
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16: {
                // Only pause if this track is the one playing
                if (!(audioService != null && playlist != null && isCurrentPlaylistPlaying() && playlist.isCurrentIndex(itemId))) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }
            case 17: {
                // Only stop if this track is the one playing
                if (!(audioService != null && playlist != null && isCurrentPlaylistPlaying() && playlist.isCurrentIndex(itemId))) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean doSync = false;
                    // When the row is the playing track, playback stops before its cache progress
                    // is reset to 0; for other rows only the progress is reset. The list is
                    // redrawn only if something changed, which needs the cache service for the
                    // second case.
                    if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
                        }
                        doSync = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
                        doSync = true;
                    }
                    if (doSync) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletion goes through the bound cache service when available,
                            // otherwise through a DELETE intent that starts the service.
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            // This can work even if the AudioCacheService is not running
                            Intent intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Reached by every handled group, even when no action was taken, so the menu treats the
        // selection as consumed.
        return true;
    }

    /**
     * Play hands the displayed list to the service and starts from its current index; prev and
     * next move the service when it is on this list, otherwise only the displayed list's index
     * moves and the rows are redrawn; the shuffle and repeat indicators cycle the modes and show a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Clicked the play button in the radio_controls, so notify the service
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Start from current track position in list
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
                    // Specify the player type
                    playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Clicked the pause button in the radio_controls, so notify the service
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Clicked the stop button in the radio_controls, so notify the service
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Update the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Update the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it is
                // treated as OFF, so the first tap turns on single-track repeat.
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
    }

    /**
     * Stores the request, then explains the need; OK opens the system screen for this package's
     * write-settings access with request code 50, which onActivityResult waits for, and any other
     * answer clears the request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingItemPosition = position;
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * For request code 50 the grant is checked again rather than trusting the result code, and a
     * stored request then continues to the storage permission step; if access is still missing the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Uses the displayed playlist's mode when a list exists, otherwise the service's mode,
     * otherwise the saved preference.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            shuffleMode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : savedShuffleMode();
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences settings = preferences();
        String mode = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
        // Falls back to SEQUENTIAL when nothing is saved; a stored name must match a ShuffleMode
        // constant, since Enum.valueOf throws on any other string.
        return (mode != null) ? Playlist.ShuffleMode.valueOf(mode) : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Reads the row saved by savePlaylistState from the activity's own preferences, defaulting to
     * the top, and scrolls the layout manager there.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Use the overall preferences of the activity for listIndex
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Refreshes the time text, and the seek bar when one is held, then schedules itself one second
     * later while the service is playing; once playback stops the chain ends until syncPlaybackUi
     * starts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the AudioService from the binder, marks the bind done and syncs the controls; the
     * blinker restarts if the service is paused on this list.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    // Re-start the blinker if paused and playing the current list
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Adopt the current service playlist if it is the same list
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list that is the same list replaces the displayed one, so
                // both share one object and index changes are seen by each; a null or empty
                // service list is given the displayed list; a different non-empty list is left
                // alone.
                if (serviceList != null && serviceList.size() != 0) {
                    // Check if the service playlist is the same as the requested one
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use the exact same playlist as the service playlist
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Update displayed playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the adopted object so the rows show the
                            // service's current track and state.
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Give the service the displayed playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play is handled here and in refreshList because either the binding or the
                // playlist can arrive first. Whichever runs with both present consumes the request
                // and clears the flags, so the track plays once. Like refreshList, this path plays
                // only when the service is stopped, or paused on a different list.
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist);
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is taken from the binder, set to use "audio_cache.dat" as its
            // current file, and asked to load this screen's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Radio100581_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the binder field; audioCacheService keeps its reference.
            cacheBound = false;
            audioCacheBinder = null;
        }
    };

    /**
     * Reconciles each playlist item's cache entry with the files on disk and, when the service is
     * known, with what it is playing; it returns whether any entry changed, and onPostExecute then
     * redraws the list. The loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100581 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean visualUpdateRequested = false;
            if (playlist != null && activity.audioCacheService != null) {
                // A cached file counts as present only when caching is enabled and the file is on
                // disk, so with caching disabled every cached flag is cleared.
                boolean removeOnPlay = CacheSettings.isCacheEnabled();
                boolean downloadOnBoot = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameAsServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a different list the empty item is the comparison target, so
                    // isCurrentItem does not come from a track of another list.
                    AudioItem currentItem = sameAsServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playListLength = activity.playlist.size();
                    for (int i = 0; i < playListLength && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            // Try to clear the flags if the file is not available
                            if (activity.audioCacheService.hasCacheEntry(audioUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(audioUri);
                                // A flagged entry without its file is unflagged; a DOWNLOADED
                                // entry without the flag is flagged when the file is there and
                                // reset to NONE when it is not.
                                if (item.cached) {
                                    boolean fileExists = removeOnPlay && activity.cacheFileExists(item.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setCacheFlag(audioUri, false);
                                        visualUpdateRequested = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = removeOnPlay && activity.cacheFileExists(item.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setCacheFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    visualUpdateRequested = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued downloads resume only when auto-download is enabled and
                                // the item can be downloaded and is not a live stream.
                                if (downloadOnBoot && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Try to start the queued download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameAsServicePlaylist || !isCurrentItem)) {
                                    // This is not the current item, so mark it as stopped
                                    activity.audioCacheService.setCacheStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    visualUpdateRequested = true;
                                }
                            }
                            // The current track's entry copies the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other state
                            // continues to the next item without marking an update.
                            if (sameAsServicePlaylist && isCurrentItem) {
                                // Set the status of the current playing track to match that of the service
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheStatus(audioUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                visualUpdateRequested = true;
                            }
                        }
                    }
                } else {
                    // Sync the cached files without checking what is playing
                    int playListLength = activity.playlist.size();
                    // Without a service only the file checks run; items whose cache entry already
                    // agrees with the disk are skipped with continue and do not request a redraw.
                    for (int i = 0; i < playListLength && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            // Try to clear the flags if the file is not available
                            if (activity.audioCacheService.hasCacheEntry(audioUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(audioUri);
                                if (item.cached) {
                                    boolean fileExists = removeOnPlay && activity.cacheFileExists(item.fileName);
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheFlag(audioUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = removeOnPlay && activity.cacheFileExists(item.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setCacheFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                visualUpdateRequested = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return visualUpdateRequested;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The value is the Boolean returned by doInBackground; the list is redrawn only when
            // something changed, the task was not cancelled and the RecyclerView exists.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded list becomes the displayed list
     * and is synced into the service and the rows, a list that could not be loaded is expanded
     * instead, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.Radio100581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the current playlist is the same as the current service playlist
                boolean sameAsServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is the saved mode, OFF if none, on every load and expand, and shuffle
                // comes from getShuffleMode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(preferences());
                // Also read before the replacement, so the loaded list inherits the shuffle mode
                // of the list it replaces.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio100581_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Transfer playback modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Select the track to be played next and update the service
                    syncServicePlaylist(playlist);

                    // Update the displayed list
                    refreshList();

                    // Save the expanded order of the playlist to persistent storage
                    savePlaylist();

                    if (sameAsServicePlaylist) {
                        // Update the player immediately with the new order since we already have a playing list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Sync the button states, seekbar position, etc. with the service
                    syncPlaybackUi();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            // Re-start the blinker if paused and playing the current list
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaiowa.Radio100581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Should automatically expand the list
                expandPlaylist();
            } else if ("com.ixlevan.usaiowa.Radio100581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the current playlist is the same as the current service playlist
                boolean sameAsServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same steps as a load, except the manager already saved the list because
                // expandPlaylist asked it to, and the refresh animation is stopped in every case.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(preferences());
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio100581_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // Transfer playback modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Select the track to be played next and update the service
                    syncServicePlaylist(playlist);

                    // Update the displayed list
                    refreshList();

                    if (sameAsServicePlaylist) {
                        // Update the player immediately with the new order since we already have a playing list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshIcon();
            } else if ("com.ixlevan.usaiowa.Radio100581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaiowa.Radio100581.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the refresh animation, and other errors change nothing.
                    switch (PlaylistStatus.valueOf(error)) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the service's local broadcasts into control-bar updates; every broadcast is ignored
     * while the service is on another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Do not do anything if the activity is not playing the current list
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws on
                // anything else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the time and
                    // seek bar to zero; the blinker stops so the time stays visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Change button states
                        setPlayButtons(true);

                        // Stop blinking the time
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    // Paused shows the play button and starts the blinker that flashes the current
                    // time.
                    case Paused:
                        // Change button states
                        setPlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up here because onStop drops the reference, so a
                        // stop after a restart can still reset it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        // Change button states
                        setPlayButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing restarts the one-second progress updates through syncPlaybackUi
                        // before the buttons and blinker are settled.
                        syncPlaybackUi();

                        // Change button states
                        setPlayButtons(true);

                        // Stop blinking time to show that the player is loaded
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row's playing state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the SEEK_POSITION extra, 0 when absent, and is
                    // written to the seek bar when one is held and always to the time text.
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    // Update the position timer
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    // Update the position timer
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; while the service is stopped a real
                // text is replaced with an empty title, unless the title already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the text while the service is stopped
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                if (error != null) {
                    setTrackTitle(error);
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
     * Registered in onStart for both the success and the error action of SetRingtoneService, but
     * neither branch changes anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was set
            } else if ("com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone could not be set
            }
        }
    }


}
