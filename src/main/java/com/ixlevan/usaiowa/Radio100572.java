/*
 * Runs a radio playlist screen: the tracks are shown in a RecyclerView, playback is handed to a
 * bound AudioService, and loading, expanding and saving the playlist JSON is handed to
 * Radio100572_PlaylistManager through intents. onCreate either builds the playlist from resources
 * or asks the manager to load it. onStart binds the service and registers local broadcast
 * receivers. The service connection and the manager's broadcasts then reconcile the activity's
 * playlist with the service's and may start auto-play, while service broadcasts keep the title,
 * time and play or pause buttons in step. Ringtone actions pass through a write-settings step and
 * a storage permission step, and fields hold the pending request between callbacks.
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
import android.support.v4.view.MenuItemCompat;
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

import com.ixlevan.usaiowa.AudioService.PlaybackState;
import com.ixlevan.usaiowa.CacheItem.CacheState;
import com.ixlevan.usaiowa.Playlist.AdvanceReason;
import com.ixlevan.usaiowa.Playlist.PlaylistExpander;
import com.ixlevan.usaiowa.Playlist.ShuffleMode;
import com.ixlevan.usaiowa.Playlist.PlaylistSource;
import com.ixlevan.usaiowa.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * onCreate registers the activity as the click listener of the play, pause and stop buttons.
 * refreshPlaylistAdapter passes it to the PlaylistAdapter constructor, so row taps arrive in
 * onItemClick and row context menus are built in onCreateItemContextMenu.
 */
