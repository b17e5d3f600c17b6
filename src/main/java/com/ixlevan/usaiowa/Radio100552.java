/*
 * Runs a radio playlist screen. It gets a Playlist in one of two ways: it asks
 * Radio100552_PlaylistManager to load or expand one, or it builds one straight from resource
 * arrays. It then shows the playlist in a RecyclerView and drives playback by binding to
 * AudioService and sending it start-service intents. The service reports back through local
 * broadcasts that AudioServiceReceiver turns into title, time, seek bar and play/pause button
 * updates, while PlaylistManagerReceiver adopts each loaded or expanded playlist and hands it to
 * the service. onStart binds the service and registers the receivers, and onStop unbinds and
 * unregisters them, so service-driven UI updates only arrive between those two calls. Row context
 * menus add track info dialogs, ringtone, notification and alarm sounds behind permission prompts,
 * sharing, and cache download actions.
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
 * Serves as the click listener for the control buttons and as PlaylistAdapter's row-click and
 * row-context-menu listener, so the adapter reports taps and long-press menus back here with the
 * row position.
 */
public class Radio100552 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen is reachable
     * under the "material" key.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new ParentChecker();

    /**
     * Lowercases the activity type name and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The same file name goes to the playlist manager for load, expand and save, so all three read
     * and write one saved playlist.
     */
    private static final String MEDIA_PLAYLIST_FILENAME = "Radio100552_playlist.json";

    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. saveScrollPosition and restoreScrollPosition use it to store and
     * restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * playTrack and onStop set this to null on purpose: updatePlaybackUi only rewrites the title
     * while this is null, so clearing it forces a fresh title from the service.
     */
    private TextView trackTitleView;

    private int toolbarColor;
    /**
     * Placeholder tint until applyThemeColor replaces it with the toolbar theme color or the
     * swatch color.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone, notification or alarm request.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 50;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
     * path checks it for null before use.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheBinder cacheBinder;
    /**
     * serviceBound turns true only once the connection callback runs. serviceBinding turns true as
     * soon as bindService is called. onStart checks both so it binds only once, and onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which sound options onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionVisible = true;
    /**
     * Station id used to build the fallback share text; -1 until onCreate fills in the default
     * station.
     */
    int ringtoneSourceId = -1;
    /**
     * Last text written to the title view. It is saved in instance state and compared with the
     * no_track string when playback stops.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Dialog ids
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each id.
     */
    private static final int PROGRESS_DIALOG_ID = 3;

    /**
     * One Toast is created on first use and reused, so each showToast call replaces its text and
     * shows it again.
     */
    private Toast toast = null;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; otherwise it removes it. Set when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether onStop
     * saves and onRestart reloads or re-expands through the playlist manager.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh launch not opened from the notification. The first time both a playlist
     * and the service are present, track 0 starts if the service can take it, and then the flag
     * clears.
     */
    private boolean autoLoadPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean stoppedByRetain;
    private static final String PLAYER_STATE = "playerState";
    /**
     * Keys written with the scroll index into the activity's own preferences by
     * saveScrollPosition.
     */
    private static final String CURRENT_TRACK_INDEX = "currentTrack";
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and row position kept while a permission
     * dialog, the settings screen or a permission callback is pending; -1 in both means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;

    // Keys for instance state
    private static final String LIST_INDEX = "listIndex";
    /**
     * Holds the parcelled pendingTrackInfoItem, so a recreated activity knows a track info fetch
     * was under way.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Holds lastBadHtml across recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    // TrackInfo values for instance state
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Each of these keys saves one trackInfo field, so a track info dialog that was open comes
     * back with the same text.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Saves statusText; onCreate writes it back into the title view.
     */
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Stores refreshMenuPending, so a refresh request made before the menu existed survives
     * recreation.
     */
    private static final String START_PROGRESS_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Text that onPrepareDialog puts into the track info dialog. showTrackInfo or the tag listener
     * fill it, and onCreate restores it from the Bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG_ID), read by
     * onPrepareDialog to start the fetch, and cleared when a result arrives or the fetch is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last stream whose info fetch failed with code -3 or -1; isNewHtml skips fetching
     * it again. volatile makes a write from a task callback visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Refresh menu item, found in onCreateOptionsMenu only when needRefreshAction is true; null
     * otherwise, in which case show and hide only touch refreshMenuPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshButton runs before the menu exists; onCreateOptionsMenu replays the
     * request once the item can be found.
     */
    private boolean refreshMenuPending;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and it is saved so the dialog returns after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Toggled on each Blinker tick to alternate the time text between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so work posted to it runs on the UI thread,
     * including info results that arrive from tasks.
     */
    private final Handler mainHandler = new Handler();

    private boolean notificationAllowed = false;
    /**
     * Cancelled and released in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private View trackInfoView;
    /**
     * Track index requested by the launch intent, or -1. The first place that sees both playlist
     * and service consumes it once, even when playback could not start.
     */
    private int autoPlayTrack = -1;
    private static final String EXTRA_AUTOPLAY_TRACKINDEX = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * On connect it takes the service from the binder and reconciles the activity's playlist with
     * the service's playlist. It then runs any pending autoplay, since the service may connect
     * after refreshPlaylistView has already run without it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Paused playback of this playlist starts the blinking time display right away instead
            // of waiting for the next Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressUpdater != null) {
                    progressUpdater.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A service with no playlist takes this one without autoplay, so binding alone
                // never starts sound.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(playerPlaylist)) {
                    // For the same playlist the activity adopts the service's instance, so both
                    // share one current index and state, and the adapter switches to it too.
                    playlist = playerPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }

                // The service may start a new track only if it is stopped, or paused on a
                // different playlist. Example: paused on this playlist gives false, so a paused
                // session is left alone; paused on another playlist gives true.
                boolean canStart = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A requested track wins over autoLoadPending; both flags are cleared whether or
                // not playback started, so the autoplay runs at most once.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoLoadPending = false;
                } else if (autoLoadPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoLoadPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps the cache service, sets its current file and asks it to load this
     * screen's saved cache file; on disconnect both cache fields are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Radio100552_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker progressUpdater = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                TextView currentTimeView = timeCurrentView;
                int contentVisibility = blinkState ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(contentVisibility);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Builds the share text. Title "T" with artist "A", album "B" and year "Y" gives "T (A, B,
     * Y)". With album and year only it gives "T (B, Y)". Remote items get a space and the uri
     * appended. Without a title only the uri is used. An empty text, as for a null item, is
     * returned as "" instead of being passed to listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String desc = item.title;

                if (hasArtist || hasAlbum || hasYear) {
                    desc += " (";
                    if (hasArtist) {
                        desc +=  artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }

                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }

                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }

                boolean isRemote = item.isRemote();
                if (isRemote) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }

                result = desc;

            } else {
                // For a title-less item this gives just the uri; a null or empty uri leaves result
                // at "".
                String poorDescription = item.uri;
                if (poorDescription != null && poorDescription.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // listening_to is a format string that takes the built description as its argument.
        String listeningString = result.length() > 0 ? getString(R.string.listening_to, result) : "";
        return listeningString;
    }

    /**
     * Records the request first, so that dialog, permission and settings callbacks can finish it
     * later. With storage write permission granted it sets the sound at once and clears the
     * record. Without it, it either shows a rationale dialog whose OK button requests the
     * permission, or requests it directly.
     */
    private void setSoundWithPermission(int requestType, int position) {
        pendingPermissionType = requestType;
        pendingPermissionPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String permissionMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio100552.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            default:
                            // Any button other than positive falls through to the negative case
                            // and clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button clears the pending request too, so a
                // stale position is never reused later.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showPermissionDialog(permissionMessage, listener, cancelListener);

            } else {
                // The request type doubles as the permission request code, which is how
                // onRequestPermissionsResult maps cases 1, 2 and 3 back to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }

        } else {
            // Request types 1, 2 and 3 map to ringtone, notification and alarm sounds
            switch (requestType) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared only after the sound was set, so onActivityResult and
            // onRequestPermissionsResult see no leftover request.
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Starts the playlist manager with the saved file name and a maximum age in milliseconds. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED falls
     * back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ixlevan.usaiowa.Radio100552.PlaylistManager.action.LOAD", null,
                this, Radio100552_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", MEDIA_PLAYLIST_FILENAME);

        loadIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the task state at once, then posts the dialog work to the UI thread. There it removes
     * the progress dialog, builds title and stream text from the result, and shows the track info
     * dialog. Artist, album and year are blanked because stream results carry none.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        currentTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);

                    String titleString;
                    String shoutcastString;

                    // The check compares result with TrackResult.empty() by reference, and both a
                    // null and that instance lead to the title-only branch.
                    if (result != null && result != TrackResult.empty()) {
                        final String hardNewline = System.getProperty("line.separator");
                        String description = result.getSongTitle();

                        // A stream title is appended after a blank line. Example: item title
                        // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune"; an
                        // empty song title leaves only "Radio".
                        titleString = description.length() > 0 ? item.title + hardNewline + hardNewline + description : item.title;

                        // A nonzero status shows the online text and zero shows offline. Listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        String statusString = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastString = statusString + hardNewline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + hardNewline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + hardNewline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + hardNewline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        titleString = item.title;
                        shoutcastString = "";
                    }

                    trackInfoTitle = titleString;
                    trackInfoShoutcast = shoutcastString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause ends up visible when both views exist. Pause shows only while
     * playing this screen's playlist. Example: the service playing another playlist still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file present at the service's
     * cached path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * False for null and for the uri that last failed, so a failing stream is not queried again
     * until another uri fails.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the request, then offers the system screen that grants this package permission to
     * write settings. Returning from it with request code 50 lets onActivityResult resume through
     * setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        String permissionMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @SuppressLint("InlinedApi")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                        startActivityForResult(intent, SET_RINGTONE_REQUEST_CODE);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        };
        showPermissionDialog(permissionMessage, listener, cancelListener);
    }

    /**
     * Gives the service a new playlist without losing its place. It does nothing unless both the
     * service and newPlaylist exist. If the service already has a playlist that does not match the
     * activity's playlist field and is not the same playlist as newPlaylist, it returns and the
     * service keeps its own.
     */
    private void synchronizeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();

            if (playerPlaylist != null) {
                Playlist.prepare();

                // Callers assign newPlaylist to the playlist field first, so this compares the
                // service's playlist with the new one; only a mismatch needs the current index
                // carried over.
                if (!playerPlaylist.matches((Object) playlist)) {
                    // If playerPlaylist and playlist are two different playlists...
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = playerPlaylist.getCurrentIndex();

                    // The service playlist's own index is kept only while it still points at the
                    // service's current item. Otherwise the item is looked up in newPlaylist,
                    // first by item and then by uri. Example: an index of 3 naming another item,
                    // with the current item found at 5, gives 5.
                    if (currentIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range is not applied, so newPlaylist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's playback state onto the new playlist, so the rows show the
                // right state before the next broadcast.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Writes the mode onto the activity playlist and the service playlist, which may be separate
     * objects, and stores it under PLAYLIST_MODE. getPlaylistMode reads that value when neither
     * playlist exists. The toast only appears for a non-empty status, so menu callers that pass
     * null change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Sets the mode through the service and on the activity playlist, then stores it under
     * REPEAT_MODE, which the playlist receivers later read back through getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the cache settings
     * and playback. A cached flag survives only when caching is on and the file exists, and
     * downloaded but unflagged files are flagged or reset to NONE. It returns whether anything
     * changed, and onPostExecute then redraws the rows. owner must be set before execute, as
     * doInBackground uses it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100552 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean playingCurrentPlaylist =
                            owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so isSameAs does not mark any row here as current.
                    AudioItem currentItem =
                            playingCurrentPlaylist ?
                                    owner.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Only URLs that already have a cache entry are reconciled; items
                            // never cached are left alone except for the current-item status
                            // below.
                            if (owner.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                // Example: a flagged entry whose file was deleted, or caching
                                // switched off, loses its flag and the pass becomes dirty.
                                if (cacheItem.cached) {
                                    if (!(keepCached && owner.cachedFileExists(cacheItem.fileName))) {
                                        // The file is not keepable.
                                        owner.audioCacheService.setCacheFlag(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unflagged file is flagged when it can be
                                    // kept and reset to NONE otherwise; both paths mark the pass
                                    // dirty.
                                    if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
                                        // The file is keepable but not kept.
                                        owner.audioCacheService.setCacheFlag(url, true);
                                    } else {
                                        // The file is not keepable and not kept.
                                        owner.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto download on, queued entries for downloadable, non-live
                                // items start a default download.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    boolean queueNext = item.isDownloadable() && !item.type.isLiveStream();
                                    if (queueNext) {
                                        owner.audioCacheService.downloadDefault(item.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark left on a row that is no longer
                                    // the service's current item is downgraded to STOPPED.
                                    owner.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current row takes STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; any other state leaves its status
                            // unchanged.
                            if (playingCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState stateToSet = null;

                                if (owner.audioService.isPlaying()) {
                                    stateToSet = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (owner.audioService.isPaused()) {
                                    stateToSet = CacheItem.CacheState.PAUSED;
                                }

                                if (stateToSet != null) {
                                    owner.audioCacheService.setCacheStatus(url, stateToSet);
                                    dirty = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a bound service only the cache-flag rules run; no playback status is
                    // touched.
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (owner.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                // A kept, keepable file skips to the next item through continue,
                                // so it does not mark the pass dirty.
                                if (cacheItem.cached) {
                                    if (!(keepCached && owner.cachedFileExists(cacheItem.fileName))) {
                                        // The file is not keepable.
                                        owner.audioCacheService.setCacheFlag(url, false);

                                    } else {
                                        // The file is keepable and is kept.
                                        continue;

                                    }

                                    dirty = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
                                        // The file is keepable but not kept.
                                        owner.audioCacheService.setCacheFlag(url, true);
                                    } else {
                                        // The file is not keepable and not kept.
                                        owner.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            return dirty;
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after a cancel, so a cancelled pass
         * never redraws the list.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean returned by doInBackground arrives here as the result object.
            boolean dirty = (Boolean) result;

            if (!isCancelled() && dirty) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Null or empty text is ignored, so callers can pass optional status messages straight
     * through.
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
     * A swatchColor of -1 means no swatch, and the color then comes from the toolbar theme's
     * primary color, if that style resolves. The play, pause and stop icons and the title and time
     * text are tinted with themeColor. accentColor is derived from it, falling back to themeColor,
     * and is stored but not used to tint these views.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (styleResId != 0) {
                int themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleResId));
                this.themeColor = themeColor;
            }

        } else {
            this.themeColor = swatchColor;
        }

        this.accentColor = themeColor;

        int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            int accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleResId), themeColor);
            this.accentColor = accentColor;
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position names an
     * item, the item is not a live stream, and, for ringtones only, the device has phone support.
     * Each failure shows its own toast. If all pass, the item, playlist folder and ringtone type
     * go to SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        boolean externalStorageMounted = isExternalStorageMounted();

        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                boolean phoneUnavailable = !isPhoneAvailable();
                if (phoneUnavailable && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up lazily, so a null result just skips the update.
     */
    private void setCurrentTimeText(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    /**
     * Marks the track current, reads the item from the adapter (adapter rows and playlist indexes
     * match), hands the service this playlist without autoplay, and sends the play intent with
     * TRACK_INDEX. recyclerView must already exist. If the service is not yet bound, the same
     * intent is used to bind, and the connection callback then updates the UI.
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

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;

            if (serviceBound) {
                updatePlaybackUi();
            } else {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Records the text as statusText even when the view is missing, so the Bundle and the Stopped
     * checks see the latest title.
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
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringResource = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        final String result = getString(stringResource);
        return result;
    }

    /**
     * Builds an empty playlist with this screen's fixed id and current shuffle mode and hands it
     * to the manager through its static slot. It then asks the manager to fill it from the four
     * resource arrays and save it. The refresh indicator stays up until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlevan.usaiowa.Radio100552.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100552_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio100552/radio_playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // This local playlist hides the field; the activity only adopts a playlist when the
        // expanded broadcast arrives.
        Playlist playlist = builder.build();
        Radio100552_PlaylistManager.setPlaylist(playlist);

        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100552_track_files);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100552_track_titles);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100552_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100552_track_types);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", MEDIA_PLAYLIST_FILENAME);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshButton();
    }

    /**
     * Creates the adapter on first call, otherwise swaps in the current playlist, then restores
     * the saved scroll row. It repeats the connection callback's autoplay check for when the
     * service connected before the playlist arrived. Example: a fresh launch with autoPlayTrack 2
     * and a stopped service plays track 2, then clears both flags.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100552));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoLoadPending = false;
            } else if (autoLoadPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoLoadPending = false;
            }
        }
    }

    /**
     * Named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", MODE_PRIVATE);
    }


    /**
     * The order is the activity playlist's mode, then the service's mode, then the saved
     * PLAYLIST_MODE, then SEQUENTIAL. valueOf throws IllegalArgumentException for a saved name
     * that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                SharedPreferences prefs = getPrefs();
                String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the saved first row, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0. The playlist's playback state name and current index are saved with it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex == -1 ? 0 : listIndex;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Acts only while the service plays this screen's playlist. It refreshes the title when the
     * cached view was cleared, shows the position or "0:00" for -1, and fixes the play/pause
     * buttons. While playing it restarts the one-second progress loop, removing any earlier post
     * first so only one loop runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int currentTime = audioService.getPosition();
                setCurrentTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes into the manager's static slot before the save intent starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlevan.usaiowa.Radio100552.PlaylistManager.action.SAVE", null, this,
                Radio100552_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", MEDIA_PLAYLIST_FILENAME);
        Radio100552_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }


    /**
     * Ignores every broadcast while the service plays another playlist, so another screen's
     * playback never changes this one's controls. STATE_CHANGED needs a STATE extra that names a
     * PlaybackState, since valueOf rejects anything else.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                String statePref = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statePref);

                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets position and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);

                        if (progressUpdater != null && timeCurrentView != null) {
                            progressUpdater.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped is the only state that looks up the seek bar, then resets progress
                    // and time, shows play, and ends the blink.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (progressUpdater != null && timeCurrentView != null) {
                            progressUpdater.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the previous track title when playback stops
                            setTrackTitle("");
                        }

                        break;
                    // Playing restarts the progress loop through updatePlaybackUi and makes sure
                    // the time text is visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (progressUpdater != null && timeCurrentView != null) {
                            progressUpdater.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts blinking the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressUpdater != null) {
                            progressUpdater.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so each row's state indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value feeds the seek bar and TimeFormatter, so the service's
                // SEEK_POSITION must use the unit both expect.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");

                // An empty or missing now-playing text shows the no_track string instead of a
                // blank title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);

                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Keep the title cleared while playback is stopped
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);

            } else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the title text; a missing message leaves
                // the title as it was.
                String error = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service's playlist is the same
     * playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * Registered for the ringtone service's success and error actions; neither branch changes
     * anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @SuppressWarnings("unused")
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded playlists are adopted with the
     * saved repeat mode and the current shuffle mode, synchronised with the service and shown. A
     * failed load falls back to expanding, and an expand error only hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaiowa.Radio100552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it checks the service against the old
                // playlist; a service with no playlist also counts.
                boolean autoSynchronize = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat comes from the saved REPEAT_MODE, OFF when none. Shuffle comes from
                // getPlaylistMode rather than from the loaded file.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPrefs());
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager leaves its result in its static slot; null means nothing to adopt,
                // and the broadcast is then ignored.
                Playlist playlist = Radio100552_PlaylistManager.getPlaylist();

                if (playlist != null) {
                    Radio100552.this.playlist = playlist;
                    Radio100552.this.playlist.repeatMode = repeatMode;
                    Radio100552.this.playlist.shuffleMode = shuffleMode;

                    // The order matters: the field is set first, so synchronizeServicePlaylist
                    // compares the service with the new playlist, and the view refresh then runs
                    // any pending autoplay.
                    synchronizeServicePlaylist(Radio100552.this.playlist);

                    refreshPlaylistView();
                    // Writes the loaded playlist back with the modes just applied.
                    savePlaylist();

                    if (autoSynchronize) {
                        audioService.setPlaylist(Radio100552.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

                    if (audioService != null && playingCurrentPlaylist &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressUpdater != null) {
                            progressUpdater.start();
                        }
                    }
                }

            } else if ("com.ixlevan.usaiowa.Radio100552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.ixlevan.usaiowa.Radio100552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, but without saving here (the expand
                // intent asked the manager to save) and without refreshing playback controls.
                boolean autoSynchronize = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPrefs());
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist = Radio100552_PlaylistManager.getPlaylist();

                if (playlist != null) {
                    Radio100552.this.playlist = playlist;
                    Radio100552.this.playlist.repeatMode = repeatMode;
                    Radio100552.this.playlist.shuffleMode = shuffleMode;

                    synchronizeServicePlaylist(Radio100552.this.playlist);

                    refreshPlaylistView();

                    if (autoSynchronize) {
                        audioService.setPlaylist(Radio100552.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the slot was empty, so the refresh indicator never stays up after
                // an expand finishes.
                hideRefreshButton();

            } else if ("com.ixlevan.usaiowa.Radio100552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaiowa.Radio100552.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusPref = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");

                if (statusPref != null) {
                    // valueOf requires the STATUS extra to name a PlaylistStatus; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusPref);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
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
     * Updates the seek bar and time from the service's position once a second and posts itself
     * again while the service is playing. A position of -1 shows "0:00" and is also passed to the
     * seek bar. It posts through the seek bar when one exists and through the time view otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        Radio100552.getAnalyticsEventName();
        Radio100552.this.getActivityTitleForAnalytics();
    }

    /**
     * Each option's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the row position. onContextItemSelected switches on the group and
     * uses the item id as the playlist index. The ringtone option also requires phone support.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100552_activity_title);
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
        // Reads the parent class names from a string-array resource.
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return Radio100552.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed, the stored
     * request re-enters setSoundWithPermission, which may still ask for storage permission;
     * otherwise the request is dropped. Other request codes pass straight to super.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                if (canWriteSettings()) {
                    // Both values must still be set; a cleared request means the user already
                    // cancelled.
                    if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionPosition);
                    }

                } else {
                    pendingPermissionType = -1;
                    pendingPermissionPosition = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and starts at its current index, or 0 without a
     * playlist. Pause and stop only send their service actions. Previous and next go to the
     * service while it plays this playlist, and otherwise just move this playlist's selection and
     * redraw the rows.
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
                    int startingPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", startingPosition);
                    intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    Radio100552.getAnalyticsEventName();
                    Radio100552.this.getActivityTitleForAnalytics();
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from whichever mode
                // getPlaylistMode resolves.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    final String statusText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, statusText);
                } else {
                    final String statusText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, statusText);
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        final String statusSingle = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, statusSingle);
                        break;
                    case ONE_TRACK:
                        final String statusAll = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, statusAll);
                        break;
                    case ALL_TRACKS:
                        final String statusOff = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, statusOff);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the row position and the group id is the action; an id of -1 or an
     * unknown group goes to super. Handled groups return true even when a guard such as a missing
     * playlist stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            // Group ids are assigned by the playlist rows' context menus
            switch (item.getGroupId()) {
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch that fills the info dialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                // Sound actions need write-settings access first (on API 23 and later), then
                // storage permission inside setSoundWithPermission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                // The share text falls back to the station name when the item yields no
                // description.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(id);

                            if (sharedItem != null) {
                                String desc = buildListeningText(sharedItem);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to,
                                            StationNames.getName(this, ringtoneSourceId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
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
                // Downloads a non-live item and has it played afterwards. The play intent carries
                // the track index, playlist id, manager prefix, optional title and a PendingIntent
                // that loads the saved playlist file. Each PendingIntent gets a fresh IdGenerator
                // request code, so one created here does not match and reuse an earlier one for
                // the same service. Without a bound cache service, the download is started by
                // intent instead.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int autoplayRequestCode = IdGenerator.next();

                            Playlist pendingPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);

                            if (pendingPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", pendingPlaylist.id);
                            }

                            String pmPrefix = Radio100552_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX", pmPrefix);

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio100552_PlaylistManager.buildLoadIntent(this, MEDIA_PLAYLIST_FILENAME);
                            int loadRequestCode = IdGenerator.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);

                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingPlayIntent);

                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }

                                Radio100552.getAnalyticsEventName();
                                Radio100552.this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a plain download for downloadable, non-live items, directly or through an
                // intent when the cache service is not bound.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadDefault(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(id);
                    Radio100552.getAnalyticsEventName();
                    Radio100552.this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause applies only when this row is the current track of the playlist the
                    // service is playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the row now playing, playback stops first and then the cached progress
                // resets to 0. Other rows only reset with a bound cache service. The rows are
                // redrawn whenever something changed.
                case 18:
                    boolean needRefresh = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(id), 0);
                            }

                            needRefresh = true;

                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(id), 0);

                                needRefresh = true;
                            }
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Without a bound cache service the delete goes through an intent to
                            // the cache service.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Before Android M, no write-settings grant exists, so this is true; afterwards it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
        return result;
    }

    /**
     * Order matters here. The controls are inflated and wired and the RecyclerView and layout
     * manager are set up before anything can refresh the list. Saved state is restored next, then
     * the autoplay extras are read. Only then is the playlist loaded through the manager or built
     * from resources, and finally volume keys, ads, rotation and theme colors are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100552_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root's own id in place.
            stub.setInflatedId(-1);
            View stubView = stub.inflate();

            if (stubView == null) {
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

        // The field starts at -1, so this always picks the default station on creation.
        if (ringtoneSourceId == -1) {
            ringtoneSourceId = StationNames.getDefaultStationId(this);
        }

        boolean needNewPlaylist = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            // A track info fetch that was in progress at save time forces a fresh playlist load.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            needNewPlaylist = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshMenuPending = savedInstanceState.getBoolean(START_PROGRESS_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // A recreated activity does not take the requested track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACKINDEX, -1);
            }
        }

        boolean fromNotification = intent != null && intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        // Only a fresh launch not opened from the notification autoplays the first track.
        autoLoadPending = savedInstanceState == null && !fromNotification;

        // When the manager is busy, its pending broadcast will deliver the playlist, so no new
        // request is started.
        if (!Radio100552_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio100552_track_types, R.array.Radio100552_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                boolean trackInfoActive = showingTrackInfo || needNewPlaylist;
                // Passes a maximum age of 0 while track info was active or pending, otherwise
                // 86400000 ms (24 hours).
                loadPlaylist(trackInfoActive ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays with no
                // manager round trip, then shown.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio100552/radio_playlist_7";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio100552_track_files, R.array.Radio100552_track_titles, R.array.Radio100552_track_descriptions, R.array.Radio100552_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation these flags already came from the Bundle, so they are only computed
            // for a fresh launch.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable =
                        Playlist.isExpandable(this, R.array.Radio100552_track_types, R.array.Radio100552_track_files);
            }

            if (Radio100552_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys affect stream not ringing when this activity is shown
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch, so the toolbar theme's primary color is used until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);

    }

    /**
     * The progress dialog cancels the running info task when dismissed. The track info dialog
     * keeps its inflated view in trackInfoView, which onPrepareDialog fills on every show. Its OK
     * and cancel handlers clear showingTrackInfo, so a closed dialog is not restored after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case PROGRESS_DIALOG_ID:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;

            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
     * Pins share as an always-visible action when enabled, keeps refresh only when
     * needRefreshAction is set, and replays a refresh request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshMenuPending) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded into the same content layout as in onCreate.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, contentAdLayout);
    }

    /**
     * Cancels any info fetch and drops the service reference, so late callbacks find no task or
     * service to use.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // The share text comes from the service's now-playing text plus the uri for remote
                // items; failing that, from the playlist's current item through
                // buildListeningText; failing that, from the station name. Example: now playing
                // "Song" on a remote item with uri "u" gives the listening_to text for "Song", a
                // space, then "u".
                String desc = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += item2.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    desc = buildListeningText(item2);
                }

                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to,
                            StationNames.getName(this, ringtoneSourceId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // These cases leave handled false, so super also gets the item after the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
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

            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshPlaylistView restores it
                // once the new playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                Radio100552.getAnalyticsEventName();
                Radio100552.this.getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and playlist state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        stoppedByRetain = false;
    }

    /**
     * Runs each time showDialog shows a dialog. For track info it fills the title and shows the
     * artist, album, year, stream and description sections only when they have text. For progress
     * it starts the fetch for pendingTrackInfoItem, choosing a stream, asset or remote task by
     * item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Leaves the dialog untouched when no info is meant to be showing or the view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // An empty or missing title shows the track_has_no_title string.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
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
                } else {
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
                } else {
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
                } else {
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
                } else {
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

                        // The restore is posted so the scroll happens after the dialog lays out
                        // its text; scrolling earlier would have no content height to use.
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

                break;
            case PROGRESS_DIALOG_ID:
                // Read into a final local, so the listeners below keep the item even after the
                // field is cleared.
                final AudioItem audioItem = pendingTrackInfoItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream uri that failed last time skips the network and shows the
                        // dialog at once with an empty result.
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public void onResult(final TrackResult result) {
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // An unreachable or unreadable 7.html is not fetched again.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                    Toast.makeText(Radio100552.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            currentTask = streamTask;
                            streamTask.execute(new String[] { audioItem.uri });
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        // Files get their tags through TrackInfoListener; any result clears the
                        // task state, removes the progress dialog and shows title, tags and
                        // description.
                        pendingTrackInfoItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                // An unreadable file has no tags.
                                TrackInfo info = tags != null ? tags : new TrackInfo();
                                currentTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(PROGRESS_DIALOG_ID);
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG_ID);
                            }
                        };

                        // Assets are opened from the playlist folder. Example: folder "music" and
                        // uri "a.mp3" open "music/a.mp3", while a null or empty folder opens
                        // "a.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;

                            try {
                                String albumLocation = audioItem.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                String resolvedLocation =
                                        playlistFolder != null && !"".equals(playlistFolder) ?
                                                playlistFolder + "/" + albumLocation : albumLocation;
                                AssetFileDescriptor pfd = getAssets().openFd(resolvedLocation);
                                assetTask.execute(new AssetFileDescriptor[] { pfd });

                            } catch (IOException e) {
                                // An asset that cannot be opened still gets an info dialog with
                                // title and description only, posted to the UI thread.
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any item that is not an asset has its tags read from its uri by
                            // RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            currentTask = remoteTask;
                            remoteTask.execute(new String[] { audioItem.uri });
                        }
                    }
                } else if (mainHandler != null) {
                    // With no pending item, as after recreation without a fetch, the progress
                    // dialog is removed in a post, after showDialog has finished.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    );
                }
                break;

            default:
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission and map back to ringtone,
     * notification and alarm. The stored position is used, and the pending request is cleared
     * whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-sync with the manager's last status: EXPANDED expands
        // again, and SAVED reloads with a maximum age of 3600000 * 24 = 86400000 ms (24 hours).
        if (playlistIsExpandable) {
            AdHelper.onRestart();

            PlaylistStatus status = Radio100552_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(3600000 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the stop as part of a configuration change before the base class builds its
        // retained object.
        stoppedByRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch in progress, the last failed uri, the track info text, the refresh flags and
     * the title. The dialog's scroll offset is read from the live view only while it is showing;
     * otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        if (pendingTrackInfoItem != null) {
            out.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        out.putString(LAST_BAD_7_HTML, lastBadHtml);
        out.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        out.putString(TRACK_INFO_TITLE, trackInfoTitle);
        out.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        out.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        out.putString(TRACK_INFO_YEAR, trackInfoYear);
        out.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        out.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        out.putBoolean(START_PROGRESS_ACTION_READY, refreshMenuPending);
        out.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        out.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

        out.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds AudioService with the START action unless a bind is already
     * done or pending, and registers the service, ringtone and playlist-manager receivers on the
     * local broadcast manager. Each receiver is only created while its field is null, so repeated
     * starts without a stop do not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running; PLAYER_TYPE 3 is the same
            // value set on the service elsewhere in this screen.
            Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlevan.usaiowa.Radio100552.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100552.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls right away if the service is already bound; otherwise the
        // connection callback does it.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache task. It then releases the service binding and all three receivers and stops both
     * time loops. The cached title and seek bar views are cleared, so the next start reads the
     * title again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Radio100552_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending at stop is unbound too. Both flags are cleared so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinker and progress loop restart with the next start's bind and updatePlaybackUi.
        if (progressUpdater != null) {
            progressUpdater.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // A null title view makes updatePlaybackUi fetch the now-playing text again after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int lightVibrantSwatchColor, int bodyTextColor) {
        // -1 means no swatch was found, so the controls' background is left unchanged; the text
        // color still goes to applyThemeColor, where -1 selects the theme color.
        if (lightVibrantSwatchColor != -1) {
            toolbarColor = lightVibrantSwatchColor;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(bodyTextColor);
    }


    /**
     * A missing TelephonyManager counts as phone support, so only PHONE_TYPE_NONE blocks the
     * ringtone option.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and other states return false.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        return externalStorageMounted;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must provide the recycler view, since onCreate uses it without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Expanding the action view shows the refresh indicator. If the menu is not built yet the
     * request is remembered in refreshMenuPending, which onCreateOptionsMenu replays and instance
     * state preserves.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshMenuPending = false;
        } else {
            refreshMenuPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a refresh request from before the menu existed is dropped
     * once an expand ends.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshMenuPending = false;
    }
}
