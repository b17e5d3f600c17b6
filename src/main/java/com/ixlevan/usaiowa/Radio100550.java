/*
 * Runs a radio playlist screen: it gets a playlist, shows it in a RecyclerView and drives playback
 * by sending action intents to a bound AudioService. A playlist that needs expanding is loaded,
 * expanded and saved by Radio100550_PlaylistManager, which replies through local broadcasts that
 * PlaylistManagerReceiver handles; a playlist that needs no expanding is built from resource
 * arrays in onCreate. Player state comes back through playerConnection and AudioServiceReceiver,
 * and both of them reconcile the activity's playlist with the service's playlist. onStart binds
 * the service and registers the receivers, and onStop undoes both, so service callbacks arrive
 * only between those two calls. A per-row context menu offers track info, sharing, cache actions
 * and setting a track as ringtone, notification or alarm sound behind a permission flow.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the play, pause and stop buttons wired in onCreate,
 * and its own row-click and row-menu listener, because refreshPlaylistAdapter passes this for all
 * three roles when it builds the PlaylistAdapter.
 */
public class Radio100550 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

  /**
   * Shared by every instance of this activity; isParentReachable asks it about the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean enabled = true;

  /**
   * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as its group
   * id and the track position as its item id, and onContextItemSelected switches on the group id
   * and reads the position back from getItemId.
   */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_CACHE_DEFAULT = 11;
  private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
  private static final int CONTEXT_MENU_CACHE_REFRESH = 14;
  private static final int CONTEXT_MENU_QUEUE = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_STOP_AND_DELETE = 18;
  private static final int CONTEXT_MENU_DELETE = 19;

  /**
   * Ids for the activity-managed dialogs. The getting-info id shows a progress dialog while a task
   * reads the track's details; the show id displays the finished result.
   */
  private static final int DIALOG_SHOW_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Request codes. The write-settings code returns through onActivityResult after the system
   * settings screen closes. The other three are passed to requestPermissions, kept in
   * pendingRequestType, and mapped back to a RingtoneManager type in onRequestPermissionsResult.
   */
  private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
  private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
  private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
  private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;

  /**
   * Stamped on audioService.playerType and put in play intents whenever this screen hands a
   * playlist or a play request to the service.
   */
  private static final int PLAYER_TYPE = 3;

  /**
   * File that the playlist manager loads from and saves to; the load, expand and save intents and
   * createLoadIntent all carry it.
   */
  private static final String JSON_FILENAME = "Radio100550_playlist.json";

  private LocalBroadcastManager localBroadcastManager;
  private boolean cacheBound;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private String statusText;

  /**
   * The ringtone action and track position waiting on a permission answer, with -1 meaning none;
   * the two request methods set them, and they are reset after the answer, a refusal or a
   * cancelled dialog.
   */
  private int pendingRequestType = -1;
  private int pendingTrackPosition = -1;

  private int toolbarColor;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType downloadMode = PlayerType.STREAM;
  private Playlist playlist;
  private Toast toast = null;
  private MenuItem refreshItem;
  private AudioService audioService;
  /**
   * The starting value is replaced when applyToolbarColors runs at the end of onCreate and again
   * when a toolbar swatch arrives.
   */
  private int themeColor = -536870913;
  private int derivedColor = -536870913;
  /**
   * playerBinding becomes true when bindService is called, and playerBound becomes true when the
   * connection arrives. onStart binds only when both are false, and onStop unbinds when either is
   * true, which keeps one binding per start and stop cycle.
   */
  private boolean playerBound = false;
  private boolean playerBinding = false;
  private AudioCacheService audioCacheService;
  private AudioCacheBinder cacheBinder;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set in onCreate for expandable
   * playlists and carried through saved instance state.
   */
  private boolean needRefreshAction;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * The item whose details are being fetched. Context menu handling sets it before showing the
   * progress dialog, onPrepareDialog reads it, and it is cleared once a result is shown; it is
   * also saved as a parcelable across recreation.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Stays -1 until onCreate fills it from StationNames.getDefaultStationId; the share actions pass
   * it to StationNames.getName when no track text is available.
   */
  int defaultIconRes = -1;
  private CacheSyncTask cacheSyncTask;
  /**
   * True when Playlist.isExpandable reports that the resource arrays must be expanded. In that
   * case the playlist comes from the manager service and is saved again in onStop; otherwise
   * onCreate builds it directly.
   */
  private boolean playlistIsExpandable;
  /**
   * Remembers a request to show refresh progress that arrived before the options menu existed;
   * onCreateOptionsMenu replays it once refreshItem is available.
   */
  private boolean startProgressWhenReady;
  private boolean timeVisible = false;
  private View trackInfoView;
  TrackInfoTask trackInfoTask;

  /**
   * Contents of the track info dialog. showTrackInfo or showTrackMetadata fill them,
   * onPrepareDialog reads them, and onSaveInstanceState keeps them so a recreated activity can
   * redraw the dialog.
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
   * Holds the value the stream info listener reported for a failed page fetch; isNewTrackInfoHtml
   * compares a track uri with it to decide whether to fetch again. volatile makes a write from one
   * thread visible to reads on another.
   */
  volatile String lastBadHtml;
  /**
   * Created with no Looper argument while the activity is constructed on the main thread, so
   * runnables posted to it run on the UI thread.
   */
  private final Handler mainHandler = new Handler();

  /**
   * autoPlayPending asks to start track 0 on a fresh launch, and autoPlayTrackIndex holds an
   * explicit AutoPlayTrack index from the intent. Whichever of playerConnection and
   * refreshPlaylistAdapter first has both a playlist and a service consumes them.
   */
  private boolean autoPlayPending;
  private boolean retainingConfig;
  private int lastRotation = -1;
  private int autoPlayTrackIndex = -1;

  /**
   * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
   * 1999)", followed by " " and the uri when the item is playable. Without a title only the uri is
   * used, and a null item gives an empty message. A non-empty message is passed through the
   * listening_to format; an empty one is returned as it is.
   */
  private String buildListeningToText(AudioItem item) {

    String listeningMessage;
    String message = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          message = title + " (";

          if (hasArtist) {
            message += artist;
            if (hasAlbum) {
              message += ", " + album;
            }
            if (hasYear) {
              message += ", " + year;
            }
          } else {
            if (hasAlbum) {
              message += album;
              if (hasYear) {
                message += ", " + year;
              }
            } else if (hasYear) {
              message += year;
            }
          }

          // title now carries the details in parentheses, so the remote branch below appends the
          // uri after them. For example, with no artist, album "B" and year "2000", the text
          // becomes "Song (B, 2000)".
          title = message + ")";
        }

        // Only remote items get their uri appended; an item that is not remote shares just the
        // title text.
        if (item.isRemote()) {
          message = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          message = title;
        }
      } else {
        // With no title, a non-empty uri is used on its own whether or not the item is remote; an
        // empty uri leaves the message empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          message = item.uri;
        }
      }
    }

    // An empty result is returned unformatted so that callers can test its length and substitute
    // the station name.
    listeningMessage = message.length() > 0 ? getString(R.string.listening_to, message) : "";

    return listeningMessage;
  }

  /**
   * Records the request before anything else, because the rationale dialog and the system
   * permission prompt both answer later and read the pending fields. There are three outcomes: a
   * rationale dialog, a direct system request that uses requestType as its request code, or the
   * action run at once when the permission is already held. A system answer arrives in
   * onRequestPermissionsResult.
   */
  private void requestStoragePermissionForRingtone(int requestType, int trackPosition) {

    pendingRequestType = requestType;
    pendingTrackPosition = trackPosition;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        String message = getString(R.string.file_save_permission_request);

        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Reads the field rather than the parameter because the listener runs later;
                    // the field holds the same value as requestType unless another request has
                    // replaced it in the meantime.
                    ActivityCompat.requestPermissions(Radio100550.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  // The negative button and any other button clear the pending request, so a later
                  // callback finds nothing to resume.
                  default:
                    pendingRequestType = -1;
                    pendingTrackPosition = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
              }
            });
        return;
      } else {
        // No explanation needed, just request the permission
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestType);
      }
    } else {
      // The permission was already granted, just do it
      switch (requestType) {
        case PERMISSIONS_REQUEST_RINGTONE:
          setAsRingtoneOrSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
          setAsRingtoneOrSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSIONS_REQUEST_ALARM_SOUND:
          setAsRingtoneOrSound(trackPosition, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingRequestType = -1;
      pendingTrackPosition = -1;
    }
  }

  /**
   * Asks the playlist manager service to read the saved JSON playlist, passing maxAgeMillis
   * through as the maximum age. onCreate passes one day, or 0 when the track info dialog was
   * involved, and onRestart passes one day. The reply is a PLAYLIST_LOADED broadcast, or
   * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent(
        "com.ixlevan.usaiowa.Radio100550.PlaylistManager.action.LOAD",
        null, this, Radio100550_PlaylistManager.class);

    intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", JSON_FILENAME);
    intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    this.startService(intent);
  }

  /**
   * Called with a stream info result. It clears the task and pending item, then posts the work to
   * mainHandler so the dialogs are changed on the UI thread. The status text lists online or
   * offline (from a non-zero status), current and unique listeners, peak, maximum and bitrate,
   * joined by the platform line separator.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {

    trackInfoTask = null;
    pendingTrackInfoItem = null;

    Runnable onShowTrackInfo = new Runnable() {
      @Override
      public void run() {

        Radio100550.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

        String s = "";

        // TrackResult.empty() is compared by reference. onPrepareDialog passes it for a uri
        // matching the last failed fetch, and then only the item title and description are shown.
        if (trackResult != null && trackResult != TrackResult.empty()) {

          String nl = System.getProperty("line.separator");

          if (trackResult.getSongTitle().length() > 0) {
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song title, for example "Station", two line separators, "Song".
            Radio100550.this.trackInfoTitle = audioItem.title + nl + nl + trackResult.getSongTitle();
          } else {
            Radio100550.this.trackInfoTitle = audioItem.title;
          }

          int resId;

          if (trackResult.status != 0) {
            resId = R.string.metadata_status_online;
          } else {
            resId = R.string.metadata_status_offline;
          }

          s = getString(resId) + nl;

          s += getString(R.string.metadata_current_listeners, trackResult.currentListeners,
              trackResult.uniqueListeners) + nl;

          s += getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + nl;
          s += getString(R.string.metadata_max_listeners, trackResult.maxListeners) + nl;
          s += getString(R.string.metadata_bitrate, trackResult.bitrate);

        } else {
          Radio100550.this.trackInfoTitle = audioItem.title;
        }

        Radio100550.this.trackInfoShoutcast = s;

        // A stream result has no artist, album or year, so these are blanked to hide their
        // sections in onPrepareDialog.
        Radio100550.this.trackInfoArtist = "";
        Radio100550.this.trackInfoAlbum = "";
        Radio100550.this.trackInfoYear = "";
        Radio100550.this.trackInfoDescription = audioItem.description;
        Radio100550.this.trackInfoScrollY = 0;

        Radio100550.this.showingTrackInfo = true;
        Radio100550.this.showDialog(DIALOG_SHOW_TRACK_INFO);

        isNewTrackInfoHtml(audioItem.uri);
      }
    };

    if (mainHandler != null) {
      mainHandler.post(onShowTrackInfo);
    }
  }

  // Fills the track info dialog from the item itself, or from the metadata read for it
  private void showTrackMetadata(AudioItem audioItem, TrackInfo metadata) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    removeDialog(DIALOG_GETTING_TRACK_INFO);

    // Read metadata replaces all four fields at once, even empty ones; the item's own fields are
    // used only when no metadata was read, as on the asset failure path.
    if (metadata != null) {
      trackInfoTitle = metadata.title;
      trackInfoArtist = metadata.artist;
      trackInfoAlbum = metadata.album;
      trackInfoYear = metadata.year;
    } else {
      trackInfoTitle = audioItem.title;
      trackInfoArtist = audioItem.artist;
      trackInfoAlbum = audioItem.album;
      trackInfoYear = audioItem.year;
    }

    trackInfoShoutcast = "";
    trackInfoDescription = audioItem.description;
    trackInfoScrollY = 0;

    showingTrackInfo = true;
    showDialog(DIALOG_SHOW_TRACK_INFO);
  }

  /**
   * Writes the shuffle mode to the local playlist, the service's playlist and the preferences; the
   * preference is what getPlaylistMode falls back to when neither playlist nor service exists.
   * commit writes synchronously. A null or empty message shows no toast, which is how the options
   * menu stays silent.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Like setPlaylistMode, but the service is told through setRepeatMode. The saved REPEAT_MODE is
   * what PlaylistManagerReceiver reads back through getSavedRepeatMode when a new playlist
   * arrives.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OK and Cancel share one listener, so the listener must switch on the button value; back or a
   * touch outside the dialog goes to cancelListener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {

    AlertDialog.Builder builder = new AlertDialog.Builder(Radio100550.this);

    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * A non-null uri that differs from lastBadHtml counts as new; a null uri gives false. While
   * lastBadHtml is null, every non-null uri counts as new.
   */
  private boolean isNewTrackInfoHtml(String trackUri) {
    boolean b = false;

    if (trackUri != null) {
      if (!trackUri.equals(lastBadHtml)) {
        b = true;
      }
    }

    return b;
  }

  /**
   * Shows exactly one of play and pause. Pause appears only when the service is playing and holds
   * this screen's playlist, so playback of another playlist shows play here. Each button is looked
   * up once and then cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isPlayingThisPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isPlayingThisPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Hands the new playlist to the audio service, keeping the current track where possible
  private void mergeWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.prepare();

        // A service playlist that matches the current one only gets its state copied. Otherwise it
        // must be the same playlist by isSamePlaylist; if not, the method returns without handing
        // anything to the service.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          int currentTrackIndex = servicePlaylist.getCurrentIndex();

          // The stored index is kept only if it still points at the item the service is playing.
          // Otherwise the item is found in the new list, first by identity and then by uri; for
          // example, a current item at index 3 in the old list and at index 5 in the new one gives
          // 5.
          if (currentTrackIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex),
                  audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentTrackIndex = newPlaylist.indexOf(currentItem);
              if (currentTrackIndex == -1) {
                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentTrackIndex = -1;
            }
          }

          // An index that was not found (-1) or is out of range leaves the new playlist's own
          // current index in place.
          if (newPlaylist.isValidIndex(currentTrackIndex)) {
            newPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }

        // Copies the service's playback state onto the playlist that is about to replace the
        // service's one.
        newPlaylist.playbackState = audioService.getState();
      }

      // Also reached when the service had no playlist; then the new one is installed without any
      // index matching.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = PLAYER_TYPE;
    }
  }

  /**
   * One Toast object is created once and reused, with its text replaced on each call; null or
   * empty messages are ignored.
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
   * Opens the system screen that lets this package modify system settings. Returning from it lands
   * in onActivityResult with the write-settings code, which continues with the storage permission
   * when the grant was made.
   */
  private void requestWriteSettingsPermission(int requestType, int trackPosition) {
    pendingRequestType = requestType;
    pendingTrackPosition = trackPosition;

    String message = getString(R.string.write_settings_permission_request);

    showPermissionDialog(message,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ixlevan.usaiowa"));
                startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingTrackPosition = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestType = -1;
            pendingTrackPosition = -1;
          }
        });
  }

  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * A swatch of -1 leaves the controls' background as it is. bodyTextColor is passed on, and
   * applyToolbarColors treats -1 as a request for the theme's color.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(bodyTextColor);
  }

  /**
   * textColor -1 means the color is resolved from the toolbar_theme attribute's primary color; if
   * that attribute does not resolve, themeColor keeps its previous value. derivedColor starts
   * equal to themeColor and becomes the theme's accent color when the theme resolves. Play, pause,
   * stop, title and time are tinted with themeColor.
   */
  private void applyToolbarColors(int textColor) {

    if (textColor == -1) {
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

      if (themeResId != 0) {
        Context theme = ThemeUtils.getThemedContext(this, themeResId);

        textColor = ThemeUtils.getPrimaryColor(theme);
        themeColor = textColor;
      }
    } else {
      themeColor = textColor;
    }

    this.derivedColor = themeColor;

    int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

    if (themeResId != 0) {
      Context theme = ThemeUtils.getThemedContext(this, themeResId);
      derivedColor = ThemeUtils.getAccentColor(theme, this.themeColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(themeColor);
    }

    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(themeColor);
    }

    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The checks run in order: storage mounted, playlist present, position valid, item not a live
   * stream, and telephony available when the type is ringtone. Each failure shows a long toast;
   * success hands the item, playlist folder and type to SetRingtoneService. A type other than the
   * three RingtoneManager types reaches getRingtoneTypeName only on a failure path, where it
   * throws.
   */
  private void setAsRingtoneOrSound(int position, int ringtoneType) {
    if (!isExternalStorageMounted()) {
      String message = getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType));

      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    } else if (playlist != null) {
      AudioItem audioItem = null;

      if (playlist.isValidIndex(position)) {
        audioItem = playlist.getItem(position);
      }

      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          String message = getString(R.string.unable_to_set_live_stream,
              getRingtoneTypeName(ringtoneType));

          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(this, SetRingtoneService.class);

          intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * statusText is kept for saved instance state, and AudioServiceReceiver compares it with the
   * no_track text.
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
   * The position indexes both the playlist and the adapter. The playlist's current index is set
   * first, so it moves even when no service is bound. With a service, the whole playlist goes to
   * the service with autoplay off, and the play action intent carries the track index.
   */
  private void playTrack(int position) {

    int trackIndex = position;

    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (pa != null) {
      audioItem = (AudioItem) pa.getItem(trackIndex);
    }

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_TYPE;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null,
          Radio100550.this, audioService.getClass());

      intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", trackIndex);

      // The same intent both starts the service and, when it is not yet bound, binds it; once it
      // is bound, the UI is synced immediately.
      startService(intent);

      // Clearing the cached view makes syncPlaybackUi fetch the now-playing text again, since it
      // sets the title only while this field is null.
      trackTitleView = null;

      if (!playerBound) {
        playerBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        syncPlaybackUi();
      }
    }
  }

  /**
   * Maps the three RingtoneManager types to the names used in messages; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;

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

    return getString(resId);
  }

  /**
   * Gives "radio_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * The expander carries only the playlist description: id, automatic source, current shuffle
   * mode, repeat OFF and owner class. It is stored as the manager's last playlist before the
   * service starts. The intent passes the resource array ids and asks for a save after expanding;
   * the reply is PLAYLIST_EXPANDED or an ERROR broadcast, and refresh progress shows until
   * hideRefreshAction.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.ixlevan.usaiowa.Radio100550.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio100550_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Radio100550/radio_playlist_6";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getPlaylistMode();
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.ownerClassName = getClass().getName();
    Radio100550_PlaylistManager.setLastPlaylist(playlistExpander.build());

    intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio100550_track_files);
    intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio100550_track_titles);
    intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio100550_track_descriptions);
    intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio100550_track_types);
    intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", JSON_FILENAME);
    intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }

    // The first call creates the adapter; later calls only swap its playlist, so the adapter keeps
    // its listeners.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio100550));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    // Autoplay needs both a playlist and a service; without a service both flags are left for
    // playerConnection. An explicit index takes priority over the pending start at track 0.
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // This reads as isStopped() || (isPaused() && !samePlaylist): a service paused on this
        // same playlist is left alone, while a service paused on another playlist is taken over.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrackIndex);
        }
        // The explicit index is cleared whether or not it played, so it is used once.
        autoPlayTrackIndex = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * One preferences file, opened in private mode, shared for shuffle and repeat settings.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.ixlevan.usaiowa.AudioActivity", 0);
  }


  /**
   * Order of sources: the local playlist, then the service, then the saved PLAYLIST_MODE, then
   * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        SharedPreferences preferences = getAudioPreferences();
        String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Uses this activity's own preferences file; with no saved entry the list scrolls to position 0.
   */
  private void restoreListPosition() {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListState() {
    if (layoutManager != null) {
      // -1 means no row is completely visible, for example while the list is empty, and is stored
      // as 0.
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == -1) {
        firstVisiblePosition = 0;
      }

      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePosition);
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
   * Does nothing unless the service holds this screen's playlist. The title is set only while
   * trackTitleView is null, which happens after onStop or playTrack clear it. A position of -1
   * shows "0:00".
   */
  private void syncPlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

        if (audioService.isPlaying() && timeCurrentView != null) {
          // Removing any pending run first keeps a single progress chain; progressUpdater then
          // reschedules itself every second while playing.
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
   * Publishes the current playlist as the manager's last playlist, then asks the manager to write
   * it to JSON_FILENAME; the PLAYLIST_SAVED reply is ignored by PlaylistManagerReceiver.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.ixlevan.usaiowa.Radio100550.PlaylistManager.action.SAVE", null, this,
        Radio100550_PlaylistManager.class);
    intent.putExtra("com.ixlevan.usaiowa.PlaylistManager.extra.FILENAME", JSON_FILENAME);
    Radio100550_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }

  /**
   * Reconciles cache records with the files on disk and with the player's state on a background
   * thread. The activity field must be set before execute. doInBackground reports whether any
   * record changed, and onPostExecute then redraws the rows; onStop cancels the task.
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

    Radio100550 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changesMade = false;

      // Without a playlist or a cache service there is nothing to reconcile, and the result stays
      // false.
      if (currentPlaylist == null || activity.audioCacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService tempService = activity.audioCacheService;
        }
      } else {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

        String uri;

        // With no player, a cached record whose file is present is skipped, and a cached record
        // whose file is missing loses its flag. A record that is not cached but DOWNLOADED gets
        // the flag when its file exists and resets to NONE otherwise. Records in any other state
        // are skipped.
        if (activity.audioService == null) {
          int numTracks = activity.playlist.size();

          for (int i = 0; i < numTracks && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              uri = item.uri;

              if (activity.audioCacheService.hasCacheEntry(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                if (cacheItem.cached) {
                  // A file counts as present only when caching is enabled and the name is
                  // non-empty, so disabling the cache makes every cached record look missing.
                  boolean exists = cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0;

                  if (exists) {
                    File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                    exists = file.exists();
                  }

                  if (exists) {
                    continue;
                  }

                  activity.audioCacheService.setCacheFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }

                  boolean exists = cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0;

                  if (exists) {
                    File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                    exists = file.exists();
                  }

                  if (exists) {
                    activity.audioCacheService.setCacheFlag(uri, true);
                  } else {
                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                  }
                }

                changesMade = true;
              }
            }
          }
        } else {
          // The player's current item is used only when it plays this playlist; otherwise an empty
          // item is compared, so no row matches as current.
          boolean haveSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem audioItem = haveSamePlaylist ? activity.audioService.getCurrentItem() :
              AudioItem.empty();

          int numTracks = activity.playlist.size();

          for (int i = 0; i < numTracks && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              uri = item.uri;
              boolean isSame = item.isSameAs(audioItem);

              if (activity.audioCacheService.hasCacheEntry(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                if (cacheItem.cached) {
                  boolean exists = cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0;

                  if (exists) {
                    File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                    exists = file.exists();
                  }

                  if (!exists) {
                    activity.audioCacheService.setCacheFlag(uri, false);
                    changesMade = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean exists = cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0;

                  if (exists) {
                    File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                    exists = file.exists();
                  }

                  if (exists) {
                    activity.audioCacheService.setCacheFlag(uri, true);
                  } else {
                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                  }

                  changesMade = true;
                }

                CacheItem.CacheState state = cacheItem.state;

                // With auto-download on, queued downloadable non-live items start downloading.
                // Rows marked playing or streaming that are not the player's current item are set
                // to STOPPED.
                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                  // Download queued items
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadDefault(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!haveSamePlaylist || !isSame)) {
                  // An item that is no longer playing isn't still marked as playing
                  activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                  changesMade = true;
                }
              }

              if (haveSamePlaylist && isSame) {
                // The current item takes the state of the player
                CacheItem.CacheState state;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                  } else {
                    state = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  // A player that is neither playing nor paused leaves the current row's record as
                  // it is.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  state = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setCacheStatus(uri, state);
                changesMade = true;
              }
            }
          }
        }
      }

      return changesMade;
    }

    @Override
    protected void onPostExecute(Boolean changesMade) {
      if (!this.isCancelled() && changesMade && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio100550_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the write-settings screen: the storage step runs only when the grant was made and
    // both pending values are set; otherwise the request is dropped.
    switch (requestCode) {
      case PERMISSIONS_REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingRequestType != -1 && pendingTrackPosition != -1) {
            requestStoragePermissionForRingtone(pendingRequestType, pendingTrackPosition);
          }
        } else {
          pendingRequestType = -1;
          pendingTrackPosition = -1;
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

  @Override
  public void onClick(View view) {

    if (view != null) {
      int id = view.getId();

      // Play hands the service this playlist and its current index (0 without a playlist); pause
      // and stop send their actions without checking which playlist the service holds.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE;

          Intent intent = new Intent(audioService.getPlayAction(), null,
              Radio100550.this, audioService.getClass());

          int currentIdx = 0;
          if (playlist != null) {
            currentIdx = playlist.getCurrentIndex();
          }

          intent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", currentIdx);
          intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", PLAYER_TYPE);
          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null,
              Radio100550.this, audioService.getClass());

          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              Radio100550.this, audioService.getClass());

          startService(intent);
        }
      } else {
        RecyclerView.Adapter adapter;

        // Previous and next go to the service only while it plays this playlist; otherwise only
        // the local current index moves and the rows redraw.
        if (id == R.id.prev) {
          if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null,
                Radio100550.this, audioService.getClass());

            startService(intent);
          } else if (playlist != null) {
            playlist.previous();
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Radio100550.this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        } else if (id == R.id.next) {
          if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null,
                Radio100550.this, audioService.getClass());

            startService(intent);
          } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Radio100550.this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        } else if (id == R.id.indicator_shuffle) {
          if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
        } else if (id == R.id.indicator_repeat) {
          // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF. Without a playlist the mode is read as
          // OFF and becomes ONE_TRACK, which setRepeatMode stores in the service and preferences
          // only.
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
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track position and the group id is the action. A service intent built by
    // a case is started after the switch. Every handled group returns true, even when its checks
    // let nothing happen.
    int contextItemId = item.getItemId();

    if (contextItemId != -1) {
      Intent intent = null;
      boolean trackEvent = false;
      int groupId = item.getGroupId();

      switch (groupId) {
        // Ringtone-type actions first need permission to modify system settings, then storage
        // permission; each request method remembers the action and position until the answer
        // arrives.
        case CONTEXT_MENU_RINGTONE:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionForRingtone(PERMISSIONS_REQUEST_RINGTONE, contextItemId);
            } else {
              requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, contextItemId);
            }
          }
          break;
        case CONTEXT_MENU_NOTIFICATION_SOUND:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionForRingtone(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, contextItemId);
            } else {
              requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, contextItemId);
            }
          }
          break;
        case CONTEXT_MENU_ALARM_SOUND:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionForRingtone(PERMISSIONS_REQUEST_ALARM_SOUND, contextItemId);
            } else {
              requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM_SOUND, contextItemId);
            }
          }
          break;
        case CONTEXT_MENU_SHARE:
          if (shareEnabled) {
            Intent shareIntent = null;

            if (this.playlist != null) {
              AudioItem audioItem = this.playlist.getItem(contextItemId);
              if (audioItem != null) {
                String sourceMessage = buildListeningToText(audioItem);

                // An item with no title and no uri gives empty text, so the station name is shared
                // instead.
                if (sourceMessage.length() == 0) {
                  sourceMessage = getString(R.string.listening_to,
                      StationNames.getName(this, this.defaultIconRes));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sourceMessage);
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
        case CONTEXT_MENU_TRACK_INFO:
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(contextItemId);
            if (audioItem != null) {
              // Only the item is stored here; onPrepareDialog starts the fetch when the progress
              // dialog is shown.
              this.pendingTrackInfoItem = audioItem;
              this.showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        case CONTEXT_MENU_QUEUE:
        case CONTEXT_MENU_CACHE_REFRESH:
          playTrack(contextItemId);
          trackEvent = true;
          break;
        case CONTEXT_MENU_CACHE_DEFAULT:
          if (this.playlist != null) {
            final AudioItem srcItem = this.playlist.getItem(contextItemId);
            if (srcItem != null && srcItem.isDownloadable() && !srcItem.type.isLiveStream()) {
              // Each PendingIntent gets a fresh request code from IdGenerator, so a later
              // download's play or reload request does not match and replace an earlier one.
              final int requestCode = IdGenerator.next();
              Playlist playlist = this.playlist;
              String title = srcItem.title;

              // This play intent is run after the download finishes. It carries the track index,
              // player type, playlist id, manager action prefix and title, plus a nested
              // PendingIntent that reloads the saved playlist.
              Intent autoPlayIntent = new Intent("com.ixlevan.usaiowa.audio.action.PLAY",
                  null, this, AudioService.class);

              autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", contextItemId);
              autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", PLAYER_TYPE);

              if (playlist != null) {
                autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", playlist.id);
              }

              autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio100550_PlaylistManager.getActionPrefix());

              if (title != null && !title.isEmpty()) {
                autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.TITLE", title);
              }

              Intent loadPlaylistIntent = Radio100550_PlaylistManager.createLoadIntent(this,
                  JSON_FILENAME);

              autoPlayIntent.putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(),
                      loadPlaylistIntent, 0));

              PendingIntent serviceIntent =
                  PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
              if (serviceIntent != null) {
                // A bound cache service takes the request directly; otherwise a DOWNLOAD intent
                // with autoplay set starts the cache service.
                if (audioCacheService != null) {
                  audioCacheService.downloadFile(srcItem.uri, false, true,
                      serviceIntent);
                } else {
                  Intent downloadIntent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(),
                      AudioCacheService.class);

                  downloadIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", srcItem.uri);
                  downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT",
                      serviceIntent);
                  startService(downloadIntent);
                }
                trackEvent = true;
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case CONTEXT_MENU_CACHE_DOWNLOAD:
          if (this.playlist != null) {
            final AudioItem srcItem = this.playlist.getItem(contextItemId);
            if (srcItem != null && srcItem.isDownloadable() && !srcItem.type.isLiveStream()) {
              // Without a bound cache service the DOWNLOAD intent is started after the switch.
              if (audioCacheService == null) {
                intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", srcItem.uri);
                intent.putExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false);
              } else {
                audioCacheService.downloadDefault(srcItem.uri);
              }
            }
          }
          break;

        case CONTEXT_MENU_CACHE_CANCEL:
          if (this.playlist != null && audioCacheService != null) {
            final AudioItem srcItem = this.playlist.getItem(contextItemId);
            if (srcItem != null) {
              audioCacheService.cancelDownload(srcItem.uri);
            }
          }
          break;

        case CONTEXT_MENU_DELETE:
          if (this.playlist != null) {
            final AudioItem srcItem = this.playlist.getItem(contextItemId);
            if (srcItem != null) {
              if (audioCacheService == null) {
                intent = new Intent("com.ixlevan.usaiowa.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", srcItem.uri);
              } else {
                audioCacheService.deleteCacheFile(srcItem.uri);
              }
            }
          }
          break;

        case CONTEXT_MENU_PAUSE:
          // Pause and stop act only when this row is the current track of the playlist the service
          // holds.
          if (audioService != null && this.playlist != null
              && this.playlist.isSamePlaylist(audioService.getPlaylist())
              && this.playlist.isCurrentIndex(contextItemId)) {
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPauseAction(), null,
                Radio100550.this, audioService.getClass());
          }
          break;
        case CONTEXT_MENU_STOP:
          if (audioService != null && this.playlist != null
              && this.playlist.isSamePlaylist(audioService.getPlaylist())
              && this.playlist.isCurrentIndex(contextItemId)) {
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getStopAction(), null,
                Radio100550.this, audioService.getClass());
          }
          break;
        case CONTEXT_MENU_STOP_AND_DELETE:
          // Resets the row's cache progress to 0, first stopping playback when this row is the
          // service's current track. Rows redraw only when something was reset.
          if (audioService != null && this.playlist != null) {
            boolean shouldStopAndReset = false;
            boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist())
                && this.playlist.isCurrentIndex(contextItemId);

            if (isPlayingThisPlaylist) {
              audioService.playerType = PLAYER_TYPE;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();
              if (audioCacheService != null) {
                audioCacheService.setCacheProgress(this.playlist.getUri(contextItemId), 0);
              }
              shouldStopAndReset = true;
            } else if (audioCacheService != null) {
              audioCacheService.setCacheProgress(this.playlist.getUri(contextItemId), 0);
              shouldStopAndReset = true;
            }

            if (shouldStopAndReset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }

      if (intent != null) {
        startService(intent);
      }

      if (trackEvent) {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else {
      return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio100550_activity_title);

    // Replaces the stub with the radio_controls layout; a failed inflate hides the stub.
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.radio_controls);
      musicControlsStub.setInflatedId(ViewStub.NO_ID);
      View musicControls = musicControlsStub.inflate();
      if (musicControls == null) {
        musicControlsStub.setVisibility(View.GONE);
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

    // findViewById returns null when the layout has no recycler, and the next line then throws, so
    // audio_main must contain it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultIconRes == -1) {
      defaultIconRes = StationNames.getDefaultStationId(this);
    }

    boolean wasShowingTrackInfo = false;
    if (savedInstanceState != null) {
      wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = wasShowingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was still running counts as showing the dialog, which makes the playlist load
      // below use a maximum age of 0.
      if (pendingTrackInfoItem != null) {
        wasShowingTrackInfo = true;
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
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    boolean isNotification = false;
    if (intent != null) {
      // A recreated activity does not take the requested track again.
      if (savedInstanceState == null) {
        autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      }
      isNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Autoplay is pending only on a fresh launch that did not come from a notification.
    autoPlayPending = (savedInstanceState == null) && !isNotification;

    // While the manager is loading or expanding, its broadcast delivers the playlist. Otherwise an
    // expandable playlist is loaded from the saved file, and any other playlist is built from the
    // resource arrays and shown at once.
    if (!Radio100550_PlaylistManager.isLoadingOrExpanding(Radio100550.this)) {
      playlistIsExpandable = Playlist.isExpandable(Radio100550.this,
          R.array.Radio100550_track_types, R.array.Radio100550_track_files);

      if (playlistIsExpandable) {

        // 1 day
        long staleAgeMillis = !showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L;

        needRefreshAction = true;

        loadPlaylist(staleAgeMillis);
      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Radio100550.this);
        playlistExpander.id = "Radio100550/radio_playlist_6";

        Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(Radio100550.this,
            R.array.Radio100550_track_files, R.array.Radio100550_track_titles,
            R.array.Radio100550_track_descriptions, R.array.Radio100550_track_types);

        tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksExpander.shuffleMode = getPlaylistMode();
        tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
        tracksExpander.ownerClassName = Radio100550.this.getClass().getName();

        // A built playlist needs no manager round trip, so the adapter and any autoplay run here.
        playlist = tracksExpander.build();
        refreshPlaylistAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        playlistIsExpandable = Playlist.isExpandable(Radio100550.this,
            R.array.Radio100550_track_types, R.array.Radio100550_track_files);
        needRefreshAction = playlistIsExpandable;
      }

      if (Radio100550_PlaylistManager.isExpanding(Radio100550.this)) {
        showRefreshAction();
      }
    }

    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    this.applyToolbarColors(-1);
  }

  /**
   * Entries are added only for a valid position. The ringtone entry also needs telephony, matching
   * the check in setAsRingtoneOrSound.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony()) {
        menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dlg;

    switch (id) {
      case DIALOG_SHOW_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // A new view is inflated on each creation and kept in trackInfoView, which onPrepareDialog
        // fills and onSaveInstanceState reads for its scroll position.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        dlg = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {

                    Radio100550.this.showingTrackInfo = false;
                  }
                })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {

                Radio100550.this.showingTrackInfo = false;
              }
            }).create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);

        dlg = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the running task and removes the dialog, so the next showDialog builds
        // a fresh one; with no task running, the dialog is left alone.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {

            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }

          }
        });

        break;

      default:
        dlg = super.onCreateDialog(id);
    }

    return dlg;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is forced into the action bar with its icon; when sharing is off it is
    // removed.
    if (shareActionEnabled) {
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

    // The refresh item is kept in refreshItem so showRefreshAction can expand it; a progress
    // request made before the menu existed is replayed now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {

    // Cancels a running info fetch so its result does not arrive after the activity is gone.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is saved before expanding, so refreshPlaylistAdapter can restore it
        // when the expanded playlist arrives.
        saveListState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;

      case R.id.share:
        String currentTrackTitle = "";
        String sourceMessage;
        // Uses the service's now-playing text unless it equals the no_track text, and appends the
        // uri for remote items. Without a service track, the playlist's current item is used, and
        // the station name is the final fallback.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {

            currentTrackTitle = getString(R.string.listening_to, title);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (currentTrackTitle.length() > 0) {
              currentTrackTitle = currentTrackTitle + " ";
            }
            currentTrackTitle = currentTrackTitle + audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          currentTrackTitle = buildListeningToText(playlist.getCurrentItem());
        }

        if (currentTrackTitle.length() == 0) {
          sourceMessage = getString(R.string.listening_to, StationNames.getName(this, defaultIconRes));
        } else {
          sourceMessage = currentTrackTitle;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, sourceMessage);

        startActivity(intent);

        handled = true;
        break;

      // The result stays false, so super.onOptionsItemSelected also receives these items.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intentStop = new Intent(audioService.getStopAction(), null,
              Radio100550.this, audioService.getClass());

          startService(intentStop);
        }
        handled = true;
        break;

      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // The list position is saved on every pause, so a new instance scrolls back to it.
    saveListState();

    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Each section (artist, album, year, stream status, description) shows its heading, line and
    // text when its value is non-empty, and hides all three otherwise.
    if (id == DIALOG_SHOW_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
      TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (title != null) {
        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
            getString(R.string.track_has_no_title));
      }

      View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistLabel != null) {
          artistLabel.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artist != null) {
          artist.setText(trackInfoArtist);
          artist.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistLabel != null) {
          artistLabel.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artist != null) {
          artist.setVisibility(View.GONE);
        }
      }

      View albumLabel = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumLabel != null) {
          albumLabel.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (album != null) {
          album.setText(trackInfoAlbum);
          album.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumLabel != null) {
          albumLabel.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (album != null) {
          album.setVisibility(View.GONE);
        }
      }

      View yearLabel = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearLabel != null) {
          yearLabel.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (year != null) {
          year.setText(trackInfoYear);
          year.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearLabel != null) {
          yearLabel.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (year != null) {
          year.setVisibility(View.GONE);
        }
      }

      View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastLabel != null) {
          shoutcastLabel.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcast != null) {
          shoutcast.setText(trackInfoShoutcast);
          shoutcast.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastLabel != null) {
          shoutcastLabel.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcast != null) {
          shoutcast.setVisibility(View.GONE);
        }
      }

      View descrLabel = trackInfoView.findViewById(R.id.description_heading);
      View descrLine = trackInfoView.findViewById(R.id.description_line);
      TextView descr = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descrLabel != null) {
          descrLabel.setVisibility(View.VISIBLE);
        }
        if (descrLine != null) {
          descrLine.setVisibility(View.VISIBLE);
        }
        if (descr != null) {
          descr.setText(trackInfoDescription);
          descr.setVisibility(View.VISIBLE);

          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

          if (scrollView != null) {
            // The scroll is posted so it runs after the new text has been laid out; scrolling
            // before layout would be clamped.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (descrLabel != null) {
          descrLabel.setVisibility(View.GONE);
        }
        if (descrLine != null) {
          descrLine.setVisibility(View.GONE);
        }
        if (descr != null) {
          descr.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem audioItem = pendingTrackInfoItem;

      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          // A live stream whose uri matches the last failed fetch is not fetched again and shows
          // only its title and description.
          if (isNewTrackInfoHtml(audioItem.uri)) {
            pendingTrackInfoItem = audioItem;

            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
              @Override
              public void onResult(TrackResult trackResult) {
                showTrackInfo(audioItem, trackResult);
              }

              @Override
              public void onError(String html, int code) {
                // An unreachable or unreadable 7.html is not fetched again.
                if (code == -3 || code == -1) {
                  lastBadHtml = html;
                }
                showToast(getString(R.string.unable_to_get_track_info));
              }
            };
            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(audioItem.uri);
          } else {
            showTrackInfo(audioItem, TrackResult.empty());
          }
        } else {
          pendingTrackInfoItem = audioItem;

          TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo metadata) {
              showTrackMetadata(audioItem, metadata);
            }
          };
          if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
            this.trackInfoTask = assetInfoTask;

            try {
              String path = audioItem.uri;
              String playlistFolder = playlist != null ? playlist.folder : null;
              // A non-empty playlist folder is prefixed, so folder "music" and uri "a.mp3" open
              // "music/a.mp3".
              if (playlistFolder != null && !"".equals(playlistFolder)) {
                path = playlistFolder + "/" + path;
              }

              AssetFileDescriptor afd = getAssets().openFd(path);
              assetInfoTask.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              this.trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackMetadata(audioItem, null);
                  }
                });
              }

            }
          } else {
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
            this.trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(audioItem.uri);
          }
        }
      } else {
        // With no pending item the progress dialog is removed in a posted runnable, after this
        // preparation returns.
        if (mainHandler != null) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSIONS_REQUEST_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
        }

        break;
      case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      case PERMISSIONS_REQUEST_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestType = -1;
    pendingTrackPosition = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed. An EXPANDED status expands again, SAVED reloads
    // with a one-day maximum age, and other statuses do nothing.
    if (playlistIsExpandable) {
      AdHelper.onRestart();

      PlaylistStatus playlistStatus = Radio100550_PlaylistManager.readStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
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

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll position is read from the live dialog only while it shows; otherwise the key is
    // absent and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    downloadMode = PodcastPreferences.getPlayerType(this);

    // Binding with the START action and player type; playerBinding blocks a second bind until
    // onStop resets it.
    if (!playerBound && !playerBinding) {
      playerBinding = true;
      Intent intent = new Intent("com.ixlevan.usaiowa.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", PLAYER_TYPE);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered once per start, guarded by its null field, which onStop resets.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlevan.usaiowa.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlevan.usaiowa.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlevan.usaiowa.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.Radio100550.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlevan.usaiowa.Radio100550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlevan.usaiowa.Radio100550.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlevan.usaiowa.Radio100550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlevan.usaiowa.Radio100550.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    syncPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // The playlist is saved unless the manager is already saving or expanding.
    if (playlistIsExpandable && !Radio100550_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (playerBound || playerBinding) {
      unbindService(playerConnection);
      playerBound = false;
      playerBinding = false;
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

    // The blinker and progress updates restart with the next start's bind and syncPlaybackUi.
    if (timeBlinker != null) {
      timeBlinker.stop();
    }
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
      timeCurrentView.setVisibility(View.VISIBLE);
    }

    // Dropping the cached views makes the next start look them up again and refresh the title.
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no runtime check, so writing settings counts as allowed.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }

    return canWriteSettings;
  }

  /**
   * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE means none.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    return telephonyManager == null || telephonyManager.getPhoneType()
        != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Without a menu yet the request is remembered in startProgressWhenReady.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * Handles the playlist manager's replies. Loaded and expanded playlists replace the current one
   * with the saved repeat mode, a failed load leads to an expand, and SAVED is ignored.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      PlaylistStatus playlistStatus;

      if ("com.ixlevan.usaiowa.Radio100550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true when the service has no playlist or holds
        // the old one.
        boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));

        // Repeat comes from preferences and shuffle from the old playlist, both read before the
        // swap.
        Playlist.RepeatMode playlistRepeatMode = getSavedRepeatMode(getAudioPreferences());
        Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();

        Playlist newPlaylist = Radio100550_PlaylistManager.getLastPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = playlistRepeatMode;
          playlist.shuffleMode = playlistShuffleMode;

          mergeWithServicePlaylist(playlist);

          refreshPlaylistAdapter();
          // A freshly loaded playlist is saved straight back through the manager.
          savePlaylist();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
          }

          syncPlaybackUi();

          // A service paused on this playlist makes the time blink, as it does after a bind.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (timeBlinker != null) {
              timeBlinker.start();
            }
          }
        }
      } else if ("com.ixlevan.usaiowa.Radio100550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Radio100550.this.expandPlaylist();
      } else if ("com.ixlevan.usaiowa.Radio100550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode playlistRepeatMode = getSavedRepeatMode(getAudioPreferences());
        Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();

        Playlist newPlaylist = Radio100550_PlaylistManager.getLastPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = playlistRepeatMode;
          playlist.shuffleMode = playlistShuffleMode;

          mergeWithServicePlaylist(playlist);

          refreshPlaylistAdapter();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
          }
        }

        hideRefreshAction();
      } else if (!"com.ixlevan.usaiowa.Radio100550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.ixlevan.usaiowa.Radio100550.PlaylistManager.broadcast.ERROR".equals(action)) {
        String exStatus = intent.getStringExtra("com.ixlevan.usaiowa.PlaylistManager.extra.STATUS");

        if (exStatus != null) {
          playlistStatus = PlaylistStatus.valueOf(exStatus);

          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.ixlevan.usaiowa.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are ignored while the service holds another playlist, so this screen shows only
      // its own playback.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.ixlevan.usaiowa.broadcast.STATE_CHANGED".equals(action)) {
        String exState = intent.getStringExtra("com.ixlevan.usaiowa.extra.STATE");
        intent.getIntExtra("com.ixlevan.usaiowa.extra.PLAYER_TYPE", 0);

        // Enum.valueOf throws when the STATE extra is missing or is not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(exState);
        switch (state) {
          case Playing:
            syncPlaybackUi();

            updatePlayPauseButtons(true);

            if (timeBlinker != null && timeCurrentView != null) {
              timeBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            break;
          case Paused:
            updatePlayPauseButtons(false);

            if (timeBlinker != null) {
              timeBlinker.start();
            }

            break;
          // Stopped resets the seek bar and time and blanks the title, unless the title already
          // shows the no_track text.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");

            updatePlayPauseButtons(false);

            if (timeBlinker != null && timeCurrentView != null) {
              timeBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);

            if (timeBlinker != null && timeCurrentView != null) {
              timeBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");

            break;
          default:
            break;
        }

        // Rows redraw after every state change, whichever state arrived.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ixlevan.usaiowa.broadcast.POSITION_CHANGED".equals(action)) {
        // Seek bar update while playing
        if (seekBar != null) {
          int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.ixlevan.usaiowa.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.ixlevan.usaiowa.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. A new text while stopped is blanked, unless the title
        // already shows no_track.
        if (nowPlayingText != null && nowPlayingText.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }

        setTrackTitle(nowPlayingText);
      } else if (!"com.ixlevan.usaiowa.broadcast.TRACK_CHANGED".equals(action)
          && "com.ixlevan.usaiowa.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {

      // Syncs the UI first, then reconciles playlists: a service with no playlist or an empty one
      // takes this screen's playlist, and the same playlist makes the activity adopt the service's
      // instance so both share one object. A different playlist is left with the service.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      playerBound = true;
      syncPlaybackUi();

      if (Radio100550.this.audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (timeBlinker != null) {
          timeBlinker.start();
        }
      }

      if (Radio100550.this.playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = PLAYER_TYPE;
          audioService.setAutoPlay(false);

          PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(servicePlaylist);
          }
        }

        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // This reads as isStopped() || (isPaused() && !samePlaylist); the explicit index wins over
        // the pending start at track 0, and both are cleared whether or not anything played.
        boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
        if (autoPlayTrackIndex >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrackIndex);
          }

          autoPlayTrackIndex = -1;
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
    public void onServiceDisconnected(ComponentName arg0) {
      // Only playerBound is cleared; audioService keeps its last reference.
      playerBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {

      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

      Radio100550.this.cacheBound = true;
      // Selects audio_cache.dat as the cache file, then asks the service to load
      // Radio100550_cache.dat through loadIfNotNotFound.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadIfNotNotFound("Radio100550_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      Radio100550.this.cacheBound = false;
      Radio100550.this.cacheBinder = null;
    }
  };

  private Blinker timeBlinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        // Each run flips the time view between visible and invisible; the Blinker decides how
        // often it runs.
        timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Reschedules itself once a second while the service plays; once playback stops the chain
      // ends until syncPlaybackUi starts it again. It posts on the seek bar when one exists,
      // otherwise on the time view.
      if (Radio100550.this.audioService != null) {

        if (Radio100550.this.seekBar != null) {
          int position = Radio100550.this.audioService.getPosition();

          if (position != -1) {
            Radio100550.this.seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            // A position of -1 shows "0:00" as the time.
            Radio100550.this.seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            Radio100550.this.seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          int position = Radio100550.this.audioService.getPosition();

          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
}
