/*
 * Runs one radio screen. It shows a playlist in a RecyclerView, drives playback through a bound
 * AudioService, tracks cached files through AudioCacheService, and sets items as ringtones through
 * SetRingtoneService. The playlist comes from a saved JSON file or is expanded from resource
 * arrays by Radio100562_PlaylistManager. That service answers with local broadcasts, and
 * PlaylistManagerReceiver swaps the result into `playlist`, the adapter and the audio service.
 * Playback state reaches the UI through AudioServiceReceiver broadcasts and a one-second progress
 * loop. Track-info dialogs and the two-step ringtone permission flow keep their state in fields,
 * so that the state survives rotation and the asynchronous callbacks.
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
 * The activity is its own click listener for the transport buttons, its own row-click listener and
 * its own row context-menu builder for PlaylistAdapter. All of these route into the same
 * playTrack, service-intent and permission helpers.
 */
@SuppressWarnings({"ConstantConditions", "deprecation"})
public class Radio100562 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    // Shared by every instance of this screen. isParentReachable asks it whether the "material"
    // parent activity can be reached.
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    // -1 means no station has been chosen yet. onCreate replaces it with
    // StationNames.getDefaultStationId, and the share actions use the resulting name as a fallback
    // message.
    int stationId = -1;

    // Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. Id 2 is the finished
    // info dialog and id 3 is the progress dialog shown while info is being fetched.
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // The request codes are sent to ActivityCompat.requestPermissions and are also stored in
    // pendingRequestCode. Both requestStoragePermissionThenSet and onRequestPermissionsResult map
    // them back to a RingtoneManager type, so each code must stay unique among 1 to 3.
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;

    // The startActivityForResult code for the system write-settings screen. It is checked only in
    // onActivityResult and differs from the permission codes 1 to 3.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Group ids for row context menus. The MenuItem's item id carries the playlist position and
    // the group picks the action in onContextItemSelected. onCreateItemContextMenu adds only the
    // track-info, ringtone, notification, alarm and share groups.
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_LATER_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_CACHED = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CACHE_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

    //Dialog persistence block
    volatile String lastBadHtml;
    //End Dialog persistence block

    private static final String KEY_LAST_PLAYLIST = "Radio100562_playlist.json";
    // 86,400,000 ms is 24 hours. It is sent as the max-age extra when the saved playlist is
    // loaded. onCreate sends 0 instead while the track-info dialog is being restored.
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    // Mirrors the last text given to setTrackTitle, even when no title view exists. It is saved
    // across recreation and compared with the no_track string when playback stops.
    private String statusText;
    // These two fields carry a ringtone request across the settings screen, the permission dialog
    // and their callbacks. -1 in either means nothing is pending, and every exit path resets both
    // to -1.
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    // onStart refreshes this from PodcastPreferences each time the screen becomes visible. The
    // intents sent to the audio service carry the fixed value 3 instead.
    private PlayerType playerType = PlayerType.STREAM;

    // One Toast is reused by showToast, so a new message replaces the one on screen instead of
    // queueing behind it.
    private Toast toast = null;

    // Start values only. applyToolbarColor, which runs at the end of onCreate and again from
    // onToolbarSwatchReady, overwrites both.
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    // Set only when onToolbarSwatchReady receives a swatch other than -1. It becomes the
    // background of the music controls.
    private int swatchColor;

    // Inflated in onCreateDialog for the info dialog. onPrepareDialog fills it, and
    // onSaveInstanceState reads its scroll position.
    private View trackInfoView;

    // serviceBinding is true from bindService until onStop, so onStart does not bind twice while
    // the connection is pending. serviceBound turns true only in onServiceConnected.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    // Filled only by cacheServiceConnection. When it is null, the cache actions fall back to
    // sending intents to AudioCacheService.
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    // Each receiver is non-null exactly while it is registered with broadcastManager. onStart
    // creates and registers it, and onStop unregisters it and sets it back to null.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Obtained in onCreate. All receiver registration goes through it, so the broadcasts are
    // app-local.
    private LocalBroadcastManager broadcastManager;

    // View caches that are looked up lazily by the setters. onStop clears trackTitleView and
    // trackBar so that they are found again later.
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar trackBar;
    // The playlist shown in the list. It may be replaced by the audio service's own object when
    // both describe the same playlist, so that index and state changes made by the service show in
    // the rows.
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Cleared when the cache service disconnects.
    private AudioCacheBinder playlistLoadTask;
    // Cancelled and cleared in onStop, so a running sync stops at its next isCancelled check.
    private CacheSyncTask cacheSyncTask;
    // Computed by Playlist.isExpandable from the track resource arrays and kept across recreation.
    // When true, the playlist goes through the manager's load and expand cycle instead of being
    // built in onCreate.
    private boolean playlistExpandable;
    // True only for a fresh launch that did not come from the notification. It is consumed once by
    // onServiceConnected or updateAdapter, whichever first has both a playlist and a service.
    private boolean autoPlayFirst;

    // True between onRetainCustomNonConfigurationInstance and the next onPause.
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Null until onCreateOptionsMenu keeps the refresh item. The spinner helpers use it to expand
    // or collapse the action view.
    private MenuItem refreshMenuItem;

    // Permission flags for the row context menu. Ringtone, notification and alarm start false, so
    // those entries are not added, while share entries are.
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    // startProgressWhenReady remembers a spinner request made before the menu existed, and
    // onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays in
    // the menu.
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    // True while the finished info dialog is on screen. Its OK and cancel handlers reset it, and
    // it is saved so the dialog can be filled again after rotation.
    boolean showingTrackInfo = false;

    // Flipped by each blinker tick, so successive ticks alternate the time text between visible
    // and invisible.
    private boolean colonVisible = false;

    // Created during activity construction, so it posts to the main thread. showTrackInfo and the
    // dialog code use it to run UI work outside the current callback.
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    // Track index from the launching intent's "AutoPlayTrack" extra. -1 means none. It is consumed
    // once and takes priority over autoPlayFirst.
    private int autoPlayTrack = -1;

    // The audio service is bound in onStart and unbound in onStop.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the reference held in the binder. The null checks
            // below cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons as soon as the service is known, because
            // broadcasts sent before binding were not seen.
            updatePlaybackUi();

            // A track paused on this playlist is shown by blinking the time, the same as the
            // Paused broadcast does.
            if ((audioService != null) && isPlaylistPlaying() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startColonBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist receives ours with auto-play off, so the
                // service knows the list without starting it.
                if ((servicePlaylist == null) || (0 == servicePlaylist.size())) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    //Switch to the service's playlist object if it is the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        //Also need to restore reference in adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play may not interrupt this playlist. For example, if the service is paused
                // on this same playlist, canAutoPlay is false and the paused position is kept. If
                // it is paused on another playlist or stopped, playback starts.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both flags are cleared even when playback is refused, so a later reconnect after
                // onStart does not start a track the user never asked for again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at its working file and then loads this screen's own cache
            // file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Radio100562_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The load task depends on the cache service, so it is dropped together with the
            // connection.
            playlistLoadTask = null;
        }
    };

    // Toggles the visibility of the time text while playback is paused.
    private Blinker colonBlinker = new Blinker(
            new Runnable() {
                // Applies the current flag and then flips it, so each tick of the blinker shows or
                // hides the time text in turn.
                public void run() {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setVisibility(
                                colonVisible ? View.VISIBLE : View.INVISIBLE);
                        colonVisible = !colonVisible;
                    }
                }
            }
    );

    // Polls the service position once per second and reposts itself only while the service reports
    // playing. A pause or stop therefore ends the loop after one more tick.
    private Runnable progressRunnable = new Runnable() {
        // Kept as a field of the runnable so both branches share it between runs.
        int progress;

        public void run() {
            if (audioService != null) {
                if (trackBar != null)
                {
                    progress = audioService.getPosition();

                    // The service reports -1 when there is no position. The text then shows 0:00,
                    // while the bar receives the raw value.
                    if (progress != -1) {
                        trackBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        trackBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The view that posted the runnable is also used to repost it, so onStop's
                        // removeCallbacks on timeCurrentView reaches the loop posted through that
                        // view.
                        trackBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Asks the playlist manager service to load the saved playlist file under the given age limit.
    // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
    // PlaylistManagerReceiver.
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.ixlevan.usaiowa.Radio100562.PlaylistManager.action.LOAD",
                null, this, Radio100562_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                KEY_LAST_PLAYLIST);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    // Brings the cache states of the playlist items in line with the cache files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read. It must be set before execute,
         * because doInBackground reaches everything through it.
         */
        Radio100562 owner;

        /**
         * Walks every playlist item that has a cache entry and corrects its flag and state. It
         * returns a Boolean that is true if anything changed. With a bound audio service it also
         * reconciles playing, streaming and paused states against the player. Without one, only
         * the cached flags are checked against the files.
         */
        protected final Object doInBackground(Object[] params)
        {
            boolean itemsChanged = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null))
            {
                boolean isCurrentPlaylist;
                // Both settings are read once per run. With caching disabled every cached file
                // counts as missing, so cached flags get cleared.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean cacheOnPlay = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    isCurrentPlaylist = owner.playlist.isSamePlaylist(
                            owner.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (isCurrentPlaylist)
                    {
                        // The service's current track matters only when the service is playing
                        // this playlist. Otherwise no item is treated as the current track.
                        currentItem = owner.audioService.getCurrentItem();
                    }
                    else
                    {
                        // A placeholder item stands in, so isSameAs below always has something to
                        // compare.
                        currentItem = AudioItem.empty();
                    }

                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Checked before each item, so a cancel from onStop ends a long list
                        // early. The partial result is then dropped by onPostExecute.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String fileName = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (owner.audioCacheService.hasCacheEntry(fileName))
                            {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getCacheItem(fileName);

                                //If flagged state doesn't match status, update status
                                if (cacheItem.cached)
                                {
                                    boolean cacheFileFound = cachingEnabled
                                            && owner.cacheFileExists(cacheItem.fileName);

                                    if (!cacheFileFound)
                                    {
                                        owner.audioCacheService.setCacheFlag(
                                                fileName, false);
                                        itemsChanged = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheFileFound = cachingEnabled
                                            && owner.cacheFileExists(cacheItem.fileName);

                                    if (cacheFileFound)
                                    {
                                        owner.audioCacheService.setCacheFlag(
                                                fileName, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setCacheStatus(
                                                fileName, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                // Taken from the cache item fetched above, before any status call
                                // made in this iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                //Download queued items if the preference is set
                                if (cacheOnPlay && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && (!item.type.isLiveStream()))
                                    {
                                        owner.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                //Stop items marked as playing that are not the service's current track
                                else if ( (cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING) )
                                {
                                    if ( !isCurrentPlaylist || !isCurrentTrack )
                                    {
                                        owner.audioCacheService.setCacheStatus(
                                                fileName, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }

                            //Set the state of the current track from the player
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                // Streaming and playing get separate states, so the row can show
                                // which kind of playback is under way.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setCacheStatus(
                                                fileName, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setCacheStatus(
                                                fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    itemsChanged = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setCacheStatus(
                                            fileName, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Same file-flag reconciliation as above, minus every step that needs the
                    // player.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String fileName = item.uri;

                            if (owner.audioCacheService.hasCacheEntry(fileName))
                            {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getCacheItem(fileName);

                                //If flagged state doesn't match status, update status
                                if (cacheItem.cached)
                                {
                                    boolean cacheFileFound = cachingEnabled
                                            && owner.cacheFileExists(cacheItem.fileName);

                                    if (!cacheFileFound)
                                    {
                                        owner.audioCacheService.setCacheFlag(
                                                fileName, false);
                                        itemsChanged = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheFileFound = cachingEnabled
                                            && owner.cacheFileExists(cacheItem.fileName);

                                    if (cacheFileFound)
                                    {
                                        owner.audioCacheService.setCacheFlag(
                                                fileName, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setCacheStatus(
                                                fileName, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return itemsChanged;
        }

        /**
         * Redraws all rows only if the background pass reported a change and the task was not
         * cancelled in the meantime.
         */
        protected final void onPostExecute(Object param)
        {
            Boolean needsRefresh = (Boolean) param;
            if (!isCancelled())
            {
                if (needsRefresh)
                {
                    if (owner.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Nothing is redrawn after a cancel.
         */
        protected final void onCancelled() { }

    }

    // False for a missing cache service or a null or empty name, so the path lookup is never asked
    // about an empty name. Otherwise it checks the path that getCachedPath returns.
    private boolean cacheFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Refreshes the controls only while the service is playing this playlist, so playback from
    // another screen leaves them alone. The title is re-read only after trackTitleView was cleared
    // by onStop or playTrack. The progress loop is removed before it is reposted, so at most one
    // loop is pending.
    void updatePlaybackUi() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                // A position of -1 means there is no position to show.
                setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Buttons follow the service's playing flag even when it has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // The pause button shows only when audio is playing from this playlist. In every other case
    // play shows. Both buttons are looked up lazily, and each is skipped if the layout lacks it.
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlaylistPlaying ()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Finds the time view on first use. If the layout lacks it, the call does nothing.
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // statusText is stored before the view lookup, so the text survives recreation even when no
    // title view exists.
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Null or empty text is ignored. The single toast has its text replaced and is shown again.
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Acts only once the time view has been found. It forces the view visible, so a stop mid-blink
    // cannot leave the time hidden.
    private void stopColonBlink() {
        if ((colonBlinker != null) && (timeCurrentView != null)) {
            colonBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startColonBlink() {
        if (colonBlinker != null) {
            colonBlinker.start();
        }
    }

    // Zeroes the seek bar and shows 0:00, looking up the bar first if it was cleared.
    private void resetProgress() {
        if (trackBar == null) {
            trackBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (trackBar != null) {
            trackBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Builds an empty skeleton playlist with this screen's id and stores it as the manager's last
    // playlist. It then asks the manager service to expand the resource arrays into it and save
    // the result. The PLAYLIST_EXPANDED or ERROR broadcast later hides the refresh spinner started
    // here.
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usaiowa.Radio100562.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100562_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Radio100562/radio_playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle carries over from the current mode. Repeat starts OFF, but the receivers replace
        // it with the saved repeat mode when the result arrives.
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The receiver later reads the result back through getLastPlaylist.
        Radio100562_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100562_track_files);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100562_track_titles);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100562_track_descriptions);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100562_track_types);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                KEY_LAST_PLAYLIST);
        // With this extra the expanded list is written to KEY_LAST_PLAYLIST, which is why the
        // PLAYLIST_EXPANDED branch does not call savePlaylist itself.
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshSpinner();
    }

    // Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
    // scroll position. If both playlist and service are present, it performs the same one-shot
    // auto-play as onServiceConnected. Whichever of the two runs first consumes the request.
    private void updateAdapter() {
        if (null == recyclerView) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_radio100562));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            // Auto-play is allowed only when the service is stopped, or is paused on a different
            // playlist. A paused track of this playlist is never restarted from here.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not the track started, so the request runs at most once.
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirst) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    // Marks the position as current and takes the item from the adapter. It then gives the service
    // this playlist with auto-play off and sends PLAY with the track index. It assumes
    // recyclerView was set in onCreate. Without a bound service it binds, and the connection
    // callback refreshes the UI. Otherwise the UI refreshes at once.
    private void playTrack(int position) {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            // Nothing is played if the adapter has no item at the position or no service is known
            // yet.
            item = (AudioItem) adapter.getItem(position);
        } else
        {
            item = null;
        }

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi re-read the now-playing text
            // for the new track.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    // A named preferences file, unlike getPreferences in saveListPosition. It holds the
    // PLAYLIST_MODE and REPEAT_MODE keys.
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity",
                MODE_PRIVATE);
    }

    // Picks the shuffle mode from the first available source: this screen's playlist, then the
    // service, then the value saved by setPlaylistMode, and finally SEQUENTIAL. The saved string
    // must be a ShuffleMode constant name, as setPlaylistMode writes it.
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                // With neither, the mode saved by setPlaylistMode is used.
                SharedPreferences pref = getAudioPreferences();
                String saved = (pref != null) ? pref.getString("PLAYLIST_MODE", null) : null;
                result = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }


    // Writes the mode into this screen's playlist and into the service's playlist, which may be
    // the same object. It persists the mode name so currentPlaylistMode can read it back when
    // neither exists, then shows the message if one is given.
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

        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Goes through the service's setter rather than its playlist field, updates the local
    // playlist, and persists the name under REPEAT_MODE, where getSavedRepeatMode reads it when a
    // playlist arrives.
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Hands a newly loaded or expanded playlist to the audio service, keeping the service's current track.
    private void setExpandedPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            // Without a service playlist there is nothing to carry over, and the new list is
            // installed as it is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match this screen's playlist, the service is
                // left alone unless the new list is the same playlist. Otherwise the new list
                // would take over unrelated playback.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the item is looked up in the new list by identity and then by uri.
                    // Example: the service index is 4, but that item moved, so indexOf returns 2
                    // and the new list's current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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

                    // An index not found in the new list, -1, leaves the new list's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player's state into the new list so its rows render the correct
                // playing or paused marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Saves the first fully visible row to this activity's preferences, along with the playlist's
    // playback state and current track. NO_POSITION, from an empty list or a row taller than the
    // screen, is stored as 0.
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager .findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);

                    if (playlist != null) {
                        ed.putString("playerState",
                                playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    // Only the scroll position is restored. The saved player state and track index are not read
    // here.
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int position = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    // True when the service holds the same playlist as this screen, whether or not audio is
    // playing. Broadcast handling and the UI updates are gated on it.
    private boolean isPlaylistPlaying() {
        boolean result = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(audioPlaylist);
        }

        return result;
    }

    // Before API 23 no grant is needed. From API 23 on, the user must allow this app to modify
    // system settings.
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // The same listener serves both buttons and tells them apart by its which argument. Back or a
    // tap outside counts as a cancel and goes to cancelListener instead.
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // A device with no TelephonyManager is treated as able to ring. Otherwise the answer depends
    // on the phone type: PHONE_TYPE_NONE, as on a device without a radio, gives false.
    private boolean isTelephonyAvailable() {
        boolean result;

        TelephonyManager tm = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            result = true;
        } else {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    // Expands the refresh item's action view to show progress. Before the menu exists it only sets
    // startProgressWhenReady, and onCreateOptionsMenu calls back here once the item is found.
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Clears the deferred flag in every case, so a spinner request that ended before the menu was
    // built is not replayed.
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Stores the pending request and asks the user for consent. OK opens the system write-settings
    // screen for this package, and onActivityResult resumes with the storage step. Cancel or back
    // clears the pending values.
    private void requestWriteSettingsPermission(int requestCode, int itemId){
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app instead of
                                // the general list.
                                Uri uri = Uri.parse(
                                        "package:com.ixlevan.usaiowa");
                                intent.setData(uri);
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }

                });
    }

    // Records the pending request and checks storage permission. If it is already granted, the
    // ringtone is set at once and the pending values are cleared. Otherwise a rationale dialog or
    // a direct permission request follows, and onRequestPermissionsResult finishes the work.
    // Example: REQUEST_WRITE_NOTIFICATION with permission already granted calls
    // setRingtoneFromItem with TYPE_NOTIFICATION.
    private void requestStoragePermissionThenSet(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode was set to requestCode above, so the
                                        // result callback receives the same code.
                                        ActivityCompat.requestPermissions(
                                                Radio100562.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The switch maps each request code to its RingtoneManager type. Any other code sets
            // nothing.
            switch (requestCode) {
                case REQUEST_WRITE_RINGTONE: {
                    setRingtoneFromItem(itemId,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_WRITE_NOTIFICATION: {
                    setRingtoneFromItem(itemId,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_WRITE_ALARM: {
                    setRingtoneFromItem(itemId,
                            RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    // Finishes a fetch by clearing the running task and pending item. It then posts to the main
    // thread, closes the progress dialog, fills the dialog fields from the item and result, and
    // shows the info dialog.
    void showTrackInfo(final AudioItem textItem, final TrackResult result) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String infoText = "";

                    // A result other than the empty marker adds the stream's song title under the
                    // item title and a block of status lines. The empty marker leaves only the
                    // item's title and description.
                    if ((result != null) && (result != TrackResult.empty())) {
                        String lsep = System.getProperty("line.separator");
                        String headerText = "";

                        if (result.getSongTitle().length() > 0) {
                            // Two line separators put a blank line between the station title and
                            // the song title.
                            headerText = textItem.title + lsep + lsep + result.getSongTitle();
                        } else {
                            headerText = textItem.title;
                        }

                        Radio100562.this.trackInfoTitle = headerText;

                        // status != 0 selects the online text. Each following line is filled from
                        // the result's listener counts and bitrate.
                        infoText = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lsep + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                lsep + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) +
                                lsep + getString(R.string.metadata_max_listeners,
                                        result.maxListeners) +
                                lsep + getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        Radio100562.this.trackInfoTitle = textItem.title;
                    }
                    Radio100562.this.trackInfoShoutcast = infoText;
                    Radio100562.this.trackInfoArtist = "";
                    Radio100562.this.trackInfoAlbum = "";
                    Radio100562.this.trackInfoYear = "";
                    Radio100562.this.trackInfoDescription = textItem.description;
                    Radio100562.this.trackInfoScrollY = 0;
                    Radio100562.this.showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewHtml(textItem.uri);
                }
            });
        }
    }

    // True when the text is non-null and differs from the page stored by the stream task's error
    // callback. onPrepareDialog compares an item's uri this way and skips the network fetch when
    // they are equal.
    private boolean isNewHtml(String htmlText) {
        return (htmlText != null) && !htmlText.equals(lastBadHtml);
    }

    // start tasks

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100562_activity_title);
    }

    // Maps a RingtoneManager type to its label for the toasts. Any type other than alarm,
    // notification or ringtone throws IllegalArgumentException.
    private String ringtoneTypeLabel(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }

        return getString(resId);
    }

    // Checks in turn for mounted external storage, a playlist, a valid index, an item that is not
    // a live stream, and telephony for the ringtone type. If all pass, it sends the item, the
    // playlist folder and the type to SetRingtoneService. Each failed check shows a long toast
    // instead.
    private void setRingtoneFromItem(int itemId, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(itemId))
                {
                    item = playlist.getItem(itemId);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone type needs a phone. Example: on a device with
                        // PHONE_TYPE_NONE, TYPE_NOTIFICATION still proceeds, while TYPE_RINGTONE
                        // shows the wifi toast.
                        if (isTelephonyAvailable() ||
                                (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra(
                                    "com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // end tasks

    // start PlaylistManager

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        /**
         * Dispatches on the manager's broadcast action. Loaded and expanded results replace the
         * playlist, not-loaded falls back to expanding, and an expansion error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.Radio100562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service with the
                // old list. The service takes the new list if it had none or was on this same
                // playlist.
                boolean playOnService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAudioPreferences());
                // Runs while `playlist` is still the old list, so its shuffle mode carries over to
                // the loaded one.
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                Playlist lastPlaylist =
                        Radio100562_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null)
                {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setExpandedPlaylist runs first so the service keeps its current track. The
                    // adapter then shows the new list, and the loaded list is written back through
                    // savePlaylist.
                    setExpandedPlaylist(playlist);
                    updateAdapter();
                    savePlaylist();

                    if (playOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Same paused-blink rule as in onServiceConnected, applied to the freshly
                    // installed list.
                    if ((audioService != null) && isPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startColonBlink();
                    }
                }
            } else if ("com.ixlevan.usaiowa.Radio100562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.ixlevan.usaiowa.Radio100562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playOnService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAudioPreferences());
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                Playlist lastPlaylist =
                        Radio100562_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null)
                {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setExpandedPlaylist(playlist);
                    updateAdapter();

                    if (playOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not the manager had a playlist to hand back.
                hideRefreshSpinner();
            } else if ("com.ixlevan.usaiowa.Radio100562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            } else if ("com.ixlevan.usaiowa.Radio100562.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(
                        "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (errorMessage != null)
                {
                    // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING has an
                    // effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);

                    switch (status) {
                        case ERROR_EXPANDING :
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    // end

    // start AudioService

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service holds this screen's playlist, so playback
         * started elsewhere never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // On Preparing the new track's text is shown, pause appears, the blink
                        // stops and progress resets before any position arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopColonBlink();
                        if (trackBar != null) {
                            trackBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startColonBlink();
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopColonBlink();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopColonBlink();

                        // On Stopped the title is blanked unless it already shows the no_track
                        // text.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Row markers depend on the state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPosition;
                if (trackBar != null) {
                    // The seek position comes in the same units as getPosition and is formatted
                    // the same way.
                    seekPosition = intent.getIntExtra(
                            "com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    trackBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra(
                            "com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped is blanked unless the title already says no_track. Example: status
                // "Song", stopped, new text "Song" → the title is cleared.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);

                } else if ((audioService != null) &&
                        (audioService.getState() ==
                                AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

            }
            else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action))
            {

            } else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title text. A missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra(
                        "com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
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
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action))
            {
            }
        }

    }

    // end

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves dialog and UI flags under keys that onCreate reads back with the same names, so
        // the two lists must stay in step.
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved, so that after recreation onCreate treats the dialog as
        // showing.
        if (this.pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog view, and only while the info dialog
        // shows. Otherwise the key is absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	// For an expandable playlist it asks the manager what state it left the file in. EXPANDED
	// expands again and SAVED reloads it under the 24-hour limit. Any other status does nothing.
	@Override
    protected void onRestart() {
        super.onRestart();

		if (this.playlistExpandable)
		{
			AdHelper.onRestart();
			PlaylistStatus status = Radio100562_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores dialog and title state, reads the auto-play
        // extras, and then either starts the manager's load or builds the playlist from resources.
        // The manager path applies only when the manager is not already busy. Display rotation,
        // ads and colors are set last.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100562_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play, pause and stop buttons all send their clicks to onClick.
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

        // recyclerView is assumed present. playTrack and the receivers use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationNames.getDefaultStationId(this);
        }
        // The local flag is also set when a fetch was pending, unlike the field. Either flag being
        // true makes the load below ignore the file's age.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title text is put back at once, before the service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (null != intent) {
            // Example: a rotation has savedInstanceState, so autoPlayFirst is false. A tap from
            // the notification also gives false. Only a plain fresh launch auto-plays the first
            // track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = (savedInstanceState == null) && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent. Its broadcast
        // will deliver the result.
        if (!Radio100562_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100562_track_types,
                    R.array.Radio100562_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Example: with neither flag set, maxAgeMillis is 86,400,000. With the info dialog
                // being restored it is 0, so the load ignores the file's age.
                long maxAgeMillis =
                        (!this.showingTrackInfo && !showingTrackInfo) ?
                                PLAYLIST_MAX_AGE_MILLIS :  0;

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A list that is not expandable is built directly from the four resource arrays
                // and shown right away.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Radio100562/radio_playlist_14";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Radio100562_track_files,
                        R.array.Radio100562_track_titles,
                        R.array.Radio100562_track_descriptions,
                        R.array.Radio100562_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = currentPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                updateAdapter();
            }
        }
        else
        {
            // After rotation the flags restored from state stand. Only a fresh launch recomputes
            // them.
            if (null == savedInstanceState)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100562_track_types,
                        R.array.Radio100562_track_files);

                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner, deferred if the menu does not exist yet.
            if (Radio100562_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }


        // Makes the volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display) {
        	this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
	}


    // Resolves the primary color and derives the accent from it. -1 means read the primary from
    // the toolbar_theme attribute, and if that attribute does not resolve, the previous
    // primaryColor stays. The primary color then tints the play, pause and stop icons and the
    // title and time text.
    private void applyToolbarColor(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int themeStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeStyle != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeStyle));
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        // The accent defaults to the primary and is derived from the themed context only when the
        // toolbar theme resolves.
        int accentColor = this.primaryColor;
        int themeStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeStyle != 0)
        {
            accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeStyle), this.primaryColor);
        }
        this.accentColor = accentColor;

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null)
        {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(this.primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(this.primaryColor);
        }

        v = (ImageView) findViewById(R.id.stop);
        if (v != null)
        {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

	// A swatch of -1 leaves the control background as it is. The text color is passed on as the
	// tint, where -1 again means the theme color.
	@Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

	// Gives the base class the layout that every findViewById in this class searches.
	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
	protected boolean isToolbarEnabled() {
	  	 return true;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable( this,  "material" );
	}	

	@Override
	public String [] getParentClassNamesArray() {
		return this.getResources().getStringArray( R.array.activity_000_classes );
	}

    // Pins share as an always-shown action with its icon, or removes it. The refresh item is kept
    // only when needRefreshAction holds, and a spinner request deferred before the menu existed is
    // replayed. The rest goes to the base class's three-argument overload.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu );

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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
            {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu to finish the setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean success = super.onPrepareOptionsMenu(menu);
        return success;
	}

    // Loads the ad into the same container that onCreate used.
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Cancels any info fetch and stops the blinker before the activity goes. The service is
    // unbound in onStop, and only its reference is dropped here.
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (colonBlinker != null) {
            colonBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays false for cases that do not set it, and the base class then also sees the
		// item.
		boolean handled = false;

		switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio100562.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so updateAdapter
                // can restore it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                // Stop goes to the service as an intent. With no service known, the item is still
                // marked handled.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The shuffle cases leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode =
                        Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode =
                        Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }

            // The repeat cases act only with a playlist loaded, and count as handled only then.
            case R.id.repeat_mode_single: {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode =
                            Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode =
                            Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode =
                            Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            // Picks the share text in order: the service's now-playing text plus a remote uri,
            // then the playlist's current item, then the station name. Example: text "Song",
            // remote uri "u" → listening_to("Song") + " u".
            case R.id.share: {
                String message = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        message = getString(
                                R.string.listening_to, trackTitle);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if ((playingItem != null) && playingItem.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += playingItem.uri;
                    }
                }
                else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = playlist.getCurrentItem();

                    message = describeTrack(currentItem);
                }
                // An empty message, from no track, the no_track text or an item with nothing to
                // describe, falls back to the station name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            }

            default:
                break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected( item );
		}
		
		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Play hands this playlist to the service and plays its current index, or 0 with no
		// playlist. Prev and next go to the service when it is on this playlist, and otherwise
		// just move this list's own index.
		if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is given this screen's playlist before PLAY, so the index refers
                    // to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int index = 0;
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without playback from this list, the current index moves locally and only
                    // the rows are redrawn. Nothing starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode and confirms
                // with a toast.
                if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist it starts from
                // OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode mode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode,
                                getString(
                                        R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode,
                                getString(
                                        R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// The scroll position is saved each time the screen leaves the foreground. retainingConfig
		// goes back to false.
		super.onPause();
        saveListPosition();
        retainingConfig = false;
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change before returning
        // the base object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Fields shown by the info dialog. showTrackInfo or the tag listener fills them,
    // onPrepareDialog reads them, and onSaveInstanceState saves them, so the dialog can be rebuilt
    // after rotation.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    // Builds the share text from the title and whichever of album, artist and year are non-empty,
    // then adds the uri for remote items. Example: title T, album A, year Y, remote uri U →
    // listening_to("T (A, Y) U"). With no title only the uri is used. With neither the result is
    // empty.
    private String describeTrack(AudioItem audioItem)
    {
        String info = "";

        if (audioItem != null)
        {
            final String title = audioItem.title;

            if ((title != null) && (title.length() > 0))
            {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;

                boolean albumExists =
                        (album != null) && (album.length() > 0);
                boolean artistExists =
                        (artist != null) && (artist.length() > 0);
                boolean yearExists =
                        (year != null) && (year.length() > 0);

                info = title;

                if (albumExists || artistExists || yearExists)
                {
                    info += " (";
                    if (albumExists)
                    {
                        info += album;
                        if (artistExists)
                        {
                            info += ", " + artist;
                        }
                        if (yearExists)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (artistExists)
                    {
                        info += artist;
                        if (yearExists)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (yearExists)
                    {
                        info += year;
                    }
                    info += ")";
                }

                if (audioItem.isRemote())
                {
                    if (info.length() > 0)
                    {
                        info += " ";
                    }
                    info += audioItem.uri;
                }
            }
            else
            {
                if ((audioItem.uri != null) &&
                        (audioItem.uri.length() > 0))
                {
                    info = audioItem.uri;
                }
            }
        }

        // Empty info stays empty, so callers can substitute the station name.
        info = info.length() > 0 ? getString(R.string.listening_to, info) : "";

        return info;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the show dialog it fills each section, hiding the heading, line and text of any
        // empty field. For the fetch dialog it starts the task that fits the pending item's kind.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            // Nothing is filled unless the dialog is flagged as showing and its view was inflated.
            if (this.showingTrackInfo && (null != this.trackInfoView))
            {
            TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty or missing title shows the track_has_no_title text instead.
                String info = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title);
                tv.setText(info);
            }

            {
                View headingArtist = this.trackInfoView.findViewById(R.id.artist_heading);
                View labelArtist = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingArtist != null) {
                        headingArtist.setVisibility(View.VISIBLE);
                    }
                    if (labelArtist != null) {
                        labelArtist.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingArtist != null) {
                        headingArtist.setVisibility(View.GONE);
                    }
                    if (labelArtist != null) {
                        labelArtist.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }


            {
                View headingAlbum = this.trackInfoView.findViewById(R.id.album_heading);
                View labelAlbum = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingAlbum != null) {
                        headingAlbum.setVisibility(View.VISIBLE);
                    }
                    if (labelAlbum != null) {
                        labelAlbum.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingAlbum != null) {
                        headingAlbum.setVisibility(View.GONE);
                    }
                    if (labelAlbum != null) {
                        labelAlbum.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

            {
                View headingYear = this.trackInfoView.findViewById(R.id.year_heading);
                View labelYear = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingYear != null) {
                        headingYear.setVisibility(View.VISIBLE);
                    }
                    if (labelYear != null) {
                        labelYear.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingYear != null) {
                        headingYear.setVisibility(View.GONE);
                    }
                    if (labelYear != null) {
                        labelYear.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

            {
                View headingShoutcast = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View labelShoutcast = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingShoutcast != null) {
                        headingShoutcast.setVisibility(View.VISIBLE);
                    }
                    if (labelShoutcast != null) {
                        labelShoutcast.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingShoutcast != null) {
                        headingShoutcast.setVisibility(View.GONE);
                    }
                    if (labelShoutcast != null) {
                        labelShoutcast.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

            {
                View headingDescription = this.trackInfoView.findViewById(R.id.description_heading);
                View labelDescription = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingDescription != null) {
                        headingDescription.setVisibility(View.VISIBLE);
                    }
                    if (labelDescription != null) {
                        labelDescription.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                          (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                // Restore the saved scroll position once the view is laid out.
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingDescription != null) {
                        headingDescription.setVisibility(View.GONE);
                    }
                    if (labelDescription != null) {
                        labelDescription.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // The item comes from the context-menu action or from restored state. A null item just
            // closes the progress dialog.
            AudioItem pendingItem = this.pendingTrackItem;
            if (pendingItem != null) {
                // For a live stream the status is fetched over the network, unless the uri equals
                // the page from the last bad response. In that case the dialog shows the empty
                // result at once.
                if (pendingItem.type.isLiveStream())
                {
                    if (isNewHtml(pendingItem.uri))
                    {
                        final AudioItem textItem = pendingItem;
                        this.pendingTrackItem = pendingItem;
                        StreamInfoTask task = new StreamInfoTask(
                                new StreamInfoTask.Listener() {
                                    @Override
                                    public void onResult(TrackResult result) {
                                        showTrackInfo(textItem, result);
                                    }

                                    @Override
                                    public void onError(String html, int httpCode) {
                                        // Only codes -3 and -1 store the page. Any other code leaves lastBadHtml as it was.
                                        if (httpCode == -3 || httpCode == -1) {
                                            lastBadHtml = html;
                                        }
                                        Toast.makeText(Radio100562.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                }
                        );
                        // The task is stored so that the progress dialog's cancel and onDestroy
                        // can cancel it.
                        this.trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    }
                    else
                    {
                        showTrackInfo(pendingItem, TrackResult.empty());
                    }
                }
                else
                {
                    final AudioItem textItem = pendingItem;
                    this.pendingTrackItem = pendingItem;
                    // The listener for file tags replaces every field, leaves the status section
                    // empty and shows the dialog.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo tags) {
                            // An unreadable file has no tags.
                            TrackInfo info = tags != null ? tags : new TrackInfo();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoTitle = textItem.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = textItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    };
                    // Bundled assets are read from the app's assets. The path is prefixed with the
                    // playlist folder when one is set. Example: folder "audio" and uri "a.mp3"
                    // give "audio/a.mp3".
                    if (pendingItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String audioPath = pendingItem.uri;

                            String audioFolder = this.playlist != null ? this.playlist.folder : null;

                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                audioPath = audioFolder + "/" + audioPath;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(audioPath);
                            task.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(textItem, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // All other items have their tags read from the uri by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    }
                }
            }
            else
            {
                // Posted so the dialog is removed after this prepare call finishes.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The managed dialog is created once and reused until removeDialog, while onPrepareDialog
        // runs before every show. Both the OK button and the cancel handler clear
        // showingTrackInfo.
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
        		LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info,  null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(this.trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int whichButton)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(final DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                });
                return builder.create();

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Run this when the dialog is cancelled
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onStart() {
        // Binds the audio service unless a bind is already done or under way, registers the three
        // receivers if they are not registered, and refreshes the controls.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action and player type travel with the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent2 = new Intent("com.ixlevan.usaiowa.audio.action.START",
                    null, this, AudioService.class);
            intent2.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            bindService(intent2, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }


        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaiowa.Radio100562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100562.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache sync, unbinds, unregisters every receiver and stops the progress loop.
        super.onStop();

        if (playlistExpandable &&
                !Radio100562_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding also triggers the unbind, so a bind that never connected is still
        // released.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The progress loop restarts from updatePlaybackUi when the service reconnects.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Clearing these makes the next updatePlaybackUi re-read the title and the setters look
        // the views up again.
        trackTitleView = null;
        trackBar = null;

        hideRefreshSpinner();
    }

    // Stores the current playlist as the manager's last playlist and asks it to write
    // KEY_LAST_PLAYLIST. The PLAYLIST_SAVED broadcast that follows has no effect here.
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.ixlevan.usaiowa.Radio100562.PlaylistManager.action.SAVE",
                null, this, Radio100562_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
                KEY_LAST_PLAYLIST);
        Radio100562_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private static String getAnalyticsEventName()
    {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position)
    {
        // A negative position, such as RecyclerView's NO_POSITION, is ignored.
        if (position < 0)
        {
            return; //check for valid index
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Each entry uses the row position as its item id, which onContextItemSelected reads back. An
    // invalid position adds nothing at all.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        Playlist playlist = this.playlist;
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO,
                        position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony. The notification and alarm entries need
            // only their flags.
            if (ringtoneAllowed && isTelephonyAvailable())
            {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE,
                        position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(CONTEXT_MENU_GROUP_ALARM,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE,
                        position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    AudioItem pendingTrackItem;
    private TrackInfoTask trackInfoTask;

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id is the playlist position set when the menu was built. The group picks the
        // action, and unknown groups go to the base class.
        int position = item.getItemId();
        if (position != -1)
        {
            Intent intent = null;

            switch (item.getGroupId())
            {
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_PLAY_CACHED:
                {
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // With the cache service bound the download starts directly. Otherwise a DOWNLOAD
                // intent starts the service with auto-play off.
                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream())
                                {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadDefault(audioItem.uri);
                                    } else {
                                        intent = new Intent(
                                                "com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                    }

                // Cancel works only with the cache service bound. There is no intent fallback.
                case CONTEXT_MENU_GROUP_CACHE_CANCEL:
                    {
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }

                // Delete mirrors the download path, as a direct call when bound and otherwise a
                // DELETE intent.
                case CONTEXT_MENU_GROUP_CACHE_DELETE:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if ((audioCacheService != null)) {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.ixlevan.usaiowa.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Builds a PLAY intent carrying the track index, playlist id, manager prefix,
                // title and a pending intent that loads the saved playlist, and hands it to the
                // download as the action to run on completion. Each PendingIntent gets its own
                // IdGenerator request code, because intents that differ only in extras would
                // otherwise resolve to one PendingIntent.
                case CONTEXT_MENU_GROUP_PLAY_LATER_DOWNLOAD:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() &&
                                    !audioItem.type.isLiveStream())
                            {
                                int requestCode = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent(
                                        "com.ixlevan.usaiowa.audio.action.PLAY",
                                        null,
                                        this, AudioService.class);
                                playIntent.putExtra(
                                        "com.ixlevan.usaiowa.extra.TRACK_INDEX",
                                        position);
                                playIntent.putExtra(
                                        "com.ixlevan.usaiowa.extra.PLAYER_TYPE",
                                        3);

                                if (playlist != null)
                                {
                                    playIntent.putExtra(
                                            "com.ixlevan.usaiowa.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra(
                                        "com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio100562_PlaylistManager.getActionPrefix());

                                if ((title != null) && !title.isEmpty())
                                {
                                    playIntent.putExtra(
                                            "com.ixlevan.usaiowa.extra.TITLE", title);
                                }

                                Intent loadIntent =
                                        Radio100562_PlaylistManager.createLoadIntent(
                                                this, KEY_LAST_PLAYLIST);
                                playIntent.putExtra(
                                        "com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.
                                        getService(this,
                                                requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri,
                                                false, true,  pendingIntent);
                                    } else {
                                        intent = new Intent(
                                                "com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_PAUSE:
                    {
                        // Pause and stop apply only to the row that is the current track of the
                        // playlist the service is playing.
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass()
                            );
                            startService(intent);
                        }

                        break;
                    }

                case CONTEXT_MENU_GROUP_STOP:
                {
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_RESET:
                {
                    // Resetting the playing row stops playback first and then zeroes its cache
                    // progress. Any other row is only zeroed, and only with the cache service
                    // bound. The list redraws only if something changed.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean itemChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))
                        {
                            // Stop the track before resetting it.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                            }
                            itemChanged = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                            itemChanged = true;
                        }

                        if (itemChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // The ringtone flow asks for write-settings access first, then storage access.
                // Each grant continues from its own callback, carrying the position in
                // pendingItemId.
                case CONTEXT_MENU_GROUP_RINGTONE:
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(
                                    REQUEST_WRITE_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_RINGTONE, position);
                        }
                    }  // ringtoneAllowed
                    break;
                }

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(
                                    REQUEST_WRITE_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_NOTIFICATION, position);
                        }
                    }  // notificationAllowed
                    break;
                }

                case CONTEXT_MENU_GROUP_ALARM:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(
                                    REQUEST_WRITE_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_ALARM, position);
                        }
                    }  // alarmAllowed
                    break;
                }

                case CONTEXT_MENU_GROUP_SHARE:
                {
                    // Shares the row's description, or the station name when there is none. The
                    // send intent is started only if an item was found.
                    if (shareAllowed)
                    {
                        String message = "";
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(position);

                            if (currentItem != null)
                            {
                                message = describeTrack(currentItem);

                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to,
                                                StationNames.getName(this, stationId) );
                                }

                                intent = new Intent
                                           (android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra
                                    (android.content.Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }  // shareAllowed
                    break;
                }

                // Only records the item and opens the progress dialog. onPrepareDialog starts the
                // actual fetch.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem textItem = playlist.getItem(position);
                        if (textItem != null)
                        {
                            this.pendingTrackItem = textItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The callback carries no item, so the position is read from pendingItemId, which
        // requestStoragePermissionThenSet stored.
        int pendingItemId = this.pendingItemId;

        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemId,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemId,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemId,
                            RingtoneManager.TYPE_ALARM);

                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }

        // Cleared after every result, granted or not, so a stale request cannot be replayed later.
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Back from the write-settings screen. If access is now granted and a request is pending,
        // the flow continues with the storage-permission step. Otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingItemId != -1))
                {
                    int requestCode2 = pendingRequestCode;
                    int itemId = pendingItemId;
                    requestStoragePermissionThenSet(requestCode2, itemId);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
