/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * keeping the on-screen controls in step with the service's local broadcasts. The playlist is
 * either built directly from the track resource arrays in onCreate or, when those resources are
 * expandable, loaded or expanded by Radio100566_PlaylistManager. Those results return through
 * PlaylistManagerReceiver and are reconciled with the service's own playlist by
 * syncServicePlaylist. Service binding and the three local receivers are set up in onStart and
 * torn down in onStop. Autoplay fires from whichever of onServiceConnected or
 * refreshPlaylistAdapter finds both a playlist and a service. Context and options menu actions
 * start service intents, share text, fetch track details in background tasks for managed dialogs 2
 * and 3, or set a ringtone after the write-settings and storage permission steps, which carry the
 * request in pendingType and pendingTrack.
 */
package com.ixlevan.usaiowa;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The activity is its own click, row-click and row-context-menu listener; refreshPlaylistAdapter
 * passes this for all three roles when it builds the PlaylistAdapter.
 */
@SuppressWarnings("deprecation")
public class Radio100566 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Set in onCreate and treated as present from then on: playTrack, the receivers and the
     * context-menu handlers call getAdapter() on it without a null check.
     */
    protected RecyclerView playlistView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to store and restore the first fully
     * visible row index.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no station chosen yet; onCreate replaces it with the default station id, which is
     * used only to build the fallback share text.
     */
    int stationId = -1;

    /**
     * Ringtone kind awaiting permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It
     * also serves as the permission request code, so onRequestPermissionsResult can tell which
     * kind to apply.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track awaiting a ringtone permission, or -1; it is always set and
     * cleared together with pendingType.
     */
    private int pendingTrack = -1;

    private static boolean defaultFlag = true;

    /**
     * Non-null exactly while registered with localBroadcastManager; onStart registers it only when
     * null and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Background color from onToolbarSwatchReady, applied to the music_controls layout.
     */
    private int toolbarColor;
    /**
     * This starting value is replaced by applyColorTheme, which onCreate calls with -1, before any
     * widget is tinted.
     */
    private int toolbarTextColor = -536870913;
    /**
     * Recomputed in applyColorTheme from the toolbar theme's accent color, falling back to
     * toolbarTextColor.
     */
    private int toolbarTintColor = -536870913;

    // Player type, streaming by default.
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Obtained in onCreate; all three receivers register on it, so they receive only broadcasts
     * sent inside this process through the same manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack uses it to
     * decide between binding and just refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService and left set until onStop, so a second onStart before the
     * connection arrives does not bind again; onStop unbinds when either flag is true.
     */
    private boolean serviceBinding = false;
    /**
     * Non-null only while registered; guards against registering twice across onStart calls.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; code that calls
     * isPlayingThisPlaylist first can rely on it being non-null when that returns true.
     */
    private AudioService audioService;

    /**
     * Set by cacheServiceConnection when the cache service connects and cleared when it
     * disconnects.
     */
    private boolean audioCacheBound;
    /**
     * When present, the context-menu cache actions call it directly; when null they fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * True while the track info dialog (id 2) is on screen; saved across recreation so
     * onPrepareDialog refills the fields, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Dialog title text; for live streams showTrackInfo may add the current song after two line
     * breaks.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener statistics built by showTrackInfo; empty for files, which hides that
     * section in the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog(2) and looked into by onPrepareDialog and onSaveInstanceState;
     * null until that dialog has been created.
     */
    private View trackInfoView;

    /**
     * Item whose details are being fetched; non-null while the progress dialog (id 3) is showing,
     * parcelled across recreation, and cleared when a result is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * Background task fetching track details; cancelled and cleared in onDestroy and when the
     * progress dialog is cancelled.
     */
    TrackInfoTask pendingTrackTask;

    /**
     * Uri of the last live stream whose info page failed with code -1 or -3; volatile because it
     * is written from a task callback and read from the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onStop saves, onRestart reloads and the refresh menu item appears. It is restored from saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * The activity's list. It may be replaced by the service's instance when both are the same
     * playlist, or by the manager's list after a load or expansion.
     */
    private Playlist playlist;

    /**
     * Records that a refresh animation was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts it once the menu is built. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Last text passed to setTrackTitle, saved across recreation; comparing it with the no_track
     * string decides whether a stop clears the title.
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop; onPostExecute then skips the adapter refresh.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True on a fresh launch that did not come from a notification; the first of
     * onServiceConnected or refreshPlaylistAdapter that has both a playlist and the service plays
     * track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Index from the AutoPlayTrack extra, or -1; when set it takes priority over autoPlayPending
     * and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheBinder playbackHolder;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Lazily looked up and cached; onStop sets it back to null so the next lookup re-finds it in
     * the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Set to null by playTrack and onStop; updatePlaybackUi treats null as a signal to reload the
     * title from the service.
     */
    private TextView trackTitleView;
    /**
     * Play and pause buttons are shown one at a time by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Reused by showToast so quick repeat or shuffle taps replace the message instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Ringtone, notification and alarm entries start disabled, so onCreateItemContextMenu adds
     * none of them and onContextItemSelected ignores their groups unless these flags change.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls the share entry in the row context menu.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Stores the request, then either asks for storage write permission, using type as the request
     * code, or applies the ringtone at once. For example, type 2 with permission already granted
     * calls setRingtone(track, TYPE_NOTIFICATION) and clears the pending pair.
     */
    private void setRingtoneWithPermission(final int type, final int track) {
        pendingType = type;
        pendingTrack = track;

        // With permission missing, the request finishes later in onRequestPermissionsResult, which
        // reads pendingTrack.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user, then request the permission if confirmed.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons. OK sends the system
                                // request with pendingType as its code; cancel or any other button
                                // drops the pending request.
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission.
                                    ActivityCompat.requestPermissions(Radio100566.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Clearing here stops a later onActivityResult from replaying
                                    // a request the user refused.
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing with back or an outside tap is treated like cancel.
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission has already been granted.
            switch (type) {
            // These values match the context-menu groups 1, 2 and 3; any other value sets nothing
            // but still clears the pending pair below.
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // Cleared on this path too, so a later return from the write-settings screen does not
            // apply the ringtone a second time.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Below Android M the write-settings permission comes with installation, so this reports true;
     * from M on it asks Settings.System.canWrite.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Stores the request and asks the user; OK opens the system screen that manages this app's
     * write-settings permission. The result arrives in onActivityResult with request code 50,
     * which resumes through setRingtoneWithPermission if the permission is granted.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {

        pendingType = type;
        pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri points the system screen at this app's own toggle.
                            intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                            // Code 50 is the value onActivityResult matches to resume the pending
                            // ringtone.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Uses one click listener for both buttons, so the listener must switch on the button id; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the ringtone kind because setRingtoneWithPermission passes type as the
     * code. An empty grantResults array, from an interrupted request, counts as a denial. The
     * pending pair is cleared after every result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses pendingTrack because the index is not part of the permission result.
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    // Called when returning from the write settings screen.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 50, the write-settings screen, is handled. If writing is now allowed and both
        // pending values are set, the request goes back through setRingtoneWithPermission, which
        // may still need the storage permission; otherwise the request is dropped.
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                // Permission granted for writing settings.
                if (pendingType != -1 && pendingTrack != -1) {
                    setRingtoneWithPermission(pendingType, pendingTrack);
                }
            } else {
                // Permission not granted.
                pendingType = -1;
                pendingTrack = -1;
            }
            break;
        default:
            break;
        }
        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On connect it stores the service, refreshes the controls, resumes blinking when paused,
     * reconciles the activity's playlist with the service's, and then runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the local service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBinding stays true until onStop, which relies on either flag to decide
            // whether to unbind.
            serviceBound = true;
            // Does nothing unless the service is on this playlist.
            updatePlaybackUi();
            // onStop stops the blinker, so it is restarted here when reconnecting to a paused
            // track of this playlist.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service holds a non-empty list that is the same playlist, the activity adopts
            // the service's instance so the current row and state match; if it holds none or an
            // empty one, the activity's list is handed over. A different non-empty list stays
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        // 3 is the same player type the bind intent passes as PLAYER_TYPE in
                        // onStart.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Autoplay runs only when the service is stopped, or paused on a different
                // playlist, so a track already playing or paused here is left alone. For example,
                // autoPlayTrack 4 with the service paused on another list calls playTrack(4). Both
                // flags are cleared either way, so this is a one-time attempt.
                if (autoPlayTrack >= 0) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it takes the cache service from the binder, names the files the service should
     * use and asks it to load the saved cache state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the local cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Radio100566_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping playbackHolder with the connection avoids holding onto the cache service's
            // objects after disconnect.
            audioCacheBound = false;
            playbackHolder = null;
        }
    };

    /**
     * Translates the service's local broadcasts into UI updates. Every broadcast is ignored while
     * the service is not playing this activity's playlist, which includes the case where
     * audioService is null.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {

                // The state arrives as an enum constant name; PlaybackState.valueOf below throws
                // for a null or unknown name.
                String stateText = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                // Preparing shows the pause button, loads the title from the service, stops
                // blinking with the time visible and resets progress to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // updatePlaybackUi also schedules progressUpdater, which keeps the time and seek
                // bar moving while playback lasts.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // A paused track is shown by blinking the elapsed time.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                // The seek bar may have been cleared in onStop, so it is looked up again before
                // being reset.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // A stop blanks the title unless it already shows the no_track placeholder,
                    // which is left in place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn so the per-row playback indicators follow the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text updates whether or not the seek bar is present; position 0 is used
                // when the extra is missing.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setTimeText(TimeFormatter.format(value));
                } else {
                    int value = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(value));
                }
            }
            else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string. While stopped, an incoming
                // text is replaced by an empty title unless the title already shows no_track. For
                // example, stopped with the title "Song", the new text becomes "".
                String text = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; its message replaces the title, and
                // TRACK_CHANGED matches no branch and changes nothing.
                String text = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions; onReceive compares the action
     * and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            if (!"com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
     * list and is pushed to the service, a failed load starts an expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            // Called after loadPlaylist finds a usable saved file.
            if ("com.ixlevan.usaiowa.Radio100566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist plist;
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // Computed before the list is swapped: true when the service has no list or
                    // holds the same playlist as the old one, which is the condition for giving
                    // the service the new list below. It can only be true when audioService is
                    // non-null.
                    isPlaying = (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist));
                }
                // Repeat comes from the saved REPEAT_MODE preference. Shuffle comes from
                // getPlayOrder, not from the saved file.
                Playlist.RepeatMode repeat = getSavedRepeatMode(getPlayerPreferences());
                // playlist is still the old list here, so getPlayOrder returns its shuffle mode
                // and the user's shuffle choice survives the reload.
                Playlist.ShuffleMode shuffle = getPlayOrder();
                // The manager keeps the result in a static slot that this reads after the
                // broadcast.
                plist = Radio100566_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Syncing before the adapter update copies the service's current track index
                    // into the new list so the right row is highlighted.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Writes the reloaded list back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylist();
                    // isPlaying true implies audioService was non-null when it was computed.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Same UI and blinker restore as in onServiceConnected, now against the new
                    // list.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.usaiowa.Radio100566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt by expanding the resources.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaiowa.Radio100566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without saving, since expandPlaylist asked the
                // manager to save after expanding, and without the playback UI refresh.
                Playlist plist;
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    isPlaying = (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeat = getSavedRepeatMode(getPlayerPreferences());
                Playlist.ShuffleMode shuffle = getPlayOrder();
                plist = Radio100566_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation is stopped even if the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if (!"com.ixlevan.usaiowa.Radio100566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaiowa.Radio100566.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An expansion error stops the refresh animation.
                String status = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                // A missing status is ignored; PlaylistStatus.valueOf throws for a name that is
                // not a constant, and statuses other than ERROR_EXPANDING are ignored.
                if (status != null) {
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch (pStatus) {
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

    /**
     * Gives newlist to the service, first carrying over which track the service is on so the new
     * list's current row matches what is playing. It returns without touching the service when the
     * service holds a different playlist.
     */
    private void syncServicePlaylist(Playlist newlist) {
        if (audioService != null && newlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // Callers assign playlist = newlist before calling, so this compares the service's
                // list with the new list itself.
                if (!svcPlaylist.matches((Object) playlist)) {
                    // A different playlist in the service is left in place and newlist keeps its
                    // own current index.
                    if (!svcPlaylist.isSamePlaylist(newlist)) {
                        return;
                    }
                    // -1 means the service's list has no current index; the track is then found in
                    // newlist by item equality first and by uri second.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1) {
                        // Keep the current track if the service's current item is in the new list.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newlist.indexOf(audioItem);
                            if (index == -1) {
                                index = newlist.indexOfUri(audioItem.uri);
                            }
                        }
                    } else {
                        // Only keep the current track if the service list item matches the
                        // item currently played.
                        AudioItem oldItem = svcPlaylist.getItem(index);
                        AudioItem audioItem = audioService.getCurrentItem();
                        // When the service's list points at an item other than the one actually
                        // playing, the index is recomputed from the playing item. For example,
                        // service index 2 holding the playing item X keeps index 2 for newlist.
                        if (!AudioItem.areSame(oldItem, audioItem)) {
                            index = -1;
                            if (audioItem != null) {
                                index = newlist.indexOf(audioItem);
                                if (index == -1) {
                                    index = newlist.indexOfUri(audioItem.uri);
                                }
                            }
                        }
                    }
                    // An index of -1 or one outside newlist leaves newlist's current index
                    // unchanged.
                    if (newlist.isValidIndex(index)) {
                        newlist.setCurrentIndex(index);
                    }
                }
                // Copied so rows drawn from newlist show the service's playing, paused or stopped
                // state.
                newlist.playbackState = audioService.getState();
            }
            // Reached when the service had no list, when its list matches, or after the index
            // carry-over.
            audioService.setPlaylist(newlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Each tick shows or hides the elapsed-time view and flips blinkState; because blinkState
     * starts false, the first tick hides the time.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private boolean blinkState = false;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread; used
     * to move task results and dialog removal there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * restored across recreation.
     */
    @SuppressWarnings("deprecation")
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
     * Finds the time view on first use and caches it; does nothing if the layout has no
     * time_current view.
     */
    @SuppressWarnings("deprecation")
	private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * False when the service or the activity's list is missing; otherwise compares the activity's
     * list with whatever list the service holds, which may be null.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(svcPlaylist);
        }
        return result;
    }

    /**
     * A foregroundColor of -1 means no swatch color, so the text color comes from the toolbar
     * theme's primary color when the toolbar_theme attribute resolves. The tint color starts as
     * the text color and takes the theme accent when available. The play, pause and stop icons and
     * the title and time texts are then recolored with the text color.
     */
    @SuppressWarnings("deprecation")
	private void applyColorTheme(int foregroundColor) {
        int toolbarParsedColor = foregroundColor;
        if (toolbarParsedColor == -1) {
            int themeResid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResid != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResid));
            }
        } else {
            toolbarTextColor = foregroundColor;
        }
        // Keeps the tint equal to the text color when the toolbar theme attribute does not
        // resolve.
        toolbarTintColor = toolbarTextColor;
        int themeResid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResid != 0) {
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResid),
                    toolbarTextColor);
        }

        // change colors of widgets in the main content view
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarTextColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(toolbarTextColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Refreshes the controls only while the service is on this playlist. With a track loaded it
     * shows the elapsed time, or 0:00 when the position is -1, and starts the one-second progress
     * loop if playing; the play/pause pair then follows the service's playing flag.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int elapsed = audioService.getPosition();
                // A position of -1 means the service has no position yet, which is shown as 0:00.
                String text = (elapsed != -1) ? TimeFormatter.format(elapsed) : "0:00";
                setTimeText(text);
                boolean isPlaying = audioService.isPlaying();
                // The loop is posted on the time view, so no loop starts when that view is
                // missing.
                if (isPlaying) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Play is shown when not playing or when the service is on another playlist; pause is shown
     * otherwise. For example, isPlaying true while the service plays a different list still shows
     * play.
     */
    @SuppressWarnings("deprecation")
	private void updatePlayPauseButtons(boolean isPlaying) {
        boolean bPlay = (!isPlaying || !isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (bPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (bPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs once per second while the service plays, copying its position to the seek bar and the
     * time text; it reposts itself only while isPlaying is true, so pausing or stopping ends the
     * loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int value = audioService.getPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setTimeText(TimeFormatter.format(value));
                    }
                    else {
                        seekBar.setProgress(value);
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int value = audioService.getPosition();
                    if (value != -1) {
                        setTimeText(TimeFormatter.format(value));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Publishes an empty expander-built list as the manager's current playlist, then asks the
     * manager service to expand the track resource arrays into it and save the result as JSON. The
     * outcome returns as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh animation runs
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100566.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100566_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio100566/radio_playlist_18";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the current list or saved setting; the OFF repeat is replaced by the
        // saved repeat mode when PLAYLIST_EXPANDED arrives.
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Id and owner are the same as in onCreate's direct build, so both paths produce a playlist
        // identified the same way.
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        // Set before starting the service so the manager expands into this list.
        Radio100566_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100566_track_files);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100566_track_titles);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100566_track_descriptions);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100566_track_types);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100566_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, the animation is deferred through startProgressWhenReady.
        startRefreshAnimation();
    }

    /**
     * Marks the track current in the activity's list, then sends the service a play action for
     * that index along with this playlist. Without a connected service only the index changes. For
     * example, playTrack(3) on a five-row list sends TRACK_INDEX 3.
     */
    private void playTrack(int playIndex) {
        RecyclerView.Adapter adapter;
        AudioItem track = null;
        if (playlist != null) {
            // The index is set before the adapter lookup, so it changes even when no row is found
            // and the method returns.
            playlist.setCurrentIndex(playIndex);
        }
        adapter = playlistView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) ((PlaylistAdapter) adapter).getItem(playIndex);
        }
        // An index outside the adapter yields no item and nothing is played.
        if (track == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", playIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi reload the now-playing text.
            trackTitleView = null;
            // After a disconnect audioService is still set but serviceBound is false, so the play
            // intent doubles as the bind intent.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the share text for an item. With title "Song", album "A", artist "B" and year "1999"
     * it gives "Song (A, B, 1999)". With only an artist it gives "Song (B)". A remote item gets "
     * " plus its uri appended. With no title, the uri alone is used. A non-empty result is wrapped
     * in the listening_to string; otherwise it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String audioText = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String audioAlbum = audioItem.album;
                String audioArtist = audioItem.artist;
                String audioYear = audioItem.year;
                // Empty strings count as missing, so "" and null behave alike.
                boolean haveAlbum = (audioAlbum != null && audioAlbum.length() > 0);
                boolean haveArtist = (audioArtist != null && audioArtist.length() > 0);
                boolean haveYear = (audioYear != null && audioYear.length() > 0);
                // Parts go inside the parentheses in album, artist, year order, separated by
                // commas. For example, album "A" with year "1999" and no artist gives "Song (A,
                // 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    audioTitle += " (";
                    if (haveAlbum) {
                        audioTitle += audioAlbum;
                        if (haveArtist) {
                            audioTitle += ", " + audioArtist;
                        }
                        if (haveYear) {
                            audioTitle += ", " + audioYear;
                        }
                    } else if (haveArtist) {
                        audioTitle += audioArtist;
                        if (haveYear) {
                            audioTitle += ", " + audioYear;
                        }
                    } else if (haveYear) {
                        audioTitle += audioYear;
                    }
                    audioTitle += ")";
                }
                // The uri is appended only on this titled path; an untitled item already uses the
                // uri alone.
                if (audioItem.isRemote()) {
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    }
                    audioTitle += audioItem.uri;
                }
                audioText = audioTitle;
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    audioText = audioItem.uri;
                }
            }
        }
        // Returns "" when the item is null, or has neither a title nor a uri, which lets callers
        // substitute the station name.
        return audioText.length() > 0 ? getString(R.string.listening_to, audioText) : "";
    }

    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {

        // Wires the controls, restores the dialog and menu state, and then starts one of three
        // playlist paths: a timed load, a direct build from resources, or waiting on a manager
        // already busy.
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100566_activity_title);

        // Add the audio controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls; NO_ID keeps the inflated layout's own root
        // id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the empty view.
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is optional; a layout without one simply gets no listener for it.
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

        // The layout must contain the recycler; later code uses playlistView without null checks.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Only the default station is used here, since stationId starts at -1.
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        boolean fromPendingIntent = false;
        boolean gettingTrackInfo = false;

        // The keys match those written by onSaveInstanceState. gettingTrackInfo becomes true when
        // the info dialog was showing or a fetch was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // Restoring the failed uri keeps isNewHtml from fetching the same stream page again
            // after rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Showing the saved status right away keeps the title across rotation before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromPendingIntent = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromPendingIntent = false;
        }

        // Track 0 autoplays only on a fresh start that did not come from a notification; a
        // recreated activity or a notification tap keeps whatever is playing.
        autoPlayPending = (savedInstanceState == null && !fromPendingIntent);


        // When the manager is idle: an expandable list is loaded from its saved file, and a fixed
        // list is built directly from the resource arrays. When it is busy, no new request is
        // made; its result arrives through the receiver registered in onStart.
        if (!Radio100566_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100566_track_types,
                    R.array.Radio100566_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved file may be up to 24 × 60 × 60 × 1000 = 86,400,000 ms old; while track
                // info is being restored the limit is 0.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L); // 24 hours
                loadPlaylist(maxAge);
            } else {
                // The id and owner match expandPlaylist, so directly built and expanded lists
                // identify as the same playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio100566/radio_playlist_18";
                expander = expander.withResources(this, R.array.Radio100566_track_files, R.array.Radio100566_track_titles,
                        R.array.Radio100566_track_descriptions, R.array.Radio100566_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // audioService is still null in onCreate, so autoplay here waits for
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the restored flags are kept; they are recomputed only on a fresh
            // start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100566_track_types,
                        R.array.Radio100566_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh animation, deferred until the menu exists.
            if (Radio100566_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is recorded.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyColorTheme take colors from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyColorTheme(-1);
    }

    /**
     * Binds the audio service and registers the three receivers, each guarded so a repeated
     * onStart does not do the work twice; onStop undoes every step.
     */
    @SuppressWarnings("deprecation")
    @Override
	public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Bind audioService
        if (!serviceBound  && !serviceBinding) {
            // The flag is set before binding so a second onStart during the bind does not bind
            // again.
            serviceBinding = true;
            // The START action with PLAYER_TYPE 3 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The filter lists the actions AudioServiceReceiver checks, with the default category
            // the senders are expected to use.
            IntentFilter bcFilter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            bcFilter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bcFilter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            bcFilter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            bcFilter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            bcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, bcFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter bcFilter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            bcFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            bcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, bcFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter bcFilter = new IntentFilter(
                    "com.ixlevan.usaiowa.Radio100566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bcFilter.addAction("com.ixlevan.usaiowa.Radio100566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bcFilter.addAction("com.ixlevan.usaiowa.Radio100566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcFilter.addAction("com.ixlevan.usaiowa.Radio100566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bcFilter.addAction("com.ixlevan.usaiowa.Radio100566.PlaylistManager.broadcast.ERROR");
            bcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, bcFilter);
            }
        }
        // Refreshes from an already connected service; on a first start audioService is still null
        // and this does nothing.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For an expandable list, resyncs with the manager after returning: EXPANDED triggers a new
     * expansion and SAVED reloads the file with a 86,400,000 ms age limit. Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio100566_PlaylistManager.getStatus(this);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate falls back to 0.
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
        // Saved so onCreate can restore the title text without waiting for the service.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The flag is cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from this string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the first visible row together with the list's playback state and current index before
     * the screen goes to the background.
     */
    @SuppressWarnings("deprecation")
    @Override
	public void onPause() {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * Cancels a running info fetch and drops the service reference before super.onDestroy, so
     * later callbacks find no service to use.
     */
    @Override
    public void onDestroy() {
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and unregisters everything onStart set up, and resets the cached views
     * and animations.
     */
    @Override
    public void onStop() {
        super.onStop();
        // save the playlist
        if (playlistExpandable) {
            // Skipping the save while the manager is busy avoids overlapping with its own write.
            boolean isSavingOrExpanding = Radio100566_PlaylistManager.isSavingOrExpanding(this);
            if (!isSavingOrExpanding) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind is merely in progress too, so a connection that has not arrived yet
        // does not outlive the activity.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregistering stops broadcasts from reaching a stopped activity, and the null lets the
        // next onStart register again.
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

        // Cached views are dropped so the next lookups find them again in the current layout.
        trackTitleView = null;
        seekBar = null;
        // This also clears startProgressWhenReady, so a deferred animation is not resumed.
        stopRefreshAnimation();

        // The blinker restarts when the service reconnects after the next start.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A background of -1 means no swatch color; the controls then keep their background and only
     * the foreground is re-applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                // set the background color of layout here
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(foregroundColor);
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

    /**
     * Builds the managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while
     * details load. Other ids go to super.
     */
    @SuppressWarnings("deprecation")
    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                {
                    // Inflated each time the dialog is created, replacing any earlier
                    // trackInfoView.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    result = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Clearing the flag stops onSaveInstanceState and onCreate
                                    // from bringing the dialog back.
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
                }
                break;
            case 3:
                // Canceling the progress dialog cancels the fetch and removes the dialog so the
                // next showDialog(3) rebuilds it and restarts a fetch in onPrepareDialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing is cleared when no task is running.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Runs before every display of a managed dialog. For 2 it fills the info fields from the
     * trackInfo strings; for 3 it starts the background fetch for pendingTrackItem.
     */
    @SuppressWarnings("deprecation")
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fields are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = "";
                        // An empty title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Artist, album, year, trackInfoShoutcast and description each use a heading,
                    // separator line and text view; a null or empty value hides all three.
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // scroll to the saved position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's layout pass,
                                // when the content height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the fetch by item type: live streams use StreamInfoTask, bundled assets use
            // AssetInfoTask on a file descriptor, and other items use RemoteInfoTask. With no
            // pending item the progress dialog is simply removed.
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    if (audioItem.type.isLiveStream()) {
                        // This item is a streaming item.
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                                @Override
                                public void onResult(TrackResult trackResult) {
                                    showTrackInfo(audioItem, trackResult);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // An unreachable or unreadable 7.html is not fetched again.
                                    if (code == -1 || code == -3) {
                                        // Remembered so the next request for this stream skips the
                                        // fetch.
                                        lastBadHtml = url;
                                    }
                                    Toast.makeText(Radio100566.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTrackTask = task;
                            task.execute(new String[] { audioItem.uri });
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        // The tag callback clears the pending fetch, closes the progress dialog,
                        // copies the item title, description and tags, and opens the info dialog.
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                // An unreadable file has no tags.
                                TrackInfo info = tags != null ? tags : new TrackInfo();
                                // Cleared before showing the result so a late cancel finds no task
                                // to cancel.
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = info.artist != null ? info.artist : "";
                                trackInfoAlbum = info.album != null ? info.album : "";
                                trackInfoYear = info.year != null ? info.year : "";
                                // Files have no listener statistics, so that section stays hidden.
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTrackTask = task;
                            try {
                                String fileName = audioItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String assetPath = null;
                                // A null or empty folder uses the uri as the asset path; folder
                                // "audio" with uri "a.mp3" gives "audio/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + fileName;
                                } else {
                                    assetPath = fileName;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which takes the empty-result path.
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[] { assetDescriptor });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // Posting delays the dialog swap until onPrepareDialog has
                                    // returned.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, TrackResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTrackTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // Posted so the progress dialog is removed after this prepare call finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Dispatches on the clicked view id. Play, pause and stop send service actions; previous and
     * next go to the service when it plays this list and otherwise just move the list's current
     * index; shuffle toggles, and repeat cycles modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the list's current index, and 0 when there is no list.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", position);
                    intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // A true result also guarantees audioService is non-null for the intent below.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without the service on this list, only the highlighted row moves; nothing
                    // plays.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode order = getPlayOrder();
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no list.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
     * Each menu item uses the row's playlist index as its item id and the action as its group id,
     * which onContextItemSelected decodes. Nothing is added for an index outside the playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem audioItem = null;
        if (playlist != null && playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track info flow and is offered only when the row has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry also needs a device with telephony.
                if (isCellularPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the playlist index and the group id the action. Handled groups return
     * true even when nothing could be done, and an unhandled group or an id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        boolean result = false;
        int id = menuItem.getItemId();
        if (id != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
            // Shares the item's text as plain text; if that text is empty, "listening to" plus the
            // station name is used instead.
            case 4:
                // Share the selected track.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
                result = true;
                break;
            // The write-settings permission is checked first; setRingtoneWithPermission then
            // handles the storage permission.
            case 3:
                // Set alarm sound for the selected track.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                result = true;
                break;
            case 2:
                // Set notification sound for the selected track.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                result = true;
                break;
            case 1:
                // Set ringtone for the selected track.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                result = true;
                break;
            // Setting pendingTrackItem before showDialog(3) lets onPrepareDialog start the
            // matching fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                result = true;
                break;
            // Cancels a running download for the row's uri when the cache service is connected.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                result = true;
                break;
            // Downloads without autoplay, only for downloadable items that are not live streams,
            // calling the cache service directly when bound and otherwise starting it with a
            // DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(audioItem.uri);
                            } else {
                                intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                result = true;
                break;
            // Deletes the cached file for the row's uri, directly or by a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;
            // Groups 14 and 15 both play the chosen row, replacing the current track.
            case 15:
            case 14:
                // Play the selected track, replacing what's already playing, if any.
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Downloads the track and then plays it: the service's PLAY intent is wrapped in a
            // PendingIntent that the cache service fires when the download ends, and it carries a
            // second PendingIntent that reloads the saved playlist.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct, since intents that
                        // differ only in their extras would otherwise resolve to the same
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        // Download and autoplay: the play intent is wrapped in a pending intent
                        // that is fired once the download is done.
                        Playlist playlistCopy = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent2 = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", id);
                        intent2.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            intent2.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        intent2.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100566_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent2.putExtra("com.ixlevan.usaiowa.extra.TITLE", trackTitle);
                        }

                        // Uses the same file name as loadPlaylist and savePlaylist, so the reload
                        // reads the list this activity saved.
                        Intent loadIntent = Radio100566_PlaylistManager.createLoadIntent(this, "Radio100566_playlist.json");
                        intent2.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, intent2, 0);
                        if (pending != null) {
                            // The bound cache service gets the PendingIntent directly; otherwise
                            // it travels as the AUTOPLAY_INTENT extra.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pending);
                            } else {
                                intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                result = true;
                break;
            // For the current track of the playlist the service holds, playback stops and that
            // uri's cache progress resets to 0; for other rows only the progress resets, and only
            // when the cache service is bound. Rows are redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Both checks are needed: the same index on a different playlist is a
                    // different track.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                result = true;
                break;
            // Stops playback only when the row is the current track of the playlist the service
            // holds.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                result = true;
                break;
            // Pauses under the same rule: the row must be the current track of the service's
            // playlist.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                result = true;
                break;
            default:
                break;
            }
        }
        // Unhandled groups fall through to the base class.
        return result ? result : super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the options menu, then removes share when disabled and keeps refresh only when
     * needRefreshAction is set, starting any deferred animation once refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // Keeping the item reference lets startRefreshAnimation expand its action view later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        int id = item.getItemId();
        switch (id) {
        // Repeat choices are handled only when a playlist exists; otherwise the item goes to
        // super.
        case R.id.repeat_mode_off:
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
        // Shuffle choices leave result false, so super.onOptionsItemSelected also sees them.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Shows the no_current_track toast whenever this item is picked.
        case R.id.goto_current_track:
            result = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // The scroll position is saved first so the rebuilt list can return to the same row.
        case R.id.refresh:
            result = true;
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Prefers the service's now-playing text, unless it is the no_track string, followed by a
        // space and the uri when the current item is remote. With no track in the service it
        // builds the text from the list's current item, and finally falls back to the station
        // name.
        case R.id.share:
            {
                result = true;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;
        // Sends the service's stop action when connected; the item counts as handled either way.
        case R.id.stop:
            result = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        default:
            break;
        }
        return result ? result : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Checks, in order, mounted external storage, a valid index, a non-live item, and telephony
     * for ringtones, showing a toast and returning at the first failure. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int ringtonePosition, int type) {
        // getRingtoneTypeName throws for other values, but the callers pass one of the three
        // RingtoneManager types.
        if (!Radio100566.isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(ringtonePosition)) {
                audioItem = playlist.getItem(ringtonePosition);
            }
            if (audioItem != null) {
                // A live stream has no file to assign, so it is refused.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Only TYPE_RINGTONE needs telephony; notification and alarm sounds proceed on
                // devices without it.
                if (!isCellularPhone()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String getAnalyticsEventName() {
        String name = "Radio";
        String postfix = "_event";
        return name.toLowerCase() + postfix;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100566_activity_title);
    }

    /**
     * The audio_main layout must contain the recycler, the music_controls stub and the ad
     * container that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the delayed ad into the same container onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Expands the refresh item's action view; if the menu has not been built yet,
     * startProgressWhenReady makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and otherwise just hands it the new list. It then restores
     * the saved scroll row and runs the same one-time autoplay check as onServiceConnected, so
     * autoplay fires from whichever of the two finds both a playlist and a service.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        // The adapter takes this activity as context and as both row listeners.
        if (playlistView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio100566);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device without
     * telephony, returns false.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Applies the repeat mode to the service and to the list and stores it under REPEAT_MODE as
     * the enum name, which getSavedRepeatMode reads back when a playlist is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so the value is stored before the method returns.
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() != 0) {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and the service's list object and stores it
     * under PLAYLIST_MODE, which getPlayOrder reads when neither list is available.
     */
    private void setPlaylistMode(Playlist.ShuffleMode order, String text) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = order;
        }
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (text != null && text.length() != 0) {
            showToast(text);
        }
    }

    /**
     * Ignores null or empty text; otherwise shows it through the single reused toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Repeat and shuffle settings live in this named preference file, separate from the
     * activity-private preferences used for the scroll position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Takes the shuffle mode from the activity's list, then from the service, then from the saved
     * PLAYLIST_MODE setting, and falls back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode order = null;
        // order is still null here, so this branch is always taken.
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                // With neither, the mode saved by setPlaylistMode is used.
                SharedPreferences settings = getPlayerPreferences();
                String saved = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
                // valueOf throws if the saved string is not a ShuffleMode constant name.
                order = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is no older than maxAge; the outcome
     * returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100566.PlaylistManager.action.LOAD", null,
                Radio100566.this, Radio100566_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100566_playlist.json");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list is set as the manager's current playlist before the SAVE action starts, so the
     * manager writes this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100566.PlaylistManager.action.SAVE", null,
                Radio100566.this, Radio100566_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100566_playlist.json");
        Radio100566_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row plus the list's playback state name and current index in
     * the activity's private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Also keep the player state and current track; the playlist itself
                    // is saved in onStop().
                    if (playlist != null) {
                        // This requires playbackState to be non-null whenever a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative indexes, such as a row clicked while its position is unknown, are ignored;
     * otherwise the row plays.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Clears the pending fetch immediately and then, on the handler's thread, replaces the
     * progress dialog with the info dialog. For a non-empty stream result the title gains the
     * current song and trackInfoShoutcast gets a five-line block of status, listeners, peak,
     * maximum and bitrate.
     */
    @SuppressWarnings("deprecation")
    void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // The empty result is recognized by reference against TrackResult.empty(), and
                    // it leaves the statistics section empty.
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        String sep = System.getProperty("line.separator");
                        String shoutcastRadio = trackResult.getSongTitle();
                        // A blank song title keeps the plain item title.
                        boolean radioHasInfo = (shoutcastRadio.length() > 0);
                        if (radioHasInfo) {
                            trackInfoTitle = audioItem.title + sep + sep + shoutcastRadio;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online and 0 as offline; the current line
                        // includes both current and unique listener counts.
                        shoutcast = getString(trackResult.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + sep
                                + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(trackResult.currentListeners),
                                        Integer.valueOf(trackResult.uniqueListeners)) + sep
                                + getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(trackResult.peakListeners)) + sep
                                + getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(trackResult.maxListeners)) + sep
                                + getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri that last failed, so that stream page is not fetched
     * again. For example, after stream X fails, isNewHtml(X) is false until lastBadHtml changes.
     */
    private boolean isNewHtml(String html) {
        boolean result = (html != null && !html.equals(lastBadHtml));
        return result;
    }

    /**
     * Background pass that reconciles the cache service's entries for each playlist item with the
     * files on disk and, when the audio service is present, with what it is playing; onPostExecute
     * redraws the rows if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * doInBackground reads playlist, audioCacheService and audioService through this
         * reference, so it must be set before execute.
         */
        Radio100566 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {

            boolean changed = false;

            // With no playlist or no cache service, nothing is checked and changed stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // autoDownload gates the file-existence checks below, and autoRemove gates the
                // restart of QUEUED downloads.
                boolean autoDownload = CacheSettings.isCacheEnabled();
                boolean autoRemove = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On a different playlist the items are compared against an empty item instead
                    // of the service's current one.
                    AudioItem serviceAudioItem = (isSamePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem pItem = activity.playlist.getItem(i);
                        if (pItem != null) {
                            String key = pItem.uri;
                            boolean isPlaying = pItem.isSameAs(serviceAudioItem);
                            if (activity.audioCacheService.hasCacheEntry(key)) {
                                CacheItem cItem = activity.audioCacheService.getCacheItem(key);
                                // Sync the in-memory cache with the file system cache
                                if (cItem.cached) {
                                    // it should be cached
                                    boolean isCached = false;
                                    // When autoDownload is false isCached stays false, so every
                                    // entry flagged as cached loses its flag.
                                    if (autoDownload
                                            && activity.audioCacheService != null
                                            && cItem.fileName != null
                                            && cItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCachedPath(cItem.fileName));
                                        isCached = file.exists();
                                    }
                                    if (!isCached) {
                                        activity.audioCacheService.setCacheFlag(key, false);
                                        changed = true;
                                    }
                                } else {
                                    // it should not be cached
                                    if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A DOWNLOADED entry without the cached flag gets the flag
                                        // if its file exists, and otherwise drops back to NONE;
                                        // either way the rows need redrawing.
                                        boolean isCached = false;
                                        if (autoDownload
                                                && activity.audioCacheService != null
                                                && cItem.fileName != null
                                                && cItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachedPath(cItem.fileName));
                                            isCached = file.exists();
                                        }
                                        if (isCached) {
                                            activity.audioCacheService.setCacheFlag(key, true);
                                        } else {
                                            activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Restart queued downloads and stop items that are no longer playing.
                                CacheItem.CacheState status = cItem.state;
                                if (autoRemove && status == CacheItem.CacheState.QUEUED) {
                                    if (pItem.isDownloadable()) {
                                        if (!pItem.type.isLiveStream()) {
                                            activity.audioCacheService.downloadDefault(pItem.uri);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!(isSamePlaylist && isPlaying))) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // item the service plays on this list is marked STOPPED.
                                    activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Sync the playlist item currently playing.
                            if (isSamePlaylist && isPlaying) {
                                // The playing item's entry mirrors the service: STREAMING or
                                // PLAYING while it plays and PAUSED while paused; a stopped
                                // service leaves it unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run; playback states are not
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem pItem = activity.playlist.getItem(i);
                        if (pItem != null) {
                            String key = pItem.uri;
                            if (activity.audioCacheService.hasCacheEntry(key)) {
                                CacheItem cItem = activity.audioCacheService.getCacheItem(key);
                                // Sync the in-memory cache with the file system cache
                                if (cItem.cached) {
                                    // it should be cached
                                    boolean isCached = false;
                                    if (autoDownload
                                            && activity.audioCacheService != null
                                            && cItem.fileName != null
                                            && cItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCachedPath(cItem.fileName));
                                        isCached = file.exists();
                                    }
                                    if (!isCached) {
                                        activity.audioCacheService.setCacheFlag(key, false);
                                        changed = true;
                                    }
                                } else {
                                    // it should not be cached
                                    if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = false;
                                        if (autoDownload
                                                && activity.audioCacheService != null
                                                && cItem.fileName != null
                                                && cItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachedPath(cItem.fileName));
                                            isCached = file.exists();
                                        }
                                        if (isCached) {
                                            activity.audioCacheService.setCacheFlag(key, true);
                                        } else {
                                            activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @SuppressWarnings("deprecation")
        @Override
		protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // Rows are redrawn only for a finished, uncancelled pass that changed something and
            // while the list view exists.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
