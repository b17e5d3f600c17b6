/*
 * Binds to AudioService on start and unbinds on stop. It follows the service's local state,
 * position, now-playing-text and error broadcasts to update the title, time, seek bar and
 * play/pause buttons, but only while the service holds this screen's playlist. The playlist is
 * either built at once from the Radio100569 resource arrays or, when those are expandable,
 * requested from the playlist manager service: LOADED and EXPANDED broadcasts install it,
 * NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the refresh progress. Track info runs
 * as a chain: the context menu stores pendingItem and shows dialog 3, onPrepareDialog starts a
 * lookup, and its result fills the trackInfo fields and opens dialog 2. Those fields, pendingItem
 * and the refresh flags survive recreation through the instance state, while the list position and
 * the shuffle and repeat modes go to preferences.
 */
package com.ixlevan.usaiowa;

import android.app.Dialog;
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The screen of station Radio100569, written as its sibling Radio100535 is: its track list, player controls,
 * shuffle and repeat, playlist refresh, sharing and track info, on its own tracks and through
 * Radio100569_PlaylistManager. Its track-info lookups report to Radio100569StreamInfoListener,
 * Radio100569TrackInfoListener, Radio100569ShowInfoRunnable and Radio100569ErrorRunnable.
 */
public class Radio100569 extends AndromoActivity
            implements View.OnClickListener,
                       PlaylistAdapter.ItemClickListener,
                       PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent named
     * "material" can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * one stop/start cycle; it is null until the first connection, which is why nearly every use
     * checks it.
     */
    private AudioService audioService;

    /**
     * Created and registered in onStart, then unregistered and nulled in onStop, so a null field
     * means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private boolean serviceBound;   // Is the audio service now bound?
                                    // i.e., is onServiceConnected() called?
    private boolean bindRequested;  // Has bindService() been run?
                                    // Can be true without serviceBound
                                    // until onServiceConnected() is called.

    private Playlist playlist;

    /**
     * Inflated anew each time onCreateDialog builds dialog 2, and read by onPrepareDialog,
     * showInfoSection and onSaveInstanceState; it stays null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * True only on a fresh launch, one neither restored nor opened from the notification.
     * setupAdapter or onServiceConnected then considers playing track 0 once and clears it.
     */
    private boolean autoPlayPending;

    /**
     * -1 until onCreate replaces it with the default station id; share text uses it to name the
     * station when no track text is available.
     */
    int stationIndex = -1;

    /**
     * Gates the share entry of the track context menu; no code in this class changes it.
     */
    private boolean showShareOption = true;
    /**
     * Gates the share action in the options menu; when false, onCreateOptionsMenu removes that
     * item.
     */
    private boolean showShareAction = true;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. setupAdapter or
     * onServiceConnected consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it. Saved in the instance state.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh item stays in the options menu; set only when the playlist is
     * expandable, and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Created on first use by showToast and then reused, so successive messages replace the text
     * of one Toast.
     */
    private Toast toast = null;

    /***********************************************
     * Activity method overrides
     **********************************************/

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler, the music_controls stub and contentAdLayout, all
        // looked up by id in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /***********************************************
     * PlaylistAdapter.ItemClickListener methods
     **********************************************/
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, start nothing.
        if (position < 0) { return; }

        playTrack(position);
    }


    /***********************************************
     * PlaylistAdapter.OnItemContextMenuListener methods
     **********************************************/
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing playlist leaves the menu empty, so no header or items
        // are added.
        if (playlist == null || !playlist.isValidIndex(position)) { return; }

        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(MENU_GROUP_TRACK_INFO,
                     position,
                     Menu.NONE,
                     R.string.audio_context_menu_track_info);
        } else {
            // With no item at that index there is nothing to look up, so only the generic header
            // is set; the share entry may still follow.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showShareOption) {
            menu.add(MENU_GROUP_SHARE,
                     position,
                     Menu.NONE,
                     R.string.audio_context_menu_share);
        }
    }


    /***********************************************
     * ContextMenu item selection
     **********************************************/
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every item added in onCreateItemContextMenu carries the track position as its id. The group
        // id says what to do with that position.
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        // pendingItem is the hand-off to onPrepareDialog, which reads it when
                        // dialog 3 is prepared and starts the matching lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (showShareOption) {
                    Intent iShare = null;
                    int errorMsg = -1;

                    Playlist p = playlist;
                    if (p != null) {
                        AudioItem audioItem = p.getItem(track);
                        if (audioItem != null) {
                            // nowPlayingText returns an empty string for an item with neither
                            // title nor URI. The share text then falls back to listening_to filled
                            // with the station name.
                            String post = nowPlayingText(audioItem);
                            if (post.length() == 0) {
                                String stationName = StationNames.getName(this, stationIndex);
                                post = getString(R.string.listening_to, stationName);
                            }

                            iShare = new Intent(Intent.ACTION_SEND);
                            iShare.setType("text/plain");
                            iShare.putExtra(Intent.EXTRA_TEXT, post);
                        } else {
                            errorMsg = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMsg = R.string.error_no_playlist;
                    }
                    // The error and the intent exclude each other: either a toast says why nothing
                    // is shared, or the ACTION_SEND intent is started.
                    if (errorMsg != -1) {
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                    if (iShare != null) {
                        startActivity(iShare);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /***********************************************
     * Activity lifecycle methods
     **********************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must run first, because the views looked up below come from its
        // setContentView call.
        super.onCreate(savedInstanceState);

        // Both receivers registered in onStart go through this local manager, so they only see
        // broadcasts sent inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100569_activity_title);

        // Inflate remaining views
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by radio_controls. With NO_ID as the inflated id, the inflated
            // root keeps whatever id radio_controls gives it.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if still null and wired to onClick only if the layout has
        // it; a missing button is skipped without error.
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

        // Used here without a null check, and later in playTrack, the receivers and onClick, so
        // the layout must supply R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps any station set before onCreate, and otherwise takes the default one.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultStationId(this);
        }

        // restored marks a recreated activity, which suppresses auto-play. expanding marks a track
        // info lookup that was still pending when the state was saved.
        boolean restored = false;
        boolean expanding = false;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html holds lastFailedUrl, so a stream whose info already failed is
            // not fetched again after recreation; isNewBadHtml compares against it.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // If dialog 3 is shown again after recreation, onPrepareDialog restarts the lookup
            // from this restored item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                expanding = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the scroll was not saved, which happens whenever dialog 2 was not
            // showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Written back through setTrackTitle so the title view shows the text it had before
            // recreation; a null value leaves the view untouched.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            restored = true;
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Example: a launch from the notification gives false, so the service keeps doing whatever
        // it was doing; a plain fresh launch gives true.
        autoPlayPending = !restored && !fromNotification;

        // While the manager is already loading or expanding, its broadcasts will deliver the
        // playlist, so no second request is started here.
        if (!Radio100569_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio100569_track_types,
                R.array.Radio100569_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: a fresh launch passes DAY_IN_MILLIS, 86,400,000 ms, as the
                // MAX_AGE_MILLISECS extra. When track info is showing or a lookup was restored, 0
                // is passed instead.
                long tolerableAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || expanding) {
                    tolerableAge = 0;
                }
                requestPlaylistLoad(tolerableAge);
            } else {
                // A non-expandable playlist is built in place from the resource arrays and needs
                // no manager round trip, so the adapter is set up at once. It uses the same id,
                // source, modes and owner name as expandPlaylist.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.id = "Radio100569/radio_playlist_21";
                Playlist.PlaylistExpander tracks = expander.withResources(
                    this,
                    R.array.Radio100569_track_files,
                    R.array.Radio100569_track_titles,
                    R.array.Radio100569_track_descriptions,
                    R.array.Radio100569_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                setupAdapter();
            }
        } else {
            // On a fresh start during a running load these flags are computed here; a restored
            // instance already has them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio100569_track_types,
                    R.array.Radio100569_track_files);

                needRefreshAction = playlistExpandable;
            }

            // While an expansion runs, the refresh item stays expanded until PLAYLIST_EXPANDED or
            // an ERROR_EXPANDING status hides it again.
            if (Radio100569_PlaylistManager.isExpanding(this)) {
                showRefreshOption();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.load(this, ad);

        // Applies theme-derived colors at startup; onToolbarSwatchReady may repaint with other
        // colors later.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Loads the ad again into the same contentAdLayout when the base class reports a delayed
        // load.
        AdHelper.load(this, ad);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A bgColor of -1 keeps the previous background and leaves toolbarColor unchanged. The
        // text color is applied either way, and -1 there takes the theme's color.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Last background color received by onToolbarSwatchReady; 0 until one arrives.
     */
    private int toolbarColor;

    // A color of -1 means: take the text color from the toolbar theme
    private void applyToolbarColors(int color) {

        int theme;
        // When color is -1 and the toolbar theme attribute resolves to 0, themeColor keeps its
        // previous value, which starts as 0xDFFFFFFF.
        if (color == -1) {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = color;
        }
        // secondaryColor starts as themeColor and becomes the theme's accent, derived from
        // themeColor, whenever the toolbar theme resolves.
        secondaryColor = themeColor;
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(
                ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView image;
        TextView text;

        // Play, pause and stop icons are tinted with SRC_IN, so each keeps its shape but takes
        // themeColor. The title and time texts take the same color, and views missing from the
        // layout are skipped.
        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to the service
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so a second onStart before onServiceConnected does not bind
            // twice. onStop clears it again.
            bindRequested = true;

            Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START", null,
                    this, AudioService.class);

            // Player type 3 is the same value this class assigns to audioService.playerType in
            // playTrack, onClick and the connection callback.
            intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if it is not running; the service instance
            // arrives later in audioConnection.onServiceConnected.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver to get callbacks from AudioService
        if (audioServiceReceiver == null) {

            // Listens for the service's state, now-playing text, position, track and error
            // broadcasts; AudioServiceReceiver handles each.
            IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register receiver to get callbacks from PlaylistManager
        if (playlistReceiver == null) {

            IntentFilter filter =
                new IntentFilter("com.ixlevan.usaiowa.Radio100569.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaiowa.Radio100569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaiowa.Radio100569.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaiowa.Radio100569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaiowa.Radio100569.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService may still be set from an earlier binding, which refreshes the screen at
        // once. On a first start it is null and nothing happens until onServiceConnected calls
        // this again.
        updateNowPlaying();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each time the screen leaves the foreground, the scroll position, playback state and
        // current index are written to the activity's private preferences.
        saveListState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed here. EXPANDED status triggers a new
        // expansion, SAVED status a load with a one-day age limit, and any other status changes
        // nothing.
        if (playlistExpandable) {

            AdHelper.onRestart();

            PlaylistStatus status = Radio100569_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding; an expansion already saves its
            // result because expandPlaylist asks for SAVE_AFTER_EXPANDING.
            if (!Radio100569_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Unbind from the service
        if (serviceBound || bindRequested) {
            // Any requested binding is unbound. Both flags are reset so that onStart binds
            // again.
            unbindService(audioConnection);
            // Both flags are cleared after unbinding, so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receiver that was getting callbacks from the AudioService
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            // Nulled so onStart registers a new receiver next time.
            audioServiceReceiver = null;
        }

        // Unregister receiver that was getting callbacks from the
        // PlaylistManager service
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // The cached views are dropped so setters look them up again. A null trackTitleView also
        // makes the next updateNowPlaying rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // hideRefreshOption also clears startProgressPending, so a later menu creation does not
        // replay old progress.
        hideRefreshOption();

        // The blinker restarts when the service reconnects after the next start.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Makes the time visible again in case the blinker stopped during its hidden phase.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {

        // Cancels any lookup still running and drops the pending item, so nothing remains waiting
        // on this instance.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }


    /***********************************************
     * Activity restoration methods
     **********************************************/
    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);

        // pendingItem is saved only while a lookup is pending; onCreate reads its presence as a
        // lookup to resume.
        if (pendingItem != null) {
            instanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        instanceState.putString("LastBad7Html", lastFailedUrl);

        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is saved only while dialog 2 is showing and its scroll view
        // exists. Otherwise no TrackInfoScrollY key is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);

        instanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        instanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        instanceState.putString("StatusText", statusText);
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, such as with an empty list, so 0 is stored
            // instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);

                    if (playlist != null) {
                        // The playback state is stored by its enum name, and the index may be -1
                        // when no track is current.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit() writes synchronously, so the values are stored before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top when nothing was saved; runs each time setupAdapter installs a
            // playlist.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }


    /***********************************************
     * Dialogs
     **********************************************/
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 inflates a fresh view whenever it is created, and trackInfoView always
            // points at the latest one, which onPrepareDialog fills.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK or cancel makes later state saves record
                                // the dialog as closed, and onPrepareDialog stops refilling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Indeterminate, because the lookup reports no progress, only a result.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With a lookup running, cancelling it also forgets the item and removes
                        // the dialog, so it is rebuilt next time. With no task the cancel does
                        // nothing more.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                // Any other id is left to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are filled only while showingTrackInfo is set, so callers must set the
            // trackInfo fields and the flag before showDialog(DIALOG_TRACK_INFO).
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }

                // Each section is shown only for a non-empty value; for a plain file, for example,
                // the shoutcast section stays hidden.
                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                                trackInfoShoutcast);
                TextView descriptionText = showInfoSection(R.id.description_heading,
                                                           R.id.description_line,
                                                           R.id.description_text,
                                                           trackInfoDescription);
                // The saved scroll is applied only when the description is shown. It is posted so
                // it runs after the dialog has been laid out and the scroll view has content to
                // move through.
                if (descriptionText != null) {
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
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // The item comes from the context menu or was restored from the bundle; it selects
            // what to fetch.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get stream status info and never go through the file metadata tasks
                // below.
                if (item.type.isLiveStream()) {
                    // Shoutcast info is fetched only for a URI other than lastFailedUrl. A null URI,
                    // or one equal to lastFailedUrl, goes straight to the dialog with empty info.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        // Radio100569StreamInfoListener shows the result. On a failure it also records an
                        // unreachable or unreadable 7.html, which is not fetched again, and posts
                        // the failure toast, Radio100569ErrorRunnable.
                        StreamInfoTask task = new StreamInfoTask(new Radio100569StreamInfoListener(this, item));
                        // Kept so cancelling dialog 3 or destroying the activity can cancel this
                        // task; that is only possible because StreamInfoTask is assignable to
                        // TrackInfoTask.
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // No fetch runs here; TrackResult.empty() goes straight to showTrackInfo.
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }

                // Files and remote tracks both report to the same Radio100569TrackInfoListener;
                // only the task that reads the metadata differs.
                pendingItem = item;
                TrackInfoListener listener = new Radio100569TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3", while a null
                        // or empty folder opens "a.mp3" as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the task is never started. Both fields
                        // are cleared before Radio100569ShowInfoRunnable is posted, so it runs
                        // with no lookup pending.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio100569ShowInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is read from its URI by
                // RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to wait for, so dialog 3 is removed. The
            // removal is posted rather than done here because this method runs while that dialog
            // is being shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    // Shows one heading/line/text group of the track info dialog when the
    // value is non-empty; returns the text view if it was filled in.
    private TextView showInfoSection(int headingId, int lineId, int textId, String value) {
        // Callers must ensure trackInfoView is non-null. Null is returned both for an empty value
        // and when the text view is missing, so callers treat the two alike.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
                return text;
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        return null;
    }

    /**
     * handler belongs to the thread that constructed the activity, so the dialog work is posted to
     * it even when a listener calls from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        // Cleared before posting, so a cancel of dialog 3 in the meantime finds no task and leaves
        // the dialog to this runnable.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // The fields and flag are set before showDialog, so onPrepareDialog sees them;
                    // the scroll resets to the top for a new result.
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackResult info) {
        String shoutcast;
        // Example: item "Station" with song title "Tune" gives "Station", two line separators,
        // then "Tune"; an empty song title keeps "Station" alone.
        if (info != null && info != TrackResult.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                item.title + newline + newline + info.getSongTitle() :
                item.title;
            // A status of 0 reads as offline and any other value as online. The listener counts,
            // peak, maximum and bitrate follow on separate lines.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so sections from an earlier file lookup
        // do not linger in dialog 2.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /***********************************************
     * Audio helper methods
     **********************************************/
    private String nowPlayingText(AudioItem item) {
        // Example: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". A remote
        // item then gets a space and its URI appended. Without a title, only the URI is used. A
        // non-empty result is wrapped in the listening_to string; otherwise it is empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the known details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    // first tracks whether a separator is needed. Example: only album "Live" and
                    // year "1999" give "Song (Live, 1999)" with no leading comma.
                    StringBuilder details = new StringBuilder(title).append(" (");
                    boolean first = true;
                    if (hasArtist) {
                        details.append(artist);
                        first = false;
                    }
                    if (hasAlbum) {
                        if (!first) {
                            details.append(", ");
                        }
                        details.append(album);
                        first = false;
                    }
                    if (hasYear) {
                        if (!first) {
                            details.append(", ");
                        }
                        details.append(year);
                    }
                    title = details.append(")").toString();
                }
                text = item.isRemote() ?
                    (title.length() > 0 ? title + " " : title) + item.uri :
                    title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void setTrackTitle(String text) {
        // statusText keeps the text even when no view exists yet, so it can be saved and restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // Looked up lazily, since onCreate never sets this field and onStop does not clear it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows no toast.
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

    private void playTrack(int track) {
        if (playlist != null) {
            // The playlist's index moves even if nothing is then played.
            playlist.setCurrentIndex(track);
        }
        RecyclerView.Adapter a = recyclerView.getAdapter();
        // Nothing plays unless the adapter returns an item and the service is bound.
        AudioItem audioItem = (a == null ? null : (AudioItem) ((PlaylistAdapter) a).getItem(track));
        if (audioItem != null) {
            if (audioService != null) {
                // The service gets this playlist, player type 3 and auto-play off directly before
                // the play intent names the track index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent iPlay = new Intent(audioService.getPlayAction(),
                                          null,
                                          this,
                                          audioService.getClass());

                iPlay.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", track);

                // startService keeps the service running after this screen unbinds.
                startService(iPlay);

                // Dropping the cached title view makes updateNowPlaying rewrite the title for the
                // new track.
                trackTitleView = null;
                // If no binding is active, it is requested again with the play intent, and
                // onServiceConnected refreshes the screen. Otherwise the screen is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(iPlay, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    private void updateNowPlaying() {
        // Views change only while the service plays this playlist, so playback of another playlist
        // leaves this screen as it is.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when trackTitleView is null, that is after onStop or
                // playTrack dropped it; otherwise the broadcasts keep it current.
                if (trackTitleView == null) {
                    String trackName = audioService.getNowPlayingText();
                    setTrackTitle(trackName);
                }
                int pos = audioService.getPosition();
                // A position of -1 means unknown and shows as 0:00.
                String time = (pos != -1 ?
                    TimeFormatter.format(pos) : "0:00");
                setTimeText(time);

                // Starts the one-second progress loop while playing; progressUpdater reposts
                // itself until playback stops.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each run reads the position, updates the seek bar if one is cached and the time text, and
     * schedules itself again after 1000 ms only while the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a cached seek bar only the time text is updated, and the time view
                    // carries the loop.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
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
     * Created with the activity on its constructing thread; listeners and showTrackInfo post their
     * dialog work through it.
     */
    final Handler handler = new Handler();

    /**
     * Each tick flips the time text between visible and invisible; the Blinker sets the interval.
     * It runs while playback is paused.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {

        @Override
        public void run() {

            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Phase of the blink, flipped on every tick that finds a time view.
     */
    private boolean blinkVisible = false;

    /**
     * Contents of dialog 2, written by setTrackInfo or the track info listeners, saved in the
     * instance state and read by onPrepareDialog; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from the moment dialog 2 is requested until it is confirmed or cancelled; saved across
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the dialog's text, read from the view on save and applied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The running lookup, if any; cleared when a result arrives, when dialog 3 is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * Restored from the bundle and compared by isNewBadHtml. Being volatile, a write from one
     * thread is visible to the next read on another.
     */
    volatile String lastFailedUrl;

    /**
     * True for any non-null path other than the one stored in lastFailedUrl.
     */
    private boolean isNewBadHtml(String path) {
        // Example: with lastFailedUrl null, any non-null path is new; once it holds a path, that
        // path is no longer new.
        return path != null && !path.equals(lastFailedUrl);
    }

    public class AudioServiceReceiver
                        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts arriving while the service holds another playlist leave this screen
            // untouched.
            if (!isPlayingThisPlaylist()) { return; }

            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {

                String stateValue = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or not a PlaybackState name, so the
                // service must always send a valid name.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Stopped:
                        // Stopped is where the seek bar is looked up; it is then reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is blanked, unless it already shows the no_track
                        // text.
                        if (statusText != null &&
                            !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and resets the time before any
                    // audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped blanks the title, unless no_track is already shown, in which case the
                // new text is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(
                            getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);

            } else if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one changes nothing.
                String text = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class PlaylistManagerReceiver
                        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaiowa.Radio100569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist, before the swap. It is true when the service
                // is bound and holds no playlist or the same one; with another station's playlist
                // it is false, and the service keeps that one.
                boolean playFromService =
                       !(audioService == null ||
                         (audioService.getPlaylist() != null &&
                          !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read before playlist is replaced, because getPlaylistMode prefers the
                // current playlist's own mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Radio100569_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    // The loaded playlist is saved straight back, carrying the modes just applied.
                    savePlaylist();

                    if (playFromService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // A paused service resumes the blinking time once the loaded playlist matches
                    // its own.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.ixlevan.usaiowa.Radio100569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When the saved playlist could not be loaded, it is rebuilt by an expansion
                // instead.
                expandPlaylist();

            } else if ("com.ixlevan.usaiowa.Radio100569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED but without savePlaylist, since the expansion was
                // asked to save itself.
                boolean playFromService =
                       !(audioService == null ||
                         (audioService.getPlaylist() != null &&
                          !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Radio100569_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    if (playFromService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hidden even when no playlist arrived, so the refresh item does not stay
                // expanded.
                hideRefreshOption();

            } else if ("com.ixlevan.usaiowa.Radio100569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.usaiowa.Radio100569.PlaylistManager.broadcast.ERROR".equals(action)) {

                // STATUS must name a PlaylistStatus or valueOf throws; only ERROR_EXPANDING needs
                // the refresh progress hidden.
                String status = intent.getStringExtra(
                    "com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshOption();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's
    // current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound and a playlist is given.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Playlist.prepare() runs before the comparison. The service's playlist
                // is compared with the activity's playlist field, which both callers have already
                // set to newPlaylist. When the two are equal, the current index is left as it is.
                // Otherwise the index is carried over only if the service holds the same playlist.
                // If it holds another one, the method returns and the service keeps its own
                // playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is the one playing.
                    // Otherwise the playing item is searched in the new playlist with indexOf,
                    // then by its URI; without a playing item the index becomes -1.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(position),
                                           audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            position = newPlaylist.indexOf(current);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // -1 or any other invalid index leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The playback state is copied whenever the service held a playlist and the method
                // did not return above.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service held no playlist; the new one is then handed over with
            // no index or state carried.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void requestPlaylistLoad(long tolerableAge) {
        // The manager's loaded and not-loaded broadcasts reach PlaylistManagerReceiver only while
        // it is registered, between onStart and onStop.
        Intent intent = new Intent(
            "com.ixlevan.usaiowa.Radio100569.PlaylistManager.action.LOAD",
            null,
            this,
            Radio100569_PlaylistManager.class);

        // Load, save and expand all use this file name, so they refer to one stored playlist.
        intent.putExtra(
            "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
            "Radio100569_playlist.json");
        intent.putExtra(
            "com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS",
            tolerableAge);

        startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context rather than the activity for the intent's component.
        Intent intent = new Intent(
            "com.ixlevan.usaiowa.Radio100569.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio100569_PlaylistManager.class);

        // The expander carries the playlist id, modes and owner but none of the resource arrays
        // used in onCreate; the tracks come from the resource ids passed as extras below.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.id = "Radio100569/radio_playlist_21";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio100569_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
            "com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio100569_track_files);
        intent.putExtra(
            "com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio100569_track_titles);
        intent.putExtra(
            "com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio100569_track_descriptions);
        intent.putExtra(
            "com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio100569_track_types);
        intent.putExtra(
            "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
            "Radio100569_playlist.json");
        // Because of this flag, the PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Marks the refresh item busy until the expanded or error broadcast arrives.
        showRefreshOption();
    }

    /**
     * True when the track arrays must be expanded by the manager. onStop and onRestart save or
     * reload through the manager only when it is set; saved across recreation.
     */
    boolean playlistExpandable;

    private void showRefreshOption() {
        // Before the options menu exists, the request is kept in startProgressPending and
        // onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshOption() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later onCreateOptionsMenu does not expand it.
        startProgressPending = false;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // Order of preference: this playlist, then the service, then the saved PLAYLIST_MODE
            // preference, then SEQUENTIAL.
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // With neither, the mode saved by setShuffleMode is used.
                SharedPreferences prefs = getPrefs();
                String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                // valueOf throws if the stored name is not a ShuffleMode.
                mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads from the same shared preferences file that setRepeatMode writes to.
        return getSavedRepeatMode(getPrefs());
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to this screen's playlist and to whatever playlist the service holds,
        // which may belong to another screen.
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // mode must be non-null; every caller passes a constant.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service is asked to set its own repeat mode, whereas shuffle writes the service
            // playlist's field directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /***********************************************
     * View helper methods
     **********************************************/
    private void setupAdapter() {
        // Without a recycler view nothing is installed and auto-play is not considered.
        if (recyclerView == null) { return; }

        // The first call creates the adapter, passing this activity for its listener roles. Later
        // calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio100569));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play is decided here only if the service is already bound; otherwise
        // onServiceConnected makes the same choice. Example: AutoPlayTrack 4 with the service
        // stopped plays track 4, but paused on this same playlist nothing plays.
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Cleared after either request was considered, whether or not playback started.
            autoPlayPending = false;
        }
    }

    private void savePlaylist() {

        Intent intent = new Intent(
            "com.ixlevan.usaiowa.Radio100569.PlaylistManager.action.SAVE",
            null,
            this,
            Radio100569_PlaylistManager.class);

        intent.putExtra(
            "com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME",
            "Radio100569_playlist.json");

        // The playlist is handed over through the manager's static current playlist, not the
        // intent, so it must be set before startService.
        Radio100569_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this playlist. For example, while another station plays,
        // this screen shows play.
        boolean isCurrentPlaylist = isPlaying &&
                                    isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {

            if (isCurrentPlaylist) {

                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared preferences under the AudioActivity name, so shuffle and repeat choices are
        // shared by every screen that opens that file.
        SharedPreferences settings =
            getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", 0);

        return settings;
    }

    private boolean isPlayingThisPlaylist() {
        // False until the service is bound and a playlist exists; most UI updates depend on it.
        return (audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Cached lazily by the setters; onStop clears the title and seek bar references, and the seek
     * bar is only looked up on a Stopped broadcast.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private String statusText;

    /**
     * Tint for the controls until applyToolbarColors resolves a theme color.
     */
    private int themeColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set by onCreateOptionsMenu only when needRefreshAction is true; null otherwise, which makes
     * showRefreshOption fall back to the pending flag.
     */
    private MenuItem refreshMenuItem;

    /**
     * The item whose info dialog 3 is fetching: set by the context menu, cleared when the lookup
     * ends, is cancelled or fails, and parcelled into the instance state.
     */
    AudioItem pendingItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        // Without refresh support the item is removed and the reference dropped, so later refresh
        // calls only set or clear the pending flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshOption();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.goto_current_track:
            {
                // This screen always answers goto_current_track with the no_current_track toast.
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle items change the mode but leave handled false, so the base class also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items do nothing without a playlist and then go on to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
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
                // The scroll position is saved before the rebuild, so restoreListPosition can
                // return to it when the new playlist is installed.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share: {
                handled = true;

                String text = "";
                // The service's now-playing text comes first, with a space and the URI of a remote
                // item appended. Otherwise this playlist's current item is used, and failing that
                // the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(
                            getString(R.string.no_track)))
                    {
                        text = getString(
                            R.string.listening_to,
                            trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null &&
                           playlist.getCurrentIndex() != -1) {

                    text = nowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String stationName = StationNames.getName(this, stationIndex);
                    text = getString(R.string.listening_to, stationName);
                }

                Intent iShare = new Intent(Intent.ACTION_SEND);
                iShare.setType("text/plain");
                iShare.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(iShare);
                break;
            }
            case R.id.stop:
                // Stop is sent as an intent to the service, and the item counts as handled even
                // when nothing is bound.
                if (audioService != null) {

                    Intent iStop = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(iStop);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {

                    // Play hands this playlist to the service, replacing whatever it held, and
                    // asks for the current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent iPlay = new Intent(audioService.getPlayAction(),
                                              null,
                                              this,
                                              audioService.getClass());
                    iPlay.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX",
                                   playlist != null ? playlist.getCurrentIndex() : 0);
                    iPlay.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);

                    startService(iPlay);
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {

                    Intent iPause = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(iPause);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {

                    Intent iStop = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(iStop);
                }
            } else if (view.getId() == R.id.prev) {
                // Previous and next go through the service only while it plays this playlist.
                // Otherwise they just move this playlist's index and redraw, without playing.
                if (isPlayingThisPlaylist()) {

                    Intent iPrev = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(iPrev);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {

                    Intent iNext = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(iNext);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, and the toast names the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from OFF
                // when there is no playlist.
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
    }

    /**
     * Intent extras read in onCreate to choose auto-play and to skip it for launches from the
     * notification.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /** Group ids for the track context menu. */
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Managed dialog ids: 2 shows the track info and 3 the progress while it is fetched. The
     * listener classes must use the same numbers with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Only now is the binding complete; the flags from onStart keep onStart from binding
            // again meanwhile.
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service holds this station's non-empty playlist, this screen adopts the
            // service's instance, so both share one index and state. An empty or absent service
            // playlist is replaced by this one.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Like setupAdapter, this path plays only when the service is stopped, or paused
                // on another playlist. Each auto-play request is used only once.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                                      (audioService.isPaused() && !isCurrentPlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Unlike setupAdapter, both auto-play flags are cleared here once a track
                    // request has been considered.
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

            // Only the flag drops. audioService keeps its last reference, and bindRequested stays
            // set until onStop.
            serviceBound = false;
        }
    };
}
