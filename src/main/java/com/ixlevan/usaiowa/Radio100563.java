/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService that does the actual playback. onCreate either builds the playlist at once from
 * resource arrays or asks Radio100563_PlaylistManager to load or expand a saved JSON playlist,
 * whose result returns as a local broadcast to PlaylistManagerReceiver. onStart binds the audio
 * service and registers the broadcast receivers, and onStop undoes both and saves an expandable
 * playlist, so everything that touches audioService must tolerate null. Playback feedback reaches
 * the screen from AudioServiceReceiver broadcasts plus a self-rescheduling one-second
 * progressUpdater. Row context-menu actions for ringtones pass through a settings-permission step
 * and then a storage-permission step, carrying their request code and row index in shared pending
 * fields.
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
 * Acts as the click listener for the control buttons and as both callbacks of PlaylistAdapter, so
 * row taps go to onItemClick and row long-press menus are built by onCreateItemContextMenu and
 * handled by onContextItemSelected.
 */
public class Radio100563 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Starts at -1 and is replaced in onCreate by StationNames.getDefaultStationId; it is later
     * passed to StationNames.getName to build the fallback share text when no track can be
     * described.
     */
    int                     themeColor =
            -1;

    /**
     * Delegates to the single static ParentChecker shared by every instance of this activity,
     * passing this activity and the fixed key "material".
     */
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    private static boolean enabledByDefault = true;

    /**
     * Builds its tag by lower-casing and suffixing, so "Radio" becomes "radio_event".
     */
    private static String getEventTag()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A swatch of -1 means none was found: toolbarColor and the controls background then keep
     * their previous values, but applyTheme still runs, and a textColor of -1 makes it resolve the
     * color from the toolbar theme instead.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyTheme(textColor);
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Background color for the music controls row; it is set only from a toolbar swatch and is not
     * saved across recreation.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText", and compared with the no_track string when playback stops so a
     * placeholder title is not cleared.
     */
    private String statusText;


    private PlayerType                 playerType                    = PlayerType.STREAM;
    /**
     * Each receiver is null while unregistered: onStart creates and registers one only if its
     * field is null, and onStop unregisters it and nulls the field, so the field doubles as the
     * registration flag.
     */
    private AudioServiceReceiver       audioServiceReceiver          = null;
    private SetRingtoneReceiver        setRingtoneReceiver           = null;
    private PlaylistManagerReceiver    playlistManagerReceiver       = null;
    private LocalBroadcastManager      localBroadcastManager         = null;
    /**
     * Cancelled and cleared in onStop; its doInBackground reads the activity's playlist and
     * services through its own activity field.
     */
    private CacheSyncTask              cacheTask;

    /**
     * Set from the binder in audioConnection and dropped only in onDestroy; almost every method
     * checks it for null because the bind completes asynchronously after onStart.
     */
    private AudioService      audioService     = null;
    /**
     * Set by cacheConnection; when it is null the context-menu download, delete and cancel actions
     * fall back to sending intents to AudioCacheService, and cancel does nothing.
     */
    private AudioCacheService audioCacheService  = null;
    private boolean           cacheBound         = false;


    /**
     * The activity's own playlist. It may be swapped for the service's instance when both describe
     * the same list, or for the manager's shared playlist after a load or expansion, so other code
     * must not hold a separate reference to it.
     */
    private Playlist            playlist;
    /**
     * Inflated once when the track info dialog is created and reused by onPrepareDialog and
     * onSaveInstanceState to fill and measure that dialog.
     */
    private View                trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info dialog: showTrackInfo fills them,
     * onSaveInstanceState stores them, onCreate restores them and onPrepareDialog renders each
     * non-empty one in its own section.
     */
    int                         trackInfoScrollY;
    String                      trackInfoTitle;
    String                      trackInfoAlbum;
    String                      trackInfoArtist;
    String                      trackInfoYear;
    String                      trackInfoShoutcast;
    String                      trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress. It is saved as
     * "GettingTrackInfo" and cleared when results are shown, the fetch fails or the progress
     * dialog is cancelled.
     */
    AudioItem                   trackInfoItem;
    /**
     * Running info fetch; cancelled from the progress dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask               infoTask;
    /**
     * A live-stream uri equal to this value is not fetched again; onPrepareDialog then shows the
     * info dialog with an empty result. It is restored from and saved to instance state under
     * "LastBad7Html".
     */
    volatile String             lastBadHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it selects the
     * load/expand path in onCreate, the save in onStop and the status check in onRestart.
     */
    private boolean             playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. Whichever of setupList
     * or onServiceConnected first sees both a playlist and a service decides about auto-playing
     * and clears it, so auto-play happens at most once.
     */
    private boolean             startPlaybackPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean             retainingConfig;
    protected RecyclerView      recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu is not built yet or the refresh entry was
     * removed; the spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it sees this flag, and the flag is saved across recreation.
     */
    private boolean             refreshSpinnerPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; true only for expandable
     * playlists.
     */
    private boolean             needRefresh;
    /**
     * True while the track info dialog is open; cleared by its OK button or cancel, saved across
     * recreation, and checked by onPrepareDialog before filling the dialog.
     */
    boolean showingTrackInfo;


    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheBinder pendingInfoTask;

    /**
     * Looked up lazily when playback stops and dropped in onStop; progressUpdater and the position
     * broadcast update the time text whether or not it is present.
     */
    private SeekBar     seekBar;
    private TextView    timeCurrentView;
    private TextView    trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Request code and row index of a ringtone request, carried across the asynchronous permission
     * dialogs and results; -1 in both means nothing is pending. Every end of the flow, granted or
     * not, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex  = -1;

    /**
     * A single Toast reused by showToast so a new message replaces the visible one instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Default text colors until applyTheme resolves a theme or swatch color.
     */
    private int   textColor    = -0x20000001;
    private int   textColorAlt = -0x20000001;

    /**
     * serviceBindPending is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, and onStart binds only when neither is set, so a
     * bind is not issued twice.
     */
    private boolean serviceBound       = false;
    private boolean serviceBindPending = false;

    /**
     * Static, so every instance of this activity shares the same checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The three sound flags start false, and both the context menu entries and the handlers for
     * groups 1 to 3 require them; sharing starts enabled.
     */
    private boolean ringtoneAllowed         = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed        = false;
    private boolean shareAllowed             = true;
    /**
     * Pins the share menu item to the toolbar with an icon; when false the share entry is removed
     * from the options menu.
     */
    private boolean shareAsAction            = true;

    /**
     * Visibility phase toggled by progressBlinker on each tick.
     */
    private boolean blinkState = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI thread
     * where dialogs can be shown.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It overrides the
     * default start at track 0 and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Used by onStart and onStop to register and unregister the in-process broadcast
        // receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100563_activity_title);

        // The controls area is a ViewStub in audio_main; inflating it with radio_controls replaces
        // the stub, and setInflatedId(View.NO_ID) lets the inflated root keep the id declared in
        // its own layout instead of taking one from the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control button is found once and cached in its field; updatePlayPauseButtons
        // repeats the same lazy lookup, so whichever runs first fills the field.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The recycler view is required by the layout: later code calls recyclerView methods
        // without a null check, except setupList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info fetch was in progress at save time, so the playlist load below
        // asks for a maximum age of 0 instead of one day.
        boolean showingInfoHint = false;

        // The -1 check lets a value already set before onCreate survive.
        if (themeColor == -1)
            themeColor = StationNames.getDefaultStationId(this);
        // Restores the state written by onSaveInstanceState; the bundle keys here must match those
        // written there exactly.
        if (savedInstanceState != null)
        {
            showingTrackInfo        =   savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml             =   savedInstanceState.getString("LastBad7Html");
            trackInfoItem           =   savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                showingInfoHint = true;
            trackInfoTitle          =   savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum          =   savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist         =   savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear           =   savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast      =   savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription    =   savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY        =   savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText              =   savedInstanceState.getString("StatusText");

            // Pushes the saved title back into the newly created title view so the screen shows
            // the same text as before recreation.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinnerPending   =   savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh             =   savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable      =   savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreation (non-null bundle) or a launch from the notification leaves
        // startPlaybackPending false, so rotating the screen or returning from the notification
        // does not restart playback at track 0.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack       = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification    = intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = ((savedInstanceState == null) && !fromNotification);

        // When the manager is idle, the playlist is either loaded from the saved JSON file
        // (expandable arrays) or built synchronously from the resource arrays and shown at once.
        if (!Radio100563_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100563_track_types, R.array.Radio100563_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // a saved playlist may be up to one day old unless a track info dialog is being restored
                loadPlaylist(!showingTrackInfo && !showingInfoHint ? 86400000L : 0);
            }
            else
            {
                // The id, source and modes set here are repeated in expandPlaylist, so both paths
                // produce playlists that carry the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio100563/radio_playlist_15";
                expander = expander.withResources(this, R.array.Radio100563_track_files, R.array.Radio100563_track_titles,
                        R.array.Radio100563_track_descriptions, R.array.Radio100563_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point both playlist and audioService are still null in onCreate, so
                // resolvePlaylistMode falls through to the saved "PLAYLIST_MODE" preference, or
                // SEQUENTIAL when none is saved.
                expander.shuffleMode = resolvePlaylistMode();
                expander.repeatMode  = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                setupList();
            }
        }
        else
        {
            // When the manager is already busy, its result arrives later as a broadcast; on a
            // fresh launch the expandable flags are recomputed here, while a recreation keeps the
            // values restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100563_track_types, R.array.Radio100563_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio100563_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Passing -1 makes applyTheme resolve the text color from the toolbar theme attribute.
        applyTheme(-1);
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text. For example, title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)", and a shareable item appends a space and its URL. Without a title the URL
     * alone is used, and a null item gives an empty value. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum  = (album  != null && album.length()  > 0);
                boolean hasYear   = (year   != null && year.length()   > 0);

                // The parenthesised part lists only the fields present, separated by commas: album
                // "LP" and year "1999" without an artist give "Song (LP, 1999)", and a year alone
                // gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    if (hasYear)
                        title += year;

                    title += ")";
                }

                // Only remote items get their URI appended, so a local asset with a title shares
                // just its descriptive text.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else
            {
                title = "";
                String url = item.uri;
                if (url != null && url.length() > 0)
                    title = item.uri;
            }
        }

        return (title != null && title.length() > 0) ? getString(R.string.listening_to, title) : "";
    }

    /**
     * The code and index are stored first because the rationale dialog and
     * onRequestPermissionsResult run later and read them from the fields. Codes 1, 2 and 3 map to
     * ringtone, notification and alarm, matching the context menu group ids that call this.
     */
    private void saveWithStoragePermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, an explanation dialog appears first;
            // only its OK button goes on to request the permission, with pendingRequestCode as the
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio100563.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex  = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex  = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // Without a rationale the permission is requested directly, and the answer arrives
                // in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // Permission already held, so the ringtone is set at once and the pending pair is
                // cleared; an unknown request code does nothing but is still cleared.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex  = -1;
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio100563_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Sends a LOAD request for the saved playlist JSON to the manager service. The reply comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second makes
     * PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeInMillis)
    {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100563.PlaylistManager.action.LOAD", null,
                this, Radio100563_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100563_playlist.json");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Clears infoTask and trackInfoItem immediately, so a save of instance state no longer records
     * a fetch in progress, then posts the UI work to the handler so the dialogs are changed on the
     * UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        infoTask      = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // 3: "getting track info" progress dialog
                    removeDialog(3);
                    // The empty result is detected by reference comparison with
                    // TrackResult.empty(). A non-empty stream title is placed under the item title
                    // after a blank line, for example "My Station", blank line, "Artist - Song".
                    if (result != null && result != TrackResult.empty())
                    {
                        String line    = System.getProperty("line.separator");
                        String heading = result.getSongTitle();

                        if (heading.length() > 0)
                            trackInfoTitle = item.title + line + line + heading;
                        else
                            trackInfoTitle = item.title;

                        // Builds five lines of stream statistics: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + line
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + line
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this kind of result, and the scroll position restarts at the top.
                    trackInfoArtist         = "";
                    trackInfoAlbum          = "";
                    trackInfoYear           = "";
                    trackInfoDescription    = item.description;
                    trackInfoScrollY        = 0;
                    showingTrackInfo        = true;
                    // 2: track info dialog
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * different object, then persists the enum name under "PLAYLIST_MODE" so resolvePlaylistMode
     * can read it back when no playlist or service exists. A null or empty message shows no toast,
     * which is how the options menu calls it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist aPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (aPlaylist != null)
            aPlaylist.shuffleMode = mode;
        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null)
        {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist and stores the enum name
     * under "REPEAT_MODE", which the playlist receiver reads back when a loaded or expanded
     * playlist is adopted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null)
        {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Starts the settings-permission leg of a ringtone request: OK opens the system "modify system
     * settings" screen for this package with request code 50, and onActivityResult resumes with
     * saveWithStoragePermission using the pending pair stored here.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex  = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex  = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The permission result carries only the request code, so the row index comes from
     * pendingTrackIndex stored before the request. A denial or an empty result array does nothing,
     * and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex  = -1;
    }

    /**
     * Settings access is checked again rather than trusting the result code; if granted and a
     * request is pending, the flow continues to the storage permission, for example code 1 and row
     * 4 become saveWithStoragePermission(1, 4).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // returning from the "modify system settings" screen
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        saveWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex  = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The pause button is shown only when needStop is true and the service holds this playlist; if
     * the service is playing another playlist, the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean needStop)
    {
        boolean isCurrentTrack = needStop && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isCurrentTrack ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isCurrentTrack ? View.VISIBLE : View.GONE);
    }

    /**
     * Resolves the file name through the cache service's path; it is false when that service is
     * not bound or the name is null or empty.
     */
    private boolean isCacheFileOnDisk(String fileName)
    {
        if (audioCacheService != null && fileName != null && fileName.length() > 0)
            return new File(audioCacheService.getCachedPath(fileName)).exists();
        return false;
    }

    /**
     * A null uri is never new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Hands newPlaylist to the service while carrying over its current track. If the service's
     * playlist matches neither the activity's playlist nor the new one, the service is left
     * untouched. If it matches only the new one, the current index is taken from the old list when
     * its item still matches the service's current item, otherwise it is searched in the new list
     * by item and then by URI, and set only if valid.
     */
    private void adoptPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepare();
                int currentIndex = -1;
                if (!oldPlaylist.isSamePlaylist(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    currentIndex = oldPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = (currentItem != null) ? newPlaylist.indexOf(currentItem) : -1;
                        if (currentIndex == -1 && currentItem != null)
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // The service's playback state is copied into the new playlist before it is handed
                // over, so rows drawn from it show the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Play gives the service the activity's playlist and the current index, or 0 without a
     * playlist. Prev and next go through the service only when it holds this playlist; otherwise
     * they move the local cursor and redraw the rows without starting playback.
     */
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventTag();
                getActivityTitleForAnalytics();
            }
        }
        else
        if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else
        if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else
        if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else
            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles on the effective mode: SEQUENTIAL becomes SHUFFLE, and any other
            // mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else
        if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts from OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The text is recorded in statusText even when the title view cannot be found, so it can still
     * be saved and restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Empty or null messages are ignored; otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A -1 argument asks for the toolbar theme's primary color; when the theme attribute is
     * missing, the previous this.textColor is kept. textColorAlt becomes the theme accent color,
     * or the text color when no theme resolves. The play, pause and stop icons are tinted with
     * SRC_IN and the title and time texts recolored.
     */
    private void applyTheme(int textColor)
    {
        if (textColor == -1)
        {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                this.textColor = textColor;
            }
        }
        else
            this.textColor = textColor;

        textColorAlt = this.textColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.textColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(this.textColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and telephony for the ringtone type only; each failure shows its own toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * the SetRingtoneReceiver broadcasts.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    else
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Moves the playlist cursor, then looks the row up through the adapter; without an item or a
     * service only the cursor moves. trackTitleView is nulled so the next syncPlaybackState looks
     * the view up again and rewrites the now-playing text.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null)
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;
                // If the service is not bound yet, the same play intent is used to bind, and the
                // connection callback synchronises the controls once it arrives.
                if (!serviceBound)
                {
                    serviceBindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    syncPlaybackState();
            }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value;
     * callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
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
     * Seeds the manager's shared playlist with an expander built from the same id and modes as
     * onCreate, then sends the resource array ids and file name with SAVE_AFTER_EXPANDING set. The
     * spinner started here is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR broadcast
     * whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100563.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100563_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio100563/radio_playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolvePlaylistMode();
        expander.repeatMode  = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio100563_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100563_track_files);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100563_track_titles);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100563_track_descriptions);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100563_track_types);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100563_playlist.json");
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * then restores the saved scroll position. The auto-play choice is made only when both the
     * playlist and the service exist; otherwise onServiceConnected makes it later.
     */
    private void setupList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100563));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // Without an explicit track, playback starts at track 0 only for a fresh launch; with
            // one, that track is tried once and autoPlayTrack is reset even when the service state
            // blocks playing.
            if (autoPlayTrack < 0)
            {
                if (!startPlaybackPending)
                    return;
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track is started only if the service is stopped, or if it is paused
                // on a different playlist. A pause on this same playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    playTrack(0);
            }
            else
            {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Private preferences file holding the "PLAYLIST_MODE" and "REPEAT_MODE" values written by the
     * mode setters.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from the activity's playlist first, then the service, then the saved
     * preference, then SEQUENTIAL; for example, with no playlist, no service and "SHUFFLE" saved,
     * the result is SHUFFLE. A saved string that is not a ShuffleMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode resolvePlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
            {
                // With neither, the mode saved by setPlaylistMode is used.
                SharedPreferences audioPrefs = getAudioPreferences();
                String saved = (audioPrefs != null) ? audioPrefs.getString("PLAYLIST_MODE", null) : null;
                shuffleMode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        return shuffleMode;
    }


    /**
     * Uses the activity-private preferences file; with nothing saved the list scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in the activity-private preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before Android M the write-settings permission needs no runtime grant, so this is true
        // there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
    }

    private boolean hasPhoneService()
    {
        // A missing telephony service is treated as having phone support; only a phone type of
        // NONE, as on Wi-Fi-only tablets, blocks setting the ringtone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The options menu is created after onCreate, so a request made before the refresh item exists
     * is remembered in refreshSpinnerPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerPending = false;
        }
        else
            refreshSpinnerPending = true;
    }

    /**
     * Collapses the refresh item's action view if it exists and always clears the pending request,
     * so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinnerPending = false;
    }

    /**
     * Bridges the bound AudioService into the activity: it stores the service, syncs the controls,
     * shares one playlist object with the service and then makes the one-time auto-play decision.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            syncPlaybackState();

            if (audioService != null)
            {
                // Resuming into a paused session of this playlist starts the blinking time display
                // straight away.
                if (isPlayingThisPlaylist())
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                        if (progressBlinker != null)
                            progressBlinker.start();
            }

            // If the service holds a non-empty playlist matching this one, the activity adopts the
            // service's instance so both share one cursor; if the service's playlist is null or
            // empty, it receives the activity's playlist. A different non-empty playlist in the
            // service is left in place.
            if (playlist != null && audioService != null)
            {
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist != null && aPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(aPlaylist))
                    {
                        playlist = aPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(aPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack from the launch intent takes precedence over the
                // default start at track 0. Both flags are cleared so setupList will not play
                // again. Like setupList, a track is started only if the service is stopped, or
                // paused on a different playlist.
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isSameList);
                if (autoPlayTrack >= 0)
                {
                    if (canPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack        = -1;
                    startPlaybackPending = false;
                }
                else
                if (startPlaybackPending)
                {
                    if (canPlay)
                        playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service, selects "audio_cache.dat" as its current file and asks
     * it to load "Radio100563_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Radio100563_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingInfoTask = null;
        }

    };

    /**
     * The SAVE intent carries only the file name; the playlist itself is handed over through the
     * manager's shared playlist slot, so setSharedPlaylist must be called before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlevan.usaiowa.Radio100563.PlaylistManager.action.SAVE", null,
                this, Radio100563_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100563_playlist.json");
        Radio100563_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only when the service holds this playlist. The title is rewritten only when
     * trackTitleView is null, which happens before the first lookup, after onStop and after
     * playTrack. A position of -1 shows "0:00", and while playing the progress loop is restarted,
     * with removeCallbacks first so two loops never run together.
     */
    void syncPlaybackState()
    {
        if (audioService != null)
        {
            if (isPlayingThisPlaylist())
            {
                if (audioService.hasTrack())
                {
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                    if (audioService.isPlaying())
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                }
                else
                    setTimeText("0:00");

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Each tick flips the time text between visible and invisible; it runs while playback is
     * paused, and every state that stops it also forces the text back to visible so it cannot stay
     * hidden.
     */
    private Blinker progressBlinker = new Blinker(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView == null)
                return;
            timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = !blinkState;
        }
    });

    /**
     * Reads the service position on each run, updates the seek bar when it is present and the time
     * text, and reschedules itself one second later only while the service is playing, so the loop
     * ends by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService == null)
                return;
            if(seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {

                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
        }
    };

    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id carries the list row and the group id carries the action, both set by
        // onCreateItemContextMenu; an id of -1 is left to the superclass.
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // track info
                case 6:
                    // Records the item and shows the progress dialog; onPrepareDialog for that
                    // dialog starts the actual fetch from trackInfoItem.
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null)
                        {
                            trackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;

                // set as ringtone
                case 1:
                    if (ringtoneAllowed)
                    {
                        // Settings access is requested first when it is missing; the same request
                        // code then flows through onActivityResult into saveWithStoragePermission.
                        if (canWriteSettings())
                            saveWithStoragePermission(1, index);
                        else
                            requestWriteSettings(1, index);
                    }
                    break;

                // set as notification sound
                case 2:
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                            saveWithStoragePermission(2, index);
                        else
                            requestWriteSettings(2, index);
                    }
                    break;

                // set as alarm sound
                case 3:
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                            saveWithStoragePermission(3, index);
                        else
                            requestWriteSettings(3, index);
                    }
                    break;

                // share
                case 4:
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem != null)
                            {
                                // describeItem returns an empty string for an item without title
                                // or URI, in which case the station name is shared instead.
                                String content = describeItem(playlistItem);
                                if (content.length() == 0)
                                    content = getString(R.string.listening_to, StationNames.getName(Radio100563.this, themeColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, content);
                            }
                            else
                                Toast.makeText(Radio100563.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(Radio100563.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // download and play once downloaded
                case 11:
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
                        {
                            // Two request codes come from IdGenerator so the play and reload
                            // PendingIntents stay distinct and are not merged with others. The
                            // cache service fires the play intent once the download completes,
                            // carrying the row index, playlist id, manager prefix, title and a
                            // PendingIntent that reloads the saved playlist JSON.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = playItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio100563_PlaylistManager.getIntentPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
                            Intent loadIntent = Radio100563_PlaylistManager.createLoadIntent(this, "Radio100563_playlist.json");
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                // With the cache service bound the download is requested directly;
                                // otherwise an intent to AudioCacheService carries the URI, the
                                // autoplay flag and the play PendingIntent.
                                if (audioCacheService != null)
                                    audioCacheService.downloadFile(playItem.uri, false, true, playPendingIntent);
                                else
                                {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", playItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventTag();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // download only
                case 12:
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            if (audioCacheService == null)
                            {
                                Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                                audioCacheService.downloadDefault(item2.uri);
                        }
                    }
                    break;

                // cancel download
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item3 = playlist.getItem(index);
                        if (item3 != null)
                            audioCacheService.cancelDownload(item3.uri);
                    }
                    break;

                // play
                case 14:
                case 15:
                    playTrack(index);
                    getEventTag();
                    getActivityTitleForAnalytics();
                    break;

                // pause
                case 16:
                    // Pause and stop apply only when the chosen row is the current track of the
                    // playlist the service holds, so a menu on another row does nothing.
                    if ((audioService != null) && (playlist != null) && isPlayingThisPlaylist() && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // stop
                case 17:
                    if ((audioService != null) && (playlist != null) && isPlayingThisPlaylist() && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // reset to the beginning
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        // Reset stops playback when the row is the service's current track, zeroes
                        // the row's cache progress when the cache service is bound, and redraws
                        // the rows if either of these happened.
                        boolean sendIntent = false;
                        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isSameList || (audioCacheService != null))
                        {
                            if (isSameList)
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                sendIntent = true;
                            }
                            if (audioCacheService != null)
                            {
                                audioCacheService.setCacheProgress(playlist.getUri(index), 0);
                                sendIntent = true;
                            }
                            if (sendIntent)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // delete downloaded file
                case 19:
                    if (playlist != null)
                    {
                        AudioItem item4 = playlist.getItem(index);
                        if (item4 != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", item4.uri);
                                startService(deleteIntent);
                            }
                            else
                                audioCacheService.deleteCacheFile(item4.uri);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group reports the selection as handled, even when its guard skipped the
            // action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Cancels an info fetch still running, stops the blinker and drops the service reference;
     * unbinding and receiver removal already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        if (progressBlinker != null)
            progressBlinker.stop();
        audioService     = null;
        super.onDestroy();
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative positions are ignored, including RecyclerView.NO_POSITION, which is -1.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventTag();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action number that
     * onContextItemSelected switches on. Rows without an item get a generic header and no track
     * info entry, and the ringtone entry also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneAllowed && hasPhoneService())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Uses the managed-dialog API: each id's dialog is created once and reused until removeDialog,
     * and onPrepareDialog runs on every showDialog to fill it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // getting track info
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch, forgets the item and
                        // removes the dialog so the next request builds a fresh one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            // showing track info
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the info dialog clears showingTrackInfo so it is neither
                                // restored after recreation nor refilled by onPrepareDialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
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

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // showing track info
            case 2:
                // Each of the five sections below is shown only when its text is non-empty;
                // otherwise its heading, divider line and text are hidden together.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                {
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                }

                {
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                }

                {
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                }

                {
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                }

                {
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the dialog has been
                            // laid out, when scrollTo can take effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }

                break;

            // getting track info
            case 3:
                // Picks a fetcher by item kind: live streams use StreamInfoTask unless their URI
                // matches lastBadHtml, in which case the dialog opens with an empty result; assets
                // use AssetInfoTask; anything else uses RemoteInfoTask on the URI.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    final String infoUrl = item.uri;
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(infoUrl))
                        {
                            trackInfoItem = item;
                            Radio100563StreamInfoListener callback = new Radio100563StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[] { infoUrl });
                        }
                        else
                            showTrackInfo(item, TrackResult.empty());
                    }
                    else
                    {
                        trackInfoItem = item;
                        Radio100563TrackInfoListener callback = new Radio100563TrackInfoListener(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try
                            {
                                // Asset paths are joined with the playlist folder when one is set,
                                // so folder "audio" and URI "a.mp3" open "audio/a.mp3". An
                                // IOException clears the fetch state and posts
                                // Radio100563ShowInfoRunnable instead.
                                String fileName = infoUrl;
                                String folder   = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                task.execute(getAssets().openFd(fileName));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Radio100563ShowInfoRunnable(this, item));
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[] { infoUrl });
                        }
                    }
                }
                else
                {
                    // With no item to describe, Radio100563ErrorRunnable is posted to the handler.
                    if (handler != null)
                        handler.post(new Radio100563ErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * The dialog's scroll position is read from the live view only while the info dialog is
     * showing; the remaining fields are written even when null so onCreate's reads stay symmetric.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The preferred player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and the player type extra; serviceBindPending blocks a
        // second bind until onStop clears both flags.
        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.ixlevan.usaiowa.Radio100563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ixlevan.usaiowa.Radio100563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ixlevan.usaiowa.Radio100563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ixlevan.usaiowa.Radio100563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ixlevan.usaiowa.Radio100563.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Refreshes the controls if a service reference is already held; when it is not, the
        // connection callback does this later.
        syncPlaybackState();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio100563_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding whenever a bind was issued, even one still pending, pairs each bindService
        // with one unbindService.
        if (serviceBound || serviceBindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The progress loop restarts from syncPlaybackState when the service reconnects.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);

        trackTitleView = null;
        seekBar        = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The share item is pinned to the toolbar with an icon when shareAsAction is set. The refresh
     * item is kept only when needRefresh is true, and its reference is stored so a spinner
     * requested earlier can be started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only options that set handled bypass the superclass; the shuffle options leave it false,
        // so the superclass also sees them.
        boolean     handled;
        Intent      intent;

        handled = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
            {
                handled = true;
                // Refresh saves the list position before expanding, so setupList can scroll back
                // to the same row when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventTag();
                getActivityTitleForAnalytics();
                break;
            }
                case R.id.share:
                    handled = true;
                    String content = "";
                    // If the service has a track, the share text is the now-playing text, unless
                    // it equals the no_track string, plus the URI for a remote item; otherwise the
                    // current row of this playlist is described. An empty result falls back to the
                    // station name.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                            content = getString(R.string.listening_to, title);
                        AudioItem item1 = audioService.getCurrentItem();
                        if (item1 != null && item1.isRemote())
                        {
                            if (content.length() > 0)
                                content += " ";
                            content += item1.uri;
                        }
                    }
                    else
                    if (playlist != null && (playlist.getCurrentIndex() != -1))
                        content = describeItem(playlist.getCurrentItem());
                    if (content.length() == 0)
                        content = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    startActivity(intent);
                    break;

                case R.id.stop:
                    handled = true;
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;

                default:
                    break;
            }

        return (handled) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * After the activity returns from being stopped, the manager's stored status decides the
     * refresh: EXPANDED expands again and SAVED reloads the JSON with a one-day age limit; any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.onRestart();
            PlaylistStatus playlistStatus = Radio100563_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause so restoreListPosition finds it on the next
        // setupList.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Receiver for SetRingtoneService status messages.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receiver for PlaylistManager status messages.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isSameList is computed before the playlist field is replaced: it is true when the
            // service has no playlist or holds one matching the activity's previous playlist, and
            // only then does the service receive the new instance.
            if ("com.ixlevan.usaiowa.Radio100563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isSameList = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                // A loaded playlist starts with the saved REPEAT_MODE and the shuffle mode from
                // resolvePlaylistMode(), whatever was stored with it.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAudioPreferences());
                // Called while the previous playlist is still in place, so the loaded list takes
                // over that playlist's shuffle mode when one exists.
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist aPlaylist = Radio100563_PlaylistManager.getSharedPlaylist();
                if (aPlaylist != null)
                {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Adopting, showing, re-saving and syncing happen in that order so the list
                    // and controls reflect the service state for the newly loaded playlist.
                    adoptPlaylist(playlist);
                    setupList();
                    savePlaylist();
                    if (isSameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (progressBlinker != null)
                                    progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else
            if ("com.ixlevan.usaiowa.Radio100563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or unusable saved playlist is rebuilt by expanding the resource
                // arrays.
                expandPlaylist();
            }
            else
            if ("com.ixlevan.usaiowa.Radio100563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSameList = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getAudioPreferences());
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist aPlaylist = Radio100563_PlaylistManager.getSharedPlaylist();
                if (aPlaylist != null)
                {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    setupList();
                    if (isSameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager supplied no shared playlist.
                stopRefreshSpinner();
            }
            else
            if ("com.ixlevan.usaiowa.Radio100563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.ixlevan.usaiowa.Radio100563.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The STATUS extra must be a PlaylistStatus name, since valueOf throws on
                    // anything else; only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for AudioCacheService status messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver for AudioService status messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about any playlist other than this one are ignored, so another screen's
            // playback does not change these controls.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateName = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState)
                {
                    // Playing resyncs, which also restarts the one-second progress loop, shows the
                    // pause button and stops blinking with the time forced visible.
                    case Playing:
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null)
                            if (timeCurrentView != null)
                            {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        break;

                    // Stopped resets the seek bar and time, shows the play button and clears the
                    // title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            if (timeCurrentView != null)
                            {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;

                    // Preparing shows the now-playing text and the pause button and resets the
                    // time to "0:00" before the first position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null)
                            if (timeCurrentView != null)
                            {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                }

                // Rows are redrawn after any state change so each row can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }else {
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, a real title is blanked
                // instead: for example, stopped with "Song" shown and text "Station" arriving, the
                // title becomes empty.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                setTrackTitle(text);
            }
            else
            if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for every row with the files on
     * disk and with the service's playback state. Its activity field must be set before execute,
     * because doInBackground reads the playlist and services through it. The returned Boolean
     * tells onPostExecute whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio100563 activity;

        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean keepFileIfLostPersistence = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                // With a service, current-track states are also updated; without one, only the
                // cached flags and DOWNLOADED states are reconciled.
                if (activity.audioService != null)
                {
                    boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On a different playlist the current item is AudioItem.empty(), so the
                    // current-track comparisons below are made against that value.
                    AudioItem currentItem = isSameList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Checking for cancellation on each row lets cancel(true) from onStop end
                        // the loop early.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasCacheEntry(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A cached entry loses its flag when keeping files is disabled or its
                            // file is gone; a DOWNLOADED entry without the flag regains it if its
                            // file is still on disk and is reset to NONE otherwise.
                            if (cacheItem.cached)
                            {
                                if (!keepFileIfLostPersistence || !activity.isCacheFileOnDisk(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setCacheFlag(url, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    changed = true;
                                    if (keepFileIfLostPersistence && activity.isCacheFileOnDisk(cacheItem.fileName))
                                        activity.audioCacheService.setCacheFlag(url, true);
                                    else
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued downloadable non-stream rows are
                            // downloaded; rows marked PLAYING or STREAMING that are not the
                            // service's current track on this list are set to STOPPED.
                            if (autoCache && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadDefault(item.uri);
                            }
                            else
                            if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                            {
                                if (!isSameList || !isCurrentTrack)
                                {
                                    activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        if (isSameList)
                        {
                            if (isCurrentTrack)
                            {
                                CacheItem.CacheState state;
                                // The current track is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; in any other state its entry is left
                                // unchanged.
                                if (activity.audioService.isPlaying())
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                else
                                if (activity.audioService.isPaused())
                                    state = CacheItem.CacheState.PAUSED;
                                else
                                    continue;
                                activity.audioCacheService.setCacheStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        if (activity.audioCacheService.hasCacheEntry(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached)
                            {
                                if (!keepFileIfLostPersistence || !activity.isCacheFileOnDisk(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setCacheFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                changed = true;
                                if (keepFileIfLostPersistence && activity.isCacheFileOnDisk(cacheItem.fileName))
                                    activity.audioCacheService.setCacheFlag(url, true);
                                else
                                    activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object arg0)
        {
            // A cancelled run or one that changed nothing leaves the list alone; otherwise all
            // rows are redrawn to show the updated cache states.
            if (isCancelled())
                return;
            if (!((Boolean)arg0))
                return;
            if (activity.recyclerView == null)
                return;
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
