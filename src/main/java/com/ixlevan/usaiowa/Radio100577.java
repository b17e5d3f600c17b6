/*
 * Drives a radio playlist screen: it binds to AudioService to play tracks from a Playlist shown in
 * a RecyclerView, and keeps its buttons, title, elapsed time and list rows in step with the
 * service through local broadcasts and a once-a-second position poll. The playlist is either built
 * at once from resource arrays or loaded, expanded and saved by Radio100577_PlaylistManager, whose
 * results come back through PlaylistManagerReceiver and are pushed into the service. A row's
 * context menu offers track info, sharing, and ringtone, notification or alarm sounds. The sound
 * options pass through storage and system-settings permission steps that carry the request in
 * pendingRequestCode and pendingTrackIndex. Track-info text, dialog state and list position
 * survive recreation through the saved-state bundle and preferences.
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

public class Radio100577 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText so the title returns after
     * recreation, and it is compared with the no_track string when a stop or an empty now-playing
     * text arrives.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every control
     * checks it for null because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a running reconciliation stops at its next row once the
     * screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track-info dialog 2, created in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is saved with the instance state and reapplied
     * after layout in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays. The info callbacks fill them, a null or empty
     * value hides its section, and all six are saved and restored across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultStationId. Both share
     * actions use it for the station name when no track text exists.
     */
    int sourceId = -1;
    /**
     * Track whose info is being fetched. It is non-null from the menu choice until a result or
     * failure arrives, and is saved as GettingTrackInfo so a recreated screen knows a request was
     * under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch. It is cancelled by the progress dialog's cancel and by onDestroy,
     * and cleared when its result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream URL whose last metadata fetch failed with code -3 or -1. isNewHtml returns false
     * for it, so that stream's next info request shows an empty result without fetching. volatile
     * makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Radio100577_PlaylistManager must
     * expand. It decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch not opened from a notification. Whichever of
     * onServiceConnected and setupRecycler first has both a playlist and the service plays track 0
     * if the service is idle, then clears the flag.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item whose action view shows loading progress. It is null until the options menu is
     * built, and stays null when needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Ringtone request awaiting a permission answer: code 1, 2 or 3 for ringtone, notification or
     * alarm, paired with the track index in pendingTrackIndex. Both return to -1 after every
     * outcome, and onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu expands
     * the refresh action then. It is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it becomes true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. It is cleared by the dialog's OK button or cancel, saved across
     * recreation, and it gates refilling dialog 2 in onPrepareDialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheBinder cacheHandle;
    private PlayerType playbackMode = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Tint for the play, pause and stop icons and color for the title and time text.
     * applyColorTheme replaces it with a given color or with the toolbar theme's primary color.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Bound is set on connect and cleared on disconnect; pending is set whenever bindService is
     * called. onStart binds only when neither is set, which keeps a single bind, and onStop
     * unbinds when either is set.
     */
    private boolean audioServiceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags decide which menu entries onCreateItemContextMenu adds and which
     * onContextItemSelected acts on. Ringtone, notification and alarm start false; share starts
     * true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the bar.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink; each blinker tick shows or hides the time view and flips
     * this flag.
     */
    private boolean blinkVisible = false;
    /**
     * Field initializers run on the main thread, so this handler posts to the UI thread and lets
     * task callbacks touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track requested by the launching intent's AutoPlayTrack extra, read only on a fresh create;
     * -1 means none. It takes priority over autoPlayOnStart, and both are cleared after the first
     * attempt.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Receives the bound AudioService, refreshes the controls, merges this screen's playlist with
     * the service's and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the service instance out of the binder, so later calls go straight to its
            // methods; the steps below still check it for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            updateUiFromService();
            // A service paused on this screen's playlist starts the blinking time display, so the
            // paused state shows right after binding.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // A non-empty service list that isSamePlaylist with ours is adopted, so activity and
            // service share one cursor and state. A null or empty service list is replaced with
            // ours. A different non-empty list is left in the service untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // Each path that hands over or adopts a playlist also sets playerType 3
                        // and turns auto-play off, matching the PLAYER_TYPE extra 3 sent with play
                        // and start intents.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Idle means stopped, or paused on some other list, because && binds tighter than
                // ||. For example, a service paused on this same playlist is not idle, so
                // auto-play does not override the user's paused track; one paused on another list
                // is idle.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || audioService.isPaused() && !sameList;
                // An explicit track index wins over the plain auto-play flag. Both are cleared
                // after one try so a later reconnect does not restart playback.
                if (autoPlayTrackIndex >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is dropped; audioService keeps its reference until onDestroy
            // clears it.
            audioServiceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it stores the instance and hands the service
     * its two file names; on disconnect it clears the bound flag and cacheHandle.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Radio100577_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    /**
     * Each tick flips the time view between INVISIBLE (4) and VISIBLE (0). It runs while playback
     * is paused, and every stop path sets the view back to VISIBLE.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int visibility = !blinkVisible ? 4 : 0;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position each second while it plays, writing it to the seek bar when one
     * is attached and always to the time text. It reschedules itself only while isPlaying is true,
     * so the chain ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, and the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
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
     * Null and empty fields count the same. Title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)"; album without artist gives "Song (Album, 1999)". Remote tracks get a space and
     * the URI appended. Without a title only the URI is used, and with neither an empty string is
     * returned. A non-empty result is wrapped in listening_to.
     */
    private String describeTrack(AudioItem track) {
        boolean hasAlbum;
        boolean hasArtist;
        String text;
        boolean hasYear;
        String result = "";
        if(track != null) {
            text = track.title;
            if(text != null && text.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                hasArtist = artist == null || artist.length() <= 0 ? false : true;
                hasAlbum = album == null || album.length() <= 0 ? false : true;
                hasYear = year == null || year.length() <= 0 ? false : true;
                // Only the first field present goes in without a leading comma, so a track with
                // just a year gives "Song (1999)" and one with no fields gives just "Song".
                if(hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if(hasArtist) {
                        text = text + artist;
                        if(hasAlbum) {
                            text = text + ", " + album;
                        }

                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        text = text + album;
                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if(hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                result = text;
                if(track.isRemote()) {
                    if(result.length() > 0) {
                        text = result + " ";
                    }

                    result = text + track.uri;
                }
            }
            else if(track.uri != null && track.uri.length() > 0) {
                result = track.uri;
            }
        }

        // An empty result stays empty so that both share paths can substitute the station name.
        return result.length() == 0 ? "" : this.getString(R.string.listening_to, new Object[]{result});
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once external-storage write permission
     * is held. The request is stored first so the permission callbacks can finish it. Example:
     * code 3 for index 5 with the permission held calls setRingtone(5, 4) at once; without it the
     * pair waits in the pending fields for onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is
        // missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale is due, the user confirms an explanation first.
            // Only OK leads to the system prompt, which uses the stored request code so
            // onRequestPermissionsResult can map it back.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // -1 is BUTTON_POSITIVE. -2 (BUTTON_NEGATIVE) and any other button
                            // drop the pending request.
                            case -1: {
                                ActivityCompat.requestPermissions(Radio100577.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            }
                            case -2: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button also drops the request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        }
        else {
            // Request codes 1, 2 and 3 become set types 1, 2 and 4, which ringtoneTypeName names
            // as ringtone, notification sound and alarm sound. Any other code sets nothing.
            int setType = 0;
            switch(requestCode) {
                case 1: {
                    setType = 1;
                    this.setRingtone(index, setType);
                    break;
                }
                case 2: {
                    setType = 2;
                    this.setRingtone(index, setType);
                    break;
                }
                case 3: {
                    setType = 4;
                    this.setRingtone(index, setType);
                    break;
                }
            }

            // The request is finished here, so the pending pair is cleared to keep
            // onActivityResult from replaying it.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio100577_PlaylistManager to load the saved playlist file, passing the maximum age in
     * milliseconds the manager should accept. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100577.PlaylistManager.action.LOAD", null, this, Radio100577_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100577_playlist.json");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        this.startService(intent);
    }

    /**
     * Finishes a live-stream info request. It clears the task and pending item at once, then on
     * the main thread closes the progress dialog, fills the track-info fields from the stream
     * result and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        // Posting through the main-thread handler lets this run from the stream task's callback
        // and still touch dialogs and views.
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastText;
                    removeDialog(3);
                    // TrackResult.empty() is compared by reference and means no data, as passed
                    // for a URL already in lastBadHtml; in that case only the item title shows.
                    if(result != null && result != TrackResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // The stream's current song goes under the station title after a blank
                        // line, so "Station" and song "Tune" give "Station", an empty line, then
                        // "Tune".
                        if(result.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + result.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }

                        // The Shoutcast stats take one line each: online or offline from status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcastText = getString((result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners,
                                new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + newline +
                                getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) +
                                newline + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) +
                                newline + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    }
                    else {
                        trackTitle = item.title;
                        shoutcastText = "";
                    }

                    trackShoutcast = shoutcastText;
                    // Stream results carry no tags, so artist, album and year are blanked and
                    // onPrepareDialog hides their sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True when the service exists and holds a playlist that isSamePlaylist with this screen's,
     * whether it is playing, paused or stopped. The receiver and the controls use it to ignore
     * playback of other lists.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            playing = true;
        }

        return playing;
    }

    /**
     * Shows pause only when the service is playing and its playlist is this screen's; otherwise it
     * shows play. The other button is hidden with GONE (8), and both are looked up lazily because
     * they come from the inflated stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int visibility;
        if(!isPlaying || !this.isPlaylistPlaying()) {
            isPlaying = false;
        }
        else {
            isPlaying = true;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            visibility = !isPlaying ? 0 : 8;
            this.playButton.setVisibility(visibility);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            visibility = isPlaying ? 0 : 8;
            this.pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Routes the control buttons. Transport actions go to AudioService as intents, previous and
     * next move the local cursor when the service holds another list, and the shuffle and repeat
     * indicators step through their modes.
     */
    @Override public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Play hands the service this playlist first, so pressing it switches playback to
                // this screen's list, starting at the list's current index, or 0 when there is no
                // playlist.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
            else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            else if(id == R.id.prev) {
                // With the service on this list, the service changes the track. Otherwise only the
                // list's current position moves and the rows are redrawn, without starting
                // playback.
                if(this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                    return;
                }
                if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.next) {
                if(this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                    return;
                }
                if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.indicator_shuffle) {
                // Shuffle is a two-state toggle; any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL.
                if(this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. No playlist counts
                // as OFF, so the first press then chooses ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns false for a null URL or for the one stored in lastBadHtml, and true for anything
     * else.
     */
    private boolean isNewHtml(String url) {
        boolean isNew;
        if(url == null || url.equals(this.lastBadHtml)) {
            isNew = false;
        }
        else {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's, which may be a different
     * object. The mode is saved as PLAYLIST_MODE for getPlaybackOrder to read back, and the status
     * is toasted when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String status) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist serviceList = this.audioService != null ? this.audioService.getPlaylist() : null;
        if(serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the method
                // returns.
                editor.commit();
            }
        }

        if(status != null && status.length() > 0) {
            this.showToast(status);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist is
     * set directly, and the mode is saved as REPEAT_MODE, which PlaylistManagerReceiver reads back
     * for each newly delivered playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(status != null && status.length() > 0) {
            this.showToast(status);
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queueing several.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Reached only when canWriteSettings is false, which happens only from API 23 on. The request
     * is stored, and after OK the system write-settings screen for this package opens with request
     * code 50 for onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -1: {
                        // The pending pair stays set while the settings screen is open, so
                        // onActivityResult can resume the same request.
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                        Radio100577.this.startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    case -2: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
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
     * Writes the elapsed-time label, looking the view up on first use; the lookup is retried on
     * each call until the view exists.
     */
    private void setTimeText(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Opaque white 0xFFFFFFFF means no color was given. The primary color then comes from the
     * toolbar theme attribute, and keeps its current value when that attribute is unset. The
     * accent is derived from the themed context with the primary as fallback, but only the primary
     * is applied: as a SRC_IN tint on the icons and as text color.
     */
    private void applyColorTheme(int color) {
        if(color != 0xFFFFFFFF) {
            this.primaryColor = color;
        }
        else {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(theme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        }

        this.accentColor = this.primaryColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(theme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves the first fully visible row to this activity's private preferences, or 0 when no row
     * is fully visible (-1). It also saves the playlist's playback state and current index.
     * restoreListPosition reads listIndex back.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Final checks before the work goes to SetRingtoneService. External storage must be mounted
     * and the index valid; live streams are refused, and a ringtone (type 1) is refused on a
     * device without telephony. The service gets the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if(!isExternalStorageMounted()) {
            String message = this.getString(R.string.unable_to_set_no_external_storage,
                    new Object[]{this.ringtoneTypeName(type)});
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem item = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                new Object[]{this.ringtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    }
                    else if(!this.isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        serviceIntent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        this.startService(serviceIntent);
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
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Starts playback of one row. The list cursor is moved first so the service, given this
     * playlist, starts from the right track.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item comes from the adapter; a missing adapter or item means nothing is sent.
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(track != null && audioService != null) {
            this.audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Dropping the cached title view makes updateUiFromService, which sets the title only
            // while that view is null, write the new now-playing text.
            this.trackTitleView = null;
            // When not yet bound, binding with the play intent (flag 1 is BIND_AUTO_CREATE) lets
            // onServiceConnected refresh the UI; when already bound the refresh happens now.
            if(!audioServiceBound) {
                serviceBindPending = true;
                this.bindService(playIntent, this.audioServiceConnection, 1);
            }
            else {
                this.updateUiFromService();
            }
        }
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Maps set type 1, 2 or 4 to its display name and throws IllegalArgumentException for any
     * other value, so callers must pass a type from the request-code mapping.
     */
    private String ringtoneTypeName(int type) {
        int resId = R.string.ringtone;
        switch(type) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return this.getString(resId);
    }

    /**
     * Below API 23 no special grant is needed, so this is always true there; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio100577_activity_title);
    }

    @Override public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 50, the write-settings screen, is handled here. If the grant now exists and
        // a request is pending, it replays through setRingtoneWithPermission, which next checks
        // storage permission; without the grant the request is dropped. Example: an alarm request
        // for row 5 stored as (3, 5) becomes setRingtoneWithPermission(3, 5).
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The item id carries the row index and the group id selects the action; group 6, track info,
     * is handled apart from the switch. Every recognized group returns true, while an id of -1 or
     * an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId != -1) {
            int groupId = item.getGroupId();
            if(groupId != 6) {
                switch(groupId) {
                    case 17: {
                        // Stop is sent only when the service plays this list and the chosen row is
                        // its current track.
                        if(this.audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass());
                            this.startService(stopIntent);
                        }

                        break;
                    }
                    // Share uses describeTrack for the row and falls back to the listening_to text
                    // with the station name when that text is empty.
                    case 4: {
                        if(this.shareAllowed) {
                            Intent shareIntent = null;
                            if(this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if(track != null) {
                                    String text = this.describeTrack(track);
                                    String shareText = text.length() == 0 ? this.getString(R.string.listening_to,
                                            new Object[]{StationNames.getName(this, this.sourceId)}) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if(shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }

                        break;
                    }
                    // Without write-settings access the request first goes through the settings
                    // screen; otherwise it goes straight to the storage-permission step. Groups 2
                    // and 3 below follow the same path.
                    case 1: {
                        if(this.ringtoneAllowed) {
                            if(this.canWriteSettings()) {
                                this.setRingtoneWithPermission(1, itemId);
                            }
                            else {
                                this.requestWriteSettingsPermission(1, itemId);
                            }
                        }

                        break;
                    }
                    // Groups 14 and 15 both play the chosen row.
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    case 2: {
                        if(this.notificationAllowed) {
                            if(this.canWriteSettings()) {
                                this.setRingtoneWithPermission(2, itemId);
                            }
                            else {
                                this.requestWriteSettingsPermission(2, itemId);
                            }
                        }

                        break;
                    }
                    // Resets the row's cache progress to 0. If the row is the service's current
                    // track on this list, playback is stopped first. Rows are redrawn whenever
                    // something changed.
                    case 18: {
                        if(this.audioService != null && this.playlist != null) {
                            boolean changed = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)) ? true : false;
                            if(!changed) {
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
                                    changed = true;
                                }
                            }
                            else {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stopPlayback();
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
                                }

                                changed = true;
                            }

                            if(changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;
                    }
                    case 3: {
                        if(this.alarmAllowed) {
                            if(this.canWriteSettings()) {
                                this.setRingtoneWithPermission(3, itemId);
                            }
                            else {
                                this.requestWriteSettingsPermission(3, itemId);
                            }
                        }

                        break;
                    }
                    // Pause is sent only for the current track of the list the service holds.
                    case 16: {
                        if(this.audioService == null || this.playlist == null || !(this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !(this.playlist.isCurrentIndex(itemId))) {
                            break;
                        }

                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        this.startService(pauseIntent);
                        break;
                    }
                    // Cancels the row's download when the cache service is bound; when it is not
                    // bound, nothing happens.
                    case 13: {
                        if(this.playlist != null && this.audioCacheService != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if(track != null) {
                                this.audioCacheService.cancelDownload(track.uri);
                            }
                        }

                        break;
                    }
                    // Deletes the cached file directly when the cache service is bound, and
                    // otherwise through a DELETE intent that starts the service.
                    case 19: {
                        if(this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if(track != null) {
                                if(this.audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", track.uri);
                                    this.startService(deleteIntent);
                                }
                                else {
                                    this.audioCacheService.deleteCacheFile(track.uri);
                                }
                            }
                        }

                        break;
                    }
                    // Downloads a downloadable, non-live row: directly when bound, or with a
                    // DOWNLOAD intent carrying AUTOPLAY false when not.
                    case 12: {
                        if(this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if(track != null && (track.isDownloadable()) && !track.type.isLiveStream()) {
                                if(this.audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                                else {
                                    this.audioCacheService.downloadDefault(track.uri);
                                }
                            }
                        }

                        break;
                    }
                    // Downloads the row and plays it afterwards. A PendingIntent for
                    // AudioService's PLAY action carries the row index, player type 3, playlist
                    // id, manager prefix, title, and a second PendingIntent that starts the
                    // playlist manager's load of the playlist file.
                    case 11: {
                        if(this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if(track != null && (track.isDownloadable()) && !track.type.isLiveStream()) {
                                // Request codes come from IdGenerator.next. Android treats
                                // PendingIntents that differ only in extras as the same one, so
                                // the request codes keep them apart when they differ.
                                int requestId = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = track.title;
                                Intent playTrackIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playTrackIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", itemId);
                                playTrackIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                                if(currentPlaylist != null) {
                                    playTrackIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                playTrackIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio100577_PlaylistManager.getPackagePrefix());
                                if(title != null && !title.isEmpty()) {
                                    playTrackIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
                                }

                                Intent loadPlaylistIntent = Radio100577_PlaylistManager.createLoadIntent(this,
                                                "Radio100577_playlist.json");
                                playTrackIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                                PendingIntent pendingPlay = PendingIntent.getService(this, requestId,
                                                playTrackIntent, 0);
                                // A null PendingIntent shows a toast with duration 1 (LENGTH_LONG)
                                // instead of starting the download.
                                if(pendingPlay != null) {
                                    if(this.audioCacheService != null) {
                                        this.audioCacheService.downloadFile(track.uri, false, true, pendingPlay);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", pendingPlay);
                                        this.startService(downloadIntent);
                                    }

                                    getAnalyticsEventName();
                                    this.getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            1).show();
                                }
                            }
                        }

                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            }
            else if(this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if(track != null) {
                    this.pendingTrackItem = track;
                    this.showDialog(3);
                }
            }

            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the controls, restores saved track-info and status state, reads the auto-play
     * request, and gets a playlist either through the manager service or directly from resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio100577_activity_title);
        // The radio controls are inflated into the music_controls stub. setInflatedId(-1),
        // View.NO_ID, leaves the inflated root with its own id, and the stub is hidden if
        // inflation yields nothing.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if(controls == null) {
                stub.setVisibility(8);
            }
        }

        // Each control button is looked up and given this activity as click listener; onClick
        // tells them apart by view id.
        if(playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        Intent intent = this.getIntent();
        if(this.sourceId == -1) {
            this.sourceId = StationNames.getDefaultStationId(this);
        }

        // true while a track-info dialog was showing or being prepared before the restart
        boolean restoringTrackInfo = false;
        if(savedInstance != null) {
            restoringTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // lastBadHtml is stored under the key LastBad7Html, which must match
            // onSaveInstanceState.
            this.lastBadHtml = savedInstance.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstance.getParcelable("GettingTrackInfo");
            // A pending item means an info request was under way. It counts as restoring track
            // info, so the playlist load below gets max age 0.
            if(pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstance.getString("TrackInfoTitle");
            trackAlbum = savedInstance.getString("TrackInfoAlbum");
            trackArtist = savedInstance.getString("TrackInfoArtist");
            trackYear = savedInstance.getString("TrackInfoYear");
            trackShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackDescription = savedInstance.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstance.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstance.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        if(intent != null) {
            // The AutoPlayTrack extra applies only to a fresh start, never to recreation from a
            // saved state.
            this.autoPlayTrackIndex = savedInstance == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Reopening from the notification or recreating must not restart playback, so auto-play is
        // off in those cases.
        this.autoPlayOnStart = savedInstance == null && !fromNotification;

        // When the manager is not already busy, the playlist is loaded (if expandable) or built
        // here. When it is busy, its coming broadcast delivers the list instead.
        if(!Radio100577_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100577_track_types,
                    R.array.Radio100577_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is passed while no track-info dialog is showing or pending, and 0
                // otherwise.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 0x5265C00 : 0;
                this.loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the track files, titles,
                // descriptions and types arrays, so the list shows at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio100577/radio_playlist_29";
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Radio100577_track_files,
                        R.array.Radio100577_track_titles, R.array.Radio100577_track_descriptions,
                        R.array.Radio100577_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaybackOrder();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = this.getClass().getName();
                playlist = filled.build();
                this.setupRecycler();
            }
        }
        else {
            // Recreation keeps the saved flags; only a fresh create recomputes them.
            if(savedInstance == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100577_track_types,
                        R.array.Radio100577_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already running shows the refresh progress, deferred through
            // startProgressWhenReady until the menu exists.
            if(Radio100577_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.load(this, ((LinearLayout)this.findViewById(R.id.contentAdLayout)));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // White means no color given, so the toolbar theme colors apply until onToolbarSwatchReady
        // supplies a swatch.
        this.applyColorTheme(0xFFFFFFFF);
    }

    /**
     * Managed dialogs: 2 shows track info, and 3 is an indeterminate progress dialog shown while
     * info loads. Both are filled or started in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // Closing by OK or cancel clears showingTrackInfo, so a recreated screen
                        // does not treat the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and forgets the pending
                // item. It also removes the dialog, so the next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Share is pinned to the app bar (2 is SHOW_AS_ACTION_ALWAYS), or removed when disabled. The
     * refresh item is kept only for an expandable playlist, and a progress request that arrived
     * before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
            }

            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, ((LinearLayout)this.findViewById(R.id.contentAdLayout)));
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved first, because setupRecycler restores listIndex when
            // the expanded list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items report unhandled when there is no playlist, which passes them to
            // the superclass.
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            // The shared text prefers the service's now-playing text, skipped when it equals
            // no_track, followed by the current item's URI when that item is remote. Without a
            // service track it uses describeTrack on the playlist's current item. When still empty
            // it becomes the listening_to text with the station name.
            case R.id.share: {
                String text = "";
                if(this.audioService != null && audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.
                            string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if(current != null && current.isRemote()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ? this.getString(R.string.listening_to,
                        new Object[]{StationNames.getName(this, this.sourceId)}) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            // handled stays false for both shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // The superclass sees an item only when no case above handled it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, so setupRecycler can restore it later.
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other row starts playing.
        if(position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the track fields each time it is shown, and only while
        // showingTrackInfo is set.
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are VISIBLE (0) when its field is
                // non-empty and GONE (8) otherwise. Album, year, Shoutcast and description follow
                // the same pattern.
                if(this.trackArtist != null && this.trackArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(text != null) {
                        text.setText(this.trackArtist);
                        text.setVisibility(0);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(text != null) {
                        text.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(text != null) {
                        text.setText(this.trackAlbum);
                        text.setVisibility(0);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(text != null) {
                        text.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackYear != null && this.trackYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(text != null) {
                        text.setText(this.trackYear);
                        text.setVisibility(0);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(text != null) {
                        text.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(text != null) {
                        text.setText(this.trackShoutcast);
                        text.setVisibility(0);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(text != null) {
                        text.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackDescription != null && this.trackDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(text != null) {
                        text.setText(this.trackDescription);
                        text.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out,
                            // restoring the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(text != null) {
                        text.setVisibility(8);
                    }
                }

                return;
            }
        }
        else if(id == 3) {
            // Dialog 3 chooses how to fetch info for pendingTrackItem: live streams use
            // StreamInfoTask, asset files AssetInfoTask, and other files RemoteInfoTask. With no
            // item, an error dialog is shown instead.
            final AudioItem item = this.pendingTrackItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A stream whose URL already failed skips the fetch and shows the empty result
                    // at once.
                    if(this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public final void onResult(TrackResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Only codes -3 and -1 record the URL in lastBadHtml.
                                if(code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                                Toast.makeText(Radio100577.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, TrackResult.empty());
                    return;
                }

                this.pendingTrackItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackInfo tags) {
                        // An unreadable file has no tags, so artist, album and year stay empty.
                        TrackInfo info = tags != null ? tags : new TrackInfo();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        trackTitle = item.title;
                        trackArtist = info.artist;
                        trackAlbum = info.album;
                        trackYear = info.year;
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String assetDir = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are joined to the playlist folder when it is non-empty, so
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        String path = assetDir != null && !"".equals(assetDir) ? assetDir + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e) {
                        // When the asset cannot be opened, the request is dropped, and an error
                        // dialog with the track title and the unreadable-file text replaces the
                        // progress dialog.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    String details = item.title + System.getProperty("line.separator") +
                                            System.getProperty("line.separator") + getString(R.string.audio_unreadable_file);
                                    new android.support.v7.app.AlertDialog.Builder(Radio100577.this).setTitle(R.string.audio_track_info_error).
                                            setMessage(details).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null).create().show();
                                }
                            });
                        }

                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // and a generic error dialog shown.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        String message = getString(R.string.audio_track_info_error);
                        new android.support.v7.app.AlertDialog.Builder(Radio100577.this).setTitle(R.string.audio_track_info_error).
                                setMessage(message).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null).create().show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Answers the storage prompt. A grant, a first result of 0, performs the stored request
        // with type 1, 2 or 4 for code 1, 2 or 3; a denial or an empty result array does nothing.
        // Unknown codes go to the superclass, and the pending pair is cleared in every case.
        switch(requestCode) {
            case 1: {
                if(results.length > 0 && results[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }

                break;
            }
            case 2: {
                if(results.length > 0 && results[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }

                break;
            }
            case 3: {
                if(results.length > 0 && results[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, the manager's status decides the refresh. EXPANDED
        // re-expands from resources, SAVED reloads the file with the age limit, and any other
        // status leaves the current list.
        if(this.playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio100577_PlaylistManager.getStatus(this);
            if(status != PlaylistStatus.EXPANDED) {
                if(status == PlaylistStatus.SAVED) {
                    this.loadPlaylist(0x5265C00);
                }
            }
            else {
                this.expandPlaylist();
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back; each key here must stay identical to the one read
     * there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // TrackInfoScrollY is written and onCreate defaults it to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service and registers the three local receivers, each only if not already done,
     * then refreshes the controls from whatever the service holds.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if(!audioServiceBound && !serviceBindPending) {
            serviceBindPending = true;
            // Binding uses the START action and player type 3; onServiceConnected finishes the
            // setup once the service is bound.
            Intent startIntent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, 1);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent within this process
        // reach them. onStop unregisters each one and nulls its field so the next onStart
        // registers it again.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            filter1.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            filter1.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(setRingtoneReceiver, filter1);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.ixlevan.usaiowa.Radio100577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.ixlevan.usaiowa.Radio100577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.ixlevan.usaiowa.Radio100577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.ixlevan.usaiowa.Radio100577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.ixlevan.usaiowa.Radio100577.PlaylistManager.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(playlistManagerReceiver, filter2);
            }
        }

        this.updateUiFromService();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tears down what onStart set up so no callbacks reach a stopped screen. The playlist is
        // saved first when it comes from the manager and the manager is not already saving or
        // expanding.
        if(this.playlistExpandable && !Radio100577_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.audioServiceBound || this.serviceBindPending) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.serviceBindPending = false;
        }

        // The blinker and the position updater restart when the service reconnects.
        if(this.blinker != null) {
            this.blinker.stop();
        }
        if(this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cleared view caches are looked up again on next use, and the null title view makes the
        // next updateUiFromService rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accent) {
        // A swatch other than white colors the controls bar background. The accent is always
        // passed to applyColorTheme, which uses the theme when it is white.
        if(color != 0xFFFFFFFF) {
            this.toolbarColor = color;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Hands the manager an empty playlist with this screen's id, owner and modes, plus the
     * resource array ids to fill it from, and asks it to save the result. PLAYLIST_EXPANDED later
     * delivers the list; the refresh progress shows until then or until an ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlevan.usaiowa.Radio100577.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio100577_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio100577/radio_playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio100577_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100577_track_files);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100577_track_titles);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100577_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100577_track_types);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                "Radio100577_playlist.json");
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshAction();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Attaches the playlist to the list, creating the adapter once and swapping its data
     * afterwards, and restores the saved scroll position. It then performs pending auto-play if
     * the service is already bound; otherwise onServiceConnected does it.
     */
    private void setupRecycler() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100577));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if(playlist != null && audioService != null) {
            if(autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same idle rule as onServiceConnected: stopped, or paused on another list.
                if(audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if(!autoPlayOnStart) {
                return;
            } else {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Shared file for the shuffle and repeat modes, separate from the per-activity preferences
     * that hold the list position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.ixlevan.usaiowa.AudioActivity",
                0);
    }


    /**
     * Looks up the shuffle mode from this screen's playlist first, then the service, then the
     * saved PLAYLIST_MODE, and finally SEQUENTIAL; valueOf throws for a saved name no mode has.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffle = null;
        if(shuffle == null) {
            if(this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            }
            else if(this.audioService != null) {
                shuffle = this.audioService.getShuffleMode();
            }
            else {
                // With neither, the mode saved by setPlaylistMode is used.
                SharedPreferences prefs = this.getAppPreferences();
                String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                shuffle = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Scrolls to the saved listIndex, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Environment.MEDIA_MOUNTED is the string "mounted", so read-only or removed storage counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        boolean capable = telephonyManager == null ? true : telephonyManager.getPhoneType() != 0;
        return capable;
    }

    /**
     * Expanding the refresh item's action view shows the progress. If the menu is not built yet,
     * the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }

        this.startProgressWhenReady = pending;
    }

    /**
     * Collapses the progress and also cancels any deferred request.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Builds the context menu for a valid row. The group id names the action and the item id is
     * the row index, which onContextItemSelected reads back. Track info is offered only for a
     * non-null item, and ringtone also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if((this.playlist != null) && (this.playlist.isValidIndex(index))) {
            AudioItem track = this.playlist.getItem(index);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Refreshes title, time and buttons only when the service holds this screen's playlist. A
     * running player restarts the one-second poll, and removing pending callbacks first keeps a
     * single chain.
     */
    private void updateUiFromService() {
        if((audioService != null) && (this.isPlaylistPlaying())) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if(position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    this.setTimeText("0:00");
                }

                if((this.audioService.isPlaying()) && (this.timeCurrentView != null)) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            }
            else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist slot, which must be set
     * before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100577.PlaylistManager.action.SAVE",
                null, this, Radio100577_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                "Radio100577_playlist.json");
        Radio100577_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file present at the path the
     * service maps that name to.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCachedPath(path)).exists();
    }

    // Carries the current track and player state over from the service's playlist to a newly loaded one.
    private void applyServiceState(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if(serviceList != null) {
                Playlist.prepare();
                // When the service's list does not match this screen's playlist but isSamePlaylist
                // with the new one, the current track carries over. The service's index is kept if
                // it still names the service's current item; otherwise that item is searched in
                // the new list by item, then by URI. Example: service index -1 with its current
                // item at row 5 of the new list gives 5.
                if(!serviceList.matches((Object)this.playlist)) {
                    if(!serviceList.isSamePlaylist(newPlaylist)) {
                        // A service busy with an unrelated list is left alone: neither its state
                        // nor its playlist changes.
                        return;
                    }

                    int index = serviceList.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied to the new list in both remaining cases,
                // and the service then takes the new list.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Background reconciliation of the playlist's cache entries with the files on disk and with
     * the player's state. It returns whether any entry changed, so onPostExecute can redraw the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100577 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean result = false;
            if((currentPlaylist != null) && (this.activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean isSameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = isSameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    result = false;
                    // Each pass checks isCancelled, so cancelling in onStop ends the loop at the
                    // next row.
                    for(int i = 0; (i < size) && (!this.isCancelled()); ++ i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if(this.activity.audioCacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A row marked cached loses the mark when caching is off or its
                                // file is gone. A DOWNLOADED row without the mark gains it when
                                // the file exists and caching is on, and otherwise falls back to
                                // NONE.
                                if(cacheItem.cached) {
                                    if(!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)
)) {
                                        this.activity.audioCacheService.setCacheFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)
) {
                                        this.activity.audioCacheService.setCacheFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, downloadable non-live QUEUED rows start
                                // downloading. A row still marked PLAYING or STREAMING that is not
                                // the service's current track on this list becomes STOPPED.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSameList || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When it is neither, the row is
                            // left unchanged.
                            if(isSameList && isCurrentTrack) {
                                CacheItem.CacheState playState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setCacheStatus(uri, playState);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the cached-flag reconciliation runs.
                    int size = this.activity.playlist.size();
                    result = false;
                    for(int i = 0; (i < size) && (!this.isCancelled()); ++ i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.cached) {
                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)
) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setCacheFlag(uri, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)
) {
                                        this.activity.audioCacheService.setCacheFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only after an uncancelled run that changed something.
            if ((!isCancelled()) && ((Boolean)result).booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Maps service broadcasts onto the controls; every broadcast is ignored unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!Radio100577.this.isPlaylistPlaying()) {
                return;
            }

            if("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show pause and stop the blink. Stopped resets the time and
                // clears the title unless it is the no_track text. Paused shows play and starts
                // the blink. Every state change then redraws the rows.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if(Radio100577.this.audioService != null) {
                            Radio100577.this.setTrackTitle(Radio100577.this.audioService.getNowPlayingText());
                        }

                        Radio100577.this.updatePlayPauseButtons(true);
                        if((Radio100577.this.blinker != null) && (Radio100577.this.timeCurrentView != null)) {
                            Radio100577.this.blinker.stop();
                            Radio100577.this.timeCurrentView.setVisibility(0);
                        }

                        if(Radio100577.this.seekBar != null) {
                            Radio100577.this.seekBar.setProgress(0);
                        }

                        Radio100577.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if(Radio100577.this.seekBar == null) {
                            Radio100577.this.seekBar = (SeekBar)Radio100577.this.findViewById(R.id.seekbar);
                        }

                        if(Radio100577.this.seekBar != null) {
                            Radio100577.this.seekBar.setProgress(0);
                        }

                        Radio100577.this.setTimeText("0:00");
                        Radio100577.this.updatePlayPauseButtons(false);
                        if((Radio100577.this.blinker != null) && (Radio100577.this.timeCurrentView != null)) {
                            Radio100577.this.blinker.stop();
                            Radio100577.this.timeCurrentView.setVisibility(0);
                        }

                        if((Radio100577.this.statusText != null) && !Radio100577.this.statusText
                                .equals(Radio100577.this.getString(R.string.no_track))) {
                            Radio100577.this.setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        Radio100577.this.updateUiFromService();
                        Radio100577.this.updatePlayPauseButtons(true);
                        if((Radio100577.this.blinker != null) && (Radio100577.this.timeCurrentView != null)) {
                            Radio100577.this.blinker.stop();
                            Radio100577.this.timeCurrentView.setVisibility(0);
                        }

                        break;
                    }
                    case Paused: {
                        Radio100577.this.updatePlayPauseButtons(false);
                        if(Radio100577.this.blinker != null) {
                            Radio100577.this.blinker.start();
                        }

                        break;
                    }
                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = Radio100577.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            else if("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                if(Radio100577.this.seekBar != null) {
                    // The position arrives as SEEK_POSITION, defaulting to 0 when missing.
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    Radio100577.this.seekBar.setProgress(position);
                    Radio100577.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    Radio100577.this.setTimeText(TimeFormatter.format(position));
                }

                return;
            }
            else if("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty one is blanked while the service is
                // stopped and the title is not already no_track.
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    if(Radio100577.this.audioService != null &&
                            Radio100577.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Radio100577.this.statusText != null &&
                            !Radio100577.this.statusText.equals(Radio100577.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = Radio100577.this.getString(R.string.no_track);
                }

                Radio100577.this.setTrackTitle(nowPlaying);
                return;
            }
            else if("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            else if("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text.
                String message = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if(message != null) {
                    Radio100577.this.setTrackTitle(message);
                }

                return;
            }

            return;
        }
    }

    /**
     * Receives the manager's results for this screen's playlist and swaps them into the list and,
     * where allowed, into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if("com.ixlevan.usaiowa.Radio100577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when bound and either without a playlist or holding
                // one that isSamePlaylist with this screen's old list. This also keeps the
                // setPlaylist call below from running without a service.
                if((Radio100577.this.audioService == null) || (Radio100577.this.audioService.getPlaylist() != null
                        && !Radio100577.this.audioService.getPlaylist().isSamePlaylist(Radio100577.this.playlist))) {
                    updateService = false;
                }

                // A swapped-in playlist gets the saved repeat mode and the shuffle order from
                // getPlaybackOrder.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(Radio100577.this.getAppPreferences());
                Playlist.ShuffleMode shuffleMode = Radio100577.this.getPlaybackOrder();
                // The loaded playlist comes from the manager's static slot. It gets the saved
                // modes and the service's track and state, then fills the list and is saved back.
                Playlist loaded = Radio100577_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Radio100577.this.playlist = loaded;
                    Radio100577.this.playlist.repeatMode = repeatMode;
                    Radio100577.this.playlist.shuffleMode = shuffleMode;
                    Radio100577.this.applyServiceState(Radio100577.this.playlist);
                    Radio100577.this.setupRecycler();
                    Radio100577.this.savePlaylist();
                    if(updateService) {
                        Radio100577.this.audioService.setPlaylist(Radio100577.this.playlist);
                        Radio100577.this.audioService.playerType = 3;
                    }

                    Radio100577.this.updateUiFromService();
                    if(Radio100577.this.audioService != null && Radio100577.this.isPlaylistPlaying()
                            && Radio100577.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(Radio100577.this.blinker != null) {
                            Radio100577.this.blinker.start();
                        }
                    }
                }

                return;
            }
            else if("com.ixlevan.usaiowa.Radio100577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources through the
                // manager.
                Radio100577.this.expandPlaylist();
                return;
            }
            else if("com.ixlevan.usaiowa.Radio100577.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same service rule as for a loaded list; the expand request already asked the
                // manager to save, so nothing is saved here.
                if((Radio100577.this.audioService == null) || (Radio100577.this.audioService.getPlaylist() != null
                        && !Radio100577.this.audioService.getPlaylist().isSamePlaylist(Radio100577.this.playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode(Radio100577.this.getAppPreferences());
                Playlist.ShuffleMode shuffleMode = Radio100577.this.getPlaybackOrder();
                Playlist expanded = Radio100577_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Radio100577.this.playlist = expanded;
                    Radio100577.this.playlist.repeatMode = repeatMode;
                    Radio100577.this.playlist.shuffleMode = shuffleMode;
                    Radio100577.this.applyServiceState(Radio100577.this.playlist);
                    Radio100577.this.setupRecycler();
                    if(updateService) {
                        Radio100577.this.audioService.setPlaylist(Radio100577.this.playlist);
                        Radio100577.this.audioService.playerType = 3;
                    }
                }

                // The refresh progress ends whether or not a playlist arrived.
                Radio100577.this.hideRefreshAction();
                return;
            }
            else if("com.ixlevan.usaiowa.Radio100577.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
                return;
            }
            else if("com.ixlevan.usaiowa.Radio100577.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // Only ERROR_EXPANDING needs handling, and it ends the refresh progress;
                    // PlaylistStatus.valueOf throws for an unknown name.
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Radio100577.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }

                return;
            }

            return;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
