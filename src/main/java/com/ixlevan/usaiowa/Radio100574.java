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
 * Serves as the click listener for the play, pause and stop buttons and as the row-tap and
 * row-context-menu callback for PlaylistAdapter; refreshList passes this activity to the adapter
 * in all three roles.
 */
public class Radio100574 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean logEnabled = true;
    /**
     * Shared by all instances and consulted only by isParentReachable, which asks it about the
     * "material" name.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    /**
     * Background colour of the control bar, taken from the toolbar swatch in onToolbarSwatchReady
     * when that swatch is not -1.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing so it survives
     * in the saved state; the Stopped handling compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it is null until the bind completes, so
     * every use checks it first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and set back to null in onStop; the null test in onStart keeps the
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection once bound; while it is null the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent instead of
     * calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog
     * to fill the sections and by onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; saved and restored with the instance
     * state and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, written by showTrackInfo or the tag listener in
     * onPrepareDialog, saved in the instance state and shown by onPrepareDialog only when
     * non-empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null from the context menu tap until a result or
     * cancel arrives. It is saved as a parcelable so a recreated activity starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching track info, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingLoader;
    /**
     * Location whose stream info request last failed. It is volatile because the task's error
     * callback writes it, and isNewHtml compares against it to skip repeating that request.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for expansion through the playlist manager; it decides
     * whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; refreshList or
     * onServiceConnected clears it after the first chance to start playback.
     */
    private boolean autoPlay;
    /**
     * Set when the activity hands over a retained configuration object and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means no station chosen yet; onCreate replaces it with the default station id, whose name
     * becomes the share text when no track text can be built.
     */
    int categoryId = -1;

    /**
     * Pending ringtone request: type 1, 2 or 3 for ringtone, notification or alarm sound, and the
     * adapter position of the track. -1 means nothing is pending. The type also serves as the
     * permission request code, so onRequestPermissionsResult can tell the three apart.
     */
    private int ringtoneRequestType = -1;
    private int ringtoneRequestTrack = -1;

    /**
     * Builds "title (artist, album, year)" and leaves out empty parts. For example, title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)". The location is appended after a space
     * when the item is playable. With no title, the location alone is used. A non-empty result is
     * wrapped in the listening_to text; an empty one is returned as it is.
     */
    private String buildTrackText(AudioItem item)
    {
        // Starting from an empty string makes a null item, or one with neither title nor location,
        // produce "" so callers can fall back to other text.
        String title = "";

        if (item != null)
        {
            final String trackName = item.title;
            if (trackName != null && trackName.length() > 0)
            {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                final boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                final boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                final boolean haveYear = (trackYear != null && trackYear.length() > 0);

                title = trackName;
                if (haveArtist || haveAlbum || haveYear)
                {
                    // Only the first present part goes in without a leading comma, so album "B"
                    // and year "2001" with no artist give "(B, 2001)".
                    title += " (";
                    if (haveArtist)
                    {
                        title += trackArtist;
                        if (haveAlbum)
                        {
                            title += ", " + trackAlbum;
                        }
                        if (haveYear)
                        {
                            title += ", " + trackYear;
                        }
                    }
                    else
                    if (haveAlbum)
                    {
                        title += trackAlbum;
                        if (haveYear)
                        {
                            title += ", " + trackYear;
                        }
                    }
                    else
                    if (haveYear)
                    {
                        title += trackYear;
                    }
                    title += ")";
                }

                // Playable items carry their location after the parenthesised details, so a shared
                // text points at the stream or file itself.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else
            {
                final String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0)
                {
                    title = item.uri;
                }
            }
        }

        // The listening_to string is a format that takes the built text as its single argument.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Records the request first so the rationale dialog, the permission result and a return from
     * the settings screen can all resume it. Then it takes one of three paths: explain and ask,
     * ask directly, or act at once when storage permission is already held.
     */
    private void requestRingtonePermission(int type, final int adapterPosition)
    {
        ringtoneRequestType = type;
        ringtoneRequestTrack = adapterPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The system reports that the user refused before, so an explanation is shown and the
            // real request waits for the OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user asynchronously; the request is made from the dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is tapped, so it
                                // is the type recorded at the start of this method.
                                ActivityCompat.requestPermissions(Radio100574.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the pending request so a later
                                // settings result cannot resume it.
                                ringtoneRequestType = -1;
                                ringtoneRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the dialog by back or an outside tap clears the request the
                        // same way the Cancel button does.
                        ringtoneRequestType = -1;
                        ringtoneRequestTrack = -1;
                    }
                };

                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale, listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        // We have permission.
        {
            // Maps the internal type to the RingtoneManager constant; any other type falls through
            // and nothing is set.
            switch (type)
            {
                case 1:   setRingtone(adapterPosition, RingtoneManager.TYPE_RINGTONE); break;
                case 2:   setRingtone(adapterPosition, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3:   setRingtone(adapterPosition, RingtoneManager.TYPE_ALARM); break;
            }
            // The request is finished here, so the markers return to -1.
            ringtoneRequestType = -1;
            ringtoneRequestTrack = -1;
        }
    }

    /**
     * Name of the file in which the playlist manager stores this activity's expanded playlist; the
     * load, save and expand intents all pass it.
     */
    protected static final String PLAYLIST_FILENAME = "Radio100574_playlist.json";

    /**
     * Asks the playlist manager service to load the saved list and passes the maximum age through
     * as an extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second triggers expandPlaylist. Callers pass one day, 1000 × 60 × 60 × 24 = 86,400,000
     * ms, or 0.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent playlistIntent = new Intent("com.ixlevan.usaiowa.Radio100574.PlaylistManager.action.LOAD",
                null, Radio100574.this, Radio100574_PlaylistManager.class);

        playlistIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(playlistIntent);
    }

    /**
     * Called from the task callbacks, so the work is posted to the main thread. The pending
     * markers are cleared at once so a cancel arriving meanwhile finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackResult streamInfo)
    {
        pendingLoader = null;
        pendingItem = null;

        if (handler != null)
        handler.post(new Runnable()
        {
            public void run()
            {
                // removeDialog discards the progress dialog instead of just hiding it, so the next
                // request builds a fresh one and runs onPrepareDialog again.
                removeDialog(DIALOG_CODE_DOWNLOADING);
                String split = System.getProperty("line.separator");
                // The != test compares references, so the detailed branch is skipped only for null
                // or for the very object returned by empty().
                if (streamInfo != null && streamInfo != TrackResult.empty())
                {
                    if (streamInfo.getSongTitle().length() > 0)
                    {
                        // The item's title and the stream's current song are separated by a blank
                        // line, e.g. "Station", an empty line, then "Song".
                        trackTitle = item.title + split + split + streamInfo.getSongTitle();
                    }
                    else
                    {
                        trackTitle = item.title;
                    }

                    trackShoutcast = "";
                    // The status text has one line each for online or offline (any non-zero status
                    // counts as online), current and unique listeners, peak listeners and max
                    // listeners, then the bitrate with no trailing separator.
                    trackShoutcast += getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + split;
                    trackShoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + split;
                    trackShoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + split;
                    trackShoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + split;
                    trackShoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                }
                else
                {
                    trackTitle = item.title;
                    trackShoutcast = "";
                }

                // Stream results have no tags, so artist, album and year are blanked and their
                // dialog sections end up hidden.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;

                // New info starts at the top of the dialog, and the flag lets onPrepareDialog fill
                // the view and lets the state be saved if the activity is recreated.
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_CODE_TRACK_INFO);

                isNewHtml(item.uri);
            }
        });
    }
    /**
     * True while the track info dialog should be visible; its OK and cancel handlers clear it. It
     * is restored in onCreate, where it also forces the saved playlist to be loaded with a max age
     * of 0.
     */
    boolean showingTrackInfo;

    /**
     * Returns true only for a non-null location that differs from the last failed one. After a
     * failure for location X, a request for X returns false and onPrepareDialog shows the item
     * alone instead of querying again.
     */
    boolean isNewHtml(String pageHtml)
    {
        if (pageHtml != null)
        {
            return ! pageHtml.equals(lastBadHtml);
        }

        return false;
    }

    /**
     * Dialog ids for the legacy showDialog mechanism: 3 is the indeterminate progress shown while
     * fetching info, 2 is the info dialog.
     */
    protected final static int DIALOG_CODE_DOWNLOADING = 3;
    protected final static int DIALOG_CODE_TRACK_INFO = 2;

    /**
     * Shows pause and hides play only when playback was requested and the service is playing this
     * activity's list; any other case shows play. The buttons are looked up lazily because
     * onCreate may run before the control bar exists.
     */
    private void updatePlayPauseButtons(boolean playPressed)
    {
        if (playPressed && isPlayingThisPlaylist())
        {
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Playlist playlist;
    private AudioCacheBinder cacheLoader;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored; callers pass an optional message and rely on this.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the time view up on first use; onStop does not clear it, but the progress loop and
     * receivers call this before any other lookup.
     */
    private void setTimeText(String position)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(position);
        }
    }

    /**
     * Tint for the control icons and texts, replaced in applyToolbarColor; toolbarTintAlt is an
     * accent derived from it.
     */
    private int toolbarTint = 0xDFFFFFFF;
    private int toolbarTintAlt = 0xDFFFFFFF;

    /**
     * A colour of -1 means take the primary colour of the theme named by the toolbar_theme
     * attribute. If that attribute does not resolve (0), toolbarTint keeps its previous value.
     * SRC_IN lets each icon keep its own alpha while taking the tint colour.
     */
    private void applyToolbarColor(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleResId != 0)
            {
                toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleResId));
            }
        }
        else
        {
            toolbarTint = swatchColor;
        }

        // toolbarTintAlt starts out the same as toolbarTint.
        toolbarTintAlt = toolbarTint;
        // The accent comes from the same toolbar theme and falls back to toolbarTint when the
        // theme supplies none, which is why it is set to toolbarTint first.
        int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleResId != 0)
        {
            toolbarTintAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleResId), toolbarTint);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(toolbarTint);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(toolbarTint);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
        {
            stopIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and phone service when a ringtone is wanted. It then starts SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type. Each failed check shows its own
     * long toast.
     */
    private void setRingtone(int adapterPosition, int ringtoneType)
    {
        boolean mounted = isExternalStorageMounted();

        if (mounted)
        {
            int item_position = adapterPosition;

            Playlist playlist = this.playlist;
            if (playlist != null)
            {
                final AudioItem item =
                          playlist.isValidIndex(item_position)
                        ? playlist.getItem(item_position)
                        : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager constants, so only those may reach this method.
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Class setRingtoneClass = SetRingtoneService.class;

                        Intent intent = new Intent(this, setRingtoneClass);
                        intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder is sent along so the service can resolve a relative item
                        // location.
                        intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    int messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                    int messageId = R.string.error_no_playlist;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still carries
     * the latest title.
     */
    private void setTrackTitle(String trackName)
    {
        statusText = trackName;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(trackName);
        }
    }

    /**
     * Moves the local cursor, gives the whole list to the service with auto-play off, and starts
     * the service's play action for the index. The item is taken from the adapter only to confirm
     * the index holds something, so an out-of-range index does nothing past the cursor move.
     */
    private void playTrack(int index)
    {
        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        RecyclerView listView = recyclerView;
        // recyclerView is set in onCreate, so this must not run before it; an adapter appears only
        // after refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        AudioItem current = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (current != null)
        {
            AudioService localService = audioService;
            if (localService != null)
            {
                localService.setPlaylist(playlist);
                localService.playerType = 3;
                localService.setAutoPlay(false);

                Intent intent = new Intent(localService.getPlayAction(), null,
                        this, localService.getClass());
                intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", index);
                startService(intent);

                // updatePlaybackUi sets the title only when titleView is null, so clearing it
                // forces the new track's title to show.
                titleView = null;

                // bindRequested stops onStart from binding a second time while this bind is in
                // progress; an existing binding only needs the UI refreshed.
                if (! serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Resource name of the ringtone type for error messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:         resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:     resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:            resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    protected static final String STATS_NAME = "Radio";
    /**
     * Evaluates to "radio_event".
     */
    protected static final String STATS_EVENT_NAME = (STATS_NAME  + "_event").toLowerCase();

    /**
     * Installs a playlist descriptor with this activity's fixed id and current shuffle mode on the
     * manager, then asks it to expand the four resource arrays and save the result. The progress
     * action stays shown until a PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist()
    {
        final Class managerServiceClass = Radio100574_PlaylistManager.class;

        Intent expandIntent = new Intent("com.ixlevan.usaiowa.Radio100574.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), managerServiceClass);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // onCreate's resource path uses the same id string.
        expander.id = "Radio100574/radio_playlist_26";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio100574_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100574_track_files);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100574_track_titles);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100574_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100574_track_types);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    private static String getAnalyticsEvent() { return STATS_EVENT_NAME; }

    @Override
    public void onItemClick(int position)
    {
        // Positions below 0, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);

        final String STATS_EVENT_NAME = getAnalyticsEvent();
        String eventLabel = getActivityTitleForAnalytics();
    }

    /**
     * The menu group id names the action and the item id carries the adapter position;
     * onContextItemSelected switches on the group and reads the position back. Groups here are 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share; the ringtone entry also needs phone
     * service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition)
    {
        Playlist localList = playlist;
        if (localList != null && localList.isValidIndex(adapterPosition))
        {
            AudioItem item = localList.getItem(adapterPosition);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // Without an item the header falls back to a generic title and no info entry is
                // added, but the other entries can still appear.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Posts the results of the track info tasks to the UI thread.
    private final Handler handler = new Handler();

    /**
     * Set when refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu applies it. It is saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu entry is kept; true only when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * The refresh menu item, or null once it has been removed, in which case show and hide only
     * record the wish.
     */
    private MenuItem menuItem;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Radio100574_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() { return STATS_NAME; }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        String[] result = getResources().getStringArray(R.array.activity_000_classes);

        return result;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. Once the permission is granted and a request is pending, the
     * flow goes on to the storage permission step; otherwise the pending request is dropped. Every
     * result also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (ringtoneRequestType != -1 && ringtoneRequestTrack != -1)
                    {
                        // The referenced method will check the permission first.
                        requestRingtonePermission(ringtoneRequestType, ringtoneRequestTrack);
                    }
                }
                else
                {
                    ringtoneRequestType = -1;
                    ringtoneRequestTrack = -1;
                }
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
     * Dispatches the control bar buttons by view id. Play hands the shown list to the service;
     * prev and next either tell the service or, when it is playing another list, only move the
     * local cursor and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // The service receives the shown playlist before the play action, so play always
                // starts from this list.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Radio100574.this, audioService.getClass());
                    // The playlist on the service can be different than the visible playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String STATS_EVENT_NAME = Radio100574.getAnalyticsEvent();
                    String eventLabel = Radio100574.this.getActivityTitleForAnalytics();
                }
            }
            else
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio100574.this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio100574.this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.prev)
            {
                // isPlayingThisPlaylist implies audioService is non-null, so the service calls
                // below cannot meet a null reference.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Radio100574.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    Playlist playlist = this.playlist;
                    if (playlist != null)
                    {
                        playlist.previous();

                        // The rows are redrawn so the highlighted current track follows the moved
                        // cursor.
                        RecyclerView listView = recyclerView;
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Radio100574.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    Playlist playlist = this.playlist;
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView listView = recyclerView;
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // switches to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else
            if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
    }

    /**
     * Item id -1 means no adapter position, and the item goes to the superclass. Every listed
     * group returns true even when its action finds nothing to do; unknown groups fall to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;

        final int itemId = item.getItemId();

        final boolean validIndex = itemId != -1;
        if (validIndex)
        {
            result = true;

            switch (item.getGroupId())
            {
                // Setting pendingItem before showDialog matters: onPrepareDialog reads it to
                // choose and start the info task.
                case 6: // Track info.
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                        {
                            pendingItem = trackItem;
                            showDialog(DIALOG_CODE_DOWNLOADING);
                        }
                    }
                    break;

                // Groups 1 to 3 share one chain: without write-settings permission the settings
                // screen comes first, and its result resumes into requestRingtonePermission; with
                // it, the storage permission check runs at once.
                case 1: // Ringtone.
                    if (ringtoneAllowed)
                    {
                        boolean haveSettingsPermission = canWriteSettings();
                        if (haveSettingsPermission)
                        {
                            requestRingtonePermission(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2: // Notification sound.
                    if (notificationAllowed)
                    {
                        boolean haveSettingsPermission = canWriteSettings();
                        if (haveSettingsPermission)
                        {
                            requestRingtonePermission(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3: // Alarm sound.
                    if (alarmAllowed)
                    {
                        boolean haveSettingsPermission = canWriteSettings();
                        if (haveSettingsPermission)
                        {
                            requestRingtonePermission(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                // Shares the built track text, falling back to the station name when no text can
                // be built.
                case 4: // Share.
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;
                        int errorMessageId = 0;
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null)
                            {
                                String trackName = buildTrackText(trackItem);
                                if (trackName.length() == 0)
                                {
                                    trackName = getString(R.string.listening_to, StationNames.getName(Radio100574.this, categoryId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                            }
                            else
                            {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(Radio100574.this, errorMessageId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            errorMessageId = R.string.error_no_playlist;
                            Toast.makeText(Radio100574.this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the tapped row.
                case 14: // Play.
                case 15:
                    {
                        playTrack(itemId);

                        final String STATS_EVENT_NAME = getAnalyticsEvent();
                        String eventLabel = getActivityTitleForAnalytics();
                    }
                    break;

                // Only downloadable, non-live items are fetched; a bound cache service is called
                // directly, otherwise an intent with auto-play off starts the download.
                case 12: // Download.
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadDefault(trackItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Needs a bound cache service; without one nothing is cancelled.
                case 13: // Cancel download.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                        {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                // Builds a play intent for this row and wraps it in a PendingIntent that the cache
                // service fires once the download ends, along with a nested PendingIntent that
                // reloads the saved playlist.
                case 11: // Download and play.
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream())
                        {
                            // PendingIntents whose intents differ only in extras are otherwise
                            // reused, so a fresh request code per download keeps each track's play
                            // intent separate.
                            final int playbackIntentId = IdGenerator.next();

                            final Playlist currentPlaylist = playlist;
                            final String itemTitle = trackItem.title;
                            final Intent selfIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null,
                                    this, AudioService.class);
                            selfIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", itemId);
                            selfIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                selfIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            selfIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100574_PlaylistManager.getActionPrefix());
                            // The title extra is added only when the item has a non-empty title.
                            if (itemTitle != null && ! itemTitle.isEmpty())
                            {
                                selfIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", itemTitle);
                            }

                            final Intent playlistLoadIntent = Radio100574_PlaylistManager.createLoadIntent(
                                    this, PLAYLIST_FILENAME);
                            PendingIntent playlistLoadPending =
                                    PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);

                            selfIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT", playlistLoadPending);

                            PendingIntent playbackPending = PendingIntent.getService(
                                    this, playbackIntentId, selfIntent, 0);

                            // A null PendingIntent means playback cannot be scheduled, so nothing
                            // is downloaded and an error toast is shown.
                            if (playbackPending != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(trackItem.uri, false, true,
                                            playbackPending);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", trackItem.uri);
                                    cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", playbackPending);
                                    startService(cacheIntent);
                                }

                                final String STATS_EVENT_NAME = getAnalyticsEvent();
                                String eventLabel = getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Removes the cached copy through the bound service or, without one, through a
                // DELETE intent.
                case 19: // Delete cached file.
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCacheFile(trackItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Pause, stop and cancel act on the service only when it plays this list and the
                // tapped row is its current index; tapping another row does nothing to playback.
                case 16: // Pause.
                    if (audioService != null && playlist != null)
                    {
                        // Only act if the service is playing from this playlist.
                        boolean selectedTrackIsPlaying =
                              playlist.isSamePlaylist(audioService.getPlaylist())
                              && playlist.isCurrentIndex(itemId);
                        if (selectedTrackIsPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop.
                    if (audioService != null && playlist != null)
                    {
                        boolean selectedTrackIsPlaying =
                              playlist.isSamePlaylist(audioService.getPlaylist())
                              && playlist.isCurrentIndex(itemId);
                        if (selectedTrackIsPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // When the tapped row is playing, playback stops and its cache progress is reset
                // to 0. Otherwise only the cache progress is reset, which needs a bound cache
                // service. The rows are redrawn only if something changed.
                case 18: // Cancel and stop.
                    if (audioService != null && playlist != null)
                    {
                        boolean anythingStopped = false;
                        boolean selectedTrackIsPlaying =
                              playlist.isSamePlaylist(audioService.getPlaylist())
                              && playlist.isCurrentIndex(itemId);
                        if (selectedTrackIsPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.stopPlayback();

                            if (audioCacheService != null)
                            {
                                final String playlistFileName = playlist.getUri(itemId);

                                audioCacheService.setCacheProgress(playlistFileName, 0);
                            }
                            anythingStopped = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                final String playlistFileName = playlist.getUri(itemId);

                                audioCacheService.setCacheProgress(playlistFileName, 0);
                                anythingStopped = true;
                            }
                        }
                        if (anythingStopped)
                        {
                            RecyclerView listView = recyclerView;
                            RecyclerView.Adapter adapter = listView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                {
                    result = super.onContextItemSelected(item);
                }
                break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Sets up the control bar and list, restores dialog and title state, then obtains the
     * playlist. If the manager is idle, an expandable list is loaded asynchronously and a fixed
     * list is built at once; if the manager is busy, its pending broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100574_activity_title);

        // The control bar is swapped in from a stub. With NO_ID the inflated root keeps the id
        // from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout on item updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (categoryId == -1)
        {
            categoryId = StationNames.getDefaultStationId(this);
        }

        // A fetch is treated as pending when the info dialog was open or an item was still being
        // fetched; either keeps the playlist load below from accepting a stored copy of any age.
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                // The restored title goes straight to the view so it shows before the service
                // connects.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WITH_ACTION);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // -1 means no specific track to start; refreshList or onServiceConnected plays the
            // given index once and then resets it.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_NUMBER, -1); // default -1 (no auto play).
            fromNotification = intent.getBooleanExtra(From_Notification, false);
        }
        // A recreated activity, or one opened from the playback notification, must not restart
        // playback by itself.
        autoPlay = savedInstanceState == null && ! fromNotification; // no recreating activity = autoplay.

        if (! Radio100574_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The expandable test runs on the types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100574_track_types, R.array.Radio100574_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                final boolean savedListExists = ! showingTrackInfo && ! trackInfoPending;

                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; with dialog state to restore the
                // age passed is 0 instead.
                final long maxAgeMillis =
                          savedListExists
                        ? 1000L * 60L * 60L * 24L
                        : 0L;

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // The fixed list is built synchronously from the four resource arrays, with repeat
                // off and the current shuffle mode, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio100574/radio_playlist_26";
                expander = expander.withResources(this,
                        R.array.Radio100574_track_files,
                        R.array.Radio100574_track_titles,
                        R.array.Radio100574_track_descriptions,
                        R.array.Radio100574_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // While the manager is busy, only a fresh launch recomputes the flags; a recreated
            // activity keeps the restored ones.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100574_track_types, R.array.Radio100574_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already running shows the refresh progress, or queues it until the menu
            // exists.
            if (Radio100574_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Tell the system to use the music volume stream control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // Display rotation at creation time.
            rotation = display.getRotation();
        }

        // -1 selects the theme's own toolbar colour until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two dialogs once per id; onPrepareDialog fills them on every show. Other ids go
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_CODE_TRACK_INFO:
                LayoutInflater mInflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState need it after creation.
                trackInfoView = mInflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // OK and cancel both clear showingTrackInfo, so a recreated activity
                            // does not reopen the dialog.
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        ;
                dialog = downloadDialog.create();
                break;

            case DIALOG_CODE_DOWNLOADING:
                ProgressDialog progresser = new ProgressDialog(this);
                dialog = progresser;
                progresser.setMessage(getString(R.string.getting_track_info));
                progresser.setIndeterminate(true);
                progresser.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling the progress dialog cancels a running fetch and discards the
                    // dialog; with no task pending the cancel does nothing here.
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingLoader != null)
                        {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_CODE_DOWNLOADING);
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
     * Removes share unless enabled and refresh unless the list is expandable. If progress was
     * asked for before the menu existed, it is shown now that the refresh item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        final int addMenuResourceId = R.menu.radio_list_options_menu;
        menuInflater.inflate(addMenuResourceId, menu);

        if (shareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            menuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            menuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This superclass overload takes the inflater and an extra flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The list is handed to the manager through its static current-playlist slot, because the SAVE
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        final Class managerServiceClass = Radio100574_PlaylistManager.class;

        Intent saveIntent = new Intent("com.ixlevan.usaiowa.Radio100574.PlaylistManager.action.SAVE",
                null, Radio100574.this, managerServiceClass);

        saveIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio100574_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adLayout);
    }

    /**
     * Cancels any running info task so its callback does not post to a finished activity;
     * onServiceDisconnected does not clear the service reference, so it is dropped here.
     */
    @Override
    public void onDestroy()
    {
        if (pendingLoader != null)
        {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that leave result false, such as the shuffle entries, also reach the superclass. Share
     * prefers the service's now-playing text plus the remote location, then the local current
     * item, then the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                {
                    // The jump-to-track entry always answers with the no_current_track message.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                }
            break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.refresh:
                {
                    // The scroll position is saved first so refreshList can restore it after the
                    // expanded list arrives.
                    saveListPosition();
                    expandPlaylist();

                    final String STATS_EVENT_NAME = getAnalyticsEvent();
                    String eventLabel = getActivityTitleForAnalytics();

                    result = true;
                }
                break;

            case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Radio100574.this, audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
                break;

            case R.id.share:
                {
                    String trackName = "";
                    if (audioService != null && audioService.hasTrack())
                    {
                        String title = audioService.getNowPlayingText();
                        // The no_track placeholder is not shared as a title.
                        if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                        {
                            trackName = getString(R.string.listening_to, title);
                        }

                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote())
                        {
                            if (trackName.length() > 0)
                            {
                                trackName += " ";
                            }
                            trackName += current.uri;
                        }
                    }
                    else
                    {
                        final Playlist playlist = this.playlist;
                        if (playlist != null && playlist.getCurrentIndex() != -1)
                        {
                            AudioItem current = playlist.getCurrentItem();
                            trackName = buildTrackText(current);
                        }
                    }
                    if (trackName.length() == 0)
                    {
                        trackName = getString(R.string.listening_to, StationNames.getName(Radio100574.this, categoryId));
                    }

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);

                    startActivity(shareIntent);
                }
                result = true;
                break;
        }

        if (! result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The first fully visible row, the playback state and the current index are stored here,
        // and refreshList scrolls back to that row later.
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; renaming one would
     * lose that value across recreation.
     */
    protected static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    protected static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    protected static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    protected static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    protected static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    protected static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    protected static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    protected static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    protected static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    protected static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    protected static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WITH_ACTION = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Fills the info dialog, or for the progress dialog starts the fetch that fits the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_CODE_TRACK_INFO:
                // Each section has a heading, a divider line and a text view that are shown or
                // hidden together, depending on whether its text is non-empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView trackText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackText != null)
                    {
                        String trackName = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title);
                        trackText.setText(trackName);
                    }

                    View trackHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View trackArt = trackInfoView.findViewById(R.id.artist_line);
                    trackText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (trackHeader != null)
                        {
                            trackHeader.setVisibility(View.VISIBLE);
                        }
                        if (trackArt != null)
                        {
                            trackArt.setVisibility(View.VISIBLE);
                        }
                        if (trackText != null)
                        {
                            trackText.setText(trackArtist);
                            trackText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackHeader != null)
                        {
                            trackHeader.setVisibility(View.GONE);
                        }
                        if (trackArt != null)
                        {
                            trackArt.setVisibility(View.GONE);
                        }
                        if (trackText != null)
                        {
                            trackText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumArt = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (albumHeader != null)
                        {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumArt != null)
                        {
                            albumArt.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeader != null)
                        {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumArt != null)
                        {
                            albumArt.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearArt = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (yearHeader != null)
                        {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearArt != null)
                        {
                            yearArt.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeader != null)
                        {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearArt != null)
                        {
                            yearArt.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastArt = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (shoutcastHeader != null)
                        {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastArt != null)
                        {
                            shoutcastArt.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeader != null)
                        {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastArt != null)
                        {
                            shoutcastArt.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descArt = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (descHeader != null)
                        {
                            descHeader.setVisibility(View.VISIBLE);
                        }
                        if (descArt != null)
                        {
                            descArt.setVisibility(View.VISIBLE);
                        }
                        if (descText != null)
                        {
                            descText.setText(trackDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null)
                            {
                                // The scroll is posted so it runs after layout; before that the
                                // ScrollView has no content height and would clamp the offset to
                                // 0.
                                scroller.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descHeader != null)
                        {
                            descHeader.setVisibility(View.GONE);
                        }
                        if (descArt != null)
                        {
                            descArt.setVisibility(View.GONE);
                        }
                        if (descText != null)
                        {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams are queried for stream status unless their location already failed;
            // files are read for tags from assets or from their remote location. Results come back
            // through showTrackInfo or the tag listener.
            case DIALOG_CODE_DOWNLOADING:
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            // pendingItem remains set while the task runs, so a recreated activity
                            // can start the request again.
                            pendingItem = item;

                            final StreamInfoTask.Listener response = new StreamInfoTask.Listener()
                            {
                                @Override
                                public void onResult(TrackResult result)
                                {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // Don't query this location again. The empty result follows.
                                    lastBadHtml = item.uri;
                                    showToast(getString(R.string.unable_to_get_track_info));
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(response);
                            pendingLoader = task;

                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        final TrackInfoListener response = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo result)
                            {
                                // An unreadable file has no tags: the item is shown alone.
                                if (result == null)
                                {
                                    showTrackInfo(item, TrackResult.empty());
                                    return;
                                }
                                // The tag path clears the pending markers itself, because it fills
                                // the fields on its own instead of calling showTrackInfo.
                                pendingLoader = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(DIALOG_CODE_DOWNLOADING);

                                            // An empty tag title falls back to the playlist title;
                                            // artist, album and year come from the tags and may be
                                            // null, which hides their sections.
                                            trackTitle = result.title != null && result.title.length() > 0 ? result.title : item.title;
                                            trackArtist = result.artist;
                                            trackAlbum = result.album;
                                            trackYear = result.year;
                                            trackShoutcast = "";
                                            trackDescription = item.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_CODE_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        String trackPath = item.uri;
                        // Asset paths are relative to the playlist folder: folder "audio" and
                        // location "a.mp3" give "audio/a.mp3".
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(response);
                            pendingLoader = task;

                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder))
                            {
                                trackPath = folder + "/" + trackPath;
                            }

                            AssetFileDescriptor asset = null;
                            try
                            {
                                asset = getAssets().openFd(trackPath); // Throws IOException.
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, no task runs and the item is
                                // shown without tags.
                                e.printStackTrace();
                                pendingLoader = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            showTrackInfo(item, TrackResult.empty());
                                        }
                                    });
                                }
                            }
                            if (asset != null)
                            {
                                task.execute(asset);
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(response);
                            pendingLoader = task;

                            task.execute(trackPath);
                        }
                    }
                }
                else
                {
                    // With nothing pending, for instance a progress dialog restored after the item
                    // was cleared, the dialog is removed. The removal is posted so it runs after
                    // the current show completes.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(DIALOG_CODE_DOWNLOADING);
                            }
                        });
                    }
                }
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Request codes 1 to 3 are the ringtone types from requestRingtonePermission. A grant carries
     * out the stored request, and an empty result array means the prompt was cancelled. Any code,
     * including ones for the superclass, clears the pending request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtone(ringtoneRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtone(ringtoneRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtone(ringtoneRequestTrack, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset any records of the pending action.
        ringtoneRequestType = -1;
        ringtoneRequestTrack = -1;
    }

    /**
     * Only expandable lists are refreshed here, by status: EXPANDED expands again, SAVED reloads
     * anything up to one day (86,400,000 ms) old, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.onRestart();

            PlaylistStatus playlistStatus = Radio100574_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                final long maxAgeMillis = 1000L * 60L * 60L * 24L;

                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is handing over a retained configuration object; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view at save time, since the field is
     * otherwise only updated when info is first shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null)
            {
                trackInfoScrollY = scrollerView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(STATE_START_PROGRESS_WITH_ACTION, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Applies the mode to the local list and to the service's list, which may be a different
     * object, and stores its name under PLAYLIST_MODE, where getPlaylistMode looks when neither
     * list exists. Menu callers pass a null message, so no toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist localList = playlist;
        if (localList != null)
        {
            localList.shuffleMode = mode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously and returns only when the preference file is
                // updated.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its own setter; the name saved under REPEAT_MODE is
     * what PlaylistManagerReceiver reapplies to every newly loaded or expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        Playlist localList = playlist;
        if (localList != null)
        {
            localList.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Binds the audio service unless a bind is already in progress, then registers receivers for
     * service state, ringtone results and playlist manager events through LocalBroadcastManager,
     * so only broadcasts from within this process arrive.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if ( ! serviceBound && ! bindRequested)
        {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.ixlevan.usaiowa.audio.action.START",
                    null, Radio100574.this, AudioService.class);
            // Player type 3 is the value every call in this activity passes to the service.
            serviceIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            final String action_state_changed = "com.ixlevan.usaiowa.broadcast.STATE_CHANGED";
            final String action_track_changed = "com.ixlevan.usaiowa.broadcast.TRACK_CHANGED";
            final String action_title_changed = "com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED";
            final String action_position_changed = "com.ixlevan.usaiowa.broadcast.POSITION_CHANGED";
            final String action_error = "com.ixlevan.usaiowa.broadcast.ERROR";

            IntentFilter stateFilter = new IntentFilter(action_state_changed);
            stateFilter.addAction(action_title_changed);
            stateFilter.addAction(action_position_changed);
            stateFilter.addAction(action_track_changed);
            stateFilter.addAction(action_error);
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, stateFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final String action_ringtone_set = "com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET";
            final String action_ringtone_error = "com.ixlevan.usaiowa.SetRingtoneService.ERROR";

            IntentFilter stateFilter = new IntentFilter(action_ringtone_set);
            stateFilter.addAction(action_ringtone_error);
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, stateFilter);
            }
        }

        if (playlistReceiver == null)
        {
            final String playlist_loaded = "com.ixlevan.usaiowa.Radio100574.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String playlist_not_loaded = "com.ixlevan.usaiowa.Radio100574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String playlist_saved = "com.ixlevan.usaiowa.Radio100574.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String playlist_expanded = "com.ixlevan.usaiowa.Radio100574.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String playlist_error = "com.ixlevan.usaiowa.Radio100574.PlaylistManager.broadcast.ERROR";

            IntentFilter stateFilter = new IntentFilter(playlist_loaded);
            stateFilter.addAction(playlist_not_loaded);
            stateFilter.addAction(playlist_saved);
            stateFilter.addAction(playlist_expanded);
            stateFilter.addAction(playlist_error);
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, stateFilter);
            }
        }

        // Brings the controls up to date now that the receivers are in place, for the case where
        // the service is already connected.
        updatePlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the three receivers and stops the
     * time display loops.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && ! Radio100574_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        final CacheSyncTask syncTask = cacheSyncTask;
        if (syncTask != null)
        {
            syncTask.cancel(true);

            cacheSyncTask = null;
        }

        // bindRequested covers a bind that has not connected yet, which must still be unbound.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // The blinker and the progress loop restart when the service connects again.
        if (timerRunner != null)
        {
            timerRunner.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressRunnable);
            // The time view is left visible so a stopped blinker does not leave it hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The views are dropped so they are looked up again after a restart; titleView being null
        // also makes updatePlaybackUi refresh the title.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * -1 for the swatch means none; the complement goes to applyToolbarColor, which treats -1 as
     * "use the theme colour".
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int complement)
    {
        if (swatch != -1)
        {
            toolbarColor = swatch;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(complement);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private int rotation = -1;

    /**
     * A missing TelephonyManager counts as having phone service, so only an explicit
     * PHONE_TYPE_NONE rejects a ringtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Records the request and asks the user to open the system write-settings screen for this
     * package. The screen is started with request code 50, which onActivityResult uses to resume
     * the request.
     */
    private void requestWriteSettingsPermission(final int type, final int adapterPosition)
    {
        ringtoneRequestType = type;
        ringtoneRequestTrack = adapterPosition;

        // Show an explanation to the user asynchronously; the settings screen is opened from the dialog.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                            Radio100574.this.startActivityForResult(i, 50);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        ringtoneRequestType = -1;
                        ringtoneRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                ringtoneRequestType = -1;
                ringtoneRequestTrack = -1;
            }
        };

        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt, listener, cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Runtime write-settings permission exists from API level 23 on; older versions grant it with
     * the manifest, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * True only when the service is connected, a local list exists and the service's list is the
     * same playlist as the shown one.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Is the service playing from the playlist shown here?
        return  audioService != null
                && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Get notifications when the playlist is loaded, expanded or saved.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.Radio100574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the local list is replaced, so it tests whether the service had
                // no list or the previous local one.
                boolean navigateToMP3PlayerActivity = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPrefs());
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio100574_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    // The manager's list replaces the local one. Repeat comes from the saved
                    // REPEAT_MODE and shuffle from getPlaylistMode, so saved modes on the loaded
                    // file are not kept.
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first so the new list picks up the playing index and
                    // state, then shown and saved.
                    syncPlaylistToService();

                    refreshList();
                    savePlaylist();

                    if (navigateToMP3PlayerActivity)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service paused on this list restarts the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (timerRunner != null)
                        {
                            timerRunner.start();
                        }
                    }
                }
            }
            else
            if ("com.ixlevan.usaiowa.Radio100574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the resources are expanded instead.
                expandPlaylist();
            }
            else
            if ("com.ixlevan.usaiowa.Radio100574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean navigateToMP3PlayerActivity = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode(getPrefs());
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio100574_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService();

                    refreshList();

                    if (navigateToMP3PlayerActivity)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion is over whether or not a list arrived, so the refresh progress is
                // hidden.
                hideRefreshAction();
            }
            else
            if ("com.ixlevan.usaiowa.Radio100574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.ixlevan.usaiowa.Radio100574.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatus = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handle AudioService status events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, Intent intent)
        {
            String action = intent.getAction();

            // Events from the service about another playlist are ignored, so this screen reflects
            // only its own list.
            if (! isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the pause button and resets position, time and blinker for
                    // the new track.
                    case Preparing:
                        {
                            if (audioService != null)
                            {
                                final AudioService localService = audioService;

                                String currentTitle = localService.getNowPlayingText();
                                setTrackTitle(currentTitle);
                            }
                            updatePlayPauseButtons(true);

                            if (timerRunner != null && currentTimeView != null)
                            {
                                timerRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                        }
                        break;

                    // Stopped resets the display and clears the title, unless it already shows the
                    // no_track text.
                    case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (timerRunner != null && currentTimeView != null)
                            {
                                timerRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Playing restarts the progress loop through updatePlaybackUi and stops the
                    // blinker.
                    case Playing:
                        {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);

                            if (timerRunner != null && currentTimeView != null)
                            {
                                timerRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused starts the blinker, which makes the time text flash.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (timerRunner != null)
                        {
                            timerRunner.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change so row icons follow playback.
                RecyclerView listView = recyclerView;
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is found only in the Stopped handler, so it may be null here; the
                // time text is updated either way.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setTimeText(currentTime);
                }
                else
                {
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    String currentTime = TimeFormatter.format(position);
                    setTimeText(currentTime);
                }
            }
            else
            if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder.
                if (newText == null || newText.length() == 0)
                {
                    newText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        final AudioService localService = audioService;
                        AudioService.PlaybackState state = localService.getState();
                        // A stopped service keeps no title, so a real title is blanked then.
                        if (state == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            }
            else
            if ("com.ixlevan.usaiowa.broadcast.ERROR".equals(action))
            {
                String error_message = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                if (error_message != null)
                {
                    setTrackTitle(error_message);
                }
            }
        }
    }

    /**
     * Intent extra key holding the track index to start playing; absent means -1.
     */
    protected static final String AUTOPLAY_TRACK_NUMBER = "AutoPlayTrack";

    /**
     * The local list's mode wins, then the service's; with neither, the mode saved under
     * PLAYLIST_MODE is used, or SEQUENTIAL when none was saved.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode globalListMode = null;
        if (globalListMode == null)
        {
            Playlist localList = playlist;
            if (localList != null)
            {
                globalListMode = localList.shuffleMode;
            }
            else
            {
                final AudioService localService = audioService;
                if (localService != null)
                {
                    globalListMode = localService.getShuffleMode();
                }
                else
                {
                    // With neither, the mode saved by setPlaylistMode is used.
                    SharedPreferences prefs = getPrefs();
                    String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                    // valueOf throws if the saved name is not a ShuffleMode constant.
                    globalListMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return globalListMode;
    }

    /**
     * Hands the local list to the service while keeping the playing track selected. When the
     * service list has other contents but is the same playlist, the playing item is located in the
     * local list. When it is a different playlist, the method returns early and the service keeps
     * its own list.
     */
    private void syncPlaylistToService()
    {
        if (audioService != null && playlist != null)
        {
            Playlist service = audioService.getPlaylist();
            if (service != null)
            {
                Playlist.prepare();
                if ( ! service.matches(playlist))
                {
                    if ( ! service.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    // If the service cursor still points at the playing item, that same index
                    // number is used in the new list; otherwise the item is searched by identity,
                    // then by location. For example, a service whose cursor no longer matches,
                    // playing an item found at position 5 locally, gives a local index of 5.
                    int oldIndex = service.getCurrentIndex();
                    if (oldIndex == -1 || ! AudioItem.areSame(service.getItem(oldIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            oldIndex = playlist.indexOf(currentItem);
                            if (oldIndex == -1)
                            {
                                String currentFile = currentItem.uri;
                                oldIndex = playlist.indexOfUri(currentFile);
                            }
                        }
                        else
                        {
                            oldIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the local cursor unchanged.
                    if (playlist.isValidIndex(oldIndex))
                    {
                        playlist.setCurrentIndex(oldIndex);
                    }
                }

                // The local list takes the service's playback state so row drawing and
                // saveListPosition see it.
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences, along with the playlist's playback state name and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int fromPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (fromPos == RecyclerView.NO_POSITION)
            {
                fromPos = 0;
            }

            int listIndex = fromPos;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_NAME, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_NAME, playlist.playbackState.name());
                        editor.putInt(CURRENT_AUDIO_ITEM_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Preferences shared through a fixed file name, holding the shuffle and repeat modes; separate
     * from the activity-private file used by saveListPosition.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", Context.MODE_PRIVATE);
    }


    protected static final String LIST_INDEX_NAME = "listIndex";

    private static final String PLAYER_STATE_NAME = "playerState";
    private static final String CURRENT_AUDIO_ITEM_TRACK = "currentTrack";

    /**
     * With these false, onCreateItemContextMenu adds no ringtone, notification or alarm entries,
     * and the matching context actions do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;

    /**
     * Attaches the playlist to the list view, creating the adapter the first time, then restores
     * the saved scroll row. If the service is connected, it may start playback: an explicit track
     * from the intent once, or track 0 on a fresh launch.
     */
    private void refreshList()
    {
        RecyclerView listView = recyclerView;
        if (listView == null)
        {
            return;
        }
        if (listView.getAdapter() == null)
        {
            listView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100574));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on another list"; a
                // service paused on this same list is left alone, which keeps a paused track
                // resumable.
                if (audioService.isStopped() || audioService.isPaused() && ! isSameList)
                {
                    playTrack(autoPlayTrack);
                }
                // After one attempt, the explicit track is never started again, even if
                // onServiceConnected runs later.
                autoPlayTrack = -1; // Don't do it again, or on Back.
            }
            else
            {
                // A recreated or notification-launched activity returns here without starting
                // anything.
                if (! autoPlay)
                {
                    return;
                }
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! isSameList)
                {
                    playTrack(0);
                }
            }
            autoPlay = false;
        }
    }

    /**
     * serviceBound is true between connect and disconnect or unbind; bindRequested is true from
     * bindService until onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private int autoPlayTrack = -1;

    /**
     * Each tick flips the time view between visible and invisible, so the time blinks. Pausing
     * starts it.
     */
    private Blinker timerRunner = new Blinker(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });
    private boolean timeBlinkOn = false;

    /**
     * On connect, takes the service from the binder and reconciles lists. An empty service takes
     * the local list, a service holding the same playlist lends its instance to the adapter, and a
     * service on another list keeps it. Then it applies the same auto-play rule as refreshList,
     * whichever of the two runs first.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (timerRunner != null)
                {
                    timerRunner.start();
                }
            }

            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null && audioService != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one receives the local list without starting
                // playback.
                if (activePlaylist == null || activePlaylist.size() == 0)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                if (currentPlaylist.isSamePlaylist(activePlaylist))
                {
                    // In case the ids get updated in the service.
                    playlist = activePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    RecyclerView listView = recyclerView;
                    PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // Like refreshList, this path plays only when the service is stopped, or paused on
                // a different list.
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as refreshList: play only when stopped, or paused on another list.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && ! isSameList;
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else
                if (autoPlay)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            // Once the cache service is connected, its current index file is set to the shared
            // name and this activity's own cache file is loaded.
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_INDEX_FILE);
            audioCacheService.loadIfNotNotFound("Radio100574_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int defaultValue = 0;
            int listIndex = prefs.getInt(LIST_INDEX_NAME, defaultValue);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private final static String CACHE_INDEX_FILE = "audio_cache.dat";

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps it to exists on disk.
     */
    private boolean isCachedFilePresent(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * AsyncTask that brings the cache states of the playlist's items up to date.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio100574 host;

        CacheSyncTask(Radio100574 host)
        {
            this.host = host;
        }

        /**
         * Runs off the main thread and reads the host's fields directly. It returns true when any
         * cache entry changed, so onPostExecute knows to redraw. Each item is reconciled in turn
         * and cancellation is checked before each one.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean result = false;

            Playlist playlist = host.playlist;
            if (playlist != null && host.audioCacheService != null)
            {
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean canDownload = CacheSettings.isAutoDownloadEnabled();

                if (host.audioService != null)
                {
                    boolean isSameList = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // For another list the empty item is used, so no row counts as the current
                    // one.
                    AudioItem currentItem = isSameList ? host.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = host.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null)
                        {
                            final String audioFileName = item.uri;
                            final boolean sameAsCurrent = item.isSameAs(currentItem);

                            if (host.audioCacheService.hasCacheEntry(audioFileName))
                            {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(audioFileName);
                                // An entry marked cached whose file is missing, or whose storage
                                // is off, loses the cached flag; a DOWNLOADED entry not yet
                                // flagged is flagged when its file exists and reset to NONE
                                // otherwise.
                                if (cacheItem.cached)
                                {
                                    if (! (storageAvailable && host.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        host.audioCacheService.setCacheFlag(audioFileName, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && host.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        host.audioCacheService.setCacheFlag(audioFileName, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setCacheStatus(audioFileName, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded when auto-download is on; entries
                                // still marked playing or streaming that are not the service's
                                // current item become STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && ! item.type.isLiveStream())
                                    {
                                        host.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (! isSameList || ! sameAsCurrent))
                                {
                                    host.audioCacheService.setCacheStatus(audioFileName, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped service leaves the
                            // entry untouched.
                            if (isSameList && sameAsCurrent)
                            {
                                CacheItem.CacheState cacheMode;
                                if (host.audioService.isPlaying())
                                {
                                    cacheMode =
                                              host.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (! host.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    cacheMode = CacheItem.CacheState.PAUSED;
                                }
                                host.audioCacheService.setCacheStatus(audioFileName, cacheMode);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached-file checks run; entries in other states
                    // are skipped.
                    final int size = host.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null)
                        {
                            final String audioFileName = item.uri;
                            if (host.audioCacheService.hasCacheEntry(audioFileName))
                            {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(audioFileName);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && host.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    host.audioCacheService.setCacheFlag(audioFileName, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && host.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        host.audioCacheService.setCacheFlag(audioFileName, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setCacheStatus(audioFileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else
            if (host.playlist != null)
            {
                AudioCacheService cacheService = host.audioCacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so this cast holds.
            boolean complete = (Boolean) result;

            if (! isCancelled() && complete && host.recyclerView != null)
            {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Intent extra key set when the activity is opened from the playback notification; it disables
     * auto-play.
     */
    static final String From_Notification = "fromNotification";

    /**
     * Update the UI to resume position display after onStart().
     */
    private void updatePlaybackUi()
    {
        // Nothing changes unless the service is connected and playing this list.
        AudioService audioService = this.audioService;
        if (audioService != null && isPlayingThisPlaylist())
        {
            boolean isActive = audioService.hasTrack();
            if (isActive)
            {
                if (titleView == null)
                {
                    String currentTitle = audioService.getNowPlayingText();
                    setTrackTitle(currentTitle);
                }
                int pos = audioService.getPosition();
                // A position of -1 shows as "0:00".
                String currentTime = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setTimeText(currentTime);
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // Starts the once-a-second progress loop while playing, removing a running one.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                String currentTime = "0:00";
                setTimeText(currentTime);
            }
            // The play/pause buttons follow the service's playing state.
            boolean show = audioService.isPlaying();
            updatePlayPauseButtons(show);
        }
    }

    /**
     * Refreshes the seek bar and time once a second while the service plays and stops rescheduling
     * itself as soon as it does not. Without a seek bar only the time text is updated; a position
     * of -1 shows "0:00" and sets the seek bar to -1.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            AudioService audioService = Radio100574.this.audioService;
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        String currentTime = TimeFormatter.format(pos);
                        setTimeText(currentTime);
                    }
                    else
                    {
                        int hideProgress = -1;
                        seekBar.setProgress(hideProgress);
                        String currentTime = "0:00";
                        setTimeText(currentTime);
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        String currentTime = TimeFormatter.format(pos);
                        setTimeText(currentTime);
                    }
                    else
                    {
                        String currentTime = "0:00";
                        setTimeText(currentTime);
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
     * records the wish for onCreateOptionsMenu.
     */
    protected void showRefreshAction()
    {
        boolean setProgress = true;

        MenuItem item = menuItem;

        if (item != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
            setProgress = false;
        }
        progressWhenReady = setProgress;
    }

    /**
     * Collapses the refresh item's action view if the menu exists, and cancels any progress still
     * waiting for the menu.
     */
    protected void hideRefreshAction()
    {
        MenuItem item = menuItem;

        if (item != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }

        progressWhenReady = false;
    }
}
