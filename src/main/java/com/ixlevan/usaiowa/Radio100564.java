/*
 * Shows one radio playlist in a RecyclerView and controls a bound AudioService by sending it
 * start-service intents for play, pause, stop, next and previous. The playlist is either built
 * straight from string-array resources or, when those resources are expandable, produced by a
 * playlist manager service. That service loads a saved JSON file or expands the resources, then
 * reports back by local broadcasts that PlaylistManagerReceiver handles. onStart binds the audio
 * service and registers three local receivers, and onStop undoes both; the playlist, the service
 * reference and the cached views are shared by these callbacks, the service connection and the
 * receivers. Context and options menus open track-info dialogs, share text and set ringtone,
 * notification or alarm sounds through permission steps. pendingPermissionRequest and
 * pendingPermissionType carry the chosen action across the permission round trip, and shuffle and
 * repeat modes are kept in shared preferences.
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
 * Handles clicks on the player control buttons and receives both row clicks and row context-menu
 * callbacks from PlaylistAdapter. refreshPlaylistAdapter passes this activity three times when it
 * builds the adapter.
 */
public class Radio100564 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Feature switches for the four per-track actions. onCreateItemContextMenu adds a menu entry
     * only when its flag is true, and onContextItemSelected checks the same flag again before
     * acting. With these starting values share is the only one of the four that is on; the
     * ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Read by onCreateOptionsMenu: when true the share item is forced into the action bar with its
     * icon, otherwise it is removed from the menu.
     */
    private boolean shareVisible = true;

    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with cancel(true) and cleared in onStop. The task checks isCancelled between
     * playlist items, so cancelling stops its loop early.
     */
    private CacheSyncTask cacheTask;
    /**
     * Decides whether onStop saves the playlist through the manager and whether onRestart reloads
     * or re-expands it. onCreate sets it from Playlist.isExpandable and it survives recreation
     * under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0. It is true only on a fresh start that did not come from a
     * notification. The first of refreshPlaylistAdapter or onServiceConnected that sees both a
     * playlist and a service consumes it.
     */
    private boolean autoPlayPending;
    /**
     * One-shot request to start a given track, read from the "AutoPlayTrack" extra on a fresh
     * start. -1 means none. When it is set it takes precedence over autoPlayPending, and it is
     * reset to -1 as soon as it is handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean resuming;
    /**
     * Replaced by the manager's playlist on load or expand, by the service's copy when the service
     * connects holding the same playlist, or built from resources in onCreate. Many paths allow it
     * to be null.
     */
    private Playlist playlist;                      // current playlist
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Menu item whose action view is expanded as a progress indicator while the playlist is
     * expanding. It is null until onCreateOptionsMenu runs and stays null when needRefresh is
     * false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshItem call made before the menu existed, so that onCreateOptionsMenu
     * can start the progress indicator later. It is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely. onCreate sets it for
     * expandable playlists.
     */
    private boolean needRefresh;
    private AudioCacheBinder pendingCallback;

    // Misc
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int swatchColor;
    /**
     * ARGB white with alpha 0xdf. applyThemeColors replaces both toolbar colors from the theme or
     * from the extracted swatch color.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * Toggled by each blinker tick to flash the current time while playback is paused.
     */
    private boolean timeVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    // Internal options
    private static boolean defaultEnabled = true;

    // Dialog data
    private View trackInfoView;
    /**
     * Track-info dialog state. showTrackInfo or the tag listener in onPrepareDialog fills these
     * fields before showDialog(DIALOG_TRACK_INFO). onPrepareDialog copies them into the views, and
     * onSaveInstanceState and onCreate carry them across recreation. An empty or null string hides
     * that section of the dialog.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. It is read from the live view in
     * onSaveInstanceState and re-applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The lookup running for pendingTrack. Both fields are cleared when a result or an error
     * arrives, when the progress dialog is cancelled, and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. Context menu group 6 sets it just before showing
     * DIALOG_GETTING_TRACK_INFO, and onPrepareDialog reads it to start the lookup. It is saved as
     * "GettingTrackInfo", so a lookup in progress starts again after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Holds the last stream URL whose 7.html could not be loaded or read. onSaveInstanceState stores it under
     * "LastBad7Html".
     */
    volatile String lastTrackUrl;

    /**
     * IDs for the managed dialogs passed to showDialog and removeDialog and switched on in
     * onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent is reachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * activity. Lookup callbacks use it to touch dialogs from that thread.
     */
    private final Handler handler = new Handler();
    /**
     * serviceBound becomes true in onServiceConnected, and serviceBinding is true while a
     * bindService call is outstanding. Together they keep onStart and playTrack from binding
     * twice, and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;
    /**
     * These three values are the setting types kept in pendingPermissionRequest and also the
     * request codes passed to requestPermissions. requestRingtoneSet and
     * onRequestPermissionsResult map them to the matching RingtoneManager types.
     */
    private static final int RINGTONE_SETTING_TYPE = 1;
    private static final int NOTIFICATION_SETTING_TYPE = 2;
    private static final int ALARM_SETTING_TYPE = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Flag for onActivityResult
    int fallbackStationId = -1;
    /**
     * Pending ringtone-style action across permission prompts. The first field holds one of the
     * *_SETTING_TYPE values and the second holds the playlist position of the chosen track; -1 in
     * both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Return the share text describing a track.
     *
     * @param track The track.
     * @return Text describing the track.
     */
    private String buildTrackLabel(AudioItem track) {
        // Example: title "Song", album "A", year "1999" and no artist give "Song (A, 1999)". A
        // shareable URL is appended after a space. With no title only the URL is used. A non-empty
        // label is wrapped in the listening_to text; otherwise, as for a null track, it is empty.
        String labelHtml = "";

        // must have a track
        if (track != null) {
            // get title
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                // have track title
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // The parenthesised part lists whichever fields are present, in album, artist,
                // year order, joined by ", ". For example, artist "B" and year "2001" with no
                // album give "Song (B, 2001)".
                if (haveAlbum || haveArtist || haveYear) {
                    // have album and/or artist and/or year
                    labelHtml = title + " (";
                    if (haveAlbum) {
                        labelHtml += album;
                        if (haveArtist) {
                            labelHtml += ", " + artist;
                        }
                        if (haveYear) {
                            labelHtml += ", " + year;
                        }
                    } else if (haveArtist) {
                        labelHtml += artist;
                        if (haveYear) {
                            labelHtml += ", " + year;
                        }
                    } else if (haveYear) {
                        labelHtml += year;
                    }

                    labelHtml += ")";
                } else {
                    // no album or artist or year
                    labelHtml = title;
                }

                // add URL
                if (track.isRemote()) {
                    if (labelHtml.length() > 0) {
                        labelHtml += " ";
                    }
                    labelHtml += track.uri;
                }
            } else {
                // no track title, use URL
                String url = track.uri;
                if ((url != null) && (url.length() > 0)) {
                    labelHtml = track.uri;
                }
            }
        }

        // A non-empty label becomes the argument of the listening_to format string. An empty label
        // returns "", and both share paths then fall back to the station name.
        return labelHtml.length() > 0 ? getString(R.string.listening_to, labelHtml) : "";
    }

    /**
     * Stores the requested action first so that the dialog callbacks and
     * onRequestPermissionsResult can reach it. Without storage permission it either shows a
     * rationale dialog whose OK asks the system, or asks the system at once; the setting type is
     * the request code in both cases. With permission it queues the set at once and clears the
     * pending fields. Cancel, back and dismiss also clear them, and after the system prompt
     * onRequestPermissionsResult clears them.
     */
    private void requestRingtoneSet(int pendingPermissionRequest, int pendingPermissionType) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionType = pendingPermissionType;
        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show explanation
                DialogInterface.OnClickListener permissionDialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request permission
                                ActivityCompat.requestPermissions(Radio100564.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio100564.this.pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // cancel
                                Radio100564.this.pendingPermissionRequest = -1;
                                Radio100564.this.pendingPermissionType = -1;
                                break;

                            default:
                                // cancel
                                Radio100564.this.pendingPermissionRequest = -1;
                                Radio100564.this.pendingPermissionType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio100564.this.pendingPermissionRequest = -1;
                        Radio100564.this.pendingPermissionType = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, permissionDialogClickListener, permissionCancelListener);
            } else {
                // request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
            }
        } else {
            // Maps the setting type to the RingtoneManager kind; for example
            // NOTIFICATION_SETTING_TYPE becomes TYPE_NOTIFICATION. Any other value queues nothing,
            // and the pending fields are still reset.
            switch (pendingPermissionRequest) {
                case RINGTONE_SETTING_TYPE:
                    queueRingtoneSet(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SETTING_TYPE:
                    queueRingtoneSet(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SETTING_TYPE:
                    queueRingtoneSet(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the allowed age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ixlevan.usaiowa.Radio100564.PlaylistManager.action.LOAD", null, this, Radio100564_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100564_playlist.json");
        loadIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Finishes a stream-info lookup. The task fields are cleared on the calling thread so that a
     * later cancel or destroy has nothing to cancel. The dialog work is then posted through the
     * handler: the progress dialog is removed, the info fields are filled, and the info dialog is
     * shown.
     */
    void showTrackInfo(final AudioItem track, final TrackResult result) {
        // on UI thread
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // set dialog data
                    if ((result != null) && (result != TrackResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        // full title
                        if (result.getSongTitle().length() > 0) {
                            // With song text the title is the track title, two line separators,
                            // then the song, so "Station" plus "Artist - Song" spans three lines
                            // with a blank line between.
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // shoutcast data
                        trackInfoShoutcast = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // no full title
                        trackInfoTitle = track.title;

                        // no shoutcast data
                        trackInfoShoutcast = "";
                    }
                    // Streams supply no tag fields here, so onPrepareDialog hides the artist,
                    // album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    // show dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackUrl(track.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist when each exists.
     * It then stores the enum name under PLAYLIST_MODE, which getPlaylistMode reads back when
     * neither a playlist nor a service is present. The options menu passes null, so no toast
     * appears; the indicator button passes a message. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // remember shuffle mode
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
     * The service gets the mode through setRepeatMode, while the activity's playlist field is set
     * directly. The name stored under REPEAT_MODE is what getSavedRepeatMode applies to every
     * loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // remember repeat mode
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
     * The same click listener serves both OK and Cancel and tells them apart by the which
     * argument. Back or a touch outside the dialog reaches the cancel listener instead.
     */
    private void showPermissionDialog(String dialogMessageString, DialogInterface.OnClickListener permissionDialogClickListener, DialogInterface.OnCancelListener permissionCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(dialogMessageString)
                .setPositiveButton(android.R.string.ok, permissionDialogClickListener)
                .setNegativeButton(android.R.string.cancel, permissionDialogClickListener)
                .setOnCancelListener(permissionCancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when the caller asks for it and the service holds this playlist; exactly
     * one of play or pause is visible afterwards. The button views are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise it checks that
     * the path returned by getCachedPath exists on disk. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastTrackUrl; a null URL gives false.
     * onPrepareDialog fetches stream metadata only when this is true, so a URL recorded after a
     * failed 7.html read shows the dialog without stream info.
     */
    private boolean isNewTrackUrl(String url) {
        boolean newTrack = (url != null) && !url.equals(lastTrackUrl);
        return newTrack;
    }

    /**
     * The pending fields are stored before the dialog appears. OK opens the system write-settings
     * screen for this package, and the answer returns in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS, which continues with requestRingtoneSet if access was granted.
     * Cancel or dismiss clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionType = index;

        DialogInterface.OnClickListener permissionDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // cancel
                        Radio100564.this.pendingPermissionRequest = -1;
                        Radio100564.this.pendingPermissionType = -1;
                        break;

                    default:
                        // cancel
                        Radio100564.this.pendingPermissionRequest = -1;
                        Radio100564.this.pendingPermissionType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio100564.this.pendingPermissionRequest = -1;
                Radio100564.this.pendingPermissionType = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, permissionDialogClickListener, permissionCancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. When
     * the service holds a playlist that matches neither the activity's playlist nor the same
     * playlist identity as the update, it returns and leaves the service alone. When the service
     * has no playlist, the update is set directly. Either way the player type is set afterwards.
     */
    private void updateServicePlaylist(Playlist updatedPlaylist) {
        if ((audioService != null) && (updatedPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }

                    // service has a different version of this playlist, keep the current track
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if ((currentTrack == -1) || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            // try to locate track by object
                            currentTrack = updatedPlaylist.indexOf(currentTrackItem);
                            if (currentTrack == -1) {
                                // try to locate track by URL
                                currentTrack = updatedPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(currentTrack)) {
                        updatedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copies the service's playback state so the adapter rows show the right state for
                // the new list.
                updatedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast and changes its text on each call. Null or empty messages are ignored.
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
     * Apply theme colors to newly-created views. These will not change when the theme changes.
     */
    private void applyThemeColors(int extractedToolbarTextColor) {
        // Get base toolbar text color
        if (extractedToolbarTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            toolbarTextColor = extractedToolbarTextColor;
        }

        // Get toolbar accent color
        toolbarAccentColor = toolbarTextColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarTextColor);
        }

        // Set base color on player button icons which keep their base color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tview = (TextView) findViewById(R.id.track_title);
        if (tview != null) {
            tview.setTextColor(toolbarTextColor);
        }
        tview = (TextView) findViewById(R.id.time_current);
        if (tview != null) {
            tview.setTextColor(toolbarTextColor);
        }

        // Set base color on stop button icon
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid position, an item that is
     * not a live stream, and, for the phone ringtone only, telephony. Each failed check shows its
     * own long toast; for example an out-of-range position gives
     * error_could_not_get_selected_item. On success SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type, and reports back to SetRingtoneReceiver.
     */
    private void queueRingtoneSet(int position, int ringtoneType) {
        boolean hasSDCard = isStorageMounted();
        if (hasSDCard) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // hasTelephony is also true when no TelephonyManager is available, so only
                        // a device that reports PHONE_TYPE_NONE is refused the phone ringtone.
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // queue ringtone set
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(ringtoneIntent);
                        } else {
                            // on wifi
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // live stream
                        String typeName = getRingtoneTypeLabel(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // no item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily and caches it; nothing happens when the layout lacks it.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the activity playlist's cursor, reads the row item from the adapter, gives the service
     * this playlist with auto-play off, and sends a play intent carrying the index. Nothing is
     * sent when the item or the service is missing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }

        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Clearing the cached title view makes syncPlaybackState set the title again, because
            // it only writes the title when this view is null.
            this.trackTitleView = null;
            // Before the first connection it binds with the same intent and syncing happens in
            // onServiceConnected; once bound it syncs straight away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    /**
     * statusText is what onSaveInstanceState stores and what the stopped-state checks compare with
     * the no_track string.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException. queueRingtoneSet passes only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Returns "radio_event", built by lowercasing "Radio" and appending "_event".
     */
    private static String getEventName() {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * The expander fixes the id, the shuffle mode, repeat OFF and the owner class, and its built
     * playlist becomes the manager's current playlist before the EXPAND request is sent with the
     * four resource arrays. The manager saves to the same file after expanding. The refresh
     * indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives. The receiver
     * later replaces repeat OFF with the saved REPEAT_MODE.
     */
    private void expandPlaylist() {

        // set playlist after it is expanded
        Intent expandPlaylistIntent = new Intent("com.ixlevan.usaiowa.Radio100564.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100564_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio100564/radio_playlist_16";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio100564_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100564_track_files);
        expandPlaylistIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100564_track_titles);
        expandPlaylistIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100564_track_descriptions);
        expandPlaylistIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100564_track_types);
        expandPlaylistIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100564_playlist.json");
        expandPlaylistIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        showRefreshItem();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the saved row. Auto-play is handled only when both a playlist and a service exist; otherwise
     * the requests stay pending for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100564));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore selected position
        restoreListPosition();

        // start first track if needed
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // start specified track
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistIsThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                // A player that is playing, or paused on this same playlist, is not restarted. The
                // request is cleared either way, so it never fires later.
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsThisPlaylist)) {
                    // player is stopped, or paused on another playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayPending = false;
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // start first track
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistIsThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsThisPlaylist)) {
                    // player is stopped, or paused on another playlist
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared file holding PLAYLIST_MODE and REPEAT_MODE. This is separate from getPreferences, the
     * activity's own file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode to use for this playlist.
     *
     * @return Shuffle mode to use
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        // default to sequential mode
        Playlist.ShuffleMode mode = null;

        // fall back to mode from playlist, otherwise use mode from service, otherwise the
        // remembered shuffle mode if one was stored
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                SharedPreferences prefs = getPrefs();
                String modeName = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
                mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    /**
     * Scrolls to the "listIndex" saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when there is none (NO_POSITION). It also stores
     * the playlist's playback state and current index. onPause calls it, and so does refresh
     * before the list is rebuilt.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * Forces the time visible after stopping, because the blinker may have left it hidden. Without
     * a time view the blinker is not stopped.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state; false
     * without a service or a playlist. AudioServiceReceiver uses it to drop broadcasts about other
     * playlists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisPlaylist = false;
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            thisPlaylist = (playlist != null) && playlist.isSamePlaylist(servicePlaylist);
        }

        return thisPlaylist;
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Zeroes the seek bar, which is looked up lazily, and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Connection to the audio service. serviceRef.get() supplies the instance and serviceBinding
     * is left as it was. The UI is synced first, then the time blinks if the service is paused on
     * this playlist. After that the activity and service playlists are reconciled and any pending
     * auto-play is handled.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // sync to service if service has just been started
            syncPlaybackState();

            // start blinking time if paused
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is this same playlist replaces the activity's
                // copy and is pushed into the adapter. A non-empty playlist for another station
                // matches neither branch and is left untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    boolean servicePlaylistIsThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (servicePlaylistIsThisPlaylist) {
                        // service has a different version of this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // refresh UI
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // service has no playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Like refreshPlaylistAdapter, this path never restarts a player that is already
                // playing, or paused on this same playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    // start specified track
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // start first track
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. The current cache file name is set before the load call, so
     * the load uses it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // set cache file name
            audioCacheService.setCurrentFile("audio_cache.dat");

            // load current file if not already loaded
            audioCacheService.loadIfNotNotFound("Radio100564_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped so no callback is kept for a service that has gone away.
            pendingCallback = null;
        }
    };

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and gives
     * false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it remembers to do so
     * in onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any deferred start as well, so a menu built later does not show the indicator.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Runs only when the service holds this playlist. The title is refreshed only when the cached
     * title view was cleared. A position of -1 shows "0:00". While playing it restarts the
     * one-second progress loop, removing queued callbacks first so only one loop runs. The play
     * and pause buttons are updated last.
     */
    private void syncPlaybackState() {
        // sync to service if service has just been started
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int location = audioService.getPosition();
                setTimeText((location != -1) ? TimeFormatter.format(location) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // show or hide play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reads the service position once a second and reposts itself only while the service is
     * playing, so pausing or stopping ends the loop. It posts on the seek bar when one is cached
     * and otherwise on the time view; -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int location = audioService.getPosition();
                    if (location != -1) {
                        seekBar.setProgress(location);
                        setTimeText(TimeFormatter.format(location));
                    } else {
                        seekBar.setProgress(location);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int location = audioService.getPosition();
                    if (location != -1) {
                        setTimeText(TimeFormatter.format(location));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The playlist is handed to the manager through its static current playlist before the SAVE
     * intent, so the service saves exactly this object. The resulting PLAYLIST_SAVED broadcast is
     * ignored.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlevan.usaiowa.Radio100564.PlaylistManager.action.SAVE", null, this, Radio100564_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100564_playlist.json");
        Radio100564_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // toggles the current time on and off while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Receiver for playback broadcasts from the audio service, registered in onStart and removed
     * in onStop. Every action is ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // ignore any messages for other playlists
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; any other name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        // Preparing shows the pause button early and zeroes progress before the
                        // position is known.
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

                        // show play button and hide pause button
                        updatePlayPauseButtons(false);

                        // stop blinking time
                        stopBlinking();

                        // clear status text
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // sync to service if service has just been started
                        syncPlaybackState();

                        // show pause button and hide play button
                        updatePlayPauseButtons(true);

                        // stop blinking time
                        stopBlinking();
                        break;

                    case Paused:
                        // show play button and hide pause button
                        updatePlayPauseButtons(false);

                        // start blinking time
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so that each one shows its item's
                // current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position comes from the broadcast extra rather than the service, with 0 when it
            // is absent.
            if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int location = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(location);
                    setTimeText(TimeFormatter.format(location));
                } else {
                    int location = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(location));
                }
                return;
            }

            if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped becomes "" unless the current status is null or the no_track text. For
                // example, stopped with status "Song" and new text "Other" gives "".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // A null error message leaves the title unchanged.
            if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    /**
     * Receives the outcome broadcasts from SetRingtoneService; both actions return without any UI
     * change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Receiver for playlist manager results, registered in onStart and removed in onStop. Loaded
     * and expanded playlists replace the activity's playlist and take the stored repeat and
     * shuffle modes. A not-loaded result starts expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlevan.usaiowa.Radio100564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // save wasPlaying for updating service
                boolean wasPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPrefs());
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio100564_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat mode comes from the saved REPEAT_MODE. Shuffle mode comes from
                    // getPlaylistMode, not from the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update service
                    updateServicePlaylist(playlist);

                    // Refreshing the adapter may start a pending auto-play, so it comes after the
                    // service has the new playlist.
                    refreshPlaylistAdapter();
                    // Writes the loaded list back to the file with the current modes applied.
                    savePlaylist();

                    // A service that was on this playlist, or on none, is switched to the new
                    // object even when updateServicePlaylist returned early.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();

                    // start blinking time if paused
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.ixlevan.usaiowa.Radio100564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }

            // Same steps as PLAYLIST_LOADED, except there is no save here because the EXPAND
            // request already asked for one, and no sync or blink. The refresh indicator is hidden
            // even when the manager has no playlist.
            if ("com.ixlevan.usaiowa.Radio100564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // save wasPlaying for updating service
                boolean wasPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // repeat and shuffle modes are not stored in expanded playlist
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPrefs());
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // use playlist from manager
                Playlist newPlaylist = Radio100564_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update service
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // hide refresh icon in action bar
                hideRefreshItem();
                return;
            }

            if ("com.ixlevan.usaiowa.Radio100564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING affects the UI,
            // by stopping the refresh indicator; other errors are ignored.
            if ("com.ixlevan.usaiowa.Radio100564.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // failed to expand, so stop progress spinner
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Receiver with an empty onReceive; any broadcast it gets has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background reconciliation of the cache service's entries with the playlist and player state.
     * The activity field must be set before execute. It returns a Boolean saying whether any entry
     * changed, and onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio100564 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activePlaylistItems = activity.playlist;
            boolean cacheChanged = false;
            if ((activePlaylistItems != null) && (activity.audioCacheService != null)) {
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the match against this item is
                    // never used: every later use either also requires activePlaylist or is
                    // already decided by !activePlaylist.
                    AudioItem audioItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem otherItem = activity.playlist.getItem(i);
                        if (otherItem != null) {
                            String fromUrl = otherItem.uri;
                            boolean isActiveTrack = otherItem.isSameAs(audioItem);

                            // reset downloads if not keeping downloads
                            if (activity.audioCacheService.hasCacheEntry(fromUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUrl);
                                // A cached entry keeps its flag only when downloads are kept and
                                // the file still exists on disk. An entry in the DOWNLOADED state
                                // without the flag gets the flag when its file is present and
                                // downloads are kept; otherwise it is reset to NONE. For example,
                                // with keepDownloads false a cached entry loses its flag.
                                if (cacheItem.cached) {
                                    // downloaded, check if still valid
                                    if (!(keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheFlag(fromUrl, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(fromUrl, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(fromUrl, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // Queued downloads start only with auto-download on and a
                                // downloadable, non-live item. Rows still marked PLAYING or
                                // STREAMING that are not the service's current track are set to
                                // STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (otherItem.isDownloadable() && !otherItem.type.isLiveStream()) {
                                        // start queued download
                                        activity.audioCacheService.downloadDefault(otherItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // if this track is not active, set state to stopped
                                    if (!activePlaylist || !isActiveTrack) {
                                        activity.audioCacheService.setCacheStatus(fromUrl, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused. When it is stopped the entry is
                            // left unchanged.
                            if (activePlaylist && isActiveTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheStatus(fromUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(fromUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheStatus(fromUrl, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // no player
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem otherItem = activity.playlist.getItem(i);
                        if (otherItem != null) {
                            String fromUrl = otherItem.uri;

                            // reset downloads if not keeping downloads
                            if (activity.audioCacheService.hasCacheEntry(fromUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUrl);
                                if (cacheItem.cached) {
                                    // downloaded, check if still valid
                                    if (!(keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheFlag(fromUrl, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(fromUrl, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(fromUrl, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts and unboxes it.
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object o) {
            boolean cacheChanged = (Boolean)o;
            if (!isCancelled() && cacheChanged) {
                // sync UI
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

    /**
     * Row tap from the adapter. Negative indexes are ignored; any other index is played through
     * playTrack.
     */
    @Override
    public void onItemClick(int trackIndex) {
        // check position
        if (trackIndex < 0) {
            return;
        }

        // play track
        playTrack(trackIndex);

        // analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id chooses the action and the item id carries the row position, which
     * onContextItemSelected reads back. A position outside the playlist gives an empty menu. A
     * null item gets a generic header and no track-info entry, but the other enabled entries are
     * still added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {

            // get selected item
            AudioItem audioItem = playlist.getItem(trackIndex);

            // set the menu header to the track title
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // add track info menu item
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add ringtone context menu items
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100564_activity_title);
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
        // Parent activity class names come from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker, passing "material".
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only REQUEST_CODE_WRITE_SETTINGS is handled. Access is checked again rather than trusting
     * resultCode. If access was granted and an action is pending, the action continues through
     * requestRingtoneSet, which may still ask for storage permission; without access the pending
     * action is dropped. super always receives the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS :
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                        requestRingtoneSet(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play gives the service this playlist and sends the
     * playlist's current index, or 0 when there is no playlist. Prev and next go to the service
     * when it holds this playlist; otherwise only the activity playlist's cursor moves and the
     * rows are redrawn. Shuffle toggles against getPlaylistMode, and repeat cycles through its
     * modes.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored; with no service, play, pause and stop do nothing.
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                // analytics
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio100564.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio100564.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // With no playlist the mode counts as OFF, so the first tap turns on ONE_TRACK. The
            // cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();

        // menu ID is the position of the item in the playlist
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        int context = item.getGroupId();
        // The group ID picks the action and the item ID carries the playlist position, mirroring
        // onCreateItemContextMenu. Item ID -1 is not a track and goes to the superclass.
        switch (context) {
            // ringtone/alarm
            case 1:
                // Write-settings access is checked first. Only when it is granted does
                // requestRingtoneSet deal with storage permission, so the user may see two prompts
                // in turn.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(RINGTONE_SETTING_TYPE, menuId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_SETTING_TYPE, menuId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(NOTIFICATION_SETTING_TYPE, menuId);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SETTING_TYPE, menuId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(ALARM_SETTING_TYPE, menuId);
                    } else {
                        requestWriteSettingsPermission(ALARM_SETTING_TYPE, menuId);
                    }
                }
                break;

            // The item's label is the share text, or the station name when the label is empty. A
            // missing playlist or item shows a toast and nothing is shared.
            case 4:
                Intent shareIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            // get text for audio item (title, album, artist, year)
                            String extra = buildTrackLabel(audioItem);
                            if (extra.length() == 0) {
                                extra = getString(R.string.listening_to, StationNames.getName(this, fallbackStationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // no playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // pendingTrack must be set before showDialog, because onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO reads it to start the lookup.
            case 6:
                // track info
                if (playlist != null) {
                    // get selected item
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                Intent downloadIntent;
                Intent cacheDeleteIntent;
                switch (context) {

                    // download podcast and play later
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuId);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // schedule podcast
                                int requestCode = IdGenerator.next();

                                // get playlist ID if it exists
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;

                                Intent autoPlayIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", menuId);
                                autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX", Radio100564_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
                                }

                                // add playlist load intent
                                Intent startIntent = Radio100564_PlaylistManager.createLoadIntent(this, "Radio100564_playlist.json");
                                autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), startIntent, 0));

                                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                                if (autoPlayPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayPendingIntent);
                                    } else {
                                        downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

                                        startService(downloadIntent);
                                    }

                                    // analytics
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // download podcast
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuId);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadDefault(audioItem.uri);
                                } else {
                                    downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);

                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;

                    // cancel download
                    case 13:
                        // Cancelling needs the bound cache service; with no binding nothing is
                        // sent.
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(menuId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // start playing from specified track
                    case 14:
                    case 15:
                        // Same path as tapping the row.
                        playTrack(menuId);

                        // analytics
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // pause track
                    case 16:
                        // Pause and stop act only when this row is the current index of the
                        // playlist the service holds; otherwise the selection does nothing.
                        if (audioService != null) {
                            if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(menuId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                                }
                            }
                        }
                        break;

                    // stop track
                    case 17:
                        if (audioService != null) {
                            if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(menuId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                        break;

                    // stop playing and reset progress
                    case 18:
                        // The current track of the service's playlist is stopped and its saved
                        // progress reset to 0. Any other row only has its progress reset, and that
                        // needs the cache service. The rows are redrawn whenever something
                        // changed.
                        if ((audioService != null) && (playlist != null)) {
                            boolean playListChanged = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                                // only act on current track
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setCacheProgress(playlist.getUri(menuId), 0);
                                }
                                playListChanged = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(menuId), 0);
                                playListChanged = true;
                            }

                            if (playListChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // delete download
                    case 19:
                        // Deletes the cached file through the bound cache service, or through a
                        // DELETE intent when the cache service is not bound.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCacheFile(audioItem.uri);
                                } else {
                                    cacheDeleteIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheDeleteIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);

                                    startService(cacheDeleteIntent);
                                }
                            }
                        }
                        break;

                    // other menu item
                    default:
                        // Group ids not handled here go to super, which decides the return value.
                        return super.onContextItemSelected(item);
                }
        }

        return true;
    }

    /**
     * The controls stub is inflated before the buttons are looked up, because they are found only
     * after inflation. Saved state is restored, and auto-play is taken from the intent on a fresh
     * start only. The playlist is then loaded, built or awaited. The recycler must exist in the
     * layout, since it is configured without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set toolbar title
        setToolbarTitle(R.string.Radio100564_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackStationId == -1) fallbackStationId = StationNames.getDefaultStationId(this);

        // restore instance state
        boolean haveTrackInfoTask = false;
        // Restores what onSaveInstanceState stored. A restored pendingTrack means a lookup was in
        // progress, which changes the playlist load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfoTask = (pendingTrack != null);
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // handle options passed to this activity
        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // Read only on a fresh start so recreation does not restart the chosen track.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // auto-play first track unless resuming after an orientation change or starting from notification
        autoPlayPending = ((savedInstanceState == null) && !startedFromNotification);

        // show or hide expand playlist menu item
        if (!Radio100564_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The manager is idle: an expandable playlist is loaded from its saved file, and any
            // other is built from the resource arrays right away. In that second case auto-play
            // waits for the service to connect.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100564_track_types, R.array.Radio100564_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // load saved playlist, accepting any age while showing or getting track info
                long maxAge = ((!showingTrackInfo && !haveTrackInfoTask) ? 86400000L : 0L);
                // 86400000 ms is 24 hours.
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio100564/radio_playlist_16";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio100564_track_files,
                        R.array.Radio100564_track_titles,
                        R.array.Radio100564_track_descriptions,
                        R.array.Radio100564_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // check if playlist needs to be expanded
            if (savedInstanceState == null) {
                // determine if playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100564_track_types, R.array.Radio100564_track_files);
                needRefresh = playlistExpandable;
            }

            // The manager is already busy, so no new request is sent; its result arrives through
            // the receiver that onStart registers. The indicator is shown only while it is
            // expanding.
            if (Radio100564_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // set stream control for volume button controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show ad
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getSystemService returns the WindowManager, and a null default display leaves
        // lastRotation at -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // apply theme colors
        applyThemeColors(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView, because onPrepareDialog and
     * onSaveInstanceState read from it. OK or cancel clears showingTrackInfo so the dialog is not
     * restored after recreation. Cancelling the progress dialog cancels a running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel getting track info
                        if (Radio100564.this.trackInfoTask != null) {
                            Radio100564.this.trackInfoTask.cancel(true);
                            Radio100564.this.trackInfoTask = null;
                            Radio100564.this.pendingTrack = null;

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

    /**
     * Share is kept as an action-bar item or removed according to shareVisible. The refresh item
     * is kept only when needRefresh is set, and an indicator requested earlier is started now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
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
     * Cancels a running lookup and drops the pending track, stops the blinker and releases the
     * service reference before super runs.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Share builds text from the service's now-playing text, or from the
     * playlist's current item when the service has no track. Refresh saves the scroll row and
     * expands again. The repeat items apply their mode only when a playlist exists. The shuffle
     * items leave handled false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                boolean trackPlaying = false;
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    // Example: now-playing "Song" with a remote URI u gives listening_to("Song")
                    // followed by a space and u. The no_track text is never shared.
                    if ((trackText != null) && (trackText.length() > 0) && !trackText.equals(getString(R.string.no_track))) {
                        shareText += getString(R.string.listening_to, trackText);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && trackItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                    trackPlaying = true;
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // get selected item
                    AudioItem trackItem = playlist.getCurrentItem();
                    shareText += buildTrackLabel(trackItem);
                    trackPlaying = (shareText != null) && (shareText.length() > 0);
                }

                // The station name is used when nothing was found, and also when the service has a
                // track but produced empty text.
                if (!trackPlaying || (shareText.length() == 0)) {
                    shareText += getString(R.string.listening_to, StationNames.getName(this, fallbackStationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.refresh:
                // save position in adapter
                saveListPosition();
                expandPlaylist();

                // analytics
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(Radio100564.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and clears the resuming flag.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save position in adapter
        saveListPosition();

        resuming = false;
    }

    /**
     * For the info dialog, each section's heading, line and text are shown when its field is
     * non-empty and hidden otherwise. The description also restores its scroll after layout
     * through a posted scrollTo. For the progress dialog, the lookup matching the pending track's
     * kind is started here, so it also restarts when the dialog is restored after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO :
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore scroll position
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO :
                // create track info task
                final AudioItem track = this.pendingTrack;
                // Streams with a new URL get a StreamInfoTask. A URL already recorded as bad goes
                // straight to showTrackInfo with an empty result. Assets use AssetInfoTask and any
                // other item uses RemoteInfoTask. Without a pending track the progress dialog is
                // removed.
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (isNewTrackUrl(track.uri)) {
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                public void onResult(TrackResult result) {
                                    showTrackInfo(track, result);
                                }

                                public void onError(String url, int code) {
                                    // An unreachable or unreadable 7.html is not fetched again. The
                                    // empty result that follows shows the dialog without stream info.
                                    if (code == -1 || code == -3) {
                                        Radio100564.this.lastTrackUrl = url;
                                    }
                                    // on UI thread
                                    trackInfoTask = null;
                                    pendingTrack = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                String message = getString(R.string.error_getting_track_info);
                                                showToast(message);
                                            }
                                        });
                                    }
                                }
                            };

                            // new stream URL, get metadata info
                            StreamInfoTask task = new StreamInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        } else {
                            // no metadata for stream
                            showTrackInfo(track, TrackResult.empty());
                        }
                    } else {
                        TrackInfoListener listener = new TrackInfoListener() {
                            public void onTrackInfo(TrackInfo tags) {
                                // An unreadable file has no tags.
                                final TrackInfo info = tags != null ? tags : new TrackInfo();
                                // on UI thread
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = track.title;
                                            trackInfoArtist = info.artist != null ? info.artist : "";
                                            trackInfoAlbum = info.album != null ? info.album : "";
                                            trackInfoYear = info.year != null ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            this.trackInfoTask = task;
                            try {
                                String trackUrl = track.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // A non-empty playlist folder is prefixed, so folder "f" and URI
                                // "a.mp3" open asset "f/a.mp3".
                                if ((folder != null) && !"".equals(folder)) {
                                    trackUrl = folder + "/" + trackUrl;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUrl)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the task is dropped, the
                                // progress dialog is removed and an error toast is shown.
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.pendingTrack = null;

                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String message = getString(R.string.error_getting_track_info);

                                            Radio100564.this.showToast(message);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                } else if (handler != null) {
                    // stop getting track info
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    /**
     * The request code is the setting type passed by requestRingtoneSet. A grant queues the set
     * for the stored position, and a denial does nothing more. The pending fields are cleared for
     * every code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_SETTING_TYPE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    queueRingtoneSet(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_SETTING_TYPE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    queueRingtoneSet(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_SETTING_TYPE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    queueRingtoneSet(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Applies only to expandable playlists. An EXPANDED status expands from resources again and a
     * SAVED status reloads the file if it is at most 24 hours old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // refresh playlist if needed
        if (playlistExpandable) {
            AdHelper.onRestart();

            PlaylistStatus playlistStatus = Radio100564_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // reload saved playlist
                startPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change.
        this.resuming = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the reads in onCreate. The scroll offset is taken from the live view only while
     * the info dialog is showing. Otherwise no offset is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save pending track
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        // save track dialog info
        outState.putString("LastBad7Html", this.lastTrackUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // save playlist manager state
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // save status
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds with the START action unless a bind is already done or in progress. Each receiver is
     * registered only when its field is null, so repeated onStart calls do not register twice;
     * onStop unregisters them and nulls the fields. The final sync uses whatever service reference
     * is held. On the first start that reference is null, and onServiceConnected syncs instead.
     */
    @Override
    public void onStart() {
        super.onStart();

        // get player type
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bind to audio service
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register audio service status event receiver
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // register ringtone setter message receiver
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        // register playlist manager message receiver
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.Radio100564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100564.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // resume playback UI
        syncPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache task, unbinds, unregisters the three receivers and stops the progress loop. The
     * cached title and seek bar views are cleared, so the next sync looks them up again and
     * rewrites the title. The refresh indicator is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save playlist
        if (this.playlistExpandable) {
            if (!Radio100564_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel cache sync task
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // unbind from service
        if (this.serviceBound || this.serviceBinding) {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // unregister audio service status event receiver
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        // unregister ringtone setter message receiver
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        // unregister playlist manager message receiver
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // stop the progress loop; syncPlaybackState restarts it when the service reconnects
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(progressUpdater);
        }

        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshItem();
    }

    /**
     * A swatch of -1 leaves the controls bar background unchanged. The text color is passed on as
     * it is, and applyThemeColors treats -1 as a request to resolve the color from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // set swatch
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            // set background color of the player controls bar to the swatch
            LinearLayout playerControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControlsLayout != null) {
                playerControlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The audio_main layout must contain the views onCreate looks up: the recycler, the
     * music_controls stub and the content ad layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