public class Radio100572 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * These three codes serve both as permission request codes and as context menu group IDs.
     * onContextItemSelected passes the group on, and setRingtoneWithPermission and
     * onRequestPermissionsResult turn 1, 2 and 3 into TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Request code for the system write-settings screen that requestWriteSettingsPermission opens.
     * onActivityResult reacts to this code alone and passes every result on to the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * One static instance is shared by every instance of this activity. isParentReachable asks it
     * whether the "material" parent is reachable.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultStationId. Both share actions
     * use it to name the station when no track label can be built.
     */
    int themeIndex = -1;
    /**
     * Together with pendingRingtoneType, this holds a ringtone request while a permission dialog
     * or the settings screen is open. A value of -1 in either field means nothing is pending, and
     * every completion, denial or cancel path sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1; // track index waiting for the permission

    /**
     * IDs for the managed dialogs used with showDialog. Showing DIALOG_PROGRESS_TRACK_INFO starts
     * the track info load in onPrepareDialog, and the load's result then shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * showToast creates this on first use and then reuses it, so a new message replaces the text
     * of the same toast instead of building another one.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors keep these defaults until applyToolbarColors takes them from the toolbar theme
     * or from the title color passed to onToolbarSwatchReady.
     */
    private int textColor = 0xDFFFFFFF;
    private int textColorAlt = 0xDFFFFFFF;

    /**
     * serviceBinding is set when bindService is called, and serviceBound is set when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Its users check it for
     * null because it is unset before the first connection.
     */
    private AudioService audioService;
    /**
     * onStart creates and registers each receiver, and onStop unregisters it and sets the field
     * back to null, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;

    /**
     * Root view of the track info dialog, set when onCreateDialog inflates it. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The load callbacks write these values before showing DIALOG_TRACK_INFO, and onPrepareDialog
     * reads them. They are saved to and restored from the instance state bundle so the dialog can
     * be rebuilt after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the track whose info is being fetched, and pendingLoadTask is the task
     * fetching it. Both are cleared when a result arrives, when the progress dialog is cancelled,
     * and in onDestroy.
     */
    AudioItem pendingItem;    // used when reloading for an Activity restart
    TrackInfoTask pendingLoadTask;
    /**
     * URL of the last live stream whose metadata fetch reported code -1 or -3. hasNewHtml compares
     * URLs against it, and it is saved under "LastBad7Html" so the refusal survives a restart.
     */
    volatile String lastBadHtml;

    /**
     * While the first three stay false, onCreateItemContextMenu adds no ringtone, notification or
     * alarm item, and onContextItemSelected ignores groups 1 to 3. shareMenuVisible decides
     * whether onCreateOptionsMenu keeps the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;    // for context menu Share item
    private boolean shareMenuVisible = true;    // for toolbar Share button

    /**
     * These views are looked up lazily with findViewById and kept. playTrack and onStop set
     * trackTitleView to null, so the next update fetches the view again and rewrites the title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * onCreate reads playlistExpandable from the track resources and restores it from saved state.
     * When it is true, the playlist comes from the manager service, is saved in onStop, and may be
     * reloaded or expanded again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service are available.
     * refreshPlaylistAdapter or onServiceConnected consumes it, whichever first finds both.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Flipped on each blinker tick so the time view alternates between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Set when the refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu starts the animation once refreshMenuItem is found, and the flag is kept
     * in saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh action. onCreate sets it from whether
     * the track resources describe an expandable playlist, and it is kept in saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show content. Its OK button or a cancel clears it,
     * and it is saved so a restart can restore the dialog.
     */
    boolean showingTrackInfo;
    /**
     * setTrackTitle keeps this even when the title view is missing, so onSaveInstanceState can
     * save it and the Stopped and NOW_PLAYING handlers can compare it with the no_track text.
     */
    private String statusText; // what to display below the title bar
    private int lastRotation = -1;
    /**
     * Holds the launching intent's AutoPlayTrack extra. -1 means no track was requested; otherwise
     * the request is handled before autoPlayPending.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when both describe the same list, and from then on index and mode changes are shared.
     */
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    /**
     * onStop cancels the task and drops this reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheBinder cacheRef;
    private LocalBroadcastManager localBroadcastManager;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName service, IBinder _binder) {
            // The binder must be a ServiceBinder, otherwise the cast throws. The service comes
            // from its serviceRef and may be null, which the later checks allow for.
            ServiceBinder binder = (ServiceBinder) _binder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so it has an effect only when the
            // service already holds this list.
            updatePlaybackUi();

            // onStop stops the blinker, so it is restarted here when the service is found paused
            // on this list.
            if (audioService != null && isPlayingThisPlaylist()) {
                PlaybackState state = audioService.getState();
                if (state == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // There are three cases. A service with no tracks receives this list. A service
            // holding the same list makes the activity and the adapter adopt the service's
            // instance. A service holding another list is left alone.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // A track index from the launching intent takes priority over the plain auto-play
                // of track 0. Both flags are cleared so a later reconnect does not start playback
                // again. Like refreshPlaylistAdapter, it plays only when the service is stopped, or
                // paused on another list.
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! same);
                // Example: with the service playing another list, canAutoPlay is false, so an
                // AutoPlayTrack request is dropped rather than kept for a later connection.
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
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName service,
                                       IBinder _binder) {
            // Uses the same binder scheme as the audio connection. Once connected, the service is
            // told which cache file to use and is asked to load the named one.
            ServiceBinder binder = (ServiceBinder) _binder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Radio100572_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRef = null;
        }
    };

    private void applyToolbarColors(int titleColor) {
        // -1 means no title color was given, so it is taken from the toolbar theme.
        if (titleColor == -1) {
            int styleRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleRes != 0) {
                Context context = ThemeUtils.getThemedContext(
                        this, styleRes);
                textColor = ThemeUtils.getPrimaryColor(context);
            }
        } else {
            textColor = titleColor;
        }
        // textColorAlt starts equal to textColor. It is replaced by the theme's accent color, with
        // textColor passed along, only when the toolbar theme attribute resolves to a style.
        textColorAlt = textColor;
        int styleRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleRes != 0) {
            Context themed = ThemeUtils.getThemedContext(
                    this, styleRes);
            textColorAlt = ThemeUtils.getAccentColor(themed, textColor);
        }

        // Each control is looked up and null-checked, so a layout that lacks one of them is
        // tolerated. SRC_IN tinting keeps each icon's shape and paints it in textColor.
        ImageView playButton = (ImageView)
                findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)
                findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)
                findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(textColor);
        TextView currentView = (TextView)
                findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(textColor);
        ImageView stopIcon = (ImageView)
                findViewById(R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, which saveScrollPosition uses for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The mode is taken from the activity's playlist first, then from the service, then from the
     * saved name, and otherwise defaults to SEQUENTIAL. Example: with no playlist, no service and
     * a saved "SHUFFLE", the result is ShuffleMode.SHUFFLE; a saved name that matches no constant
     * makes valueOf throw.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    // With neither, the mode saved by setPlaylistMode is used.
                    SharedPreferences prefs = getPrefs();
                    String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                    mode = saved != null ? ShuffleMode.valueOf(saved) : ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * True only when both references exist and the service holds this list. The playback state is
     * not checked, so a stopped service on this list also counts.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(svcPlaylist);
        }
        return false;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount is treated as unavailable, and setRingtone
     * stops early.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * A missing TelephonyManager is treated as phone-capable. Devices that report PHONE_TYPE_NONE
     * get no ringtone menu item, and setRingtone refuses TYPE_RINGTONE on them.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager
                = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null) return true;
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Publishes a playlist built from the expander's id and modes through the static
     * setCurrentPlaylist, passes the four track resource arrays as extras, and asks for a save
     * after expanding. A PLAYLIST_EXPANDED broadcast stops the refresh animation started here, as
     * does an ERROR broadcast with ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
                "com.ixlevan.usaiowa.Radio100572.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio100572_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);

        int filesResId = R.array.Radio100572_track_files;
        int titlesResId = R.array.Radio100572_track_titles;
        int descriptionsResId = R.array.Radio100572_track_descriptions;
        int typesResId = R.array.Radio100572_track_types;

        // Uses the same id as the playlist that onCreate builds for non-expandable lists.
        expander.id = "Radio100572/radio_playlist_24";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // When the PLAYLIST_EXPANDED broadcast is handled, this repeat mode is replaced by the
        // saved one.
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio100572_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra(
                "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", filesResId);
        i.putExtra(
                "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        i.putExtra(
                "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                descriptionsResId);
        i.putExtra(
                "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                typesResId);
        i.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                "Radio100572_playlist.json");
        i.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Passes maxAgeInMillisecs as MAX_AGE_MILLISECS. onCreate passes 0 when a dialog is being
     * restored and 86,400,000 (24 hours) otherwise. On PLAYLIST_LOADED the list is adopted, and on
     * PLAYLIST_NOT_LOADED the code falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent i = new Intent(
                "com.ixlevan.usaiowa.Radio100572.PlaylistManager.action.LOAD",
                null, this, Radio100572_PlaylistManager.class);
        i.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                "Radio100572_playlist.json");
        i.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillisecs);
        startService(i);
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", followed by
     * " " and the URL when the item has a shareable URL. Without a title only the URL is used, and
     * a null item gives "". A non-empty result goes through the listening_to format.
     */
    private String buildTrackLabel(AudioItem item) {
        String text;
        String artist;
        String album;
        String year;
        boolean haveArtist;
        boolean haveAlbum;
        boolean haveYear;

        text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                artist = item.artist;
                album = item.album;
                year = item.year;
                haveArtist = artist != null && artist.length() > 0;
                haveAlbum = album != null && album.length() > 0;
                haveYear = year != null && year.length() > 0;
                // The details in parentheses are joined with ", " in the order artist, album,
                // year, and absent parts are skipped. Example: no artist, album "B" and year
                // "2001" give "Song (B, 2001)"; with none of the three the text stays "Song".
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum)
                            text += ", " + album;
                        if (haveYear)
                            text += ", " + year;
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear)
                            text += ", " + year;
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Among titled items, only remote ones get a space and their URI appended.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // listening_to wraps the text only when something was built, so callers can test for an
        // empty result and substitute the station name.
        if (text.length() > 0)
            text = getString(R.string.listening_to, text);

        return text;
    }

    private void playTrack(int trackIndex) {
        // The current index is set before the adapter lookup, so it moves even when no item or
        // service is available and no play intent is sent.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item is taken from the adapter, so nothing plays until refreshPlaylistAdapter has
        // created one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            // The service gets this list before the play intent, so TRACK_INDEX refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false); // will be setting track below

            Intent i = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            i.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
            startService(i);

            // Clearing the cached view makes updatePlaybackUi rewrite the title with the service's
            // now-playing text.
            trackTitleView = null;
            // When the service is not bound yet, the play intent itself is used to bind, and
            // onServiceConnected then refreshes the UI and reconciles the playlist.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The pause button shows only while this list is playing. In every other case the play button
     * shows, including when the service plays another list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible =
                (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)
                    findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)
                    findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Before onCreateOptionsMenu runs, the refresh item does not exist, so the request is recorded
     * in startProgressWhenReady and carried out there.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a deferred start, so a result that arrives before the menu is built leaves no
     * spinner behind.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * First records the request, then checks WRITE_EXTERNAL_STORAGE. Without that permission it
     * asks for it, with or without a rationale dialog, and returns; onRequestPermissionsResult
     * then finishes with the stored track index. If the permission is already granted, it calls
     * setRingtone directly and clears the stored request.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck =
                ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(
                        R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio100572.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // default sits before BUTTON_NEGATIVE, so any button other
                                    // than OK also drops the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // This returns immediately; we'll continue after
            // onRequestPermissionsResult is called.
            return;
        }

        // Example: requestCode 2 (NOTIFICATION_REQUEST_CODE) with track 5 gives setRingtone(5,
        // TYPE_NOTIFICATION). Any other code does nothing.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST_CODE:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST_CODE:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * The checks run in order, and each failure shows a toast and returns: no external storage, no
     * playlist, an invalid index or null item, a live stream, or a TYPE_RINGTONE request on a
     * device without telephony. Only after all of them pass is SetRingtoneService started with the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (! isExternalStorageMounted()) {
            String myText
                    = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(Radio100572.this, myText, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Radio100572.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);

        if (item == null) {
            Toast.makeText(Radio100572.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Every caller in this class passes one of the three types that getRingtoneTypeName
        // accepts; any other value would make it throw.
        if (item.type.isLiveStream()) {
            String myText = getString(
                    R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(Radio100572.this, myText, Toast.LENGTH_LONG).show();
            return;
        }

        if (! isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio100572.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(Radio100572.this,
                SetRingtoneService.class);
        i.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(i);
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service holds this list. The title is rewritten only when
        // trackTitleView was cleared, and a position of -1 shows "0:00". While playing, any
        // progressUpdater queued on the time view is removed before a new one is posted one second
        // later, so repeated calls do not queue a second copy there.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText;
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String s) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // state and the later comparisons.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)
                    findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void showToast(String text) {
        // Null or empty text is ignored.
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
     * The manager reads the list from the static setCurrentPlaylist, so the list is published
     * before the SAVE intent starts. A null playlist is handed over as is.
     */
    private void savePlaylist() {
        Intent i = new Intent(
                "com.ixlevan.usaiowa.Radio100572.PlaylistManager.action.SAVE",
                null, this,
                Radio100572_PlaylistManager.class);
        i.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                "Radio100572_playlist.json");
        Radio100572_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Applies the mode to both the activity's list and the service's list, which are the same
     * object once onServiceConnected has adopted it. It then saves the mode name with a
     * synchronous commit, so getPlaylistMode can read it back when neither list is available.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null)
            svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null)
            svcPlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Works like setPlaylistMode but goes through audioService.setRepeatMode and saves
     * REPEAT_MODE. The PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers read it back through
     * getSavedRepeatMode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Saves the first fully visible row under listIndex, falling back to 0 when no row is fully
     * visible or the list is empty. It also saves the playlist's playback state name and current
     * index. restoreScrollPosition reads back listIndex.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index;

            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        String stateName = playlist.playbackState.name();
                        editor.putString("playerState", stateName);
                        index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        int index;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its list, then restores the
     * saved scroll position. When both the playlist and the service are present, it handles a
     * pending auto-play the same way onServiceConnected does. Without the service, the flags stay
     * set for onServiceConnected to consume.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                                        this, this, this,
                                        playlist, R.layout.audio_list_row_radio100572);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist svcList = audioService.getPlaylist();
                boolean same = playlist.isSamePlaylist(svcList);
                if (audioService.isStopped() || (audioService.isPaused() && ! same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist svcList = audioService.getPlaylist();
                boolean same = playlist.isSamePlaylist(svcList);
                if (audioService.isStopped() || (audioService.isPaused() && ! same)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request, this return leaves the flags untouched.
                return;
            }
            // Reached after either branch, so an AutoPlayTrack request also clears autoPlayPending
            // and track 0 is not started afterwards.
            autoPlayPending = false;
        }
    }

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks update the dialogs there.
     */
    private final Handler handler = new Handler();

    // Blinks the elapsed time while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run toggles visibility and flips blinkState. Wherever the blinker is stopped,
            // the view is then made visible, because the blinker may have stopped during the
            // invisible phase.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState
                        ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reschedules itself one second later while the service is playing and stops rescheduling
     * otherwise. When a seek bar is present, it also moves the bar and posts on it; otherwise it
     * posts on currentTimeView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            String text;
            int position;

            if (seekBar != null) {
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    text = "0:00";
                }
                setTimeText(text);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                position = audioService.getPosition();
                if (position != -1) {
                    text = TimeFormatter.format(position);
                } else {
                    text = "0:00";
                }
                setTimeText(text);

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Runs off the main thread to bring the cache entry of each playlist item in line with the
     * files on disk and with playback, and returns whether anything changed. Unless the task was
     * cancelled, onPostExecute then redraws the list. It reaches the playlist and both services
     * through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100572 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int count;
            boolean cacheKeep;
            boolean cacheAuto;
            boolean isCurrent;
            boolean changed = false;

            // Without a playlist or a cache service, nothing is checked and false is returned.
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                cacheKeep = CacheSettings.isCacheEnabled();
                cacheAuto = CacheSettings.isAutoDownloadEnabled();
                // With a service, this branch handles cached flags, queued downloads and playing
                // states. Without one, the else branch reconciles only the cached flags.
                if (activity.audioService != null) {
                    AudioItem currentItem = null;
                    // For another list, the current item is AudioItem.empty() and isSame is false.
                    // As a result, every PLAYING or STREAMING entry becomes STOPPED and no item
                    // receives a current state.
                    boolean isSame = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    if (isSame)
                        currentItem =
                                activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    changed = false;
                    count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop can end it early;
                    // changes already made stay in the cache service.
                    for (int i = 0; i < count
                            && !isCancelled(); i++) {
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            isCurrent = item.isSameAs(currentItem);
                            CacheItem cacheItem;

                            // A flagged entry loses its flag when its cached file is gone;
                            // a downloaded entry gets flagged when its file is still there.
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached == true) {
                                    if (!cacheKeep || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setCacheFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheKeep && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setCacheFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url,
                                                CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // If auto-download has been enabled, start downloading
                                // any files that are queued for download.
                                CacheState state = cacheItem.state;
                                if (cacheAuto && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(
                                                item.uri);
                                    }
                                }

                                // If a file is playing or streaming and not the current item,
                                // set its status to STOPPED
                                else if ((state == CacheState.PLAYING
                                        || state == CacheState.STREAMING)
                                        && (! isSame || ! isCurrent)) {
                                    activity.audioCacheService.setCacheStatus(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Nothing more to do if the item is not the current one
                            if (! isSame || ! isCurrent)
                                continue;

                            // The current item gets PLAYING, STREAMING or PAUSED
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setCacheStatus(url, CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setCacheStatus(url, CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setCacheStatus(url, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    changed = false;
                    count = activity.playlist.size();
                    for (int i = 0; i < count
                            && !isCancelled(); i++) {
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached == true) {
                                    if (cacheKeep && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        continue;
                                    } else {
                                        activity.audioCacheService.setCacheFlag(url, false);
                                    }
                                } else if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    if (cacheKeep && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setCacheFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheState.NONE);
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

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns the boxed changed flag. A cancelled or unchanged run leaves
            // the list as it is.
            boolean changed = (Boolean) result;
            if (isCancelled() || ! changed)
                return;

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStart registers the receivers with this local manager, so only broadcasts sent through
        // it inside the app reach them.
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100572_activity_title);

        // The music_controls stub is filled with radio_controls. -1 is View.NO_ID, so the inflated
        // root keeps the id given in that layout.
        ViewStub aboutView = (ViewStub) findViewById(R.id.music_controls);
        if (aboutView != null) {
            aboutView.setLayoutResource(R.layout.radio_controls);
            aboutView.setInflatedId(-1);
            View inflated = aboutView.inflate();
            if (inflated == null) {
                aboutView.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop route their clicks to onClick, and the references are kept for
        // updatePlayPauseButtons.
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

        // The layout is expected to contain R.id.recycler; the calls that follow use it without a
        // null check.
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // dialog becomes true when a track info dialog was showing, or its load was pending,
        // before the restart. It makes loadPlaylist ask for a maximum age of 0.
        boolean dialog = false;

        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultStationId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            dialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                dialog = true;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh launch asks for auto-play of track 0; a restored instance or a launch from the
        // notification does not. The AutoPlayTrack extra is read in every case and is checked
        // before autoPlayPending wherever auto-play is handled.
        autoPlayPending = true;
        boolean fromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        if (savedInstanceState != null || fromNotification) {
            autoPlayPending = false;
        }

        // There are three paths. If nothing is loading and the list is expandable, the manager is
        // asked to load it. A non-expandable list is built from the resource arrays at once and
        // shown. A load already running is left to finish, with the refresh animation shown if it
        // is expanding.
        if (! Radio100572_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100572_track_types, R.array.Radio100572_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAge = dialog ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Radio100572/radio_playlist_24";
                expander = expander.withResources(this,
                                    R.array.Radio100572_track_files,
                                    R.array.Radio100572_track_titles,
                                    R.array.Radio100572_track_descriptions,
                                    R.array.Radio100572_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After a restart, these flags come from the bundle instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100572_track_types,
                        R.array.Radio100572_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio100572_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the title color from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        // A toolbarColor of -1 leaves the control bar background unchanged. titleColor is
        // forwarded as is, so -1 again falls back to the toolbar theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColors(titleColor);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return themeHelper.isReachable(this,
                "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100572_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    private static String getAnalyticsEventName() {
        // Example: "Radio" lower-cased gives "radio_event".
        String actType = "Radio".toLowerCase();
        return  actType + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. Other positions go to playTrack, which sends nothing
        // when the adapter has no item at that position.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group ID selects the action, the item ID carries the track position.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        // The group IDs added here match onContextItemSelected: 6 for track info, 1 for ringtone
        // (which also needs telephony), 2 for notification, 3 for alarm and 4 for share. An
        // invalid position returns before any item is added.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && isPhoneCapable()) {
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
    protected Dialog onCreateDialog(int id) {
        // The track info dialog keeps its inflated content in trackInfoView for onPrepareDialog,
        // and both OK and cancel clear showingTrackInfo. Cancelling the progress dialog stops the
        // running load, drops pendingItem and removes the dialog, so the next showDialog builds a
        // fresh one.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_PROGRESS_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so each time the progress dialog is shown, a
        // new load starts for pendingItem.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the artist, album, year, shoutcast and description sections is shown
                // with its heading and divider only when its text is non-empty, and hidden
                // otherwise. An empty title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (titleText != null) {
                        String title = (trackInfoTitle == null
                                        || trackInfoTitle.length() <= 0)
                                    ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(
                            R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(
                            R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(
                            R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(
                            R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(
                            R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(
                            R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(
                            R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(
                            R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(
                            R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(
                                            R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // text. trackInfoScrollY is the offset saved in
                                // onSaveInstanceState, or 0 after a new load.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS_TRACK_INFO:
                // Copied into a final local because the callbacks run later, after pendingItem has
                // been cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    String itemUrl = item.uri;
                    // Live streams fetch stream metadata unless their URL has already failed.
                    // Local assets read tags through an asset file descriptor, and other items
                    // read tags from the remote URL. A null pendingItem shows an empty dialog.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(itemUrl)) {
                            pendingItem = item;
                            StreamInfoTask.Listener metadataListener = new StreamInfoTask.Listener() {
                                @Override
                                public void onResult(TrackResult metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // An unreachable or unreadable 7.html is not fetched again.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                    Toast.makeText(Radio100572.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };
                            // The task is stored in pendingLoadTask so that cancelling the
                            // progress dialog, or onDestroy, can stop it.
                            StreamInfoTask task = new StreamInfoTask(metadataListener);
                            pendingLoadTask = task;
                            task.execute(new String[]{itemUrl});
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener infoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                // An unreadable file has no tags.
                                TrackInfo info = tags != null ? tags : new TrackInfo();
                                // Tag results clear the pending state and swap the dialogs
                                // directly inside the callback, while stream results go through
                                // the handler post in showTrackInfo.
                                pendingLoadTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                trackInfoTitle = item.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                // File tags carry no stream statistics, so the shoutcast section
                                // is blanked and hidden.
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            pendingLoadTask = task;
                            try {
                                String assetFile = itemUrl;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A
                                // null or empty folder opens the uri as is.
                                if (folder != null && ! "".equals(folder)) {
                                    assetFile = folder + "/" + assetFile;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetFile);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingLoadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask loader = new RemoteInfoTask(infoListener);
                            pendingLoadTask = loader;
                            loader.execute(new String[]{itemUrl});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                trackInfoTitle = "";
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }
    private boolean hasNewHtml(String html) {
        // Example: with lastBadHtml "u1", the URL "u1" gives false and "u2" gives true; a null URL
        // always gives false.
        return (html != null && !html.equals(lastBadHtml));
    }
    void showTrackInfo(final AudioItem item, final TrackResult metadata) {
        // Clears the pending state at once, then builds the text on the handler's thread. The
        // metadata is compared with TrackResult.empty() by reference, so only that shared instance
        // counts as no data.
        pendingLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    String shoutcast;
                    if (metadata != null && metadata != TrackResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status line reads online when status is non-zero and offline when it
                        // is 0. It is followed by lines for current and unique listeners, peak,
                        // maximum and bitrate.
                        shoutcast = getString(metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                    + lineSep
                                    + getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners)
                                    + lineSep
                                    + getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners)
                                    + lineSep
                                    + getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners)
                                    + lineSep
                                    + getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream results carry no tags, so artist, album and year are blanked and
                    // their sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A context menu item in the music list was selected by the user.
     *
     * @param item  context menu item selected
     * @return      true to consume event, false to pass it on to superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // item.getItemId() => position of the selected item
        // item.getGroupId() => group ID of the selected item

        int position = item.getGroupId();
        // Despite its name, position holds the group ID, which selects the action. choice holds
        // the item ID, which onCreateItemContextMenu set to the track index.
        int choice = item.getItemId();
        AudioItem audioItem;
        Intent intent = null;
        String title;
        boolean changed = false;
        boolean consumed = true;

        // An item ID of NO_POSITION (-1) names no track, so the event goes to the superclass.
        if (choice == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        switch (position) {
            case 1:
                // Groups 1 to 3 first need permission to write system settings and then storage
                // permission. Both steps keep the track index in pendingRingtoneType.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_REQUEST_CODE, choice);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, choice);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_REQUEST_CODE, choice);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, choice);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_REQUEST_CODE, choice);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, choice);
                    }
                }
                break;
            case 4:
                // Shares the track label as plain text through ACTION_SEND, or the station name
                // when the label is empty.
                if (shareMenuEnabled) {
                    if (playlist == null) {
                        Toast.makeText(Radio100572.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        audioItem = playlist.getItem(choice);
                        if (audioItem == null) {
                            Toast.makeText(Radio100572.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            title = buildTrackLabel(audioItem);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to,
                                        StationNames.getName(
                                                this, themeIndex));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist == null)
                    break;
                audioItem = playlist.getItem(choice);
                if (audioItem != null) {
                    // Setting pendingItem before showDialog lets onPrepareDialog start the load
                    // for this item.
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS_TRACK_INFO);
                }
                break;
            default:
                // onCreateItemContextMenu does not add groups 11 to 19; they are handled here
                // whenever a menu item carries one of them.
                switch (position) {
                    case 11:
                        if (playlist == null)
                            break;
                        audioItem = playlist.getItem(choice);
                        if (audioItem == null)
                            break;
                        if (! audioItem.isDownloadable() || audioItem.type.isLiveStream())
                            break;
                        // Download, then play. The play intent is wrapped in a PendingIntent whose
                        // fresh request code comes from IdGenerator.next(), so each request gets
                        // its own PendingIntent. It carries the track index, player type 3, the
                        // playlist id, the manager prefix, the title when present, and a
                        // PendingIntent that reloads the playlist JSON. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent carries the same
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        String trackName = audioItem.title;
                        Intent audioIntent =
                                new Intent("com.ixlevan.usaiowa.audio.action.PLAY",
                                        null, this, AudioService.class);
                        audioIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", choice);
                        audioIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            audioIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID",
                                    playlist.id);
                        audioIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100572_PlaylistManager.getPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            audioIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", trackName);
                        }
                        Intent loadIntent = Radio100572_PlaylistManager.loadIntent(this,
                                "Radio100572_playlist.json");
                        audioIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode,
                                audioIntent, 0);
                        if (pi != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri, false, true, pi);
                            } else {
                                intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 12:
                        if (playlist == null)
                            break;
                        audioItem = playlist.getItem(choice);
                        if (audioItem == null)
                            break;
                        if (!audioItem.isDownloadable() || audioItem.type.isLiveStream())
                            break;
                        // Downloads without playing afterwards, using the same two routes as group
                        // 11 with AUTOPLAY false.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadDefault(audioItem.uri);
                        } else {
                            intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        break;
                    case 13:
                        // Cancelling a download needs the bound cache service; without it nothing
                        // happens.
                        if (playlist != null && audioCacheService != null) {
                            audioItem = playlist.getItem(choice);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the chosen track.
                        this.playTrack(choice);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop act only when the service holds this list and the chosen
                        // track is its current one.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(choice)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(choice)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 18:
                        // When the chosen track is the current track of this list, playback is
                        // stopped first. The track's cache progress is then reset to 0 if the
                        // cache service is bound, and the list is redrawn when anything changed.
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(choice)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (this.audioCacheService != null) {
                                    String key = playlist.getUri(choice);
                                    this.audioCacheService.setCacheProgress(key, 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                String key = playlist.getUri(choice);
                                this.audioCacheService.setCacheProgress(key, 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            audioItem = playlist.getItem(choice);
                            if (audioItem != null) {
                                // Deletes the cached file through the bound cache service, or
                                // through a DELETE intent when the service is not bound.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCacheFile(audioItem.uri);
                                } else {
                                    intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        consumed = super.onContextItemSelected(item);
                        break;
                }
                break;
        }

        return consumed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shareMenuVisible is true, the share action is forced into the toolbar; otherwise it
        // is removed. The refresh item is kept only when needRefreshAction is set, and a refresh
        // animation requested earlier starts now. Otherwise refreshMenuItem is cleared so the
        // animation methods skip it.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean consumed = true;
        ShuffleMode mode;

        switch (item.getItemId()) {
            // The shuffle items update the mode and still return the superclass's answer. The
            // repeat items below are handled only when a playlist is present and are passed on
            // otherwise.
            case R.id.shuffle_mode_on:
                mode = ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                consumed = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_off:
                mode = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                consumed = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    consumed = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    consumed = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    consumed = super.onOptionsItemSelected(item);
                break;
            case R.id.goto_current_track:
                // Always shows no_current_track.
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves the scroll position first, so the list can return to it when the expanded
                // playlist is shown.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                String title = "";
                // The share text comes from the service's now-playing text unless that is empty or
                // the no_track placeholder, plus the URI of a remote current item. Otherwise it
                // comes from the playlist's current item via buildTrackLabel, and otherwise from
                // the station name. The service branch does not check which list the service
                // plays. Example: "Song" playing from a remote item gives listening_to("Song"), a
                // space and the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0)
                            title += " ";
                        title += currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }
                if (title.length() == 0)
                    title = getString(R.string.listening_to,
                            StationNames.getName(this, themeIndex));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break; }
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the main activity is paused for any reason.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Called before the main activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancels the running load with interruption allowed and drops the references to the item
        // and the service.
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        // pendingItem is saved so onCreate can restore a load in progress and treat the screen as
        // showing a dialog. The scroll offset is read from the live view only while the dialog
        // shows. These keys must match the ones onCreate reads.
        if (pendingItem != null) {
            outstate.putParcelable("GettingTrackInfo", pendingItem);
        }
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);

        outstate.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Called when the main activity is resumed after a pause invoked by another activity.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called after the main activity has been stopped and is about to be started again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react. A manager status of EXPANDED expands again, SAVED reloads
        // with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio100572_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service if
        // needed, but binding alone does not make it a started service.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.ixlevan.usaiowa.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usaiowa.Radio100572.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ixlevan.usaiowa.Radio100572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.ixlevan.usaiowa.Radio100572.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.ixlevan.usaiowa.Radio100572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.ixlevan.usaiowa.Radio100572.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        // Refreshes from the last known service reference. Until a connection confirms this list,
        // updatePlaybackUi may do nothing.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The expandable list is saved on every stop unless the manager reports that a save is
        // already running.
        if (playlistExpandable) {
            if (! Radio100572_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding here also covers a bind that is still in progress.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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
        // The blinker and the progress updates restart when the service connects again.
        if (blinkTimer != null)
            blinkTimer.stop();
        // The time view is made visible again, and the cached view references are dropped, so the
        // next onStart looks them up afresh.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Respond to allow/deny buttons clicked when a Permission Request dialog was shown
     * to get the WRITE_EXTERNAL_STORAGE permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // A grant continues with the track index stored before the request; a denial only clears
        // the request. Codes other than 1 to 3 go to the superclass.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Called on return from the system screen that grants the permission to
     * modify system settings; continues the pending ringtone request if granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        // The result code is not used; canWriteSettings is checked again instead. If settings are
        // now writable and a request is still stored, the flow continues into the storage
        // permission step.
        if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime grant for this, so the method reports
        // true.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        // OK opens the system write-settings screen for this package with code 50, and the answer
        // comes back in onActivityResult.
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String action = android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS;
                                Intent intent = new Intent(action);
                                intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                                startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so callers switch on which. Cancelling with the
        // back button goes to cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;

        // Throws IllegalArgumentException for anything other than the three RingtoneManager types.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands the service this list and asks for the playlist's current index, or 0 without
        // a playlist. Pause and stop just send their actions.
        if (id == R.id.play) {
            if (audioService == null)
                return;
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent i = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            i.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
            i.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            startService(i);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(i);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(i);
            }

        } else if (id == R.id.prev) {
            // Prev and next go to the service when it holds this list. Otherwise they only move
            // the local current index and redraw the list, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
            // activity's playlist, or from OFF when there is none.
            RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stateString;
            PlaybackState state;
            int position;

            // Every broadcast is ignored while the service holds another list or either reference
            // is missing.
            if (! isPlayingThisPlaylist())
                return;

            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                stateString = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on null or an
                // unknown name.
                state = PlaybackState.valueOf(stateString);
                // Preparing shows the pause button and resets the time, Paused shows play and
                // starts the blink, Stopped resets the bar and time, and Playing refreshes from
                // the service. Each branch except Paused stops the blinker and makes the time
                // visible again, and the list is redrawn after any state change.
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The no_track placeholder stays; any other title is blanked when playback
                        // stops.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing, and the seek bar moves
                // only once one has been found.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track. "Song" arriving while the service is stopped
                // and a real title is showing becomes "", so a stopped player does not bring the
                // title back.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped
                        && statusText != null
                        && ! statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the
     * current track when the service already holds an equivalent list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // If the service's list matches the activity's previous list, only its state is
                // copied. Otherwise it must be the same list as the new one, or the method returns
                // without handing over. The service's current index is kept when it still points
                // at the service's current item; otherwise the item is searched in the new list
                // with indexOf and then indexOfUri. Example: the playing item was at 4 and now
                // sits at 2, so index 2 is set.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            if ("com.ixlevan.usaiowa.Radio100572.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isSameList is taken before playlist is replaced, so it tells whether the service
                // had no list or had the previous one. getPlaylistMode here still reads the
                // previous list's shuffle mode, which carries over to the loaded list.
                boolean isSameList = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getSavedRepeatMode(getPrefs());
                ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Radio100572_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    // refreshPlaylistAdapter may start auto-play, and the list is then saved back.
                    // updatePlaybackUi and a paused blinker follow, as in onServiceConnected.
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaiowa.Radio100572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list is usable, so the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.ixlevan.usaiowa.Radio100572.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as PLAYLIST_LOADED but without saving here, because expandPlaylist already
                // asked for a save after expanding. The refresh animation stops whether or not a
                // list arrived.
                boolean isSameList = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getSavedRepeatMode(getPrefs());
                ShuffleMode mode = getPlaylistMode();
                Playlist expandedPlaylist = Radio100572_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ixlevan.usaiowa.Radio100572.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ixlevan.usaiowa.Radio100572.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String stringStatus = intent.getStringExtra(
                        "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only
                    // ERROR_EXPANDING stops the refresh animation.
                    status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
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
}
