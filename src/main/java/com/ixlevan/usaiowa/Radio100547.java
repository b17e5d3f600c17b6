/*
 * Runs a radio playlist screen: it builds or loads the station playlist, shows it in a list, and
 * drives the audio service by sending it start intents while listening for its local broadcasts.
 * On creation the playlist is either built at once from array resources or requested from the
 * playlist manager service, whose LOADED or EXPANDED broadcast later hands over the result and
 * installs the list adapter. The audio service is bound in onStart and unbound in onStop, and the
 * three receivers follow the same pair, so UI updates only arrive while the screen is started.
 * Ringtone requests carry pendingRequestCode and pendingItemIndex through the write-settings
 * screen, the storage permission prompt and the final request. The two track-info dialogs share
 * pendingItem and trackInfoTask in the same way.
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
 * The three interfaces are the click listener for the transport buttons and the adapter's
 * row-click and row-context-menu callbacks; setupAdapter passes this activity to the adapter for
 * all three roles, so row taps arrive in onItemClick and row menus in onCreateItemContextMenu.
 */
public class Radio100547 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The answer comes from the one ParentChecker that every instance shares through a static
     * field, asked with this activity and a fixed key string.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedParentChecker.isReachable(this, "material");
    }

    /**
     * The class names come from a string-array resource and are read again on each call.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share text for one item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)". An available item then gets " " plus its uri. With no title the text
     * is the uri alone. A non-empty result is passed through listening_to; otherwise, as when
     * item is null, the result is empty.
     */
    private String buildTrackTitle(AudioItem item) {
        // text stays empty for a null item, and an empty text makes the method return "" below
        // instead of a formatted string.
        String text = "";
        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));

                text = title;

                // The bracket is added only when at least one of the three fields is non-empty, so
                // a bare title never gets an empty "()". Only the first present field goes without
                // a leading comma, e.g. artist "B" and year "2001" with no album give "Song (B,
                // 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Checked after the bracket is closed, so the uri follows the whole title part
                // rather than sitting inside the brackets.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                // Without a title, album, artist and year are ignored altogether; a null or empty
                // uri leaves text empty, so the caller gets "".
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // listening_to is a format string with one argument. Returning "" instead of the formatted
        // text lets callers test for length zero and pick their own fallback, as both share paths
        // do with the station name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100547_activity_title);
    }

    /**
     * A fixed type label; getAnalyticsEventName builds its event name from the same word.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int darkColor) {
        // -1 means no swatch colour was found; then toolbarColor and the control bar's background
        // keep their previous values.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            // The lookup may return null, in which case only the stored colour changes.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // darkColor is passed on even when it is -1, which makes applyToolbarTheme fall back to
        // the toolbar theme's primary colour.
        applyToolbarTheme(darkColor);
    }

    /**
     * Stores requestCode and position first, because the permission answer arrives later in
     * onRequestPermissionsResult or through the rationale dialog, and both read them back from the
     * fields. Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm; the same
     * numbers double as permission request codes so the result callback can tell which sound to
     * set. When the permission is already held the sound is set at once and the pending pair is
     * reset to -1.
     */
    private void checkStoragePermissionThenSet(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = position;
        // Check if writing to external storage is granted, send request if not.
        int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            // We can request the permission either directly or by launching a
            // dialog explaining to the user why it is needed, then requesting.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why permission is needed, then request again.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code rather than the parameter, so the
                                        // later result still maps back to the same sound type.
                                        ActivityCompat.requestPermissions(Radio100547.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio100547.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The user declined; forget the pending request.
                                        Radio100547.this.pendingRequestCode = -1;
                                        Radio100547.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or an outside tap reaches this listener rather than the
                                // click listener, so the pending state has to be cleared here as
                                // well.
                                Radio100547.this.pendingRequestCode = -1;
                                Radio100547.this.pendingItemIndex = -1;
                            }
                        });
            } else {
                // We can just request it without explanation.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // The result comes back in onRequestPermissionsResult().
            return;
        }
        // The permission is granted; make the ringtone, notification sound, or alarm.
        switch (requestCode) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            // Any code other than 1 to 3 sets nothing here but still clears the pending state
            // below.
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist. maxAgeMillis goes into
     * the max-age extra; onCreate passes 0 while track info is shown or pending and one day
     * otherwise, and onRestart passes one day. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver, which on NOT_LOADED
     * starts an expansion instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent loadIntent = new Intent(
                "com.ixlevan.usaiowa.Radio100547.PlaylistManager.action.LOAD", null,
                this, Radio100547_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100547_playlist.json");
        loadIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Receives the result of a stream lookup from the task callback. The task fields are cleared
     * at once, and the dialog work is posted to handler so removeDialog and showDialog run on the
     * thread that created the activity. The fields set inside the runnable are the ones
     * onPrepareDialog reads when DIALOG_SHOW_TRACK_INFO is shown, and onSaveInstanceState saves
     * them.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            final Handler h = this.handler;
            h.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // A null result and the shared empty result, compared by identity,
                            // both fall back to the bare item title with an empty statistics text,
                            // which hides the statistics section.
                            if ((result != null) && (result != TrackResult.empty())) {
                                final String nl = System.getProperty("line.separator");
                                // With a song title the dialog title becomes the item title, a
                                // blank line, then the song, e.g. "Station", separator, separator,
                                // "Song"; line.separator keeps the platform's line break.
                                trackInfoTitle = (result.getSongTitle().length() > 0)
                                        ? item.title + nl
                                        + nl + result.getSongTitle()
                                        : item.title;
                                // Builds five lines: online or offline from status (any non-zero
                                // value counts as online), current with unique listeners, peak,
                                // maximum and bitrate, each through its own format string.
                                trackInfoShoutcast =
                                        getString((result.status != 0) ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                                + nl
                                                + getString(R.string.metadata_current_listeners,
                                                result.currentListeners,
                                                result.uniqueListeners)
                                                + nl
                                                + getString(R.string.metadata_peak_listeners,
                                                result.peakListeners)
                                                + nl
                                                + getString(R.string.metadata_max_listeners,
                                                result.maxListeners)
                                                + nl
                                                + getString(R.string.metadata_bitrate,
                                                result.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Stream results carry no tag data, so artist, album and year are
                            // cleared and onPrepareDialog hides their rows.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            // A new result starts scrolled to the top; a saved offset is only used
                            // when the dialog is refilled after recreation.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                            isNewTrackInfo(item.uri);
                        }

                    });
        }
    }

    /**
     * True only when the service is known and its playlist is the same as this screen's, as judged
     * by Playlist.isSamePlaylist. The audio receiver, progress updates and the prev/next buttons
     * use this so another playlist's playback does not drive this UI.
     */
    private boolean isPlaylistActive() {
        return ((this.audioService != null)
                && (this.playlist != null)
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * From API 23 (Android 6.0) writing system settings needs a separate user grant, checked with
     * Settings.System.canWrite; on older versions the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as available; only a device reporting PHONE_TYPE_NONE
     * returns false. The ringtone menu entry and setAsRingtone both consult this.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * MEDIA_MOUNTED means read-write access; setAsRingtone refuses with a toast for any other
     * state, including read-only.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back calls cancelListener instead, so
     * callers must reset their pending state in both.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the last one;
     * null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Does nothing unless this screen's playlist is the one the service holds. The title is
     * written only when trackTitleView is null, which playTrack and onStop force so the next call
     * looks the view up again and shows the service's now-playing text. While playing it reposts
     * positionUpdater one second later, removing any pending copy first so only one update chain
     * runs from this view.
     */
    private void updateProgressUi() {
        if (this.audioService != null) {
            if (isPlaylistActive()) {
                if (this.audioService.hasTrack()) {
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int pos = this.audioService.getPosition();
                    // -1 from getPosition means no position is known and is shown as 0:00.
                    setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                    if (this.audioService.isPlaying() && (this.timeCurrentView != null)) {
                        this.timeCurrentView.removeCallbacks(this.positionUpdater);
                        this.timeCurrentView.postDelayed(this.positionUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and this playlist is
     * active, play otherwise, so a different playlist playing in the service still shows play
     * here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlaylistActive());
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means no colour was given: the toolbar theme's primary colour is used, and if the theme
     * attribute does not resolve, toolbarColorValue keeps its previous value (initially
     * 0xDFFFFFFF). toolbarColorDark starts as that value and becomes the theme's accent colour
     * when the theme resolves. The chosen value then tints the play, pause and stop icons and
     * colours the title and time text.
     */
    private void applyToolbarTheme(int darkColor) {
        if (darkColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                darkColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                this.toolbarColorValue = darkColor;
            }
        } else {
            this.toolbarColorValue = darkColor;
        }
        this.toolbarColorDark = this.toolbarColorValue;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.toolbarColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId),
                    this.toolbarColorValue);
        }

        // SRC_IN keeps each icon's shape and replaces its colours with the tint.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarColorValue);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarColorValue);
        }
        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, a valid item, not a live stream, and for
     * the ringtone type a telephony-capable device; the first failure shows a long toast and
     * stops. On success the item, the playlist folder and the type are sent to SetRingtoneService;
     * broadcasts with its RINGTONE_SET and ERROR actions go to SetRingtoneReceiver.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            String errorMessage;
            if (this.playlist != null) {
                // An out-of-range position, such as a stale pendingItemIndex, yields null and the
                // could-not-get-item message.
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs a phone.
                        if (isPhoneAvailable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            final Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            i.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        } else {
                            errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // ringtoneTypeName fills the message with the localized sound name; it
                        // throws for any type other than the three RingtoneManager types.
                        errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the system write-settings screen for this package once the user agrees. The result
     * returns to onActivityResult with request code 50, which rechecks canWriteSettings and
     * continues with the stored pendingRequestCode and pendingItemIndex into the storage check;
     * decline or cancel clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings page for this app's package
                                // name rather than the general list.
                                intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The user declined; forget the pending request.
                                Radio100547.this.pendingRequestCode = -1;
                                Radio100547.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio100547.this.pendingRequestCode = -1;
                        Radio100547.this.pendingItemIndex = -1;
                    }
                });
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * An empty body, so the base class's version of this callback is not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Moves the playlist's current index first so the list shows the selection, then hands the
     * whole playlist to the service and sends a play intent with the track index. The item is
     * checked through the adapter, so nothing is sent before setupAdapter has run or when the
     * index has no item. If the service is not bound, a bind is started and onServiceConnected
     * refreshes the UI; otherwise updateProgressUi runs at once.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // recyclerView is set in onCreate, but its adapter only exists after setupAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                // 3 is the player type sent on every request this class makes to the service.
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Cleared so the next updateProgressUi looks the title view up again and writes
                // the new now-playing text.
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressUi();
                }
            }
        }
    }

    /**
     * statusText keeps the last title text so onSaveInstanceState can restore it and the Stopped
     * handler can compare it with the no_track text.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Caches the view on first lookup; onStop does not clear it, so later calls reuse the same
     * view.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, each only when present, and saves its
     * enum name under REPEAT_MODE in the activity preferences, where the playlist receivers read
     * it back when a new playlist arrives. commit writes synchronously. A null or empty message
     * shows no toast, as from the options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(newRepeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = newRepeatMode;

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist object separately,
     * since the two can be different objects, then stores the enum name under PLAYLIST_MODE.
     * currentPlaylistMode reads the stored name only when neither playlist nor service is
     * available.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newShuffleMode;
        }
        Playlist audioPlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newShuffleMode;
        }
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Maps a RingtoneManager type to a localized name. default comes first in the switch but is
     * taken only for values that match no case, throwing IllegalArgumentException, e.g. for 0.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event": "Radio" plus "_event" gives "Radio_event", which toLowerCase turns
     * into "radio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Radio" + "_event").toLowerCase();
    }

    /**
     * Builds an empty expandable playlist with the fixed id and the current shuffle mode, passes
     * it through the manager's static setter, and asks the service to expand it from the four
     * track arrays and save the result to the JSON file. The playlist travels through that static
     * setter, not the intent. The answer is PLAYLIST_EXPANDED, or an ERROR broadcast with
     * ERROR_EXPANDING, and both stop the refresh animation started here.
     */
    private void refreshPlaylist() {
        //----------------------------------------------------------
        // Launch the playlist manager service to expand the playlist.
        //----------------------------------------------------------
        final Intent expandIntent = new Intent(
                "com.ixlevan.usaiowa.Radio100547.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100547_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio100547/radio_playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        // Repeat is set to OFF here; PlaylistManagerReceiver replaces it with the saved
        // REPEAT_MODE when the expanded playlist arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expandablePlaylist = expander.build();
        Radio100547_PlaylistManager.setLoadedPlaylist(expandablePlaylist);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100547_track_files);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100547_track_titles);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100547_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100547_track_types);
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100547_playlist.json");
        expandIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Start the progress indicator.
        startRefreshAnimation();
    }

    /**
     * Each entry uses its group id for the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and the row position as its item id, because onContextItemSelected reads the
     * position back from getItemId. Menu.NONE is 0, so Menu.NONE + n is just n. An invalid
     * position leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        //---------------------------------
        // Create context menu
        //---------------------------------
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone additionally needs a telephony-capable device, matching the check in
            // setAsRingtone.
            if (this.allowRingtone) {
                boolean available = isPhoneAvailable();
                if (available) {
                    menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (this.allowNotificationSound) {
                menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.allowAlarmSound) {
                menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.canShare) {
                menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Item id is the row position and group id the action. Unknown groups go to the base class,
     * while every known group returns true even when its own checks fail and nothing happens.
     * Pause and stop only build an intent, which is sent after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // NO_POSITION (-1) marks an item not tied to a row and is left to the base class.
        if (position != RecyclerView.NO_POSITION) {
            Intent intent = null;

            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);
                case Menu.NONE + 1: {
                    // Ringtone
                    if (this.allowRingtone) {
                        // Settings write access is checked first; the storage check follows either
                        // at once or after the settings screen returns through onActivityResult.
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                }
                break;

                case Menu.NONE + 2: {
                    // Notification sound
                    if (this.allowNotificationSound) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                }
                break;

                case Menu.NONE + 3: {
                    // Alarm sound
                    if (this.allowAlarmSound) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                }
                break;

                case Menu.NONE + 4: {
                    // Share
                    if (this.canShare) {
                        Intent shareIntent = null;
                        String resultText = "";
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                resultText = buildTrackTitle(audioItem);
                                // buildTrackTitle returns "" for an item with no title and no
                                // uri, and this station-name fallback is then taken.
                                if (resultText.length() == 0) {
                                    resultText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, resultText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio100547.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                // Only stores the item and opens the progress dialog; the lookup itself starts in
                // onPrepareDialog, which reads pendingItem.
                case Menu.NONE + 6: {
                    // Track Info
                    if (this.playlist != null) {
                        final AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            this.pendingItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

                // Downloads a downloadable, non-live item and then plays it. A play intent
                // carrying the track index, player type, playlist id, manager prefix, title and a
                // pending load intent is wrapped in a PendingIntent and handed to the cache
                // service as its autoplay intent. With the bound cache service the download is
                // requested directly; otherwise a DOWNLOAD start intent with AUTOPLAY true is
                // sent.
                case 11: {
                    // Download, then play
                    if (this.playlist != null) {
                        final AudioItem downloadItem = this.playlist.getItem(position);
                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // A fresh request code per download keeps PendingIntent.getService
                            // from returning an earlier pending intent, which with flags 0 would
                            // keep that intent's old extras.
                            final int requestCode = IdGenerator.next();
                            Playlist downloadPlaylist = this.playlist;
                            String downloadTitle = downloadItem.title;
                            final Intent playIntent = new Intent(
                                    "com.ixlevan.usaiowa.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                            if (downloadPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", downloadPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX", Radio100547_PlaylistManager.getPrefix());
                            if ((downloadTitle != null) && !downloadTitle.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", downloadTitle);
                            }
                            // Wrapped as its own PendingIntent with another fresh request code and
                            // carried inside the play intent.
                            Intent loadIntent = Radio100547_PlaylistManager.createLoadIntent(this, "Radio100547_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(
                                            downloadItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Saves the file without autoplay: through the bound cache service's
                // downloadDefault, or a DOWNLOAD start intent with AUTOPLAY false when not bound.
                case 12: {
                    // Save MP3
                    if (this.playlist != null) {
                        final AudioItem saveItem = this.playlist.getItem(position);
                        if ((saveItem != null) && saveItem.isDownloadable() && !saveItem.type.isLiveStream()) {
                            Intent saveIntent = null;
                            if (this.audioCacheService == null) {
                                saveIntent = new Intent(
                                        "com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                saveIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", saveItem.uri);
                                saveIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
                                startService(saveIntent);
                            } else {
                                this.audioCacheService.downloadDefault(saveItem.uri);
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service; without it the request is ignored.
                case 13: {
                    // Cancel downloading
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        final AudioItem cancelDownloadItem = this.playlist.getItem(position);
                        if (cancelDownloadItem != null) {
                            this.audioCacheService.cancelDownload(cancelDownloadItem.uri);
                        }
                    }
                }
                break;

                // Groups 14 and 15 both start the track at the row.
                case 14:
                case 15: {
                    // Play
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause and stop apply only when the row is the current track of the playlist the
                // service holds.
                case 16: {
                    // Pause
                    boolean showMenu = (this.audioService != null) && (this.playlist != null) &&
                            (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position));
                    if (showMenu) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    }
                }
                break;

                case 17: {
                    // Stop
                    boolean showMenu = (this.audioService != null) && (this.playlist != null) &&
                            (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position));
                    if (showMenu) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    }
                }
                break;

                case 18: {
                    // Reset the cache progress, stopping playback of the current track first
                    if ((this.audioService != null) && (this.playlist != null)) {
                        // menuModified becomes true for the current row even without the cache
                        // service, since playback was stopped; other rows need the cache service
                        // for anything to change.
                        boolean menuModified = false;
                        boolean showMenu = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (showMenu) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setCacheProgress(this.playlist.getUri(position), 0);
                            }
                            menuModified = true;
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setCacheProgress(this.playlist.getUri(position), 0);
                                menuModified = true;
                            }
                        }
                        if (menuModified) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletion goes through the bound cache service when present, else through a
                // DELETE start intent carrying the uri.
                case 19: {
                    // Delete MP3
                    if (this.playlist != null) {
                        final AudioItem deleteItem = this.playlist.getItem(position);
                        if (deleteItem != null) {
                            if (this.audioCacheService == null) {
                                final Intent cacheIntent = new Intent(
                                        "com.ixlevan.usaiowa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", deleteItem.uri);
                                startService(cacheIntent);
                            } else {
                                this.audioCacheService.deleteCacheFile(deleteItem.uri);
                            }
                        }
                    }
                }
                break;
            }

            // Only the pause (16) and stop (17) groups leave an intent to send here.
            if (intent != null) {
                startService(intent);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * lastBadHtml holds the html value passed to the stream task's error callback for codes -1 and
     * -3. A url equal to it gets false, and the caller then shows the item with an empty result
     * instead of fetching. Example: after a failure that stored "x", isNewTrackInfo("x") is false,
     * any other url is true, and null is always false.
     */
    private boolean isNewTrackInfo(String url) {
        boolean newInfo = false;
        if (url != null) {
            // The info is new unless it belongs to the last stream whose info could not be read.
            if ((this.lastBadHtml == null) || !(url.equals(this.lastBadHtml))) {
                newInfo = true;
            }
        }
        return newInfo;
    }

    /**
     * Each handled case sets result true. Unhandled ids, repeat items with no playlist, and both
     * shuffle items, whose cases leave result false, also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Update the playlist in the background.
                saveListPosition();
                refreshPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
            }
            break;
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
            }
            break;
            case R.id.share: {
                Intent actionIntent;
                String resultText = "";
                // Prefers the service's now-playing text when it has a track, skipping the
                // no_track placeholder, and appends the uri of a remote item after the formatted
                // text, e.g. "Song" with uri "u" gives listening_to("Song") + " u". Without a
                // track it builds the text from the playlist's current item through
                // buildTrackTitle.
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        resultText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        if (resultText.length() > 0) {
                            resultText += " ";
                        }
                        resultText += item2.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    resultText = buildTrackTitle(audioItem);
                }
                // Share anyway even if nothing is playing.
                if (resultText.length() == 0) {
                    resultText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                actionIntent = new Intent(Intent.ACTION_SEND);
                actionIntent.setType("text/plain");
                actionIntent.putExtra(Intent.EXTRA_TEXT, resultText);
                startActivity(actionIntent);
                result = true;
            }
            break;
            // Shows the no-current-track message whatever is playing.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            }
            break;
            case R.id.shuffle_mode_on: {
                // Shuffle changes are stored but leave result false, so the base class also sees
                // these ids.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * showShareAction pins share as an always-shown icon, otherwise removes it. refreshMenuItem is
     * kept only when the playlist needs refreshing; if refreshPlaylist ran before the menu
     * existed, startProgressWhenReady is set and the animation starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hands the current playlist through the manager's static setter and asks the service to write
     * the JSON file; the PLAYLIST_SAVED answer is received and ignored.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.ixlevan.usaiowa.Radio100547.PlaylistManager.action.SAVE",
                null, this, Radio100547_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", "Radio100547_playlist.json");
        Radio100547_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(saveIntent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Codes 1 to 3 are the sound requests from checkStoragePermissionThenSet; the sound is set
     * only if the first result is granted, using the stored pendingItemIndex because this callback
     * carries no row. An empty grantResults sets nothing. Pending state is cleared for every code,
     * including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        //  If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                // For other permissions, let the base class handle it.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Play resends the playlist to the service with its current index, or 0 without a playlist;
     * pause and stop just send their actions. Prev and next drive the service when this playlist
     * is active, otherwise they move the local current index and redraw the list without starting
     * playback. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each change with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Start playing the current track.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    int trackIndex = ((this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause the current track.
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop the current track.
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio100547.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio100547.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentShuffle = currentPlaylistMode();
                if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode currentRepeat = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeat) {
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
     * One private preferences file holds REPEAT_MODE and PLAYLIST_MODE; it is separate from the
     * getPreferences file that holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", Context.MODE_PRIVATE);
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, mean no row and are ignored.
        if (position < 0) {
            // no track is selected.
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fallback order: this playlist's shuffle mode, then the service's, then the saved
     * PLAYLIST_MODE name, then SEQUENTIAL. ShuffleMode.valueOf throws IllegalArgumentException if
     * the saved name is not one of its constants.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                // Indicate current mode.
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                // Audio service should have the active playback mode.
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                SharedPreferences prefs = getActivityPrefs();
                String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
                shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Scrolls to the saved first fully visible row, or row 0 when nothing was saved;
     * getPreferences uses a file named after this activity class.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. NO_POSITION, as for an empty list, is stored as 0.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState",
                                this.playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves both the dialog contents and the pending lookup item, so onCreate can show the same
     * track info again or restart an unfinished lookup after recreation. The scroll offset is read
     * from the live dialog only while it is shown; otherwise the key is not written and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.pendingItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause sets it
        // back to false.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The controls stub is inflated before the buttons are looked up, and recyclerView and
     * layoutManager exist before any playlist path can call setupAdapter. Saved state is read
     * before the playlist is loaded so the max-age choice knows whether track info was showing or
     * pending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get Local Broadcast Manager
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //----------------------------------------------------------
        // Set the tool bar.
        //----------------------------------------------------------
        setToolbarTitle(R.string.Radio100547_activity_title);

        //-----------------------------------
        // Inflate the view stub for the music controls.
        //-----------------------------------
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id from the inflated layout's root instead of replacing it with the
            // stub's setting.
            stub.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        //----------------------------------------------------------
        // Set up the recycler view
        //----------------------------------------------------------
        this.recyclerView = (RecyclerView) (findViewById(R.id.recycler));
        // Use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        this.recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The adapter is set later when the playlist is loaded.

        if (this.stationIndex == -1) {
            // -1 is the unset value from the field initializer, so each creation takes the default
            // station id, used in the share fallback text.
            this.stationIndex = StationNames.getDefaultStationId(this);
        }

        //----------------------------------------------------------
        // Restore the saved state.
        //----------------------------------------------------------
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            // A pendingItem means a lookup was running; showingInfo then becomes true so the
            // playlist loads with max age 0 below.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is written to the view at once, before the service is bound.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        //----------------------------------------------------------
        // Load the playlist.
        //----------------------------------------------------------
        Intent startingIntent = getIntent();

        boolean fromNotification = false;
        if (startingIntent != null) {
            // A recreated activity does not take the requested track again.
            if (savedInstanceState == null) {
                this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh start that did not come from the notification.
        this.autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // Check to see if the playlist manager is working on a new playlist.
        // If it is, let it finish.  Then we can load it when it's done.
        if (Radio100547_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only a fresh start computes the two flags here; after recreation they were restored
            // from the saved state above.
            if (savedInstanceState == null) {
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(
                        this, R.array.Radio100547_track_types, R.array.Radio100547_track_files);
            }
            // The refresh animation is shown only while expanding, not during a plain load.
            if (Radio100547_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100547_track_types, R.array.Radio100547_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age 0 while track info is shown or pending, otherwise one day: 24 × 60 × 60
                // × 1000 = 86400000 ms.
                long expirationMillis = (this.showingTrackInfo || showingInfo) ? 0
                        : 86400000L;
                loadPlaylist(expirationMillis);
            } else {
                //---------------------------------
                // Get the playlist from the resource.
                //---------------------------------
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio100547/radio_playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Radio100547_track_files,
                        R.array.Radio100547_track_titles,
                        R.array.Radio100547_track_descriptions,
                        R.array.Radio100547_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = currentPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                setupAdapter();
            }
        }

        //---------------------------------
        // Set up the volume control.
        //---------------------------------
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //---------------------------------
        // Set up the ad view.
        //---------------------------------
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //---------------------------------
        // Remember the display rotation.
        //---------------------------------
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        //----------------------------------
        // Theme the play buttons.
        applyToolbarTheme(-1);
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed; serviceBinding prevents a
     * second bind before onServiceConnected sets serviceBound. The receivers are created only when
     * null, matching onStop, which unregisters them and sets them back to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        //----------------------------------------------------------
        // Bind to the service.
        //----------------------------------------------------------
        if (!this.serviceBound && !this.serviceBinding) {
            // Create the intent to start the service.
            this.serviceBinding = true;
            // This START intent is only used to bind, not passed to startService.
            Intent i = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 3);
            // Bind to the service.
            bindService(i, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        //---------------------------------
        // Create receivers to intercept messages from the services.
        if (this.audioServiceReceiver == null) {
            // The audio receiver gets only these five actions and ignores them all unless this
            // screen's playlist is active.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaiowa.Radio100547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaiowa.Radio100547.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected calls it again then.
        updateProgressUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist an EXPANDED status from the manager triggers refreshPlaylist
        // and returns, a SAVED status reloads from the file with a one-day max age, and any other
        // status does nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio100547_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so it survives the activity being destroyed
        // afterwards.
        saveListPosition();
        this.configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad view is loaded again into the same layout when the base class reports a delayed
        // load.
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The managed-dialog API calls this once per id and then reuses the dialog, calling
     * onPrepareDialog before every show; removeDialog drops the cached instance so the next
     * showDialog builds a fresh one.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                //---------------------------------
                // Track info
                //---------------------------------
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null, false);
                android.support.v7.app.AlertDialog.Builder b =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(this.trackInfoView);
                b.setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only clears the flag; the dialog stays cached and is refilled on
                                // the next show.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = b.create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                //---------------------------------
                // Retrieving track info
                //---------------------------------
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
            }
            break;
            default: {
                // Unhandled dialog: pass it to the base class.
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * The show case fills five optional sections (artist, album, year, station statistics,
     * description), each with a heading, a rule and a text. All three views are shown when the
     * field is non-empty and set to GONE otherwise, so no blank rows remain.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                //---------------------------------
                // Track info
                //---------------------------------
                // Update the dialog contents.
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        String title = ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                                ? this.trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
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
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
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
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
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
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Posted so the scroll runs after the new text is laid out, restoring
                            // the offset saved in onSaveInstanceState; the offset is only restored
                            // when a description is shown.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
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
                }
            }
            break;
            // Starts the lookup for pendingItem on each show of the progress dialog: a live stream
            // goes to StreamInfoTask unless its lookup failed before, an asset to AssetInfoTask on
            // its file descriptor, anything else to RemoteInfoTask with its uri. Without a pending
            // item, as after a cancel, the dialog is removed in a posted runnable.
            case DIALOG_GETTING_TRACK_INFO: {
                //---------------------------------
                // Retrieving track info
                //---------------------------------
                final AudioItem item2 = this.pendingItem;
                if (item2 != null) {
                    if (item2.type.isLiveStream()) {
                        if (isNewTrackInfo(item2.uri)) {
                            this.pendingItem = item2;
                            StreamInfoTask streamTask = new StreamInfoTask(
                                    new StreamInfoTask.Listener() {
                                        @Override
                                        public void onResult(TrackResult result) {
                                            showTrackInfo(item2, result);
                                        }

                                        @Override
                                        public void onError(String html, int code) {
                                            // An unreachable or unreadable 7.html is not fetched again.
                                            if ((code == -1) || (code == -3)) {
                                                lastBadHtml = html;
                                            }
                                            showToast(getString(R.string.unable_to_get_track_info));
                                        }
                                    });
                            this.trackInfoTask = streamTask;
                            streamTask.execute(item2.uri);
                        } else {
                            // A stream whose lookup failed before skips the fetch and shows the
                            // dialog with just its title and description.
                            showTrackInfo(item2, TrackResult.empty());
                        }
                    } else {
                        this.pendingItem = item2;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                // An unreadable file has no tags.
                                TrackInfo info = (tags != null) ? tags : new TrackInfo();
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = item2.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item2.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_SHOW_TRACK_INFO);
                            }
                        };
                        if (item2.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.trackInfoTask = assetTask;
                            try {
                                String assetPath = item2.uri;
                                String folder = (this.playlist != null) ? this.playlist.folder : null;
                                // Items in a playlist folder are opened as folder/uri, e.g. folder
                                // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                                // folder uses the uri alone.
                                if ((folder != null) && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                // openFd throws IOException for a missing asset and for one stored
                                // compressed; the catch clears the lookup state and shows a
                                // failure toast.
                                assetTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    String message = getString(R.string.getting_track_info_failed, item2.title);
                                                    Toast.makeText(Radio100547.this, message, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            this.trackInfoTask = remoteTask;
                            remoteTask.execute(item2.uri);
                        }
                    }
                } else {
                    final Handler h = this.handler;
                    if (h != null) {
                        h.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                    }
                }
            }
            break;
        }
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding it, then
     * cancels cache syncing, unbinds, unregisters all three receivers and stops the timers.
     * Unbinding also while serviceBinding is true covers a bind whose connection has not arrived
     * yet.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is still saving or expanding it.
        if (this.playlistExpandable) {
            if (!Radio100547_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        //-----------------------------------
        // Stop syncing cache entries to the playlist.
        //-----------------------------------
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        //---------------------------------
        // Unbind from the service
        //---------------------------------
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        //---------------------------------
        // De-register our receivers.
        //---------------------------------
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The blinker and position updates restart with the next start's bind and updateProgressUi.
        this.blinkController.stop();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.positionUpdater);
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

        // These views are forgotten so later code looks them up again; timeCurrentView is kept.
        this.trackTitleView = null;
        this.seekBar = null;

        // Stop the progress animation for the refresh action.
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track-info task and drops pendingItem and audioService before the base
     * teardown, so no later callback starts a dialog lookup.
     */
    @Override
    public void onDestroy() {
        // Clean up the track info background task.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Code 50 is the write-settings request from requestWriteSettingsPermission. When write access
     * is now granted and a request is pending, the flow continues into the storage permission
     * check; otherwise the pending state is cleared. Every code is also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default:
                break;
            case 50: {
                // Returning from the "write settings" screen.
                if (canWriteSettings()) {
                    if ((this.pendingRequestCode != -1) && (this.pendingItemIndex != -1)) {
                        checkStoragePermissionThenSet(this.pendingRequestCode, this.pendingItemIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingItemIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Run by positionUpdater: shows the service position, 0:00 for -1, moves the seek bar when one
     * is cached, and while playing reposts itself one second later on whichever view it used.
     */
    private void updatePosition() {
        if (this.audioService != null) {
            if (this.seekBar != null) {
                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    this.seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.positionUpdater, 1000);
                }
            } else {
                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.timeCurrentView.postDelayed(this.positionUpdater, 1000);
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress. When the menu does not exist
     * yet, the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu created later does not start spinning.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call, with this activity as context, click listener and
     * context-menu listener, and afterwards only swaps its playlist. It then scrolls to the saved
     * row and, once the service is bound, handles auto-play: a track from the starting intent
     * (autoPlayTrack 0 or more) is played and consumed; otherwise track 0 plays once while
     * autoPlayPending is set. Either plays only when the service is stopped, or paused on another
     * playlist.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this,
                        this.playlist,
                        R.layout.audio_list_row_radio100547));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            // Start the pending auto-play track if the service is loading, or paused on another playlist.
            if (this.playlist != null) {
                if (this.audioService != null) {
                    if (this.autoPlayTrack >= 0) {
                        // true when the service holds the same playlist as this screen.
                        boolean trackChanged = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (this.audioService.isStopped() ||
                                (this.audioService.isPaused() && !trackChanged)) {
                            playTrack(this.autoPlayTrack);
                        }
                        this.autoPlayTrack = -1;
                    } else {
                        // Without a pending auto-play, the flag is left alone and nothing is
                        // played.
                        if (!this.autoPlayPending) {
                            return;
                        }
                        boolean trackChanged = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (this.audioService.isStopped() ||
                                (this.audioService.isPaused() && !trackChanged)) {
                            playTrack(0);
                        }
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * On connect it records the service, refreshes the UI and starts the pause blinker when paused
     * on this playlist. If the service has a non-empty playlist that is the same one, this screen
     * adopts the service's object so both refer to one playlist; if the service has none or an
     * empty one, it receives this playlist. Auto-play then follows the same rule as setupAdapter,
     * whichever of the two runs first with both playlist and service present.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to an explicitly-started local service, cast the IBinder and get the service handle.
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's serviceRef; the checks below allow for a null
            // result.
            Radio100547.this.audioService = (AudioService) binder.serviceRef.get();
            Radio100547.this.serviceBound = true;
            // Set the progress UI properly.
            updateProgressUi();
            if ((Radio100547.this.audioService != null) && isPlaylistActive()
                    && (Radio100547.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (Radio100547.this.blinkController != null) {
                    Radio100547.this.blinkController.start();
                }
            }

            if ((Radio100547.this.playlist != null) && (Radio100547.this.audioService != null)) {
                Playlist audioServicePlaylist = Radio100547.this.audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    // Use the service's copy of the same playlist.
                    if (Radio100547.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                        Radio100547.this.playlist = audioServicePlaylist;
                        Radio100547.this.audioService.playerType = 3;
                        Radio100547.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio100547.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    Radio100547.this.audioService.setPlaylist(Radio100547.this.playlist);
                    Radio100547.this.audioService.playerType = 3;
                    Radio100547.this.audioService.setAutoPlay(false);
                }
                final AudioService svc = Radio100547.this.audioService;
                // Stopped, or paused while holding a different playlist, are the only states in
                // which auto-play starts a track.
                final boolean canAutoPlay = svc.isStopped() ||
                        (svc.isPaused() && !Radio100547.this.playlist.isSamePlaylist(svc.getPlaylist()));
                if (Radio100547.this.autoPlayTrack >= 0) {
                    // Play the track tapped on the notification.
                    if (canAutoPlay) {
                        playTrack(Radio100547.this.autoPlayTrack);
                    }
                    Radio100547.this.autoPlayTrack = -1;
                    Radio100547.this.autoPlayPending = false;
                    // A notification track consumes both auto-play requests, so track 0 is not
                    // started afterwards.
                    return;
                }
                if (Radio100547.this.autoPlayPending) {
                    // Play the first track.
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    Radio100547.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only clears the bound flag; audioService keeps its last value until onDestroy clears
            // it.
            Radio100547.this.serviceBound = false;
        }
    };

    private AudioCacheBinder cacheHandle;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to an explicitly-started local service,
            // cast the IBinder and get the service instance.
            ServiceBinder binder =
                    (ServiceBinder) service;
            // audioCacheService set here is what the context-menu actions and CacheSyncTask test
            // before using the direct path.
            Radio100547.this.audioCacheService =
                    (AudioCacheService) binder.serviceRef.get();
            Radio100547.this.audioCacheBound = true;

            //-----------------------------------
            // Set up the cache files.
            //-----------------------------------
            Radio100547.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio100547.this.audioCacheService.loadIfNotNotFound("Radio100547_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio100547.this.audioCacheBound = false;
            Radio100547.this.cacheHandle = null;
        }
    };

    /**
     * Turns audio service broadcasts into UI changes, but only for this screen's playlist.
     * STATE_CHANGED sets the buttons, time and blinker for the new state and redraws the list;
     * POSITION_CHANGED updates the time and seek bar; NOW_PLAYING_TEXT_CHANGED updates the title;
     * ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                // Intercepting events for an irrelevant playlist.
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
                String trackState_string = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(trackState_string)) {
                    // A new track is starting: its title is shown, pause appears, blinking stops
                    // and the time resets to 0:00.
                    case Preparing:
                        if (Radio100547.this.audioService != null) {
                            setTrackTitle(Radio100547.this.audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if ((Radio100547.this.blinkController != null) && (Radio100547.this.timeCurrentView != null)) {
                            Radio100547.this.blinkController.stop();
                            Radio100547.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio100547.this.seekBar != null) {
                            Radio100547.this.seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateProgressUi();
                        updatePlayButtons(true);
                        if ((Radio100547.this.blinkController != null) && (Radio100547.this.timeCurrentView != null)) {
                            Radio100547.this.blinkController.stop();
                            Radio100547.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The time text blinks by toggling visibility; Preparing, Playing and Stopped
                    // stop it and make the view visible again so it is not left hidden.
                    case Paused:
                        updatePlayButtons(false);
                        // Blink the current time.
                        if (Radio100547.this.blinkController != null) {
                            Radio100547.this.blinkController.start();
                        }
                        break;
                    case Stopped:
                        // Reset the elapsed time display.
                        if (Radio100547.this.seekBar == null) {
                            Radio100547.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Radio100547.this.seekBar != null) {
                            Radio100547.this.seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if ((Radio100547.this.blinkController != null) && (Radio100547.this.timeCurrentView != null)) {
                            Radio100547.this.blinkController.stop();
                            Radio100547.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title after a stop unless it already shows the no_track text.
                        if ((Radio100547.this.statusText != null) &&
                                !Radio100547.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redrawn for every state so row indicators follow the playback state.
                RecyclerView.Adapter adapter = Radio100547.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio100547.this.seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    Radio100547.this.seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, a new non-empty text blanks the title
                // unless no_track is currently shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((Radio100547.this.audioService != null) &&
                        (Radio100547.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (Radio100547.this.statusText != null) &&
                        !Radio100547.this.statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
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
     * Both recognised actions return without any UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's loaded
     * playlist, reapply the saved repeat mode and the current shuffle mode, carry the service's
     * position over with syncPlaylists and install the adapter; LOADED also saves the playlist and
     * refreshes the progress UI. NOT_LOADED starts an expansion, and an ERROR whose status is
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.Radio100547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //----------------------------------------------------------
                // Playlist loaded. Set up the adapter
                //----------------------------------------------------------
                // Whether the audio service should be given the new playlist.
                boolean changed = (Radio100547.this.audioService != null) &&
                        ((Radio100547.this.audioService.getPlaylist() == null) ||
                                Radio100547.this.audioService.getPlaylist().isSamePlaylist(Radio100547.this.playlist));
                // Repeat takes the saved REPEAT_MODE, OFF when none. Shuffle takes the value from
                // currentPlaylistMode.
                Playlist.RepeatMode repeat = getSavedRepeatMode(getActivityPrefs());
                // Read before the swap below, so the shuffle mode comes from the old playlist when
                // one existed.
                Playlist.ShuffleMode shuffle = currentPlaylistMode();
                Playlist loadedPlaylist = Radio100547_PlaylistManager.getLoadedPlaylist();
                // A null loaded playlist leaves everything unchanged, including the list.
                if (loadedPlaylist != null) {
                    // Update the playlist to use.
                    Radio100547.this.playlist = loadedPlaylist;
                    Radio100547.this.playlist.repeatMode = repeat;
                    Radio100547.this.playlist.shuffleMode = shuffle;
                    syncPlaylists(Radio100547.this.playlist);
                    // Set up the adapter
                    setupAdapter();
                    savePlaylist();
                    if (changed) {
                        // Update the audio service with the new playlist.
                        Radio100547.this.audioService.setPlaylist(Radio100547.this.playlist);
                        Radio100547.this.audioService.playerType = 3;
                    }
                    // Refresh the UI.
                    updateProgressUi();
                    if ((Radio100547.this.audioService != null) && isPlaylistActive()
                            && (Radio100547.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (Radio100547.this.blinkController != null) {
                            Radio100547.this.blinkController.start();
                        }
                    }
                }
                return;
            }
            if ("com.ixlevan.usaiowa.Radio100547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //----------------------------------------------------------
                // No playlist loaded. Tell the playlist manager to expand it.
                //----------------------------------------------------------
                refreshPlaylist();
                return;
            }
            if ("com.ixlevan.usaiowa.Radio100547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //----------------------------------------------------------
                // Playlist has been expanded.
                //----------------------------------------------------------
                // Whether the audio service should be given the new playlist.
                boolean changed = (Radio100547.this.audioService != null) &&
                        ((Radio100547.this.audioService.getPlaylist() == null) ||
                                Radio100547.this.audioService.getPlaylist().isSamePlaylist(Radio100547.this.playlist));
                Playlist.RepeatMode repeat = getSavedRepeatMode(getActivityPrefs());
                Playlist.ShuffleMode shuffle = currentPlaylistMode();
                Playlist loadedPlaylist = Radio100547_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio100547.this.playlist = loadedPlaylist;
                    Radio100547.this.playlist.repeatMode = repeat;
                    Radio100547.this.playlist.shuffleMode = shuffle;
                    syncPlaylists(Radio100547.this.playlist);
                    setupAdapter();
                    if (changed) {
                        // Update the audio service with the new playlist.
                        Radio100547.this.audioService.setPlaylist(Radio100547.this.playlist);
                        Radio100547.this.audioService.playerType = 3;
                    }
                }
                // Turn off the spinning refresh action bar icon.
                stopRefreshAnimation();
                return;
            }
            if ("com.ixlevan.usaiowa.Radio100547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.ixlevan.usaiowa.Radio100547.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Turn off the spinning refresh action bar icon.
                            stopRefreshAnimation();
                            break;
                        }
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
     * Needs the bound cache service to turn a cache file name into a path; with no service, or a
     * null or empty name, the file counts as missing.
     */
    private static boolean isCacheFileExisting(Radio100547 audioActivity, String cacheFilePath) {
        return (audioActivity.audioCacheService != null)
                && (cacheFilePath != null)
                && (cacheFilePath.length() > 0)
                && new File(audioActivity.audioCacheService.getCachedPath(cacheFilePath)).exists();
    }

    /**
     * Walks every playlist item in the background and brings cache flags in line with files on
     * disk: a cached entry whose file is gone loses its flag, and a DOWNLOADED entry either gains
     * the flag or falls back to NONE. With the audio service present it also starts queued
     * auto-downloads and records the current item's playback state. activity must be set before
     * execute, because doInBackground reads its fields unchecked.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Radio100547 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Update the adapter if we changed anything.
            boolean dataChanged = false;
            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchedPlaylists = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = matchedPlaylists
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // isCancelled is checked before each item, so cancel stops the walk
                        // between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String remote = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasCacheEntry(remote)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(remote);
                            // Make sure the file exists.
                            if (cacheItem.cached) {
                                // A disabled cache counts every file as missing, so every cached
                                // flag is cleared.
                                boolean exists = (enableCache && isCacheFileExisting(activity, cacheItem.fileName));
                                if (!exists) {
                                    activity.audioCacheService.setCacheFlag(remote, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure the file exists.
                                boolean exists = (enableCache && isCacheFileExisting(activity, cacheItem.fileName));
                                if (exists) {
                                    activity.audioCacheService.setCacheFlag(remote, true);
                                } else {
                                    activity.audioCacheService.setCacheStatus(remote, CacheItem.CacheState.NONE);
                                }
                                // Set in both branches, because either changes what the row shows.
                                dataChanged = true;
                            }
                            // Act on the state.
                            CacheItem.CacheState trackState = cacheItem.state;
                            if (autoDownloadEnabled && (trackState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(item.uri);
                                }
                            } else if ((trackState == CacheItem.CacheState.PLAYING) ||
                                    (trackState == CacheItem.CacheState.STREAMING)) {
                                // A playing or streaming mark on any row that is not the service's
                                // current item becomes STOPPED.
                                if (!matchedPlaylists || !isCurrent) {
                                    activity.audioCacheService.setCacheStatus(remote, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // Only the current item of the same playlist gets a live state: STREAMING
                        // or PLAYING while playing, PAUSED while paused.
                        boolean can_update_cache_status = (matchedPlaylists && isCurrent);
                        if (can_update_cache_status) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setCacheStatus(remote, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setCacheStatus(remote, CacheItem.CacheState.PLAYING);
                                }
                                dataChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setCacheStatus(remote, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; queued downloads and
                    // play states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String remote = item.uri;

                        if (activity.audioCacheService.hasCacheEntry(remote)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(remote);
                            // Make sure the file exists.
                            if (cacheItem.cached) {
                                boolean exists = (enableCache && isCacheFileExisting(activity, cacheItem.fileName));
                                if (!exists) {
                                    activity.audioCacheService.setCacheFlag(remote, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure the file exists.
                                boolean exists = (enableCache && isCacheFileExisting(activity, cacheItem.fileName));
                                if (exists) {
                                    activity.audioCacheService.setCacheFlag(remote, true);
                                } else {
                                    activity.audioCacheService.setCacheStatus(remote, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task or an unchanged cache leaves the list untouched.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Carries the service's current track over to a newly loaded playlist and hands that playlist
     * to the service. If the service playlist does not match this.playlist but is the same
     * playlist as current, the index comes from the service playlist, or, when that index
     * disagrees with the service's current item, from a search by item then by uri. Example: the
     * service plays uri U, and U is at index 5 in the new list, so index 5 becomes current. An
     * unrelated service playlist returns early without handing anything over.
     */
    private void syncPlaylists(Playlist current) {
        // Carry the audio service's current track and state over to the new playlist.
        if ((this.audioService != null) && (current != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(current)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = current.indexOf(currentItem);
                            if (index == -1) {
                                index = current.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (current.isValidIndex(index)) {
                        current.setCurrentIndex(index);
                    }
                }
                // The new playlist also takes the service's playback state.
                current.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(current);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Each tick flips timeCurrentView between visible and invisible; it starts on pause and stops
     * on other states, which force the view back to VISIBLE.
     */
    private Blinker blinkController = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (Radio100547.this.timeCurrentView != null) {
                        Radio100547.this.timeCurrentView.setVisibility(
                                Radio100547.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        Radio100547.this.blinkVisible = !Radio100547.this.blinkVisible;
                    }
                }
            });

    /**
     * Posted with one-second delays by updateProgressUi and updatePosition; removeCallbacks with
     * this same object cancels it in onStop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            updatePosition();
        }
    };

    /**
     * Managed dialog ids used by onCreateDialog, onPrepareDialog, showDialog and removeDialog; the
     * two must differ.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sCacheEnabled = true;
    private static ParentChecker sharedParentChecker = new ParentChecker();
    /**
     * -1 means unset; onCreate replaces it with the default station id.
     */
    int stationIndex = -1;
    private int toolbarColor;
    /**
     * -1 means no ringtone request is waiting for a permission; set together with pendingItemIndex
     * and cleared together with it.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private String statusText;
    /**
     * Marked volatile so a write from the stream task's callback thread is visible to later reads;
     * saved across recreation.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Tint for the control icons and text, replaced by applyToolbarTheme.
     */
    private int toolbarColorValue = 0xDFFFFFFF;
    private int toolbarColorDark = 0xDFFFFFFF;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBinding is true from bindService until onStop; serviceBound is true from
     * onServiceConnected until onStop or disconnection. onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean audioCacheBound;
    /**
     * The sound entries in the context menu and their handlers act only when these flags are true.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    /**
     * canShare gates the share entry in the row menu; showShareAction decides whether the toolbar
     * share item is kept.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Track-info dialog contents, filled before DIALOG_SHOW_TRACK_INFO is shown and saved in
     * onSaveInstanceState so a recreated activity shows the same text.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog runs, and saved so a
     * recreated activity restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private boolean blinkVisible = false;

    /**
     * True when the track arrays need expanding by the manager service; then the refresh action is
     * shown, the playlist is saved on stop and its status is checked on restart.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts it then.
     */
    private boolean startProgressWhenReady;
    /**
     * True only on a fresh start not from the notification; consumed the first time setupAdapter
     * or onServiceConnected runs with both playlist and service present.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Radio100547.CacheSyncTask cacheSyncTask;

    private Playlist playlist;

    /**
     * Created with the activity, so it posts to the thread that constructed it, the main thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * -1 when no track was requested; a fresh start takes AutoPlayTrack from the intent, and the
     * first auto-play check consumes it.
     */
    private int autoPlayTrack = -1;
}
