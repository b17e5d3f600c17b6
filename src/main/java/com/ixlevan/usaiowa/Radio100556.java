/*
 * Drives a radio-station playlist screen. The track list is built either straight from resource
 * arrays or through a playlist manager service, shown in a RecyclerView, and play, pause, stop,
 * skip, shuffle and repeat are forwarded to a bound audio service. Playlists come back from the
 * manager through a static shared slot, announced by local broadcasts, and the audio service
 * reports state, position and now-playing text the same way. onStart binds the service and
 * registers the receivers and onStop releases them, so UI updates only flow between those two
 * calls. Track info dialogs, ringtone setting through permission round trips, sharing and cache
 * actions hang off the per-row context menu.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio100556 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean logEnabled = true;

    /**
     * Name of the saved playlist file, passed to the playlist manager for load, save and expand
     * and to the reload intent built for downloads, so every one of those requests refers to the
     * same file.
     */
    static final private String PLAYLIST_FILENAME = "Radio100556_playlist.json";
    /**
     * Cache file name that cacheConnection asks the cache service to load once it connects.
     */
    static final private String CACHE_FILENAME = "Radio100556_cache.dat";
    /**
     * Set as the id of each playlist this activity builds itself, in onCreate and in
     * refreshPlaylist.
     */
    static final private String TRACK_KEY = "Radio100556/radio_playlist_8";

    /**
     * Request code for the system write-settings screen, watched for in onActivityResult. It stays
     * apart from the values 1 to 3, which serve as permission request codes.
     */
    static final private int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These three values double as the pending sound type and as the request code for the storage
     * permission request, so onRequestPermissionsResult can tell from the code alone which
     * RingtoneManager type to apply.
     */
    static final int REQUEST_SET_RINGTONE = 1;
    static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
     * showDialog and removeDialog refer to them.
     */
    static final private int DIALOG_SHOW_TRACK_INFO = 2;
    static final private int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. The menu item id carries the playlist position, so
     * onContextItemSelected picks the action from the group and the track from the id.
     * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups, but the other groups are still dispatched if an item carrying them is selected.
     */
    static final private int MENU_GROUP_RINGTONE = 1;
    static final private int MENU_GROUP_NOTIFICATION_SOUND = 2;
    static final private int MENU_GROUP_ALARM_SOUND = 3;
    static final private int MENU_GROUP_SHARE = 4;
    static final private int MENU_GROUP_TRACK_INFO = 6;
    static final private int MENU_GROUP_DOWNLOAD = 11;
    static final private int MENU_GROUP_ADD_TO_CACHE = 12;
    static final private int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final private int MENU_GROUP_PLAY = 14;
    static final private int MENU_GROUP_RESUME = 15;
    static final private int MENU_GROUP_PAUSE = 16;
    static final private int MENU_GROUP_STOP = 17;
    static final private int MENU_GROUP_RESTART = 18;
    static final private int MENU_GROUP_DELETE = 19;

    /**
     * Text most recently passed to setTrackTitle. It is saved under StatusText and compared with
     * the no_track string when playback stops, so that a real title can be blanked.
     */
    private String statusText;
    /** Whether showing track info in a dialog. */
    boolean showingTrackInfo;
    /** The audio item we are getting track information about. */
    AudioItem trackInfoItem;
    /** Reference to the current running info task, if any. */
    TrackInfoTask trackInfoTask;
    /** The metadata from the dialog's audio item; may be <code>null</code>. */
    String trackInfoTitle;
    /**
     * Track info dialog fields, written just before showDialog and read in onPrepareDialog; a null
     * or empty value hides that section. They are saved with the instance state so a recreated
     * activity can show the same dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view inflated in onCreateDialog. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset, so it only holds a value once the info dialog has been created.
     */
    private View trackInfoView;
    /** The last dialog's vertical scroller position. */
    int trackInfoScrollY;
    /**
     * Stream uri whose info fetch last failed with error code -3 or -1. hasNewTrackHtml compares
     * against it, so asking for track info on that same stream again shows the item without a new
     * fetch. It survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not chosen yet. onCreate replaces it with StationNames' default id, which both
     * share actions pass to StationNames.getName for their fallback text.
     */
    int artworkStyle = -1;

    private Playlist playlist;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the key
     * material.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Background cache sync task; onStop cancels it and drops the reference.
     */
    private Radio100556.PlaylistCacheTask cacheTask;
    /**
     * Sound type (1 to 3) and playlist position carried across a permission dialog or the
     * write-settings screen, because those flows finish in separate callbacks. -1 in either means
     * nothing is pending, and the callbacks that end these flows reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    private int toolbarColor;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerPreference = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    private int themeColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    private AudioService audioService;
    /**
     * Bind bookkeeping: onStart binds only when both flags are false, and onStop unbinds when
     * either is true, so a bind that has not connected yet is still released.
     * onServiceDisconnected clears only serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags are only assigned here, so the ringtone, notification and alarm context entries
     * stay off and the share entry stays on. The menu handlers still check each flag before
     * acting.
     */
    private boolean contextRingtoneEnabled = false;
    private boolean contextNotificationEnabled = false;
    private boolean contextAlarmEnabled = false;
    private boolean contextShareEnabled = true;
    /**
     * Chooses between pinning the share action to the toolbar and removing it from the options
     * menu.
     */
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheBinder cacheServiceConnection;
    private boolean audioCacheBound;
    /**
     * Filled only by cacheConnection. While it is null, the context menu cache actions send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time label between visible and invisible, making it blink. The state
     * receiver starts it on Paused, and on Preparing, Playing and Stopped it stops it and forces
     * the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created on the thread that builds the activity, so the runnables posted from task callbacks
     * in showTrackInfo and onPrepareDialog run on that thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second, and a position of -1 shows 0:00. It reschedules
     * itself only while the service reports playing, so the loop ends by itself on pause or stop;
     * updateNowPlayingUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Set by onCreateOptionsMenu when a refresh action is wanted, and null when that item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when showRefreshAction was asked for before the menu item existed; onCreateOptionsMenu
     * applies the request later. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch not opened from a notification. Whichever of setupAdapter and
     * playerConnection first has both a playlist and a service consumes the flag and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Track position requested by the launching intent, or -1. It is consumed the same way as
     * autoPlayOnStart and takes precedence over it.
     */
    private int autoPlayTrack = -1;
    protected LinearLayoutManager layoutManager;
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100556_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Example: title "Song", artist "A", album "B", year "1971" gives "Song (A, B, 1971)". Album
     * only gives "Song (B)". A stream then appends a space and its URI. With no title, the URI
     * alone is used. With neither, the result is empty rather than formatted into listening_to.
     */
    private String getListeningToText(AudioItem metadata) {
        String result = "";
        if (metadata != null) {
            String title = metadata.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = metadata.artist;
                String album = metadata.album;
                String year = metadata.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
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
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (metadata.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += metadata.uri;
                }
                result = title;
            }
            else {
                String uri = metadata.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    result = metadata.uri;
                }
            }
        }
        // Returning an empty string instead of an empty listening_to sentence lets callers detect
        // the case and fall back to the station name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Records the request first, so the rationale dialog and onRequestPermissionsResult can read
     * it. With storage permission already granted it sets the sound at once and clears the pending
     * state; otherwise it either explains first or requests directly.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pendingRequestCode = type;
        pendingTrackType = trackIndex;
        if (permission == PackageManager.PERMISSION_GRANTED) {
            if (type == REQUEST_SET_RINGTONE) {
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            } else if (type == REQUEST_SET_NOTIFICATION_SOUND) {
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            } else if (type == REQUEST_SET_ALARM_SOUND) {
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            pendingRequestCode = -1;
            pendingTrackType = -1;
        } else {
            // True when the user has denied the permission before without choosing not to be asked
            // again. The explanation dialog's OK then issues the request with the stored pending
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio100556.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // The request code is the sound type, which onRequestPermissionsResult maps back
                // to a RingtoneManager type. The pending values stay set until that callback
                // clears them.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, handing the max age on as
     * given. onCreate passes 0 when a track info dialog is being restored and
     * DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise. PlaylistManagerReceiver listens for the
     * loaded and not-loaded broadcasts.
     */
    private void loadPlaylist(long cacheFileMaxAge) {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100556.PlaylistManager.action.LOAD", null, this, Radio100556_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheFileMaxAge);
        startService(intent);
    }

    /**
     * Called with a stream info result. The references to the running task are cleared at once,
     * and the dialog swap is posted to the handler so it happens on the activity's thread. The
     * title gains the current song as a separate paragraph when the result has one.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;
                    // Compared by reference, so only the shared empty instance counts as empty;
                    // the repeat-failure path in onPrepareDialog passes exactly that instance.
                    // Such a result shows just the item title.
                    if ((result == null) || (result == TrackResult.empty())) {
                        shoutcastText = "";
                        trackInfoTitle = audioItem.title;
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title Station and song title News give Station, a
                            // blank line, then News.
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator +
                                    result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A nonzero status reads as online. Each following line adds one statistic
                        // from the result, separated by the platform line separator, with the
                        // bitrate last and no trailing separator.
                        shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator;

                        shoutcastText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcastText += lineSeparator;

                        shoutcastText += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastText += lineSeparator;

                        shoutcastText += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcastText += lineSeparator;

                        shoutcastText += getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Stream results carry no tags, so these sections are blanked and hidden in
                    // the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    hasNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissal by
     * back or an outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 for either colour means none was extracted. The swatch tints the controls bar, and
     * applyToolbarTheme falls back to the theme when the accent is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Shows pause and hides play only when show is true and the service holds this playlist; every
     * other case shows play. Buttons are looked up lazily, so this works whether or not onCreate
     * has cached them.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean isPlaying = show && isServicePlayingThis();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri other than the last failed one. Example: after a fetch for stream
     * X fails with code -3, hasNewTrackHtml(X) is false, while a different stream Y still gives
     * true.
     */
    private boolean hasNewTrackHtml(String htm) {
        return (htm != null) && !htm.equals(lastBadHtml);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Used when canWriteSettings is false, which on API 23 and later means the app may not write
     * system settings yet. It stores the pending request, and OK opens the system screen for this
     * package; onActivityResult resumes the ringtone flow under REQUEST_WRITE_SETTINGS.
     */
    private void showWriteSettingsDialog(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackType = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));

                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Null or empty messages are ignored. The first call creates the toast; later calls reuse it
     * and only change its text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * themeColor comes from the accent, or from the primary colour of the toolbar_theme attribute
     * when the accent is -1; if that attribute does not resolve either, themeColor keeps its
     * previous value. toolbarAccentColor starts as themeColor and is replaced by the themed accent
     * when the attribute resolves.
     */
    private void applyToolbarTheme(int accentColor) {
        int resolvedAttr;

        if (accentColor != -1) {
            themeColor = accentColor;
        }
        else {
            resolvedAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resolvedAttr != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resolvedAttr));
            }
        }

        toolbarAccentColor = themeColor;

        resolvedAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resolvedAttr != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resolvedAttr), themeColor);
        }

        // The play, pause and stop icons and the title and time text all take themeColor.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, position valid, item not a
     * live stream, and for the ringtone type a device with phone service. Each failure shows its
     * own toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type, and SetRingtoneReceiver is registered for its outcome broadcasts.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time label lazily, so callers need not know whether it is cached; nothing happens
     * if the layout lacks it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play hands the local playlist to the service and starts it at the playlist's current index,
     * or 0 without a playlist. Pause and stop go to the service as intents. Previous and next go
     * to the service only when it holds this playlist; otherwise they move just the local index
     * and redraw the list so the highlight follows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Each command is an explicit intent to the service's own class, carrying the
                // action the service supplies, delivered through startService rather than as a
                // call on the bound object.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                startService(intent);
                startEvent();
            }
        }
        else if (v.getId() == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (v.getId() == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (v.getId() == R.id.prev) {
            if (isServicePlayingThis()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (v.getId() == R.id.next) {
            if (isServicePlayingThis()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (v.getId() == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes and shows a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (v.getId() == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist it is
            // treated as OFF, so the first tap selects ONE_TRACK.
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

    /**
     * The activity and the service can hold separate playlist objects, so both get the mode. It is
     * also persisted under PLAYLIST_MODE, which getShuffleMode reads back when neither playlist
     * exists; commit writes synchronously before the toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's own setter, then the local playlist, then persists REPEAT_MODE;
     * getLatestRepeatMode puts it back on each newly loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the local index first, then reads the item from the adapter at that position. Nothing
     * is sent unless both an item and a service exist, though by then the local index has already
     * moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateNowPlayingUi, which writes the title only
            // when this field is null, show the new track's text.
            trackTitleView = null;

            // Without a connection it binds with the same play intent, and playerConnection
            // refreshes the UI once the service arrives.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * The text is recorded in statusText even when the label is missing, so the Stopped and
     * now-playing handlers compare against what was last requested.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException; the callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(name);
    }

    /**
     * Gives radio_event.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Evaluates the analytics event prefix and title.
    private void startEvent() {
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Puts a playlist built without the resource arrays, carrying the id, the current shuffle
     * mode, repeat OFF and the owner class, into the manager's shared slot. It then asks the
     * manager to expand it from the four resource arrays and save the result under
     * PLAYLIST_FILENAME. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100556.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100556_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = TRACK_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio100556_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100556_track_files);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100556_track_titles);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100556_track_descriptions);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100556_track_types);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Uses this activity's private preferences, not getPrefs; with no stored index it scrolls to
     * 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * returns -1. The playlist's playback state name and current index are stored alongside it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Creates the adapter once and afterwards only swaps its playlist, so the view keeps its
     * adapter across reloads. It then handles autoplay when both a playlist and a service exist.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100556));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            // An explicit track wins over autoPlayOnStart. Playback starts only when the service
            // is stopped, or paused on a different playlist. Example: with the service paused on
            // this same playlist, adding is true and the paused track is left alone. The request
            // is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean adding = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !adding)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean adding = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !adding)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preference file shared by shuffle and repeat persistence, separate from the
     * getPreferences file that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Priority: the local playlist's mode, then the service's when it holds a playlist, then the
     * saved PLAYLIST_MODE name. A missing or unknown saved name gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null && audioService.getPlaylist() != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                SharedPreferences prefs = getPrefs();
                String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                if (saved != null) {
                    try {
                        shuffleMode = Playlist.ShuffleMode.valueOf(saved);
                    } catch (IllegalArgumentException e) {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                }
            }
        }
        return shuffleMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100556_activity_title);

        // Replaces the controls stub with radio_controls. NO_ID leaves the inflated root with the
        // id from its own layout, and if inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View child = stub.inflate();
            if (child == null) {
                stub.setVisibility(View.GONE);
            }

        }
        // Caches the transport buttons and routes their clicks to onClick.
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

        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (artworkStyle == -1) {
            artworkStyle = StationNames.getDefaultStationId(this);
        }

        boolean playlistLoaded = false;
        // Restores the track info dialog state and the menu flags. playlistLoaded is true when a
        // track info request was still pending, which makes the load below pass an age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            playlistLoaded = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title label shows the saved text at once; later broadcasts replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean cleanStart = false;
        if (intent != null) {
            // A recreated activity does not take the requested track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            cleanStart = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true; a first launch from the
        // notification, or any recreation, gives false.
        autoPlayOnStart = (savedInstanceState == null) && !cleanStart;

        // When the manager is idle, an expandable playlist is loaded from its saved file and the
        // refresh action is shown, while a fixed playlist is built directly from the resource
        // arrays and displayed at once. When the manager is busy, only the flags are set and the
        // result arrives through PlaylistManagerReceiver, with refresh progress shown while it is
        // expanding.
        if (!Radio100556_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100556_track_types, R.array.Radio100556_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(playlistLoaded || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = TRACK_KEY;
                expander = expander.withResources(this,
                        R.array.Radio100556_track_files,
                        R.array.Radio100556_track_titles,
                        R.array.Radio100556_track_descriptions,
                        R.array.Radio100556_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        }
        else {
            // The flags are recomputed only on a fresh start; after recreation they were already
            // restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100556_track_types, R.array.Radio100556_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio100556_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Cancelling the
     * progress dialog cancels the running info task and discards the dialog, so the next request
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater i = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState need the same
                // view; it is inflated without a parent because the dialog supplies one.
                trackInfoView = i.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag stops onSaveInstanceState from capturing the
                            // scroll and onPrepareDialog from filling the view.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills each section from the trackInfo
     * fields; for the progress dialog it starts the fetch that matches the item held in
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                // The artist, album, year, stream status and description sections repeat one
                // pattern: heading, divider and text are shown together when the value is
                // non-empty and all hidden otherwise.
                View head = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                head = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                head = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                head = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                head = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is posted so it runs after the dialog has laid
                        // out its text, and it is only applied when a description exists.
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
                }
                else {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else {
            if (id == DIALOG_GETTING_TRACK_INFO) {
                // Stream items: a uri that has not failed before starts StreamInfoTask, whose
                // result goes to showTrackInfo; a uri recorded in lastBadHtml shows the item with
                // the empty result straight away.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewTrackHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public void onResult(TrackResult result) {
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                    // An unreachable or unreadable 7.html is not fetched again.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastBadHtml = html;
                                    }
                                    showToast(getString(R.string.unable_to_get_track_info));
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            // Keeping the task reference lets the progress dialog's cancel
                            // listener and onDestroy cancel it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        // Files: the listener receives the tags and swaps the progress dialog for
                        // the info dialog, leaving the stream status section empty.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                // An unreadable file has no tags.
                                TrackInfo info = tags != null ? tags : new TrackInfo();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_SHOW_TRACK_INFO);
                            }
                        };
                        // Bundled assets are read through an asset file descriptor; any other item
                        // goes to RemoteInfoTask with its uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder audio and uri song.mp3 open audio/song.mp3; a
                                // null or empty folder opens the uri as given.
                                if ((folder != null) && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetInfoTask.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = audioItem.description;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no item to query, the removal is posted so it runs after this prepare
                    // call rather than during it.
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
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon, or removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a progress request that
        // arrived before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base activity's overload that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Share text priority: the service's now-playing text, unless it is the no_track
                // placeholder, plus a remote item's uri; otherwise getListeningToText for the
                // local current item; and when both give nothing, the station name.
                String metadata = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        metadata = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (metadata.length() > 0) {
                            metadata += " ";
                        }
                        metadata += currentItem.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        metadata = getListeningToText(playlist.getCurrentItem());
                    }
                }
                // Example: nothing playing and no current index leave metadata empty, so the text
                // becomes listening_to with the station name for artworkStyle.
                if (metadata.length() == 0) {
                    metadata = getString(R.string.listening_to, StationNames.getName(this, artworkStyle));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, metadata);
                startActivity(share);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is replaced, so setupAdapter can
                // restore it once the expanded playlist arrives.
                saveScrollPosition();
                refreshPlaylist();
                startEvent();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items leave handled false, so the call also reaches the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items count as handled only when a playlist exists; without one they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll on every pause keeps restoreScrollPosition current for the next
        // adapter setup.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists resync on return. An EXPANDED status runs a fresh expansion,
        // and SAVED reloads the file, accepting a copy up to a day old.
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio100556_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the key is left out and onCreate's default of 0 applies. The remaining fields are always
        // written, nulls included.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds with the START action, then registers the three local receivers. Each receiver is
        // created only when its field is null, and onStop unregisters and nulls it, so
        // registrations stay paired across start and stop. updateNowPlayingUi does nothing until
        // the service reference exists.
        playerPreference = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.Radio100556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaiowa.Radio100556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaiowa.Radio100556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaiowa.Radio100556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaiowa.Radio100556.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding,
        // before work is cancelled and the service unbound.
        if (playlistExpandable && !Radio100556_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The flags are cleared here because the platform calls onServiceDisconnected only when a
        // connection is lost, not on unbind.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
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
        // The blinker and progress polling restart when the service reconnects after the next start.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Dropping the cached views makes the next start look them up again, and
        // updateNowPlayingUi then rewrites the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the service reference before the base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position
        // plays that row.
        if (position < 0) {
            return;
        }

        playTrack(position);
        startEvent();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Item ids are set to the row position so onContextItemSelected can find the track. Track
        // info is offered only when the row has an item, and the ringtone entry also needs a
        // device with phone service.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (contextRingtoneEnabled && isPhoneAvailable()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 cannot be a row position, so it goes to the base class. Otherwise the
        // group picks the action and the id is the playlist position.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        AudioItem audioItem;
        int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The item is parked in trackInfoItem, which onPrepareDialog reads to
                        // decide which fetch to start.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (contextRingtoneEnabled) {
                    // Sound entries first need permission to write system settings, then storage
                    // permission; each missing step is requested in turn and resumes this flow
                    // when granted.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, itemId);
                    } else {
                        showWriteSettingsDialog(REQUEST_SET_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        showWriteSettingsDialog(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, itemId);
                    } else {
                        showWriteSettingsDialog(REQUEST_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (contextShareEnabled) {
                    Intent share;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Same fallback as the toolbar share: an item that gives no text is
                            // shared as listening to the station name.
                            String metadata = getListeningToText(audioItem);
                            if (metadata.length() == 0) {
                                metadata = getString(R.string.listening_to, StationNames.getName(this, artworkStyle));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, metadata);
                        }
                        else {
                            share = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        share = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(itemId);
                startEvent();
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_RESTART:
                if (((audioService != null) && (playlist != null))) {
                    boolean update = false;
                    // For the current track of the service's playlist this stops playback and,
                    // with a bound cache service, resets the row's cache progress to 0; for other
                    // rows only that reset applies. The list is redrawn only when something was
                    // done.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
                        }
                        update = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams qualify. A PLAY intent for
                    // this row is wrapped in a PendingIntent for the cache service to start
                    // playback with, carrying the playlist id, the manager's action prefix, the
                    // title and a second PendingIntent that reloads PLAYLIST_FILENAME. Each
                    // PendingIntent gets its own IdGenerator code, so the system does not return
                    // an earlier one with the same code and intent.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX", Radio100556_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
                        }
                        Intent playlistIntent = Radio100556_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent i = PendingIntent.getService(this, requestCode, intent, 0);
                        if (i != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise an intent starts the service with the same uri and
                            // autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, i);
                            } else {
                                intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", i);
                                startService(intent);
                            }
                            startEvent();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_ADD_TO_CACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    // Add to cache uses the same eligibility test as download but never autoplays.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    // Cancelling needs a bound cache service; without one the selection does
                    // nothing.
                    if (audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Each handled group returns true even when its checks left it doing nothing.
        return true;
    }

    private void updateNowPlayingUi() {
        // Acts only when the service holds this playlist. With a track loaded it writes the title
        // only if the title view was dropped, shows the position or 0:00, and restarts polling
        // while playing; removeCallbacks first keeps this path from starting a second polling
        // chain.
        if ((audioService != null) && isServicePlayingThis()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isServicePlayingThis() {
        // True whenever the service holds the same playlist, whatever its playback state; the UI
        // handlers use it to ignore playback of other playlists.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API 23 there is no runtime grant for writing system settings, so it counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, as on devices
        // without phone service, makes this false and hides the ringtone option.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Checked before any ringtone write, since the sound file is written to external storage
        // by the ringtone service.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If writing is now allowed and a request is
        // pending, the flow resumes with the storage permission step; otherwise the pending
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // grantResults can be empty when the request is interrupted, which counts as
                // denied here.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, including unrelated request codes.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager through its shared slot, then requests the
        // save; the slot is filled before the intent is sent.
        Intent i = new Intent("com.ixlevan.usaiowa.Radio100556.PlaylistManager.action.SAVE", null,
                this, Radio100556_PlaylistManager.class);
        i.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio100556_PlaylistManager.setSharedPlaylist(playlist);
        startService(i);
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view as a progress indicator. Without the item yet,
        // progressWhenReady remembers the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the action view if present and drops any remembered request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private Playlist.RepeatMode getLatestRepeatMode() {
        // Reads the REPEAT_MODE written by setRepeatMode; a missing or unknown name gives OFF.
        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (saved != null) {
            try {
                return Playlist.RepeatMode.valueOf(saved);
            } catch (IllegalArgumentException e) {
                return Playlist.RepeatMode.OFF;
            }
        }
        return Playlist.RepeatMode.OFF;
    }

    // Hands a newly loaded playlist to the audio service, carrying over the current track and
    // playback state when the service is already playing an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When called from the receiver, the playlist field already refers to newPlaylist.
                // If the service's playlist neither matches it nor is the same playlist, the
                // service keeps its own playlist untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item being
                    // played; otherwise the item is looked up in the new playlist, first as an
                    // item, then by uri. Example: the service is at index 3 but the playing item
                    // now sits at 5 in the new list, so indexOf gives 5; with no match, -1 leaves
                    // the index unset.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new playlist copies the service's current playback state before the service
                // receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the playlist manager's results for this activity's playlist file.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.Radio100556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tests the old playlist: true when
                // the service has no playlist or holds the same one.
                boolean playing = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved repeat mode and the current shuffle mode are read before the new
                // playlist replaces the old one, then applied to it.
                Playlist.RepeatMode previousRepeatMode = getLatestRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist p = Radio100556_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    // The loaded playlist, now carrying the modes, is written back through the
                    // manager.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // A service left paused on this playlist makes the time label blink.
                    if ((audioService != null) && isServicePlayingThis() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.ixlevan.usaiowa.Radio100556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from the resource arrays
                // instead.
                refreshPlaylist();
            }
            else if ("com.ixlevan.usaiowa.Radio100556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode previousRepeatMode = getLatestRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist p = Radio100556_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);

                    // No save here; the expand request already asked the manager to save after
                    // expanding.
                    setupAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress ends whether or not a playlist was delivered.
                hideRefreshAction();
            }
            else if ("com.ixlevan.usaiowa.Radio100556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.ixlevan.usaiowa.Radio100556.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must be a PlaylistStatus name, since valueOf throws
                    // IllegalArgumentException otherwise; only ERROR_EXPANDING is acted on, ending
                    // the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's local broadcasts into the controls, the title and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts while the service holds a different playlist leave the screen untouched.
            if (!isServicePlayingThis()) {
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on null or an
                // unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Preparing shows the new title, the pause button, a steady label and a
                    // position of 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing restarts polling through updateNowPlayingUi and stops any
                        // blinking.
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows play and blinks the time label.
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets the position, shows play, stops blinking and clears a
                        // real title, leaving the no_track placeholder as it is.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows are rebound with the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek updates go to the seek bar when one is cached and always to the time label.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and a real title is showing. Example: stopped with Song showing, an
                // incoming Song2 becomes empty; with no_track showing, Song2 is displayed.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are reflected through the state and text broadcasts.
            }
            else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                // An error replaces the title with its message.
                String text = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder is the package's ServiceBinder, whose serviceRef yields the AudioService.
            // After connecting, the UI is refreshed and the label blinks if the service is paused
            // on this playlist.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if ((audioService != null) && isServicePlayingThis() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                // A service with no tracks gets the local playlist. When the service already holds
                // the same playlist, the activity adopts the service's object and gives it to the
                // adapter, so both sides share one instance and its index.
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // Pending autoplay from the intent or from a fresh launch runs here if
                // setupAdapter has not consumed it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once the cache service connects, it is pointed at the shared cache file and asked to
            // load this activity's CACHE_FILENAME.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotNotFound(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheServiceConnection = null;
        }
    };

    /**
     * Reconciles the cache entry of every playlist item with the files on disk and with playback,
     * in the background. The returned flag tells onPostExecute whether to redraw the list, and
     * cancellation is checked before each item.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio100556 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refreshed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // With keepDownloads off, every file counts as missing, so cached flags are
                // cleared and downloaded entries are reset to NONE.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service holds another playlist;
                    // isPlayingItem only takes effect together with playing.
                    AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isPlayingItem = item.isSameAs(playingItem);
                                if (activity.audioCacheService.hasCacheEntry(uri)) {
                                    CacheItem info = activity.audioCacheService.getCacheItem(uri);
                                    // A cached flag whose file is gone is cleared.
                                    if (info.cached) {
                                        boolean exists = keepDownloads && (activity.audioCacheService != null) &&
                                            (info.fileName != null) && (info.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedPath(info.fileName))).exists();
                                        if (!exists) {
                                            activity.audioCacheService.setCacheFlag(uri, false);
                                            refreshed = true;
                                        }
                                    }
                                    else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = keepDownloads && (activity.audioCacheService != null) &&
                                            (info.fileName != null) && (info.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedPath(info.fileName))).exists();
                                        if (exists) {
                                            activity.audioCacheService.setCacheFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        refreshed = true;
                                    }
                                    CacheItem.CacheState state = info.state;
                                    // Queued entries start downloading when auto-download is on;
                                    // PLAYING or STREAMING marks on rows other than the one the
                                    // service is playing become STOPPED.
                                    if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadDefault(item.uri);
                                        }
                                    } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playing || !isPlayingItem)) {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshed = true;
                                    }
                                }
                                // The playing row gets STREAMING or PLAYING while the service
                                // plays, and PAUSED while it is paused.
                                if (playing && isPlayingItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);
                                        }
                                        else {
                                            activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        refreshed = true;
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
                                        refreshed = true;
                                    }
                                }
                            }
                        }
                        else {
                            break;
                        }
                    }
                }
                else {
                    // Without a service only the file checks run.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.audioCacheService.hasCacheEntry(uri)) {
                                    CacheItem info = activity.audioCacheService.getCacheItem(uri);
                                    boolean refreshRequired = false;
                                    if (info.cached) {
                                        boolean exists = keepDownloads && (activity.audioCacheService != null) &&
                                            (info.fileName != null) && (info.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedPath(info.fileName))).exists();
                                        if (!exists) {
                                            activity.audioCacheService.setCacheFlag(uri, false);
                                            refreshRequired = true;
                                        }
                                    }
                                    else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = keepDownloads && (activity.audioCacheService != null) &&
                                            (info.fileName != null) && (info.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedPath(info.fileName))).exists();
                                        if (exists) {
                                            activity.audioCacheService.setCacheFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        refreshRequired = true;
                                    }
                                    if (refreshRequired) {
                                        refreshed = true;
                                    }
                                }
                            }
                        }
                        else {
                            break;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return refreshed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean refreshed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && refreshed && (activity.recyclerView != null)) {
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
}
