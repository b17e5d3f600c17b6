/*
 * Runs a radio station screen: the playlist is built from resource arrays, or loaded and expanded
 * through the PlaylistManager service, shown in a RecyclerView, and played by binding to
 * AudioService. onCreate picks the loading path and records whether to autoplay. onStart binds the
 * player and registers local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the two must stay paired. The receivers push service state, position and
 * now-playing text into the controls, and they swap in playlists the manager delivers. Row context
 * menus open managed track info dialogs, build share text and set sounds through a chain of
 * write-settings and storage permission steps, which keeps the chosen type and row in
 * pendingRingtoneType and pendingRingtoneItem.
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
 * Receives clicks from the player control buttons through onClick. Row taps arrive from
 * PlaylistAdapter through onItemClick, and row context menus through onCreateItemContextMenu.
 */
public class Radio100576 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    private int toolbarColor;
    /**
     * Initial tint until applyThemeColors replaces it with the toolbar theme's primary colour or a
     * palette colour; it keeps its earlier value when neither resolves.
     */
    private int themeColor = 0xdfffffff;
    private int themeColorAlt = 0xdfffffff;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so the reference
     * survives onStop's unbind. A non-null value does not mean the service is bound; serviceBound
     * tracks that.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and reset together with serviceBound in onStop; onStart binds
     * only when both are false, so a bind still in flight is not repeated.
     */
    private boolean serviceBinding = false;
    private boolean configRetained;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheBinder playbackRequest;

    /**
     * Root view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's ScrollView. It is saved while the dialog shows and reapplied
     * after the description is filled; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Section texts for the track info dialog; a null or empty value hides the matching section in
     * onPrepareDialog. All of them are saved and restored with the instance state so a recreated
     * activity can show the dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment info is ready until the dialog's OK or cancel. It is saved across
     * recreation, and while it is set onCreate loads the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is requested or being fetched. The track info menu choice sets it,
     * onPrepareDialog reads it for dialog 3, and it is cleared when results arrive or the progress
     * dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose info fetch failed with code -1 or -3. isNewBadHtml makes dialog
     * 3 skip a new fetch for that same URL and show basic info instead. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * -1 means not yet looked up. onCreate fills it from StationNames, and sharing falls back to
     * the station name it resolves.
     */
    int defaultIconRes = -1;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Type and row of a sound choice, kept while a permission dialog or the write-settings screen
     * is open; -1 means nothing is pending. The type holds the menu group 1 to 3, not the sound
     * type 1, 2 or 4 that setAsSound takes.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneItem = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * Whether the track arrays must be expanded by the manager. It decides the load path in
     * onCreate and whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * A fresh launch that did not come from a notification plays track 0 once both the playlist
     * and the service are ready. The flag is cleared after the first attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It takes
     * precedence over autoPlayOnStart and is read only on a fresh start.
     */
    private int autoPlayTrack = -1;

    private PlayerType streamSource = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved and put back in onCreate, and the receiver compares it with the no_track string.
     */
    private String statusText;
    /**
     * Set only while needRefreshAction keeps the refresh item in the menu. showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * replay it. It is saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * None of these flags is assigned anywhere else. With these values the row menu offers track
     * info and share but no ringtone, notification or alarm entries, and context groups 1 to 3 do
     * nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Flipped by the blinker runnable to flash the elapsed time while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread.
     * Callbacks use it to show dialogs and toasts.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Binding callbacks for AudioService. On connect the activity adopts or hands over the
     * playlist and carries out any autoplay that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service object comes from the binder's serviceRef, and later steps check it for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // onStop stops the blinker, so reconnecting to a service that is paused on this
            // playlist starts it again.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                // A service with no tracks takes this playlist without playing. A service that
                // already holds the same playlist keeps it, and the activity adopts the service's
                // instance so the shown current track and state match playback.
                Playlist activeList = audioService.getPlaylist();
                if (activeList == null || activeList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(activeList)) {
                    playlist = activeList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter still points at the old list object, so it is given the
                    // service's instance.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activeList);
                    }
                }
                // A track requested by the launching intent wins over the plain start-up autoplay
                // of track 0. Both flags are cleared so a later reconnect does not start playback
                // again. As in refreshPlaylistAdapter, playback starts only when the service is
                // stopped, or paused on a different playlist.
                boolean forceResume = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on this same playlist, so forceResume is true and
                // canAutoPlay is false; returning to the screen leaves the pause alone.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !forceResume);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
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
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Radio100576_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            playbackRequest = null;
        }
    };

    /**
     * Refreshes the elapsed time, and the seek bar when there is one. It then reposts itself after
     * 1000 ms only while the service reports playing, so the chain ends on pause or stop.
     * updatePlaybackUi removes any queued copy before posting, so only one chain runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // Position -1 is shown as 0:00, while the bar still receives -1.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. Callers that stop the
     * blinker set the view back to VISIBLE so the time is not left hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100576_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "radio_event": "Radio" lower-cased plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * From API 23, changing system sounds needs the special write-settings grant, which
     * Settings.System.canWrite checks. Older releases have no such runtime check, so the method
     * returns true for them.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Maps the sound type that setAsSound takes to its display name: 1 is ringtone, 2 notification
     * sound and 4 alarm sound. Any other value throws, so menu group 3 must be turned into 4
     * first, as checkStoragePermissionAndSet and onRequestPermissionsResult do.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument: -1 is the
     * positive button and -2 the negative one. Back or a touch outside the dialog goes to the
     * cancel listener.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of setting a sound, after the write-settings check. type is the context-menu
     * group (1 ringtone, 2 notification, 3 alarm) and also serves as the permission request code.
     * Example: choosing alarm on row 5 without storage permission calls requestPermissions with
     * code 3, and onRequestPermissionsResult later calls setAsSound(5, 4). When permission is
     * already granted, setAsSound runs at once and the pending pair is cleared.
     */
    private void checkStoragePermissionAndSet(int type, int position) {
        pendingRingtoneType = type;
        pendingRingtoneItem = position;
        // A result other than 0, PackageManager.PERMISSION_GRANTED, means storage writes are not
        // allowed yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // True when the user denied the permission before, so the reason is shown first and
            // the request follows only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case -1:
                                // The stored type serves as request code; it equals type because
                                // it was stored just above.
                                ActivityCompat.requestPermissions(Radio100576.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
                                break;
                            case -2:
                            default:
                                // Cancel clears the pending pair, so a later result cannot act on
                                // it.
                                pendingRingtoneType = -1;
                                pendingRingtoneItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneItem = -1;
                    }
                });
            } else {
                // No explanation is needed, so the permission is requested at once; the pending
                // pair waits for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        } else {
            // Menu group 3 becomes sound type 4 here, the value getSoundTypeName expects.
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
            pendingRingtoneType = -1;
            pendingRingtoneItem = -1;
        }
    }

    /**
     * First step when write-settings access is missing. After OK, the system screen for this
     * package opens with request code 50. onActivityResult then checks the grant again and
     * continues with checkStoragePermissionAndSet, using the pending pair.
     */
    private void showWriteSettingsRationale(int type, int position) {
        pendingRingtoneType = type;
        pendingRingtoneItem = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -2:
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneItem = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI names this application, so the settings screen opens on
                        // its own entry.
                        intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneItem = -1;
            }
        });
    }

    /**
     * Codes 1 to 3 are the menu groups sent by checkStoragePermissionAndSet, and group 3 maps to
     * sound type 4. An empty grantResults, which happens when the request is interrupted, counts
     * as denied. The pending pair is cleared afterwards in every case, including other request
     * codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneItem = -1;
    }

    /**
     * Null or empty messages are dropped. The single Toast is created on first use and its text
     * replaced, so quick successive messages replace one another.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * swatchColor -1 means no palette colour, so the primary colour of the theme named by the
     * toolbar_theme attribute is used; if that attribute does not resolve, themeColor keeps its
     * earlier value. themeColorAlt becomes the theme's accent colour, falling back to themeColor.
     * The play, pause and stop buttons are tinted, and the track title and elapsed time take the
     * colour as text colour.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = swatchColor;
            }
        } else {
            themeColor = swatchColor;
        }
        themeColorAlt = themeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.play);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.pause);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and for ringtones (type 1) a device with telephony. Each failure shows a long
     * toast and stops. Otherwise the item, the playlist folder and the type are passed to
     * SetRingtoneService.
     */
    private void setAsSound(int itemIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }
            // Reached only when there is no playlist.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Stores the text first, so it survives a missing view, then looks the view up once and caches
     * it. onStop and playTrack clear the cached view, and updatePlaybackUi treats a null cached
     * view as its cue to fetch the now-playing text.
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
     * Looks the time view up once and caches it; the progress updater, the blinker and the service
     * receiver all write through it.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrack.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Entries are added only for a valid row. A valid row with a
     * null item gets a generic header and no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones also need telephony, which setAsSound checks again.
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
     * The override does not call the superclass, so any superclass handling of the leave hint is
     * skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Code 50 returns from the write-settings screen. The grant is checked again with
     * canWriteSettings rather than read from resultCode. If it is granted and a pair is pending,
     * the flow continues to the storage step; otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneItem != -1) {
                    checkStoragePermissionAndSet(pendingRingtoneType, pendingRingtoneItem);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts an asynchronous expand by the manager. Through its static setter the manager receives
     * a blank playlist with this screen's id, modes and owner. The intent names the resource
     * arrays to expand and the JSON file to save to afterwards. The refresh spinner runs until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100576.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100576_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio100576/radio_playlist_28";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // getPlaylistMode keeps the current shuffle mode, or the saved one when no playlist exists
        // yet.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio100576_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100576_track_files);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100576_track_titles);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100576_track_descriptions);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100576_track_types);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100576_playlist.json");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to read the saved JSON playlist with a maximum age in milliseconds.
     * onCreate passes 86,400,000 (24 hours) or 0, and onRestart passes 86,400,000.
     * PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED installs the list, and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100576.PlaylistManager.action.LOAD", null, this, Radio100576_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100576_playlist.json");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Order matters. The controls are inflated and the list is set up before any playlist is
     * built, because refreshPlaylistAdapter needs recyclerView and layoutManager. Saved state is
     * read before the load path is chosen, because a showing or pending track info dialog changes
     * the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean startPlaying = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100576_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 (View.NO_ID) lets the inflated root keep its own id instead of receiving a new
            // one.
            stub.setInflatedId(-1);
            // If inflation returns nothing, the stub is hidden.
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
        // recyclerView is used without a null check here and in playTrack, so the audio_main
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once per instance.
        if (defaultIconRes == -1) {
            defaultIconRes = StationNames.getDefaultStationId(this);
        }
        boolean trackInfoPending = false;
        // Reads back what onSaveInstanceState wrote, so the keys must match exactly.
        // trackInfoPending is true when the info dialog was showing or its fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            // Puts the last title back at once instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start reads AutoPlayTrack. The extra stays on the intent after
            // recreation, so reading it again would restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Plain fresh launches autoplay; launches from the notification and recreations do not.
        if (savedInstanceState == null && !fromNotification) {
            startPlaying = true;
        }
        autoPlayOnStart = startPlaying;
        // If the manager is already loading or expanding, no second request is made. The running
        // request reports through PlaylistManagerReceiver, and the spinner is shown when it is an
        // expand. On a fresh start the expandable flag is computed here, because there is no saved
        // value.
        if (Radio100576_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100576_track_types, R.array.Radio100576_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio100576_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Expandable arrays go through the manager, starting with a load. Fixed arrays are
            // built into a playlist right away and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100576_track_types, R.array.Radio100576_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while a track info dialog is showing or pending, else 86,400,000
                // ms, which is 24 hours.
                loadPlaylist((showingTrackInfo || trackInfoPending) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as expandPlaylist uses, so both paths describe one playlist.
                expander.id = "Radio100576/radio_playlist_28";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Radio100576_track_files, R.array.Radio100576_track_titles, R.array.Radio100576_track_descriptions, R.array.Radio100576_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = this.getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistAdapter();
            }
        }
        setVolumeControlStream(3);
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 applies the theme colours until onToolbarSwatchReady supplies a palette.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 is the progress dialog while info is fetched.
     * onCreateDialog runs once per id until removeDialog is called, whereas onPrepareDialog runs
     * before every show. That is where dialog 3 starts its fetch and dialog 2 gets its texts.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling aborts the task and removes the dialog, so the next track
                        // info request builds a fresh progress dialog and onPrepareDialog starts a
                        // new fetch. With no task set, removeDialog is skipped and the managed
                        // dialog is kept for reuse.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * Reloads the content ad into the same container once the superclass reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Mirrors onStop. It binds the player and registers the three receivers only when they are not
     * already bound or registered. onStop undoes each one and resets its field, so every start
     * pairs with one stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The preferred player type is read again on every start.
        streamSource = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService between the call and onServiceConnected.
        // onStop unbinds a pending or completed bind and resets both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, Radio100576.this, AudioService.class);
            // PLAYER_TYPE 3 matches the playerType value this screen sets on the service
            // everywhere else.
            serviceIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // A null receiver field means not registered; onStop nulls each field after unregistering.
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
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.Radio100576.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100576.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // audioService keeps its reference across onStop, so on a restart this refreshes from the
        // previous service before the new bind reports back. On a first start it does nothing,
        // because audioService is still null.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list's scroll position and a playback snapshot are saved on every pause, so
     * restoreListPosition can return to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /**
     * Only expandable playlists refresh on restart. An EXPANDED status runs the expand again, a
     * SAVED status reloads the JSON with a 24 hour max age, and any other status leaves the
     * current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio100576_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The save is skipped while the manager is already saving or expanding. The steps then run in
     * order: cancel the cache sync, unbind, stop the blinker and the updater, unregister the
     * receivers and drop the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio100576_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in flight is unbound too, since serviceBinding covers the time before
        // onServiceConnected.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The blinker and the position updater restart when the service reconnects.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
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
        // Dropping these makes setTrackTitle and the receiver look the views up again, and a null
        // trackTitleView lets updatePlaybackUi fill in the title.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshProgressPending; onRestart shows the spinner again if it restarts an
        // expand.
        hideRefreshAction();
    }

    /**
     * The fetch is cancelled and the service reference dropped before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Flags that the activity is being kept for a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. GettingTrackInfo is written only while a fetch is
     * pending, and the scroll offset only while the info dialog shows, so onCreate gets null and 0
     * otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // lastBadHtml survives recreation, so a stream whose info failed is not fetched again.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For dialog 2, each section (artist, album, year, stream status, description) has a heading,
     * a line view and a text view. All three are hidden when the value is null or empty and shown
     * with the text otherwise, and a missing title uses track_has_no_title. For dialog 3 the fetch
     * for pendingTrackInfoItem starts here, so every show of the progress dialog starts one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new texts are laid out. It
                        // happens only in the description branch, so without a description the
                        // saved offset is not reapplied.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
        } else if (id == 3) {
            // Live streams go to StreamInfoTask with the item's URI, unless that URI is the
            // remembered failure, in which case basic info is shown at once. Other items read
            // tags: assets through AssetInfoTask on an asset file descriptor, anything else
            // through RemoteInfoTask on the URI.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public final void onError(String url, int code) {
                                // No parsed result: the progress dialog is dismissed and an
                                // unreachable or unreadable 7.html kept in lastBadHtml.
                                removeDialog(3);
                                // Only codes -1 and -3 mark the URL as failing; any other code
                                // leaves it open to a retry.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                                showToast(getString(R.string.unable_to_get_track_info));
                            }

                            @Override
                            public final void onResult(TrackResult trackResult) {
                                // A usable result clears the remembered failure: one that is not
                                // TrackResult.empty() and has status 0 or a non-zero maxListeners.
                                if (trackResult != TrackResult.empty() && (trackResult.status == 0 || trackResult.maxListeners != 0)) {
                                    lastBadHtml = null;
                                }
                                showTrackInfo(item, trackResult);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        // Stored so that cancelling the progress dialog or destroying the activity
                        // can cancel it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    } else {
                        // For the remembered failing URL, or a null URL, the dialog shows only the
                        // item's title and description.
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo tags) {
                            // An unreadable file has no tags: the sections stay blank.
                            TrackInfo info = tags != null ? tags : new TrackInfo();
                            // Cleared first, so a later cancel of the progress dialog finds no
                            // task.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            // Title and description come from the playlist item. The stream status
                            // is set to "", so that section is hidden, and the dialog opens
                            // scrolled to the top.
                            trackInfoTitle = item.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String pathname = item.uri;
                            // Assets live under the playlist folder when one is set: folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3". A null or empty folder
                            // opens the URI as given.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                pathname = playlist.folder + "/" + pathname;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(pathname) });
                        } catch (final IOException e) {
                            // openFd failed before execute, so the task never runs. The toast
                            // shows the part of the URI after the last '/' ("music/a.mp3" gives
                            // "ERROR: a.mp3") and is posted to run after the current dialog
                            // callback.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        String fileName = item.uri.substring(item.uri.lastIndexOf('/') + 1);
                                        showToast("ERROR: " + fileName);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so a bare "ERROR" toast is
                // posted.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast("ERROR");
                    }
                });
            }
        }
    }

    /**
     * True only for a non-null URL that differs from the remembered failing one. A null URL gives
     * false, so that stream shows basic info without a fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called from the stream fetch callbacks and, for a remembered failure, directly from
     * onPrepareDialog. The task and pending item are cleared at once, and the dialog work is
     * posted to the handler so it runs on the UI thread after the caller returns. Example: item
     * "Station" with song "Tune" titles the dialog "Station", a blank line, then "Tune"; an empty
     * result keeps just "Station". Artist, album and year are set to "", so those sections are
     * hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lf = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ? (item.title + lf + lf + result.getSongTitle()) : item.title;
                        // Five lines: online or offline by status (0 shows offline), then current
                        // and unique listeners, peak listeners, the listener maximum and the
                        // bitrate.
                        shoutcastInfo = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
                                + lf + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lf + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lf + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lf + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * shareVisible keeps the share item and shows it as an action with the share icon; otherwise
     * the item is removed. The refresh item stays only when needRefreshAction is set, and a
     * spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and the populated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled are consumed here. The rest, including both shuffle choices, also
     * reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default:
                break;
            case R.id.goto_current_track:
                // The item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistAdapter can scroll back to
                // the same row once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Repeat changes need a playlist; without one they fall through to the
                    // superclass.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent carrying the service's own stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                // Share text comes from the first source that yields some. First is the service's
                // now-playing text wrapped in listening_to, unless it is the no_track text,
                // followed by the URI of a remote current item. Next is the playlist's current
                // item through formatNowPlaying, and last is listening_to with the station name.
                // Example: now playing "Tune" from a remote item with URI u gives the listening_to
                // text for "Tune", a space, then u.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, defaultIconRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The item id is the row position and the group id the action. Groups 1 to 3 set sounds, 4
     * shares, 6 shows track info, and 11 to 19 drive playback and the download cache. Every known
     * group returns true even when its checks stop it; unknown groups and id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Setting a sound passes the write-settings check first, then the storage check;
                // each step keeps the type and row pending across its dialog.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, position);
                    } else {
                        showWriteSettingsRationale(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, position);
                    } else {
                        showWriteSettingsRationale(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, position);
                    } else {
                        showWriteSettingsRationale(3, position);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String shareText = formatNowPlaying(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, defaultIconRes));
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

            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // showDialog(3) leads to onPrepareDialog, which reads this item and starts
                        // the fetch.
                        pendingTrackInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;

            case 17:
                // Stop applies only when the service holds this playlist and the row is its
                // current track; any other row does nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 15:
            case 14:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 18:
                // For the service's current track, playback stops and the track's cache progress
                // resets to 0 if the cache service is bound. For other rows only the progress
                // resets, and only with a bound cache service. The rows are redrawn when either
                // happened.
                boolean syncAdapter = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                        }
                        syncAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                        syncAdapter = true;
                    }
                    if (syncAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // Without a bound cache service the request goes out as a started-service
                        // intent; with one it is a direct call.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCacheFile(item2.uri);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item3 = playlist.getItem(position);
                    if (item3 != null) {
                        audioCacheService.cancelDownload(item3.uri);
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item4 = playlist.getItem(position);
                    // Only downloadable items that are not live streams are fetched.
                    if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", item4.uri);
                            downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadDefault(item4.uri);
                        }
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item5 = playlist.getItem(position);
                    if (item5 != null && item5.isDownloadable() && !item5.type.isLiveStream()) {
                        // Download, then play. A PLAY intent for this row is wrapped in a
                        // PendingIntent and handed to the cache service as its autoplay intent.
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // with flags 0 the platform returns an existing PendingIntent, with its
                        // old extras, for an equal intent and the same code.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String theTitle = item5.title;
                        Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX", Radio100576_PlaylistManager.getPrefix());
                        if (theTitle != null && !theTitle.isEmpty()) {
                            intent.putExtra("com.ixlevan.usaiowa.extra.TITLE", theTitle);
                        }
                        // The play intent also carries a PendingIntent for the manager's load
                        // intent for this screen's JSON file.
                        Intent loadIntent = Radio100576_PlaylistManager.createLoadIntent(this, "Radio100576_playlist.json");
                        intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", item5.uri);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(item5.uri, false, true, autoPlayIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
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
     * With a menu item the spinner shows at once and the pending flag is cleared. Without one, for
     * example when called from onCreate before the menu is built, the flag is set so
     * onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshAction() {
        boolean z;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            z = false;
        } else {
            z = true;
        }
        refreshProgressPending = z;
    }

    /**
     * Also clears the pending flag, so a later menu build does not start a spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Applies the mode to the service and the local playlist and saves its name under REPEAT_MODE
     * with a synchronous commit. The same preferences file is passed to getSavedRepeatMode when a
     * playlist arrives. A non-empty second argument is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showBeforePlaying) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (showBeforePlaying != null && showBeforePlaying.length() > 0) {
            showToast(showBeforePlaying);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object. It saves the mode under PLAYLIST_MODE, the key getPlaylistMode falls back to, and
     * shows a non-empty second argument as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showBeforePlaying) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (showBeforePlaying != null && showBeforePlaying.length() > 0) {
            showToast(showBeforePlaying);
        }
    }

    /**
     * Example: title "Song", performer "P", author "A" gives "Song (P, A)". A shareable URI is
     * appended after a space, and a non-empty result goes into listening_to. An empty title uses
     * the URI, or "" if that is empty too, and then "" is returned.
     */
    private String formatNowPlaying(AudioItem item) {
        String message = "";
        if (item != null) {
            message = item.title;
            if (message != null && message.length() > 0) {
                // Uses the item's artist, album and year fields, in that order. Example: with only
                // year "1999" set, title "Song" becomes "Song (1999)".
                String performer = item.artist;
                String composer = item.album;
                String author = item.year;
                boolean havePerformer = performer != null && performer.length() > 0;
                boolean haveComposer = composer != null && composer.length() > 0;
                boolean haveAuthor = author != null && author.length() > 0;
                if (havePerformer || haveComposer || haveAuthor) {
                    message = message + " (";
                    if (havePerformer) {
                        message = message + performer;
                        if (haveComposer) {
                            message = message + ", " + composer;
                        }
                        if (haveAuthor) {
                            message = message + ", " + author;
                        }
                    } else if (haveComposer) {
                        message = message + composer;
                        if (haveAuthor) {
                            message = message + ", " + author;
                        }
                    } else if (haveAuthor) {
                        message = message + author;
                    }
                    message = message + ")";
                }
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + item.uri;
                }
            } else {
                message = item.uri;
                if (message == null || message.length() <= 0) {
                    message = "";
                }
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Creates the adapter on first use and otherwise gives the existing one the new list, then
     * scrolls back to the saved row. Autoplay waits until both a playlist and the service exist;
     * if the service is not connected yet, the flags stay set for onServiceConnected. Playback
     * starts only when the service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistAdapter() {
        Playlist activePlaylist;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100576));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean forceResume = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !forceResume)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack wins, and autoPlayOnStart is cleared below as well.
                autoPlayTrack = -1;
            } else if (!autoPlayOnStart) {
                return;
            } else {
                activePlaylist = playlist;
                boolean forceResume = activePlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !forceResume)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, in the activity's
     * private preferences, together with the playlist's playback state and current index. Only
     * listIndex is read back here.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1) {
                topPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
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
     * Defaults to the top row when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int topPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topPosition);
            }
        }
    }

    /**
     * Play hands this playlist to the service and plays its current index, or index 0 without a
     * playlist. Previous and next go through the service when it holds this playlist; otherwise
     * they only move the local cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                default:
                    break;

                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent updatePlaylistIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        updatePlaylistIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        updatePlaylistIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                        startService(updatePlaylistIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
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
                    break;
            }
        }
    }

    /**
     * The pause button shows only when playing is reported and the service holds this playlist;
     * play shows otherwise. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (isPlaying && isPlaylistPlaying()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whatever its playback state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service holds this playlist. With a track loaded, the title is
     * fetched only when the cached title view is null, and the elapsed time is refreshed. While
     * playing, the updater is restarted so a single chain runs. Without a track the time shows
     * 0:00.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                setTimeCurrent(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeCurrent("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * One preferences file holds the REPEAT_MODE and PLAYLIST_MODE values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", 0);
    }


    /**
     * Takes the shuffle mode from the local playlist, else from the service, else from the saved
     * PLAYLIST_MODE, else SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                // With neither, the mode saved by setShuffleMode is used.
                SharedPreferences preferences = getAudioPreferences();
                String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
                playlistMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * The local cursor moves even without a service. Play is sent only when the adapter has an
     * item at the index and the service is known. If the service is not bound, the method also
     * binds it, so onServiceConnected refreshes the controls; otherwise they refresh now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing the view lets updatePlaybackUi load the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setter before the SAVE intent, which
     * names only the file. PlaylistManagerReceiver ignores the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100576.PlaylistManager.action.SAVE", null, this, Radio100576_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100576_playlist.json");
        Radio100576_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and player state over to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                // Callers assign playlist to the new list first, so a match here is with the new
                // list, and the index search is skipped. A service on an unrelated playlist is
                // left untouched. For the same playlist, the service's index is kept when it holds
                // the service's current item; if not, that item is looked up in the new list, then
                // by URI. Example: index 4 holds item X but the service plays Y, and Y at 7 in the
                // new list makes 7 current. An index of -1 is not applied.
                Playlist.prepare();
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int activeIndex = activePlaylist.getCurrentIndex();
                    if (activeIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            activeIndex = newPlaylist.indexOf(currentItem);
                            if (activeIndex == -1) {
                                activeIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of PHONE_TYPE_NONE
     * means none.
     */
    private boolean hasTelephony() {
        TelephonyManager teleMan = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (teleMan == null) || (teleMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A vibrant colour other than -1 paints the controls' background. The muted colour goes to
     * applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(mutedColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Events are dropped unless the service holds this playlist. A STATE_CHANGED state that is
     * null or not a PlaybackState name makes valueOf throw. Stopped resets the bar and time, shows
     * play, stops the blink and blanks the title unless it already reads no_track. Preparing shows
     * the now-playing text with the time reset, Playing restarts the updater, and Paused starts
     * the blink. Every state change redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String event = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(event)) {
                String state = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                            break;
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(event)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                String title = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked while the service is
                // stopped and a title other than no_track is already shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if (!"com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(event) && "com.ixlevan.usaiowa.broadcast.ERROR".equals(event)) {
                // TRACK_CHANGED is ignored; ERROR replaces the title with the message when one is
                // given.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio100576.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if (!"com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(event)) {
                "com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(event);
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's playlist, and NOT_LOADED falls
     * back to an expand. PLAYLIST_SAVED is ignored. ERROR with an ERROR_EXPANDING status stops the
     * spinner, and an unknown status name makes valueOf throw.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.ixlevan.usaiowa.Radio100576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one. Likewise, getPlaylistMode still reads the old playlist's shuffle
                // mode, which carries the mode over to the new list.
                boolean forceResume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAudioPreferences());
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist managerPlaylist = Radio100576_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded list is saved back. The expand branch has no save here because
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (forceResume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Starts the blink again when the service is paused on the newly installed
                    // list.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.ixlevan.usaiowa.Radio100576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                expandPlaylist();
            } else if ("com.ixlevan.usaiowa.Radio100576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                boolean isResuming = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAudioPreferences());
                Playlist.ShuffleMode shuffleMode = Radio100576.this.getPlaylistMode();
                Playlist activePlaylist = Radio100576_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (isResuming) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                hideRefreshAction();
            } else if (!"com.ixlevan.usaiowa.Radio100576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)
                    && "com.ixlevan.usaiowa.Radio100576.PlaylistManager.broadcast.ERROR".equals(event)) {
                String message = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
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

    /**
     * Reconciles the cache service's entries with the playlist and the player on a worker thread.
     * host must be set before execute, since doInBackground dereferences it. doInBackground
     * returns whether any entry changed, and onPostExecute redraws the rows only then and only
     * when the task was not cancelled; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100576 host = null;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist copyList = host.playlist;
            boolean isChanged = false;
            if (copyList != null && host.audioCacheService != null) {
                // With caching off, no file check below succeeds, so cached entries lose their
                // flag and downloaded ones go back to NONE.
                final boolean caching = CacheSettings.isCacheEnabled();

                final boolean downloading = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    // With a service, entries also follow playback. playingItem is the service's
                    // current item when it plays this playlist, else AudioItem.empty().
                    boolean isPlaying = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem playingItem = null;
                    if (isPlaying) {
                        playingItem = host.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    final int size = host.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem track = host.playlist.getItem(i);
                        if (track != null) {
                            String filePath = track.uri;
                            boolean isPlayingItem = track.isSameAs(playingItem);
                            if (host.audioCacheService.hasCacheEntry(filePath)) {
                                final CacheItem cacheItem = host.audioCacheService.getCacheItem(filePath);
                                // A cached entry whose file is gone is unflagged. A DOWNLOADED
                                // entry is flagged as cached when its file exists and reset to
                                // NONE otherwise; either way it counts as a change.
                                if (cacheItem.cached) {
                                    boolean fileInCache = false;
                                    if (caching && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cacheFileName = host.audioCacheService.getCachedPath(cacheItem.fileName);
                                        File cachedFile = new File(cacheFileName);
                                        if (cachedFile.exists()) {
                                            fileInCache = true;
                                        }
                                    }
                                    if (!fileInCache) {
                                        host.audioCacheService.setCacheFlag(filePath, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileInCache = false;
                                    if (caching && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cacheFileName = host.audioCacheService.getCachedPath(cacheItem.fileName);
                                        File cachedFile = new File(cacheFileName);
                                        if (cachedFile.exists()) {
                                            fileInCache = true;
                                        }
                                    }
                                    if (fileInCache) {
                                        host.audioCacheService.setCacheFlag(filePath, true);
                                    } else {
                                        host.audioCacheService.setCacheStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when auto-download is on.
                                // PLAYING or STREAMING entries for anything other than the current
                                // track of this playlist are set to STOPPED.
                                if (downloading && status == CacheItem.CacheState.QUEUED) {
                                   if (track.isDownloadable() && !track.type.isLiveStream()) {
                                       host.audioCacheService.downloadDefault(track.uri);
                                   }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isPlayingItem) {
                                        host.audioCacheService.setCacheStatus(filePath, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (isPlaying && isPlayingItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setCacheStatus(filePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setCacheStatus(filePath, CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setCacheStatus(filePath, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    final int size = host.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem track = host.playlist.getItem(i);
                        if (track != null) {
                            String filePath = track.uri;
                            if (host.audioCacheService.hasCacheEntry(filePath)) {
                                final CacheItem cacheItem = host.audioCacheService.getCacheItem(filePath);
                                if (cacheItem.cached) {
                                    boolean fileInCache = false;
                                    if (caching && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cacheFileName = host.audioCacheService.getCachedPath(cacheItem.fileName);
                                        File cachedFile = new File(cacheFileName);
                                        if (cachedFile.exists()) {
                                            fileInCache = true;
                                        }
                                    }
                                    if (!fileInCache) {
                                        host.audioCacheService.setCacheFlag(filePath, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileInCache = false;
                                    if (caching && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cacheFileName = host.audioCacheService.getCachedPath(cacheItem.fileName);
                                        File cachedFile = new File(cacheFileName);
                                        if (cachedFile.exists()) {
                                            fileInCache = true;
                                        }
                                    }
                                    if (fileInCache) {
                                        host.audioCacheService.setCacheFlag(filePath, true);
                                    } else {
                                        host.audioCacheService.setCacheStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService cacheService = host.audioCacheService;
            }
            return isChanged;
        }

        @Override
        protected final void onPostExecute(final Object isUpdateObj) {
            final Boolean isUpdate = (Boolean) isUpdateObj;
            // A cancelled task leaves the list as it is.
            if (!isCancelled()) {
                if (isUpdate && host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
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
}
