/*
 * Shows one radio station's playlist in a RecyclerView and drives a bound AudioService with
 * control buttons, list clicks and context-menu actions, all sent to it as start intents. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Radio100578_PlaylistManager, whose local broadcasts replace the list, copy the service's current
 * track into it and rebuild the adapter. AudioService broadcasts update the title, elapsed time,
 * seek bar, button state and pause blinking, but only while the service holds this screen's
 * playlist. onStart binds the service and registers the three receivers, and onStop undoes both
 * and saves the playlist, so each bind is paired with one unbind. Other paths set a track as
 * ringtone, notification or alarm sound after a write-settings and storage permission chain, share
 * the track, manage cached downloads, or fetch track info in the background behind a progress
 * dialog.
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
 * Acts as the click listener for the play, pause and stop buttons and as the adapter's item-click
 * and context-menu listener; setupAdapter passes this activity to PlaylistAdapter for all three
 * roles.
 */
public class Radio100578
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.OnItemContextMenuListener {
    static private boolean enabled = true;

    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * of the "material" kind can be reached.
     */
    static private AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Set only from onToolbarSwatchReady when the swatch color is not -1, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", and the Stopped handling compares it with no_track so that the "no
     * track" message is not blanked.
     */
    private String statusText;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; most uses check it
     * for null, because broadcasts and clicks can arrive before the service connects.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;

    /**
     * Null until the cache connection is made; the download, delete and cancel actions then fall
     * back to starting AudioCacheService with an explicit intent, or in the cancel case do
     * nothing.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop, so its background loop stops between items once the screen
     * is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState; null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog. It is read from the live ScrollView in
     * onSaveInstanceState, restored in onCreate, reapplied by onPrepareDialog, and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo* strings hold what dialog 2 displays; setTrackInfo and the tag listener fill
     * them, onPrepareDialog binds them, and the bundle keeps them across recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", so a recreated activity knows that the lookup was under way.
     */
    AudioItem pendingItem;

    /**
     * Background lookup behind dialog 3; cancelled when that dialog is cancelled or the activity
     * is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * URL of the last stream whose info lookup came back empty or failed with code -1 or -3;
     * isNewBadHtml returns false for that URL, so dialog 3 shows empty info instead of asking
     * again. The field is volatile, and the task callbacks write it.
     */
    volatile String lastBadHtml;
 
    /**
     * Result of Playlist.isExpandable on the track types and files. When true the list goes
     * through the manager's load, expand and save actions, and onRestart and onStop act on it;
     * when false onCreate builds the list at once.
     */
    private boolean playlistExpandable;
 
    /**
     * True only on a fresh create that did not come from a notification; setupAdapter or
     * onServiceConnected, whichever first has both a playlist and the service, consumes it once.
     */
    private boolean autoPlayPending;
 
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
 
    protected RecyclerView recyclerView;
 
    protected LinearLayoutManager layoutManager;
 
    /**
     * Refresh action item, looked up only when needRefresh is set. Its action view is expanded
     * while the manager expands the playlist and collapsed when the expansion ends or fails.
     */
    private MenuItem refreshMenuItem;
 
    /**
     * Remembers a showRefreshAction request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
 
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable and
     * saved in the bundle.
     */
    private boolean needRefresh;
 
    /**
     * True while dialog 2 is shown; its OK button and cancel clear it. When it is restored true,
     * onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
 
    /**
     * Playlist this screen shows. Manager broadcasts replace it, and onServiceConnected swaps in
     * the service's own instance when both describe the same list, so that both sides share one
     * current index.
     */
    private Playlist playlist;
 
    private AudioCacheBinder cacheConnection2;

    private SeekBar seekBar;

    private TextView timeCurrentView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * -1 until onCreate fills in the default station; its name is the fallback share text when no
     * track text can be built.
     */
    int stationId = -1;
 
    /**
     * ringtoneType (1 ringtone, 2 notification, 3 alarm) and pendingIndex hold a set-as-sound
     * request that is waiting for a dialog, the settings screen or a permission result; -1 means
     * none. ringtoneType also serves as the permission request code.
     */
    private int ringtoneType = -1;

    private int pendingIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;

    /**
     * Replaced in onCreate by applyToolbarColors, which tints the play, pause and stop icons and
     * colors the title and time text with it.
     */
    private int defaultColor = -536870913;
 
    private int accentColor = -536870913;

    /**
     * serviceBinding is set before bindService, and serviceBound once the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * still in progress is also undone.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * These flags decide which context menu items are added and whether onContextItemSelected acts
     * on them; shareVisible decides whether the share item stays in the options menu.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    private boolean shareVisible = true;

    /**
     * Current phase of the pause blink; the blink runnable shows or hides the elapsed time by it,
     * then flips it.
     */
    private boolean progressVisible = false;

    /**
     * Created with the activity on the thread that constructs it; task callbacks post dialog
     * changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra, honoured only on a fresh create; -1 means none,
     * and it is reset to -1 once consumed.
     */
    private int autoPlayTrack  = -1;

    /**
     * Connection for AudioService; the same object is passed to bindService in onStart and
     * playTrack and to unbindService in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the later null checks on audioService
            // cover an empty reference.
            Radio100578.this.audioService= ((AudioService)((ServiceBinder)iBinder).serviceRef.get());
            Radio100578.this.serviceBound=true;
            // Brings the title, time and buttons in line with a service that may already be
            // playing.
            Radio100578.this.updateProgressUi();
            // A service already paused on this list starts the time label blinking at once instead
            // of waiting for the next Paused broadcast.
            if (Radio100578.this.audioService != null && Radio100578.this.isPlaylistPlaying() && Radio100578.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio100578.this.startBlinking();
            }
            // An empty service gets this list, with no autoplay of its own; a service holding the
            // same list keeps its instance, which replaces ours and is shown by the adapter, so
            // both sides see one current index. A different list is left alone.
            if (Radio100578.this.playlist != null && Radio100578.this.audioService != null) {
                Playlist listTEMP = Radio100578.this.audioService.getPlaylist();
                if (listTEMP == null || listTEMP.size() == 0) {
                    Radio100578.this.audioService.setPlaylist(Radio100578.this.playlist);
                    Radio100578.this.audioService.playerType = 3;
                    Radio100578.this.audioService.setAutoPlay(false);
                } else if (Radio100578.this.playlist.isSamePlaylist(listTEMP)) {
                    Radio100578.this.playlist = listTEMP;
                    Radio100578.this.audioService.playerType = 3;
                    Radio100578.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Radio100578.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(listTEMP);
                    }
                }
                // An explicit AutoPlayTrack from the launch intent wins over the default autoplay
                // of track 0. Both flags are cleared so a later reconnect in the same activity
                // does not start playback again. As in setupAdapter, playback starts only when the
                // service is stopped, or paused on a different list.
                boolean sameList = Radio100578.this.playlist.isSamePlaylist(Radio100578.this.audioService.getPlaylist());
                // sameList is taken after the block above, which may just have given the service
                // this very list; a service that was empty is then also stopped, so canAutoPlay
                // comes out true for it.
                boolean canAutoPlay = Radio100578.this.audioService.isStopped() || Radio100578.this.audioService.isPaused() && !sameList;
                if (Radio100578.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio100578.this.playTrack(Radio100578.this.autoPlayTrack);
                    }
                    Radio100578.this.autoPlayTrack = -1;
                    Radio100578.this.autoPlayPending = false;
                    return;
                }
                if (Radio100578.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Radio100578.this.playTrack(0);
                    }
                    Radio100578.this.autoPlayPending = false;
                }
           }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until the next
            // connection or onDestroy.
            Radio100578.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio100578.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Radio100578.this.cacheBound = true;
            // The cache service is told which file holds the shared cache data and which
            // per-screen file to load from, if that file exists.
            Radio100578.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio100578.this.audioCacheService.loadIfNotNotFound("Radio100578_cache.dat");
       }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheConnection2 is cleared with the flag; audioCacheService itself keeps its old
            // reference.
            Radio100578.this.cacheBound          = false;
            Radio100578.this.cacheConnection2    = null;
        }

    };

    // Toggles the elapsed time label so that it blinks while playback is paused.
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips progressVisible after applying it; for example, true shows the label
            // and sets false, so the next run hides it.
            if (Radio100578.this.timeCurrentView != null) {
                if (Radio100578.this.progressVisible) {
                    Radio100578.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio100578.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio100578.this.progressVisible = !Radio100578.this.progressVisible;
            }
        }
    });

    /**
     * Updates the elapsed time, and the seek bar when present, once a second while the service is
     * playing; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio100578.this.audioService != null) {
                if (Radio100578.this.seekBar != null) {
                    int position = Radio100578.this.audioService.getPosition();
                    if (position != -1) {
                        Radio100578.this.seekBar.setProgress(position);
                        Radio100578.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio100578.this.seekBar.setProgress(position);
                        Radio100578.this.setTimeText("0:00");
                    }
                    if (Radio100578.this.audioService.isPlaying()) {
                        // The runnable posts itself again only while the service plays, so the
                        // updates stop on pause or stop; updateProgressUi starts them again.
                        Radio100578.this.seekBar.postDelayed(Radio100578.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text changes, and the next run is posted on the
                // time label.
                int position = Radio100578.this.audioService.getPosition();
                if (position != -1) {
                    Radio100578.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio100578.this.setTimeText("0:00");
                }
                if (Radio100578.this.audioService.isPlaying()) {
                    Radio100578.this.timeCurrentView.postDelayed(Radio100578.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces the current one,
     * a failed load starts an expansion, and an expansion error ends the refresh spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isoldplay;
            if ("com.ixlevan.usaiowa.Radio100578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before this.playlist is replaced, so it compares against the old
                // list: true when the service has no list or is holding the earlier version of
                // this one.
                isoldplay = Radio100578.this.audioService != null && (Radio100578.this.audioService.getPlaylist() == null || Radio100578.this.audioService.getPlaylist().isSamePlaylist(Radio100578.this.playlist));
                // The loaded list takes the repeat mode kept in the audio preferences and the
                // current shuffle mode, so a reload does not reset the user's choices.
                Playlist.RepeatMode mode = getSavedRepeatMode(getAudioPreferences());
                Playlist.ShuffleMode mode2 = Radio100578.this.getPlaylistMode();
                Playlist list = Radio100578_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Radio100578.this.playlist = list;
                    Radio100578.this.playlist.repeatMode = mode;
                    Radio100578.this.playlist.shuffleMode = mode2;
                    // The service's current track is carried into the new list before the adapter
                    // shows it, and the list is then written back through the manager.
                    Radio100578.this.syncWithServicePlaylist(Radio100578.this.playlist);
                    Radio100578.this.setupAdapter();
                    Radio100578.this.savePlaylist();
                    if (isoldplay) {
                        (Radio100578.this.audioService).setPlaylist(Radio100578.this.playlist);
                        (Radio100578.this.audioService).playerType = 3;
                    }
                    // After the list swap the time, buttons and blink state are worked out again
                    // for the new list.
                    Radio100578.this.updateProgressUi();
                    if (Radio100578.this.audioService != null &&  Radio100578.this.isPlaylistPlaying()  && Radio100578.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio100578.this.startBlinking();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
            if ("com.ixlevan.usaiowa.Radio100578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio100578.this.expandPlaylist();
                return;
            }
            // Handled like PLAYLIST_LOADED, but without savePlaylist, since expandPlaylist already
            // asks the manager to save after expanding.
            if ("com.ixlevan.usaiowa.Radio100578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isoldplay = Radio100578.this.audioService != null && (Radio100578.this.audioService.getPlaylist() == null || Radio100578.this.audioService.getPlaylist().isSamePlaylist(Radio100578.this.playlist));
                Playlist.RepeatMode mode = getSavedRepeatMode(getAudioPreferences());
                Playlist.ShuffleMode mode2 = Radio100578.this.getPlaylistMode();
                Playlist list2 = Radio100578_PlaylistManager.getCurrentPlaylist();
                if (list2 != null) {
                    Radio100578.this.playlist = list2;
                    Radio100578.this.playlist.repeatMode = mode;
                    Radio100578.this.playlist.shuffleMode = mode2;
                    Radio100578.this.syncWithServicePlaylist(Radio100578.this.playlist);
                    Radio100578.this.setupAdapter();
                    if(isoldplay){
                        (Radio100578.this.audioService).setPlaylist(Radio100578.this.playlist);
                        (Radio100578.this.audioService).playerType = 3;
                    }
                  }
                // The refresh spinner ends even when the manager has no current playlist.
                Radio100578.this.hideRefreshAction();
                return;
            }
            if ("com.ixlevan.usaiowa.Radio100578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) return;
            // Of the remaining actions only ERROR goes on; PLAYLIST_SAVED needs no UI change here.
            if (!"com.ixlevan.usaiowa.Radio100578.PlaylistManager.broadcast.ERROR".equals(action)) return;
            String string2 = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
            if (string2 == null) return;
            // Enum.valueOf throws IllegalArgumentException for a status name it does not know;
            // only ERROR_EXPANDING ends the refresh spinner.
            if (PlaylistStatus.valueOf(string2) == PlaylistStatus.ERROR_EXPANDING) {
                Radio100578.this.hideRefreshAction();
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects AudioService state in the controls, but only while the service holds this screen's
     * playlist, so playback started elsewhere leaves these controls unchanged.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio100578.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // A new track is starting: the title comes from the service, pause is shown,
                    // blinking stops and the position resets to 0:00.
                    case Preparing: {
                        if (Radio100578.this.audioService != null) {
                            Radio100578.this.setTrackTitle(Radio100578.this.audioService.getNowPlayingText());
                        }
                        Radio100578.this.updatePlayPauseButtons(true);
                        Radio100578.this.stopBlinking();
                        if (Radio100578.this.seekBar != null) {
                            Radio100578.this.seekBar.setProgress(0);
                        }
                        Radio100578.this.setTimeText("0:00");
                        break;
                    }
                    // The title is blanked unless it already shows the no_track message, which
                    // then stays.
                    case Stopped: {
                        Radio100578.this.resetProgress();
                        Radio100578.this.updatePlayPauseButtons(false);
                        Radio100578.this.stopBlinking();
                        if (Radio100578.this.statusText != null && !Radio100578.this.statusText.equals(Radio100578.this.getString(R.string.no_track))) {
                            Radio100578.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio100578.this.updateProgressUi();
                        Radio100578.this.updatePlayPauseButtons(true);
                        Radio100578.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio100578.this.updatePlayPauseButtons(false);
                        Radio100578.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change, so the adapter can mark the current
                // row's new state.
                RecyclerView.Adapter adapter = Radio100578.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio100578.this.seekBar != null) {
                    // The position defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    Radio100578.this.seekBar.setProgress(position);
                    Radio100578.this.setTimeText( TimeFormatter.format(position));
                } else{
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    Radio100578.this.setTimeText( TimeFormatter.format(position));
                }
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String rawNowPlaying = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, any other text is
                // blanked, as the Stopped case does, unless the title already shows no_track.
                if (rawNowPlaying == null || rawNowPlaying.length() == 0) {
                    rawNowPlaying = Radio100578.this.getString(R.string.no_track);
                } else if (Radio100578.this.audioService != null && Radio100578.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Radio100578.this.statusText != null
                        && !Radio100578.this.statusText.equals(Radio100578.this.getString(R.string.no_track))) {
                    rawNowPlaying = "";
                }
                Radio100578.this.setTrackTitle(rawNowPlaying);
                return;
            }
            // Only the ERROR action gets past this test; its message takes the title slot, and a
            // missing message leaves the title as it was.
            if (!"com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action) && "com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio100578.this.setTrackTitle(errorMessage);
                }
           }
        }
    }

    /**
     * Listens for SetRingtoneService's result broadcasts; both the success and the error action
     * return without changing anything.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action)) return;
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". If the item
     * shows its URL, " " plus the URL follows. With no title the URL alone is used, and with
     * neither the text is empty and is returned unwrapped; otherwise it is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        // A null item yields the empty string, as an item with neither title nor URL does.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                StringBuilder details = new StringBuilder();
                // Details are joined in artist, album, year order, and empty ones are skipped;
                // only when at least one remains is the title followed by the bracketed list.
                String[] parts = {item.artist, item.album, item.year};
                for (String part : parts) {
                    if (part != null && part.length() > 0) {
                        if (details.length() > 0) {
                            details.append(", ");
                        }
                        details.append(part);
                    }
                }
                if (details.length() > 0) {
                    title = title + " (" + details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The request is stored first, because the rationale dialog and the permission request finish
     * asynchronously and onRequestPermissionsResult reads pendingIndex; requestType also becomes
     * the permission request code.
     */
    private void requestStoragePermission(int requestType, int index) {
        this.ringtoneType = requestType;
        this.pendingIndex = index;
        // A result other than 0, the granted value, means storage permission is missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -1 is the positive button; the negative button shares this listener and
                        // clears the pending request, as cancel does.
                        if (which == -1) {
                            ActivityCompat.requestPermissions(Radio100578.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio100578.this.ringtoneType);
                            return;
                        }
                        Radio100578.this.ringtoneType = -1;
                        Radio100578.this.pendingIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio100578.this.ringtoneType = -1;
                        Radio100578.this.pendingIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system request goes out at once; the pending fields stay set
            // for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // With permission already granted the request runs now, mapping request types to sound
        // types: 1 to 1, 2 to 2 and 3 to 4; for example, an alarm request for row 5 calls
        // setAsRingtone(5, 4).
        switch (requestType) {
            case 1:
                setAsRingtone(index, 1);
                break;
            case 2:
                setAsRingtone(index, 2);
                break;
            case 3:
                setAsRingtone(index, 4);
                break;
            default:
                break;
        }
        this.ringtoneType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis; the
     * outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes
     * 86400000 ms, that is 24 hours, or 0 when track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100578.PlaylistManager.action.LOAD", null, this,
                Radio100578_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100578_playlist.json");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * May be called from a task callback; the pending fields are cleared at once, and the dialog
     * switch, dismissing progress dialog 3 and showing info dialog 2, is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio100578.this.removeDialog(3);
                    Radio100578.this.setTrackInfo(item, result);
                    Radio100578.this.trackInfoScrollY = 0;
                    Radio100578.this.showingTrackInfo = true;
                    Radio100578.this.showDialog(2);
                    Radio100578.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The mode goes to this list and to the service's list, which can be separate objects, and is
     * committed under "PLAYLIST_MODE", which getPlaylistMode reads when neither list exists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
     * The service gets the mode through its setter, and the mode is committed under "REPEAT_MODE"
     * so that the next loaded playlist starts with it.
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
     * Fills the dialog 2 fields for an item; artist, album and year are reset here, so only the
     * tag listener sets them. A result identical to TrackResult.empty() counts as no result.
     */
    private void setTrackInfo(AudioItem item, TrackResult result) {
        String shoutcast;
        if (result != null && result != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Song" give "Station", two line
            // separators, then "Song"; an empty song title leaves the item title alone.
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners),
                    Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, so callers tell them apart by the which argument; cancel
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing is true and the service holds this list; in every other
     * case play is shown. The button views are looked up the first time they are needed.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise it
     * checks whether the cache service's path for the name exists on disk.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * False for a null URL and for the URL of the last failed stream lookup, so dialog 3 does not
     * query that stream again.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Opens the system screen for this package's write-settings permission with request code 50;
     * onActivityResult picks the request up from ringtoneType and pendingIndex when it returns.
     */
    private void requestWriteSettings(int requestType, int index) {
        this.ringtoneType = requestType;
        this.pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                if (which == -1) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                    Radio100578.this.startActivityForResult(intent, 50);
                    return;
                }
                Radio100578.this.ringtoneType = -1;
                Radio100578.this.pendingIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio100578.this.ringtoneType = -1;
                Radio100578.this.pendingIndex = -1;
            }
        });
    }

    // Carries the current track position over from the service's playlist to a freshly loaded one.
    private void syncWithServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            // When the service has no list, the copying step is skipped, but the service is still
            // given the new list below.
            Playlist tempPlaylist = audioService.getPlaylist();
            if (tempPlaylist != null) {
                Playlist.prepare();
                // When the service holds an object other than this.playlist but the same playlist,
                // the index is carried over. If the service's index does not point at its current
                // item, that item is found in the new list by equality, then by URI; for example,
                // a URI found at row 4 gives index 4.
                if (!tempPlaylist.matches((Object) this.playlist)) {
                    if (!tempPlaylist.isSamePlaylist(list)) {
                        return;
                    }
                    int playlistcurrentIndex = tempPlaylist.getCurrentIndex();
                    if (playlistcurrentIndex == -1 || !AudioItem.areSame(tempPlaylist.getItem(playlistcurrentIndex), audioService.getCurrentItem())) {
                        AudioItem localAudioItem = audioService.getCurrentItem();
                        if (localAudioItem != null) {
                            playlistcurrentIndex = list.indexOf(localAudioItem);
                            if (playlistcurrentIndex == -1) {
                                playlistcurrentIndex = list.indexOfUri(localAudioItem.uri);
                            }
                        } else {
                            playlistcurrentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (list.isValidIndex(playlistcurrentIndex)) {
                        list.setCurrentIndex(playlistcurrentIndex);
                    }
                }
                // The playback state is copied in every case where the service has a list, so the
                // rows can show it.
                list.playbackState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so quick messages replace each other instead of queueing. Null or empty
     * messages are ignored.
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
     * A color of -1 takes the primary color of the toolbar theme; any other value is used as is.
     * If no toolbar theme resolves, defaultColor keeps its earlier value. The accent comes from
     * the theme, with defaultColor as its fallback.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.defaultColor = color;
        }
        accentColor = this.defaultColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.defaultColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.defaultColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.defaultColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid index, not a live
     * stream, and for a ringtone (type 1) a phone. Each failure shows its own toast; only when all
     * pass do the item, its folder and the type go to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // isPhone is also true when no TelephonyManager is returned, so only a device
                    // that reports no phone type is refused a ringtone.
                    if (!isPhone() && type == 1) {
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
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up on first use; onStop clears some cached views, and this lookup brings
     * the label back when needed.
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
     * The index is set on this list before the list goes to the service, so the service receives
     * it pointing at the chosen track. Nothing is sent unless the adapter has an item at that
     * index and the service is known.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateProgressUi fetch the now-playing text
            // again, since it sets the title only while that view is null.
            trackTitleView = null;
            // When not bound, the play intent itself is used to bind; updateProgressUi then runs
            // from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, 1);
                return;
            }
            updateProgressUi();
        }
    }

    /**
     * The text is kept in statusText even when the view cannot be found, so it can be saved and
     * restored.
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
     * Takes sound types 1, 2 and 4; any other value, for example the request type 3, throws
     * IllegalArgumentException, so callers map request type 3 to 4 first.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        if (type != 4) {
            switch (type) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String getAnalyticsEvent() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist built without track resources as the manager's current playlist, under
     * the fixed id and with the current shuffle mode, then starts EXPAND with the four resource
     * arrays and asks for a save afterwards. The outcome returns as PLAYLIST_EXPANDED or ERROR,
     * and the refresh spinner starts now.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100578.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100578_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Radio100578/radio_playlist_30";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio100578_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100578_track_files);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100578_track_titles);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100578_track_descriptions);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100578_track_types);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100578_playlist.json");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter; later calls only swap its list. The autoplay flags are
     * consumed only once both the list and the service exist; otherwise they stay set for
     * onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100578));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another list, so
                // a session paused from this screen is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so autoPlayPending is cleared even when autoPlayTrack
            // was used.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Mode 0 opens the file privately; setShuffleMode and setRepeatMode write it, and
        // getPlaylistMode and the playlist receiver read it.
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", 0);
    }


    /**
     * Order of sources: this list's mode, then the service's, then the saved "PLAYLIST_MODE"
     * preference, then SEQUENTIAL. A saved name that is not a constant of the enum makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // With neither, the mode saved by setShuffleMode is used.
                SharedPreferences preferences = getAudioPreferences();
                String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
                mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the "listIndex" row kept in the activity's own preferences, 0 when none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1, meaning no row is fully visible, stored as 0.
     * It also stores the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Does nothing until the time label has been looked up; afterwards it leaves the label
     * visible, whatever blink phase it stopped in.
     */
    private void stopBlinking() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service holds the same playlist, whether it is playing, paused or stopped;
     * most UI updates check it so that another screen's playback is ignored.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 no extra permission is needed to write system settings.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isPhone() {
        // A phone type other than 0, the "none" type, or no manager at all counts as a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // Compares with Environment.MEDIA_MOUNTED, so read-only or removed storage fails the
        // check.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With no menu item yet, the request is saved in progressWhenReady and onCreateOptionsMenu
     * replays it.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Runs only for this screen's playlist. The title is fetched only when the cached view is
     * null, the time is filled from the position (-1 gives "0:00"), and the pending updater is
     * removed before it is posted again, so only one update chain runs.
     */
    private void updateProgressUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the list from its current playlist, so it is set before SAVE starts; the
     * PLAYLIST_SAVED answer is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100578.PlaylistManager.action.SAVE", null, this,
                Radio100578_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100578_playlist.json");
        Radio100578_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Shows or hides one heading/line/text row of the track info dialog; returns the text view when shown.
    private TextView bindTrackInfoRow(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        boolean visible = value != null && value.length() > 0;
        if (heading != null) {
            heading.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (line != null) {
            line.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (text != null) {
            if (visible) {
                text.setText(value);
            }
            text.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // When the row is hidden its old text is left in place but not shown; null is returned so
        // the caller skips work that needs visible text.
        return visible ? text : null;
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, for example from a row with no position, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the row, which onContextItemSelected reads
     * back. Info is offered only when the row has an item, a ringtone only on a phone, and nothing
     * at all for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100578_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared helper with the "material" kind.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the permission is now granted
     * and a request is still pending, it moves on to the storage permission; otherwise the request
     * is dropped. The result code is not consulted.
     */
    @Override
    public void onActivityResult(int n, int n2, Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.ringtoneType != -1 && this.pendingIndex != -1) {
                    this.requestStoragePermission(this.ringtoneType, this.pendingIndex);
                }
            } else {
                this.ringtoneType= -1;
                this.pendingIndex= -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service with its current index, or 0 without a list. Previous
     * and next go to the service only when it holds this list; otherwise they just move this
     * list's index and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        Intent intent;
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
            }
            return;
        }
        if (viewId == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        if (viewId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        if (viewId == R.id.prev) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (viewId == R.id.next) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (viewId == R.id.indicator_shuffle) {
            // Only SEQUENTIAL turns shuffle on; any other mode, SHUFFLE included, goes back to
            // SEQUENTIAL.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (viewId == R.id.indicator_repeat) {
            // Each tap goes OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no list the mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the row index set in onCreateItemContextMenu, and -1 goes straight to
     * the superclass. Groups 1 to 3 first need write-settings access, then storage permission, and
     * their request types become sound types in requestStoragePermission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean bl;
        int n = menuItem.getItemId();
        if (n == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                if (!this.ringtoneAllowed) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(1, n);
                } else {
                    this.requestWriteSettings(1, n);
                }
                break;
            }
            case 2: {
                if (!this.notificationAllowed) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(2, n);
                } else {
                    this.requestWriteSettings(2, n);
                }
                break;
            }
            case 3: {
                if (!this.alarmAllowed) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(3, n);
                } else {
                    this.requestWriteSettings(3, n);
                }
                break;
            }
            // With no track text the shared text falls back to the station name, so a share is
            // always sent once an item is found.
            case 4: {
                Intent intent;
                if (!this.shareAllowed) break;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem != null) {
                        String string2 = this.buildNowPlayingText(audioItem);
                        String text = string2;
                        if (string2.length() == 0) {
                            text = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    intent = null;
                }
                if (intent == null) break;
                this.startActivity(intent);
                break;
            }
            // Builds a play intent for this row and playlist and wraps it in a PendingIntent,
            // together with a pending load intent for the manager. Fresh request codes from
            // IdGenerator keep these pending intents from replacing each other, since equal
            // intents with equal codes resolve to the same PendingIntent.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int n2 = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String string3 = audioItem.title;
                        Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", n);
                        intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX", Radio100578_PlaylistManager.getActionPrefix());
                        if (string3 != null && !string3.isEmpty()) {
                            intent.putExtra("com.ixlevan.usaiowa.extra.TITLE", string3);
                        }
                        Intent intent2 = Radio100578_PlaylistManager.newLoadIntent(this, "Radio100578_playlist.json");
                        intent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent2, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, n2, intent, 0);
                        if (pendingIntent != null) {
                            // A connected cache service gets the download directly; otherwise
                            // AudioCacheService is started with DOWNLOAD, the source URI, AUTOPLAY
                            // true and the pending play intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent2 = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                                intent2.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                intent2.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent2);
                            }
                            getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: the same two paths as above, but with AUTOPLAY false and no play
            // intent.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadDefault(audioItem.uri);
                        } else {
                            intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                AudioItem audioItem;
                if (this.playlist != null && this.audioCacheService != null && (audioItem = this.playlist.getItem(n)) != null) {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Pause applies only when the row is the current item of the list the service holds;
            // any other row sends nothing.
            case 16: {
                Intent intent;
                if (this.audioService != null && this.playlist != null && (bl = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                } else {
                    intent = null;
                }
                if (intent == null) break;
                this.startService(intent);
                break;
            }
            case 17: {
                Intent intent;
                if (this.audioService != null && this.playlist != null && (bl = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                } else {
                    intent = null;
                }
                if (intent == null) break;
                this.startService(intent);
                break;
            }
            // Stops playback when the row is the service's current item, then resets the row's
            // cache progress to 0 when the cache service is connected, and redraws the rows only
            // if something changed.
            case 18: {
                boolean bl3 = false;
                if (this.audioService != null && this.playlist != null) {
                    bl = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n);
                    if (bl) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setCacheProgress(this.playlist.getUri(n), 0);
                        }
                        bl3 = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setCacheProgress(this.playlist.getUri(n), 0);
                        bl3 = true;
                    }
                    if (bl3) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // With the cache service connected the file is deleted directly; otherwise a DELETE
            // intent carries the URI to it.
            case 19: {
                AudioItem audioItem;
                if (this.playlist != null && (audioItem = this.playlist.getItem(n)) != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCacheFile(audioItem.uri);
                        break;
                    }
                    Intent intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(n);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Only stores the item and shows progress dialog 3; onPrepareDialog starts the actual
            // lookup.
            case 6: {
                AudioItem audioItem;
                if (this.playlist != null && (audioItem = this.playlist.getItem(n)) != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
                break;
            }
            // Unknown groups go to the superclass, so only the groups handled here are reported as
            // consumed.
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * The controls layout is inflated into the stub before any button lookup. The bundle restores
     * the dialog and title state, the launch intent sets the autoplay flags, and the playlist is
     * then either loaded, built in place, or left to the manager's pending broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio100578_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Fills in the default station before the id is used for sharing.
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultStationId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            this.showingTrackInfo   = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo      = this.showingTrackInfo;
            this.lastBadHtml        = bundle.getString("LastBad7Html");
            // A lookup that was in progress also counts as restoring track info, so the playlist
            // below is loaded with a max age of 0.
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle         = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum         = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist        = bundle.getString("TrackInfoArtist");
            this.trackInfoYear          = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast     = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription   = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY       = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText             = bundle.getString("StatusText");
            if (this.statusText  != null) {
                this.setTrackTitle( this.statusText);
            }
            this.progressWhenReady  = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh        = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The extra is read only on a fresh create; a recreated activity gets -1, so a
            // rotation does not restart the track.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack",-1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch from the launcher gives true; a launch with "fromNotification"
        // or any recreation gives false.
        this.autoPlayPending = bundle == null && !fromNotification;
        // When the manager is idle, an expandable list is loaded and any other list is built here
        // from the four resource arrays. When it is busy, its broadcast brings the list; the flags
        // are worked out again only on a fresh create, and the spinner shows if an expansion is
        // running.
        if (!Radio100578_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100578_track_types, R.array.Radio100578_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The saved list is accepted if it is under 24 hours old, unless track info is
                // shown or being restored, in which case the max age is 0.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander      = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Radio100578/radio_playlist_30";
                Playlist.PlaylistExpander withTracks = playlistExpander.withResources(this, R.array.Radio100578_track_files, R.array.Radio100578_track_titles, R.array.Radio100578_track_descriptions, R.array.Radio100578_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.setupAdapter();
            }
        } else {
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100578_track_types, R.array.Radio100578_track_files);
            }
            if (Radio100578_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        this.setVolumeControlStream(3);
        AdHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 means the toolbar theme's primary color; onToolbarSwatchReady may later replace it.
        this.applyToolbarColors(-1);
    }


    /**
     * Dialog 2 keeps its inflated view in trackInfoView, and both of its exits clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running task and removes the dialog, so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int n) {
        Dialog dialog;
        switch (n) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Radio100578.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio100578.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Radio100578.this.pendingTask != null) {
                            Radio100578.this.pendingTask.cancel(true);
                            Radio100578.this.pendingTask = null;
                            Radio100578.this.pendingItem = null;
                            Radio100578.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(n);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is pinned as an action with the share icon, or removed when shareVisible is
     * false. The refresh item stays only when needRefresh is set, and a spinner request saved
     * earlier is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The running lookup is cancelled so its callback does not post dialogs for a destroyed
     * activity, and the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService= null;
        super.onDestroy();
    }

    /**
     * Shuffle choices return false after applying the mode, so the superclass also sees them; the
     * other known items are reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so the rebuilt list can scroll
                // back to it.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text, skipping no_track, and appends the URI
                // for a remote item; for example, title "X" and URI U give the listening_to text
                // for X, a space, then U.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, StationNames.getName(this, this.stationId)) : shareText;
                Intent menuIntent = new Intent("android.intent.action.SEND");
                menuIntent.setType("text/plain");
                menuIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(menuIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position and playback state are saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo* fields. Dialog 3 starts a lookup for pendingItem that
     * depends on the item: a stream queries its server unless that URL failed before, an asset
     * reads its tags from the packaged file, and any other item is fetched by URL.
     */
    @Override
    protected void onPrepareDialog(int n, Dialog dialog1) {
        super.onPrepareDialog(n, dialog1);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                this.bindTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
                this.bindTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
                this.bindTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
                this.bindTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
                TextView descriptionText = this.bindTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
                if (descriptionText != null) {
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog's content is laid out,
                        // when the saved offset can be reached.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio100578.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            return;
        }
        if(n == 3) {
            final AudioItem item = pendingItem;
            // A restored dialog 3 with no pending item only posts its own removal.
            if(item != null) {
                if( item.type.isLiveStream()){
                    if(isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onResult(TrackResult result) {
                                // An empty result also marks the URL, so the next request for this
                                // stream shows empty info at once.
                                if (result == null || result == TrackResult.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Error codes -1 and -3 mark the URL; other codes leave it open
                                // for another try.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                                Toast.makeText(Radio100578.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A URL that failed before gets empty info straight away, without another
                    // network request.
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }
                pendingItem   = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        // An unreadable file has no tags, so artist, album and year stay empty.
                        TrackInfo info = tags != null ? tags : new TrackInfo();
                        // The task and item are cleared before the dialog switch; removing dialog
                        // 3 then lets dialog 2 show the tag values set below.
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        setTrackInfo(item, TrackResult.empty());
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetLoader = new AssetInfoTask(listener);
                    pendingTask = assetLoader;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, TrackResult.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither streams nor assets have their tags read from the URI in
                // the background.
                RemoteInfoTask htmlLoader = new RemoteInfoTask(listener);
                pendingTask = htmlLoader;
                htmlLoader.execute(new String[]{item.uri});
                return;
            }
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Request codes are the ringtone request types 1 to 3; the first result 0 means granted, and
     * type 3 maps to sound type 4. The pending request is cleared afterwards in every case, the
     * superclass codes included.
     */
    @Override
    public void onRequestPermissionsResult(int n, String[] arrstring, int[] arrn) {
        boolean bl = true;
        switch (n) {
            default: {
                super.onRequestPermissionsResult(n, arrstring, arrn);
                break;
            }
            case 1: {
                if (arrn.length <= 0 || arrn[0] != 0) break;
                this.setAsRingtone(this.pendingIndex, 1);
                break;
            }
            case 2: {
                if (arrn.length <= 0 || arrn[0] != 0) break;
                this.setAsRingtone(this.pendingIndex, 2);
                break;
            }
            case 3: {
                if (arrn.length <= 0 || arrn[0] != 0) {
                    bl = false;
                }
                if (!bl) break;
                this.setAsRingtone(this.pendingIndex, 4);
            }
        }
        this.ringtoneType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Only for expandable lists: if the saved status is EXPANDED the list is expanded again, and
     * if it is SAVED it is loaded when under 24 hours old; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio100578_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it shows. Every key here must
     * match the one onCreate reads, "LastBad7Html" included.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service with a START intent when neither bound nor binding, and registers each
     * receiver only when its field is null; onStop unregisters them and clears the fields.
     * updateProgressUi does nothing until the service connects, and onServiceConnected repeats it
     * then.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType =  PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.Radio100578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100578.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        this.updateProgressUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding it. Binding,
     * receivers and cached views are released, so onStart and the lazy lookups set them up again;
     * clearing trackTitleView also makes updateProgressUi refetch the title.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio100578_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind that has not connected yet, which keeps the bind and unbind
        // calls paired.
        if (this.serviceBound || this.serviceBinding) {
            (this).unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The blinker and the position updater restart when the service reconnects.
        this.stopBlinking();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar        = null;
        this.hideRefreshAction();
    }

    /**
     * A first color of -1 leaves the controls bar background as it was; the second color goes to
     * applyToolbarColors, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int n, int n2) {
        LinearLayout linearLayout;
        if (n != -1) {
            this.toolbarColor = n;
            linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(n2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * Has to be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Radio100578 radio;

        /**
         * Reconciles each row's cache entry with the files on disk and with the player, and
         * returns whether any state changed so that onPostExecute redraws the rows. Cancellation
         * is checked between items.
         */
        @Override
        protected final Object doInBackground(Object[] arrobject) {
            Playlist currentPlaylist = radio.playlist;
            boolean statesupdate = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // Only when the service holds this list is its current item matched; otherwise
                    // AudioItem.empty() stands in, and no row counts as identical.
                    boolean oldplay = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem item = oldplay ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = radio.playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.uri;
                        boolean identical = audioItem.isSameAs(item);
                        if (radio.audioCacheService.hasCacheEntry(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                            // A row marked cached loses the flag when caching is off or its file
                            // is gone; a DOWNLOADED row gains the flag if its file exists and
                            // otherwise drops back to NONE.
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && radio.hasCachedFile(cacheItem.fileName))) {
                                    radio.audioCacheService.setCacheFlag(url, false);
                                    statesupdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && radio.hasCachedFile(cacheItem.fileName)) {
                                    radio.audioCacheService.setCacheFlag(url, true);
                                } else {
                                    radio.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                }
                                statesupdate = true;
                            }
                            // The state read before the updates above decides: QUEUED rows are
                            // downloaded when auto-download is on and the item is downloadable and
                            // not live, while PLAYING or STREAMING rows other than the service's
                            // current item become STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    radio.audioCacheService.downloadDefault(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!oldplay || !identical)) {
                                radio.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                statesupdate = true;
                            }
                        }
                        // The service's current row mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused; when stopped the row keeps its state.
                        if (oldplay && identical) {
                            CacheItem.CacheState playingState;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    playingState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playingState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!radio.audioService.isPaused()) continue;
                                playingState = CacheItem.CacheState.PAUSED;
                            }
                            radio.audioCacheService.setCacheStatus(url, playingState);
                            statesupdate = true;
                        }
                    }
                } else {
                    // With no service only the cache flags are reconciled, and playback states are
                    // left as they are.
                    int n = radio.playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem audioItem2 = radio.playlist.getItem(i);
                        if (audioItem2 == null) continue;
                        String url = audioItem2.uri;

                        if (!radio.audioCacheService.hasCacheEntry(url)) continue;
                        CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                            if (cacheEnabled && radio.hasCachedFile(cacheItem.fileName)) continue;
                            radio.audioCacheService.setCacheFlag(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (cacheEnabled && radio.hasCachedFile(cacheItem.fileName)) {
                                radio.audioCacheService.setCacheFlag(url, true);
                            } else {
                                radio.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        statesupdate = true;
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return statesupdate;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object object) {
            // Redraws only when the task was not cancelled and reported a change, and only while
            // the list view exists.
            Boolean updates = (Boolean) object;
            if (!this.isCancelled() && updates && radio.recyclerView != null) {
                RecyclerView.Adapter adapter   = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
