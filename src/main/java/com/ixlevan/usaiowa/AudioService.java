/*
 * Playback requests arrive as intents in onStartCommand, which picks the playlist: the current
 * one, one handed over earlier under the requested id, or one its manager is asked to load with a
 * pending autoplay. play() builds a new MediaPlayer for every track and prepares it
 * asynchronously; onPrepared starts it, and onCompletion advances the playlist and plays the next
 * index. Every state change goes through setState, which copies it to the playlist, broadcasts it
 * and keeps the notification in step. The static handedOver map and instance let the static
 * hand-over calls reach the running service, and the binding to AudioCacheService lets downloaded
 * copies replace streams once it is connected.
 */
package com.ixlevan.usaiowa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The player: plays the current item of its playlist with MediaPlayer (a downloaded copy when AudioCacheService
 * holds one), takes the PLAY/PAUSE/STOP/NEXT/PREVIOUS intents, reports to the station screens through local
 * broadcasts and shows a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent by name in STATE_CHANGED broadcasts and copied onto the playlist's playbackState.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Action names are built by concatenation, e.g. ACTION + "PLAY" gives
     * "com.ixlevan.usaiowa.audio.action.PLAY".
     */
    private static final String ACTION = "com.ixlevan.usaiowa.audio.action.";
    private static final String EXTRA = "com.ixlevan.usaiowa.extra.";
    private static final String BROADCAST = "com.ixlevan.usaiowa.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * The same id is used by startForeground and by the paused notify, so the paused notification
     * replaces the playing one instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The last playlist the managers handed over, by id, for the autoplay intents of finished downloads. */
    private static final Map<String, Playlist> handedOver = new ConcurrentHashMap<>();
    /** The running service (main thread only), reached by onPlaylistLoaded. */
    private static AudioService instance;

    /**
     * Echoed in every STATE_CHANGED broadcast; a PLAY intent without the extra keeps the previous
     * value.
     */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /** Whether the playlist with pendingId is played when onPlaylistLoaded hands it over. */
    private boolean autoPlay;
    private String pendingId;
    private int pendingIndex;
    private AudioCacheService cacheService;

    /**
     * Until this connects, and after a disconnect, cacheService is null and cachedPath returns
     * null, so files stream.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * May be called from any thread; the check runs on the main looper because instance, autoPlay
     * and pendingId are main-thread state. The playlist is remembered first so a later PLAY can
     * find it even when no autoplay is pending.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        remember(p);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService s = instance;
                if (s != null && s.autoPlay && p != null && p.id != null && p.id.equals(s.pendingId)) {
                    // Cleared before playing so a second hand-over with the same id does not
                    // restart playback.
                    s.autoPlay = false;
                    s.setPlaylist(p);
                    s.play(s.pendingIndex);
                }
            }
        });
    }

    /**
     * Only remembered: an expanded playlist never starts playback by itself.
     */
    public static void onPlaylistExpanded(Playlist p) {
        remember(p);
    }

    /**
     * A later hand-over with the same id replaces the earlier one; a playlist without an id is
     * ignored.
     */
    private static void remember(Playlist p) {
        if (p != null && p.id != null) {
            handedOver.put(p.id, p);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set so onPlaylistLoaded can reach this service; onDestroy clears it only if it still
        // points here.
        instance = this;
        // BIND_AUTO_CREATE creates the cache service if it is not already running.
        bindService(new Intent("com.ixlevan.usaiowa.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
        // Notification channels exist only from Android O; earlier versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches none of the branches, so the call does nothing but
        // return.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A different playlist id goes through playOther; the same id, or none, resumes or
            // restarts within the current playlist.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                playOther(id, index, (PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
            } else {
                playOrResume(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if ((getNextAction().equals(action) || getPreviousAction().equals(action)) && playlist != null) {
            if (getNextAction().equals(action)) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.previous();
            }
            // If the new current index has no item, play stops the service.
            play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /** The autoplay of another playlist: the one handed over with that id, else ask its manager to load it. */
    private void playOther(String id, int index, PendingIntent loadIntent) {
        Playlist known = handedOver.get(id);
        // A remembered playlist is used only if the index is valid in it; otherwise the load
        // intent is tried, and with neither nothing happens.
        if (known != null && known.isValidIndex(index)) {
            setPlaylist(known);
            play(index);
        } else if (loadIntent != null) {
            // The pending id and index are set before sending, so they are in place whenever the
            // hand-over posts back.
            autoPlay = true;
            pendingId = id;
            pendingIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The load will not happen, so the flag is cleared to keep a later hand-over with
                // this id from autoplaying.
                autoPlay = false;
            }
        }
    }

    private void playOrResume(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index falls back to the current one, else 0; e.g. index -1 with current
            // index 3 plays 3.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // When the same track (same uri and title) is already loaded, nothing is reloaded: a
        // paused player resumes, and a preparing or playing one is left as it is.
        if (state != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            play(index);
        }
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // No playlist, or an index with no item, stops playback and the service.
        if (item == null) {
            stopPlayback();
            return;
        }
        playlist.setCurrentIndex(index);
        // Each track gets a fresh MediaPlayer, so the old one is released first.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are looked up under the playlist's folder, e.g. folder "music" and
                // uri "a.mp3" give "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
                streaming = false;
            } else {
                String path = cachedPath(item);
                // Without a downloaded copy the remote address is played directly and the track
                // counts as streaming.
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
            // Returns at once; onPrepared starts playback, and later failures arrive through
            // onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure while setting the source reports ERROR and stops, so no TRACK_CHANGED is
            // sent.
            fail();
            return;
        }
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT",
                getNowPlayingText()));
        setState(PlaybackState.Preparing);
    }

    /** The downloaded copy of a remote file, or null. */
    private String cachedPath(AudioItem item) {
        // Only downloadable items marked as kept in the cache are looked up, and the file must
        // still exist on disk.
        if (cacheService != null && item.isDownloadable() && cacheService.isCacheSaved(item.uri)) {
            String path = cacheService.getCachedPath(item.uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Pausing is ignored unless playing, e.g. while still preparing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** Stops and releases the player; nothing is loaded afterwards. */
    public void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Ends the service; the static handedOver map keeps its playlists.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        // The message is built before stopPlayback, which clears currentItem and would leave the
        // track's name empty.
        String message = getString(R.string.audio_player_error, getNowPlayingText());
        stopPlayback();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        // play stops when the playlist has moved past its end (index -1)
        play(playlist != null ? playlist.getCurrentIndex() : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        if (newState != PlaybackState.Preparing) {
            // No position is sent while preparing; when stopped getPosition gives -1, which is
            // sent as 0.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", Math.max(getPosition(), 0)));
        }
        if (newState == PlaybackState.Stopped) {
            // Stopped removes the notification; paused leaves the foreground but keeps a
            // dismissible notification; preparing and playing keep the service in the foreground.
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Notification buildNotification() {
        int text = state == PlaybackState.Paused ? R.string.audio_player_paused
                : state == PlaybackState.Playing ? R.string.audio_player_playing : R.string.audio_player_preparing;
        // FLAG_UPDATE_CURRENT refreshes the extras of the existing pending intent for request code
        // 0.
        PendingIntent content = PendingIntent.getActivity(this, 0, stationIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(text))
                .setContentIntent(content)
                .setOngoing(state != PlaybackState.Paused)
                .build();
    }

    /** Opens the playing station again: its activity is named by the first part of the playlist id. */
    private Intent stationIntent() {
        Intent intent = null;
        String id = playlist != null ? playlist.id : null;
        // The id needs a non-empty part before '/', e.g. "StationA/2" names the class
        // com.ixlevan.usaiowa.StationA.
        if (id != null && id.indexOf('/') > 0) {
            try {
                Class<?> owner = Class.forName(getClass().getPackage().getName() + "." + id.substring(0, id.indexOf('/')));
                intent = new Intent(this, owner);
            } catch (ClassNotFoundException e) {
                intent = null;
            }
        }
        if (intent == null) {
            // Falls back to the app's launch intent, and to an empty intent if there is none.
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (intent == null) {
            intent = new Intent();
        }
        return intent.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public void setPlaylist(Playlist p) {
        // Only swaps the playlist; the player keeps playing its current item.
        playlist = p;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean b) {
        autoPlay = b;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            // Without a playlist the mode is dropped.
            playlist.repeatMode = m;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The item loaded in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in ms, or -1 when nothing has been prepared. */
    public int getPosition() {
        // The player is asked only in Playing or Paused, the states reached after preparation;
        // otherwise -1.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /** The current item's title, or its address when it has none; empty when nothing is loaded. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** True while playing from the network rather than from an asset or a downloaded copy. */
    public boolean isStreaming() {
        // The streaming flag is not reset on stop, so it counts only while a track is loaded.
        return currentItem != null && streaming;
    }
}
