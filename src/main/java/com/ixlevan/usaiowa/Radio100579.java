/*
 * Shows a radio station playlist in a RecyclerView, plays it through a bound AudioService, and
 * mirrors the player in play and pause buttons, a track title, a seek bar and an elapsed-time
 * label. The list is either built at once from string-array resources or, when those resources
 * call for expansion, obtained from Radio100579_PlaylistManager through intents whose answers come
 * back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns state, position,
 * now-playing text and error broadcasts into UI changes, but only while the service is playing
 * this screen's list. onStart binds the player and registers the receivers, and onStop saves,
 * unbinds and unregisters them. Scroll position, shuffle and repeat modes are kept in
 * SharedPreferences. A per-row context menu offers track info, sharing, system sounds and cache
 * actions, and permission round trips carry their state in pendingRequestCode and
 * pendingTrackIndex.
 */
package com.ixlevan.usaiowa;

import android.Manifest;
import android.app.Activity;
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
 * Acts as the click listener for the transport buttons and as PlaylistAdapter's row-click and
 * row-context-menu listener. A row tap goes to playTrack, a button to onClick, and the row menu
 * built in onCreateItemContextMenu is answered in onContextItemSelected.
 */
public class Radio100579 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Joined as PLAYLISTS_PATH + "/" + PLAYLISTS_NAME, these form the id of every playlist built
     * here, in both onCreate and expandPlaylist. A list made directly from resources and one
     * expanded by the manager therefore carry the same id.
     */
    private static final String PLAYLISTS_PATH = "Radio100579";
    private static final String PLAYLISTS_NAME = "radio_playlist_31";
    /**
     * These three codes name the sound kind throughout the permission flow.
     * setRingtoneWithPermission and onRequestPermissionsResult both map 1 to a ringtone, 2 to a
     * notification sound and 3 to an alarm sound, so a code stored in pendingRequestCode is enough
     * to finish the job later.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Contents of the track info dialog. showTrackInfo or the file-tag callback fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation so the dialog can come back with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState
     * only while the dialog is showing, reset to 0 for each new result, and reapplied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog starts the fetch from it, and every result, failure or cancel path
     * sets it back to null. While it is non-null it is parcelled as "GettingTrackInfo", and
     * onCreate treats its presence as a dialog restore.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, whichever of StreamInfoTask, AssetInfoTask or RemoteInfoTask was
     * started. It is kept so the progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of a live stream whose info request failed with code -3 or -1. hasChangedHtml compares
     * against it, and onPrepareDialog then shows an empty result at once instead of querying that
     * URL again. It survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The list on screen and the one handed to the audio service. It is replaced by the manager's
     * list on LOADED and EXPANDED broadcasts. When onServiceConnected finds the same playlist in
     * the service, it is replaced by the service's own instance, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Feature switches for the row menu. Each is checked once when its entry is added in
     * onCreateItemContextMenu and again when the entry is chosen in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar or is removed.
     */
    private boolean showShareAction = true;
    /**
     * True when the resource arrays describe a list the manager must expand. It selects loading
     * through the manager in onCreate, saving in onStop and reloading in onRestart, and it is kept
     * in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item whose action view is expanded while the manager expands the list. The menu can
     * be created after expansion starts, so showRefreshItem then records startProgressWhenReady
     * instead, and onCreateOptionsMenu applies it once refreshMenuItem exists. needRefreshAction
     * decides whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * String resource id of the station name used in share text when no track text is available.
     * It stays -1 until onCreate asks StationNames for the default.
     */
    int fallbackTitleRes = -1;
    /**
     * True while the track info dialog is meant to be on screen. Both the OK button and cancel
     * clear it, onPrepareDialog fills the dialog only while it is set, and onCreate restores it
     * from the saved state.
     */
    boolean showingTrackInfo;
    /**
     * A sound request waiting for a permission answer: the request code (1, 2 or 3) and the row
     * index. -1 in both means none. Every ending path, whether granted, denied or dismissed,
     * resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private View trackInfoView;
    /**
     * Shared by all instances; isParentReachable passes it this activity and "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    private int lastRotation = -1;
    /**
     * One-shot auto-play requests. autoPlayTrack comes from the "AutoPlayTrack" extra, and
     * autoPlayOnStart is true on a fresh launch that did not come from a notification. Whichever
     * of refreshAdapter or onServiceConnected first has both a playlist and a service consumes
     * them and clears them.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    /**
     * Cache reconciliation task. onStop cancels it and drops the reference, and its onPostExecute
     * checks isCancelled, so a cancelled run leaves the list alone.
     */
    private PlaylistCacheTask cacheTask;
    private boolean cacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Player type preference, read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast. Calling setText on the same object replaces the previous
     * message, so fast toggling of shuffle or repeat shows the latest text instead of queuing
     * toasts.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so posted runnables run on its thread. It is used to move dialog
     * and Toast work out of task callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Connection for AudioCacheService. On connect it stores the service taken from the binder's
     * serviceRef, marks cacheBound, and then points the service at its cache files by name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Radio100579_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheBinder = null;
        }
    };

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1) for a row no longer in the
     * adapter, is ignored; any other position plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = Radio100579.getEventName();
        String activityTitle = this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids the row index, and onContextItemSelected reads both
     * back: 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4 share. An invalid index or
     * a missing playlist leaves the menu empty. A null item gets a generic header and no info
     * entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone also needs telephony, matching the check in setRingtone that refuses
        // ringtones on a device with no phone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioCacheService audioCacheService;
    private AudioCacheBinder audioCacheBinder;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors AudioService broadcasts in this screen's controls. State changes switch the buttons,
     * the blinking and the title; position ticks move the seek bar and the time label; text and
     * error broadcasts replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service may be playing another list, and its broadcasts then say nothing about
            // this screen, so all of them are dropped here.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);

                // Enum.valueOf needs the exact constant name. A missing extra (null) throws
                // NullPointerException, and an unknown name throws IllegalArgumentException.
                AudioService.PlaybackState uiState = AudioService.PlaybackState.valueOf(stateStr);
                switch (uiState) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        // The pause blink may have left the label invisible, so stopping the
                        // blinker is followed by forcing the label visible.
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // A paused player is shown by a blinking elapsed time. The blinker is
                        // stopped again on play, stop, preparing and onStop.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset
                        // to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Radio100579.this.findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // After a stop the title is cleared, unless it already shows the no-track
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the title, the pause button and a zeroed time already
                    // reflect the new track before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so per-row indicators follow the player.
                // This assumes recyclerView was set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String str = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text that arrives while
                // the service is stopped blanks the title, unless the title currently shows
                // no-track. For example, title "Song A" plus new text "Song B" gives "", while
                // no-track plus "Song B" gives "Song B".
                if (str == null || str.length() == 0) {
                    str = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        str = "";
                    }
                }

                setTrackTitle(str);
            } else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");

                // A null message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved repeat mode and the current shuffle mode, then hand it to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaiowa.Radio100579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needUpdate is taken before the playlist field is replaced, so it compares the
                // service's list with the list this screen showed until now. It is true when the
                // service has no list or plays that same one.
                boolean needUpdate = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // getPlaylistMode reads the current playlist field, so the shuffle mode carried
                // over is the one in effect before the swap. Repeat comes from the saved
                // preference.
                Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode(getAudioPreferences());
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                // Despite its name, this is the manager's newly loaded list. A null result leaves
                // the screen unchanged.
                Playlist oldPlaylist = Radio100579_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    playlist = oldPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    // Only the LOADED path saves here. EXPANDED does not, because expandPlaylist
                    // already asks the manager to save after expanding.
                    savePlaylist();

                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A player paused on this list gets its blinking label back, as in
                    // onServiceConnected.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaiowa.Radio100579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built again from the resource
                // arrays through the manager.
                expandPlaylist();
            } else if ("com.ixlevan.usaiowa.Radio100579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needUpdate = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode(getAudioPreferences());
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                Playlist oldPlaylist = Radio100579_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    playlist = oldPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress ends once expansion reports back, even when the manager
                // returned no list.
                hideRefreshItem();
            } else if ("com.ixlevan.usaiowa.Radio100579.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // An unknown status name makes valueOf throw. Only ERROR_EXPANDING needs
                    // handling here, and it ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Resource array of class names handed to AndromoActivity for parent navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with this activity and "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the share text for an item; non-empty text is wrapped in R.string.listening_to. Example: title "Song",
     * album "Live", year "1999", no artist gives "Song (Live, 1999)". A shareable uri is then
     * appended after a space. An empty title falls back to the uri alone, and a null item to an
     * empty string.
     */
    private String getNowPlayingText(AudioItem pendingItem) {
        // Trace for a remote item with title "Song", artist "Band" and no album or year. The
        // artist-only branch gives "Song (Band)", the URI is then appended after a space, and the
        // whole is formatted into R.string.listening_to.
        String text = "";
        if (pendingItem != null) {
            String title = pendingItem.title;
            if (title != null && title.length() > 0) {
                String album = pendingItem.album;
                String artist = pendingItem.artist;
                String year = pendingItem.year;

                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    String metadataStr = title + " (";

                    if (hasAlbum) {
                        metadataStr += album;
                        if (hasArtist) {
                            metadataStr += ", " + artist;
                        }
                        if (hasYear) {
                            metadataStr += ", " + year;
                        }
                    } else if (hasArtist) {
                        metadataStr += artist;
                        if (hasYear) {
                            metadataStr += ", " + year;
                        }
                    } else if (hasYear) {
                        metadataStr += year;
                    }

                    title = metadataStr + ")";
                }

                String uri = pendingItem.uri;
                // Only remote items get the URI appended; any other item shares its title text
                // alone.
                if (pendingItem.isRemote()) {
                    String shareText = title;
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += uri;
                    text = shareText;
                } else {
                    text = title;
                }
            } else {
                String uri = pendingItem.uri;
                text = (uri != null && uri.length() > 0 ? pendingItem.uri : "");
            }
        }

        // An empty result stays empty instead of becoming a bare listening_to text. Callers can
        // then test for length 0 and fall back to the station name.
        return (text.length() > 0 ? getString(R.string.listening_to, text) : "");
    }

    /**
     * Stores the request first, because dialog and permission answers arrive later and read it
     * from the fields. With storage permission already granted, it sets the sound at once.
     * Otherwise it shows a rationale or asks directly and returns, and onRequestPermissionsResult
     * finishes the job.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            // In the rationale dialog, OK asks for the permission, while negative, other buttons
            // and cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is used rather than the parameter because this
                                // listener runs after the method has returned. The code passed to
                                // requestPermissions selects the sound kind in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio100579.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        // Reached only when permission was already granted. Any code other than 1, 2 or 3 does
        // nothing, but the pending request is still cleared.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_PERMISSION_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Used when the app may not write system settings. OK opens the system MANAGE_WRITE_SETTINGS
     * screen for this package with request code 50. The pending code and index stay stored so
     * onActivityResult can continue with the storage permission step. Negative, other buttons and
     * cancel drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    }

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing the allowed age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100579.PlaylistManager.action.LOAD", null, this, Radio100579_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100579_playlist.json");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Finishes a live-stream info fetch. The task and pending item are cleared at once, so
     * onSaveInstanceState stops saving the request. The dialog swap itself is posted to handler so
     * it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newShoutcast;
                    // TrackResult.empty() is compared by identity. That sentinel, like null, gives
                    // just the item title and no shoutcast section.
                    if (result != null && result != TrackResult.empty()) {
                        String newline = System.getProperty("line.separator");

                        String title = result.getSongTitle();
                        // The song title, if any, follows the item title after a blank line. For
                        // example, item "Station" and song "Tune" give "Station", two line
                        // separators, then "Tune".
                        trackInfoTitle = (title.length() > 0 ? (item.title + newline + newline + result.getSongTitle()) : item.title);
                        // A non-zero status counts as online, zero as offline.
                        String shoutcast = Radio100579.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Five lines: the online state, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from its own format
                        // string.
                        newShoutcast = shoutcast + newline +
                                Radio100579.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                Radio100579.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                Radio100579.this.getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                Radio100579.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        newShoutcast = "";
                    }

                    trackInfoShoutcast = newShoutcast;

                    // The stream path fills no tags, so artist, album and year are blanked rather
                    // than left over from an earlier dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. A null URL or the last failing
     * URL gives false, and onPrepareDialog then skips the network request.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * One listener serves both buttons and tells them apart by button id. Dismissing by back or by
     * an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(final String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * A playing service counts only if it plays this list, so for another list this screen shows
     * play. Exactly one of play and pause ends up visible, and the buttons are looked up lazily if
     * still null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Most methods treat null
     * as no service and skip playback work.
     */
    private AudioService audioService;
    private boolean serviceBound = false;

    /**
     * On connect, the controls are refreshed first, then the two playlists are reconciled and any
     * pending auto-play runs. That part needs a playlist. While the list is still loading,
     * refreshAdapter handles auto-play later instead.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // onStop stopped the blinker, so a player already paused on this list needs the
            // blinking label restored.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no list or an empty one receives this list without auto-play.
                // When it already holds the same playlist, this screen adopts the service's
                // instance so the current index and state are shared, and the adapter is pointed
                // at it. A different list in the service is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Same one-shot auto-play rule as refreshAdapter: it plays only when the service is
                // stopped, or paused on a different list.
                boolean isThisService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isThisService);
                // autoPlayTrack takes priority over autoPlayOnStart. Both are cleared even when
                // canAutoPlay is false, so a refused auto-play is not retried.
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
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * True from the bindService call until onStop unbinds. onStart and playTrack check it together
     * with serviceBound so no second bind is issued while the first is pending.
     */
    private boolean serviceBinding = false;

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The list's current index is set first, so the service receives a list already on the chosen
     * track. Nothing is sent without a service or without an item at that row. trackTitleView is
     * nulled so the next updatePlaybackUi rewrites the title, which it does only while that field
     * is null.
     */
    private void playTrack(int track) {
        Playlist list = this.playlist;
        if (list != null) {
            list.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(track) : null);

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", track);

            startService(intent);
            trackTitleView = null;

            // Binds if needed, using the same play intent. Once connected, onServiceConnected
            // refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int swatchColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private String statusText;
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    /**
     * Each run flips the time label between visible and invisible, and blinkVisible remembers
     * which state comes next. It does nothing until the label has been looked up.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays. A position of -1 means none, and the label
     * then reads "0:00". The runnable re-posts itself on the seek bar, or on the label when there
     * is no seek bar, and stops once playback stops; updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Initial values, replaced by applyToolbarColors from the swatch or the toolbar theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Label for the three RingtoneManager types, used in error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = -1;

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

        return Radio100579.this.getString(resId);
    }

    /**
     * Managed dialog ids for showDialog: the info dialog, and the progress dialog shown while the
     * info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Looks the label up lazily and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * A swatch of -1 means none. The primary colour then comes from the toolbar theme, and it
     * keeps its previous value if the theme attribute is missing. The secondary colour is the
     * theme's accent, falling back to the primary. The play, pause and stop icons are tinted with
     * SRC_IN, which keeps each icon's shape and replaces its colour; the title and time text take
     * the primary colour.
     */
    private void applyToolbarColors(int swatch) {
        if (swatch == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                swatch = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.primaryColor = swatch;
            }
        } else {
            this.primaryColor = swatch;
        }

        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order, and each failure shows a toast and returns: external storage mounted, a
     * playlist present, a valid row, not a live stream, and telephony for a ringtone. The work
     * then goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneSetting) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, Radio100579.this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneSetting)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;

        if (this.playlist != null) {
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            } else {
                item = null;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, Radio100579.this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneSetting)), Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneSetting == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        setRingtoneIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneSetting);

        startService(setRingtoneIntent);
    }

    /**
     * statusText keeps the text even without a view, so it can be saved, compared with the
     * no-track string, and restored in onCreate.
     */
    private void setTrackTitle(String newTitle) {
        this.statusText = newTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use.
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
     * Reconciles the cache entries of the list's items with the cache settings and the player's
     * state, then redraws the rows if anything changed. activity must be set before execute. The
     * loop checks isCancelled for each item, so a cancel in onStop ends it early. Nothing runs
     * without both a playlist and a cache service.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio100579 activity;

        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean listChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean downloadOnWifi = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playing;
                    AudioItem nowPlaying;

                    // playing means the service plays this list. Otherwise nowPlaying is
                    // AudioItem.empty(), so isSameAs still has an item to compare against.
                    playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (playing) {
                        nowPlaying = activity.audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            return listChanged;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isNowPlaying = item.isSameAs(nowPlaying);

                        if (activity.audioCacheService.hasCacheEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // An entry flagged cached stays pinned only if caching is enabled, the
                            // entry names a file, and that file exists; otherwise the flag is
                            // dropped.
                            if (cacheItem.cached) {
                                boolean pinned = (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists());
                                if (!pinned) {
                                    activity.audioCacheService.setCacheFlag(url, false);
                                    listChanged = true;
                                }
                            } else {
                                // A downloaded entry that is not yet flagged is pinned under the
                                // same three conditions, or otherwise reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean pin = (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists());

                                    if (pin) {
                                        activity.audioCacheService.setCacheFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    listChanged = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // When auto-download is enabled, queued entries are started, skipping
                            // items that are not downloadable and live streams.
                            if (downloadOnWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playing || !isNowPlaying)) {
                                activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                listChanged = true;
                            }
                        }

                        // Only the item now playing from this list gets its live status below.
                        if (!playing || !isNowPlaying) {
                            continue;
                        }

                        CacheItem.CacheState playingState;
                        // Playing maps to STREAMING or PLAYING depending on the service, and
                        // paused maps to PAUSED. Any other state leaves the entry unchanged.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                playingState = CacheItem.CacheState.STREAMING;
                            } else {
                                playingState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            playingState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        activity.audioCacheService.setCacheStatus(url, playingState);
                        listChanged = true;
                    }

                } else {
                    // Without a player only the cache flags are reconciled. A pinned entry, or an
                    // unflagged one that is not downloaded, is skipped and does not count as a
                    // change.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            return listChanged;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.audioCacheService.hasCacheEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.cached) {
                                boolean pinned = (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists());
                                if (!pinned) {
                                    activity.audioCacheService.setCacheFlag(url, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                boolean pin = (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists());

                                if (pin) {
                                    activity.audioCacheService.setCacheFlag(url, true);
                                } else {
                                    activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            listChanged = true;
                        }
                    }
                }
            }

            return listChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds. A cancelled task leaves
            // the list as it is.
            Boolean listChanged = (Boolean) result;

            if (isCancelled()) {
                return;
            }

            if (listChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no telephony; a missing TelephonyManager is treated as
     * having one.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Preferences file shared with setPlaylistMode and setRepeatMode, which store "PLAYLIST_MODE"
     * and "REPEAT_MODE" in it. Mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", 0);
    }


    /**
     * Before Android 6.0 this permission is granted at install time, so no runtime check is
     * needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or absent storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Without a menu yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Both branches clear the pending flag, so a later menu creation does not start the progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = false;
        }
    }

    /**
     * Does nothing unless the service plays this list. The title is rewritten only when
     * trackTitleView is null, which is after playTrack or onStop cleared it. The updater is
     * removed before being posted, so repeated calls keep one one-second chain instead of stacking
     * several.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int playbackPosition = audioService.getPosition();
                String position = (playbackPosition != -1 ? TimeFormatter.format(playbackPosition) : "0:00");
                setCurrentTimeText(position);

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // The buttons follow isPlaying, so a paused player shows play here.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager takes the list from its static current playlist, so that is set before the
     * intent is sent; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100579.PlaylistManager.action.SAVE", null, this, Radio100579_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100579_playlist.json");
        Radio100579_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the current track position.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // There are three outcomes. If the service list matches this.playlist, the index
                // is left alone. If it neither matches nor is the same playlist as newPlaylist,
                // the method returns without touching the service. Otherwise the service's index
                // is kept while it still points at the playing item; if it does not, the item is
                // looked up in newPlaylist, first as an item and then by URI. Example: service
                // index 4 no longer holds the current item X, and X is at 2 in newPlaylist, so
                // newPlaylist's index becomes 2.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list and the method did
                // not return early, even when the index search found nothing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds a list without the resource arrays, using the same id, modes and owner, and makes it
     * the manager's current list. The manager then fills it from the four resource arrays and
     * saves it to the JSON file. The result comes back as PLAYLIST_EXPANDED or as an ERROR
     * broadcast, and the refresh progress shows in the meantime.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100579.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100579_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
        expander.id = (PLAYLISTS_PATH + "/" + PLAYLISTS_NAME);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = oldShuffleMode;
        // Repeat starts OFF here; the receiver replaces it with the saved repeat mode when the
        // expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist expandedPlaylist = expander.build();

        Radio100579_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100579_track_files);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100579_track_titles);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100579_track_descriptions);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100579_track_types);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100579_playlist.json");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current list, then scrolls
     * to the saved position. With a service present it consumes the one-shot auto-play: a
     * requested row, or row 0 on a fresh launch, plays only if the service is stopped or paused on
     * a different list. Without a service the flags stay set for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100579);

            recyclerView.setAdapter(newAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisService)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }

                boolean isThisService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisService)) {
                    playTrack(0);
                }
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Precedence is the screen's list, then the service, then the saved preference, then
     * SEQUENTIAL. An unknown saved name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                // With neither, the mode saved by setPlaylistMode is used.
                SharedPreferences preferences = getAudioPreferences();
                String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
                result = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applies the mode to both the screen's list and the service's list, which may be different
     * objects. It then stores the mode with commit, which writes synchronously, and shows the
     * message as a toast if there is one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode rather than through its list's field. The
     * screen's list and the preference are updated too.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * An empty grantResults, as after an interrupted request, counts as denied. The pending
     * request is cleared on every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The settings screen gives no useful result code, so the permission is checked again. If
     * granted, the stored request continues to the storage permission step; if denied, it is
     * dropped. super always runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST: {
                if (!canWriteSettings()) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                } else {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }

                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wires play, pause and stop to onClick, reusing any views already looked up.
     */
    private void initButtons() {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
    }

    /**
     * Marks recreation for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Order matters here. The control stub is inflated before initButtons so the buttons
        // exist, and the recycler and layout manager are set before any refreshAdapter call.
        super.onCreate(bundle);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio100579_activity_title);

        ViewStub controllerStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controllerStub != null) {
            controllerStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            controllerStub.setInflatedId(-1);
            if (controllerStub.inflate() == null) {
                controllerStub.setVisibility(View.GONE);
            }
        }

        this.initButtons();
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (fallbackTitleRes == -1) {
            fallbackTitleRes = StationNames.getDefaultStationId(this);
        }

        boolean restoringTrackInfo = false;

        // A saved state restores the dialog fields, the title and the menu flags. A pending track
        // info request also counts as restoring the dialog.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");

            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            String statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        boolean needAutoPlay = false;

        // Launch extras are read only on first creation, so a recreated activity never auto-plays.
        if (startIntent != null && bundle == null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            needAutoPlay = startIntent.getBooleanExtra("fromNotification", false);
        }

        // A notification launch sets needAutoPlay, which turns off the play-from-start default.
        this.autoPlayOnStart = (bundle == null && !needAutoPlay);

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list.
        boolean playlistLoading = Radio100579_PlaylistManager.isLoadingOrExpanding(this);

        if (!playlistLoading) {
            // A list that needs no expansion is built directly from the resource arrays here, with
            // no round trip to the manager.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100579_track_types, R.array.Radio100579_track_files);

            if (!this.playlistExpandable) {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = PLAYLISTS_PATH + "/" + PLAYLISTS_NAME;
                expander = expander.withResources(this, R.array.Radio100579_track_files, R.array.Radio100579_track_titles, R.array.Radio100579_track_descriptions, R.array.Radio100579_track_types);
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = oldShuffleMode;
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();

                this.playlist = expander.build();
                refreshAdapter();
            } else {
                this.needRefreshAction = true;
                // An expandable list is loaded from the saved JSON with a one-day age, or with 0
                // while the track info dialog is being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
        } else {
            // On first creation the menu flags come from the resources; after recreation they were
            // already restored from the saved state.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100579_track_types, R.array.Radio100579_track_files);
            }

            if (Radio100579_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        this.setVolumeControlStream(3); // 3 == STREAM_MUSIC

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // "window" is Context.WINDOW_SERVICE; the current rotation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        this.applyToolbarColors(-1);
    }

    /**
     * The share item is placed in the toolbar when there is room, or removed. The refresh item is
     * kept only when needRefreshAction is set, and a progress request made before the menu existed
     * is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu,
                menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Play hands the service this list and its current index, or 0 without a list. Prev and next
     * go through the service when it plays this list; otherwise they only move this list's index
     * and redraw. Shuffle toggles. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, treating a
     * missing list as OFF.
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

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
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
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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
     * The item id is the row index set when the menu was built, and -1 goes to super. Every case
     * listed here returns true, even when its feature flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = false;

        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Writing settings comes first. If it is allowed, the storage permission step
                    // follows; otherwise the system settings screen opens and the request resumes
                    // from onActivityResult. Notification and alarm follow the same pattern.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST,
                                trackIndex);
                    }
                }
                break;

            case 2: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST,
                                trackIndex);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_PERMISSION_REQUEST,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST,
                                trackIndex);
                    }
                }
                break;

            case 4: // Share audio
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem pendingItem = this.playlist.getItem(trackIndex);

                        if (pendingItem != null) {
                            // An empty text falls back to listening_to with the station name.
                            String text = getNowPlayingText(pendingItem);

                            String message = text;
                            if (text.length() == 0) {
                                message = getString(R.string.listening_to,
                                        StationNames.getName(this,
                                        this.fallbackTitleRes));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(
                            trackIndex);
                    if (audioItem != null) {
                        // The fetch itself starts in onPrepareDialog when the progress dialog is
                        // shown.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11: // Download Start
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download and play. A PendingIntent wrapping a play intent for this
                            // row goes to the cache service so playback can start when the
                            // download ends. It carries the playlist id, the manager's action
                            // prefix, the title, and a second PendingIntent that reloads the saved
                            // list. IdGenerator.next gives each PendingIntent its own request
                            // code, so it is not merged with an earlier one built for an equal
                            // intent.
                            int pendingIntentId = IdGenerator.next();

                            Playlist targetList = this.playlist;

                            String titleStr = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                            if (targetList != null) {
                                playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", targetList.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX", Radio100579_PlaylistManager.getActionPrefix());
                            if (titleStr != null && !titleStr.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", titleStr);
                            }
                            Intent loadIntent = Radio100579_PlaylistManager.createLoadIntent(this, "Radio100579_playlist.json");
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent intent = PendingIntent.getService(Radio100579.this, pendingIntentId, playIntent, 0);
                            if (intent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, intent);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, Radio100579.this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", intent);
                                    startService(cacheIntent);
                                }

                                String eventName = getEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio100579.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12: // Download without playing
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent cacheIntent;
                            // Download only: AUTOPLAY is false and no play intent is attached.
                            if (audioCacheService == null) {
                                cacheIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.downloadDefault(audioItem.uri);
                            }
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancel needs the bound cache service; without it nothing happens.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14: // Play track
            case 15:
                playTrack(trackIndex);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && this.playlist != null) {
                    Playlist targetList = this.playlist;
                    boolean isCurrent = false;
                    if (targetList.isSamePlaylist(this.audioService.getPlaylist()) &&
                            targetList.isCurrentIndex(trackIndex)) {
                        isCurrent = true;
                    }
                    if (isCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && this.playlist != null) {
                    Playlist target = this.playlist;
                    boolean isCurrent = false;
                    if (target.isSamePlaylist(this.audioService.getPlaylist()) &&
                            target.isCurrentIndex(trackIndex)) {
                        isCurrent = true;
                    }

                    if (isCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                break;

            case 18: // Silent pause
                // Silent pause stops the service directly rather than by intent, then sets the
                // row's cache progress to 0. For any other row only the progress is reset. The
                // rows redraw when either happened.
                if (this.audioService != null && this.playlist != null) {
                    Playlist target = this.playlist;
                    boolean isCurrent = false;
                    if (target.isSamePlaylist(this.audioService.getPlaylist()) &&
                            target.isCurrentIndex(trackIndex)) {
                        isCurrent = true;
                    }

                    if (isCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(this.playlist.getUri(trackIndex), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete from Cache
                // Deletes the row's cached file, either directly or through a DELETE intent.
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        Intent deleteIntent;
                        if (audioCacheService == null) {
                            deleteIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCacheFile(audioItem.uri);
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
     * Managed dialogs are created once per id and then reused, and their content is filled in
     * onPrepareDialog. OK and cancel clear showingTrackInfo, so onPrepareDialog and the saved
     * state treat the dialog as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so a
                // later request builds a new one. With no task running it does nothing more.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, shoutcast and description) shows its heading,
                // divider and text only when its value is non-empty, and is GONE otherwise. A
                // missing title shows track_has_no_title.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        boolean nempty = (trackInfoTitle != null && trackInfoTitle.length() > 0);
                        title.setText(nempty ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the restored
                                // offset can be reached.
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Runs each time the progress dialog is shown and starts the fetch for
            // pendingTrackItem: a stream query for live streams, and tag reading for asset or
            // remote files.
            case DIALOG_GETTING_TRACK_INFO:
                if (this.pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        // A URL that failed last time is not queried again; an empty result shows
                        // the dialog at once.
                        if (hasChangedHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                                @Override
                                public final void onResult(TrackResult trackResult) {
                                    showTrackInfo(item, trackResult);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // Only codes -3 and -1 keep the URL in lastBadHtml.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                    Toast.makeText(Radio100579.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };
                            trackInfoTask = new StreamInfoTask(callback);
                            trackInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo tags) {
                                // An unreadable file has no tags, so artist, album and year stay empty.
                                TrackInfo info = tags != null ? tags : new TrackInfo();
                                trackInfoTask = null;
                                pendingTrackItem = null;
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

                        // Asset paths are prefixed with the playlist folder, so folder "audio" and
                        // URI "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(callback);

                            try {
                                String srcUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    srcUri = folder + "/" + srcUri;
                                }
                                AssetFileDescriptor afd = Radio100579.this.getAssets().openFd(srcUri);

                                ((AssetInfoTask) trackInfoTask).execute(afd);
                            } catch (IOException ex) {
                                // openFd throws for a missing asset. The request is then dropped,
                                // and the dialog removal and the toast are posted to run after
                                // this prepare call.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio100579.this,
                                                getString(R.string.error_getting_metadata_from_url,
                                                item.uri),
                                                Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any file that is not an asset is read from its URI by
                            // RemoteInfoTask.
                            trackInfoTask = new RemoteInfoTask(callback);
                            ((RemoteInfoTask) trackInfoTask).execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed once this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio100579.this,
                                        R.string.track_has_no_url,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Share prefers the service's now-playing text, skipping the no-track string, and appends the
     * URI for remote items. Otherwise it uses the list's current item through getNowPlayingText.
     * An empty result falls back to the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            String shareText = nowPlaying;
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }

                            shareText += currentItem.uri;
                            nowPlaying = shareText;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    AudioItem pendingItem = playlist.getCurrentItem();

                    nowPlaying = getNowPlayingText(pendingItem);
                }

                String message = nowPlaying;
                if (nowPlaying.length() == 0) {
                    message = getString(R.string.listening_to,
                            StationNames.getName(this, this.fallbackTitleRes));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                // handled stays false, so super also receives the shuffle items.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;
            }

            // Repeat items count as handled only when a list exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first, so refreshAdapter can restore it after the
                // expanded list arrives.
                saveListState();
                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll position, playback state and current index on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        this.retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable list is refreshed on return: EXPANDED expands again, and SAVED reloads
        // with a one-day age. Other statuses do nothing.
        if (this.playlistExpandable) {
            AdHelper.onRestart();

            PlaylistStatus status = Radio100579_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Besides the dialog fields, the status text and the menu flags are saved for onCreate. The
     * scroll offset is read from the live ScrollView only while the dialog is showing. Otherwise
     * no offset is saved, and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player unless it is already bound or binding, registers the three local receivers,
     * and refreshes the controls. Each receiver is guarded by a null check so it is never
     * registered twice, and onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.streamMode = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.Radio100579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaiowa.Radio100579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaiowa.Radio100579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaiowa.Radio100579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaiowa.Radio100579.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding it.
        if (this.playlistExpandable) {
            if (!Radio100579_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (this.cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still pending. Both flags are reset so onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // The blinker and the position updater restart when the service reconnects.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again. A null trackTitleView also makes
        // updatePlaybackUi rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled before super, so a late result is not delivered to this
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A legible colour of -1 leaves the controls' background unchanged. The toolbar colour goes to
     * applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int legible, final int toolbar) {
        if (legible != -1) {
            this.swatchColor = legible;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyToolbarColors(toolbar);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Title and type reported for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio100579_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, writing
     * NO_POSITION (-1) as 0. With a list, it also stores the playback state and current index.
     * restoreListPosition reads only "listIndex".
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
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
     * Scrolls to the saved row, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;

        if ((prefs = getPreferences(Activity.MODE_PRIVATE)) != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * True when a service exists and holds the same playlist as this screen; most UI updates are
     * gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Set in onCreate. Many handlers use recyclerView without a null check, so it must exist
     * before any broadcast or click arrives.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
}
