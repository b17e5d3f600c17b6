/*
 * Exercises the audio service under Robolectric by giving it a three-track playlist, driving it
 * with start-command intents and checking the local broadcasts, getters and foreground
 * notification that result. setUp gives every track URL a fake ShadowMediaPlayer entry and
 * registers a receiver that sorts state and now-playing broadcasts into two lists, which tests
 * compare in arrival order. Each command runs a start command and then advances the main looper 20
 * ms, longer than the 10 ms fake preparation delay, so a started track has reached Playing before
 * the next assertion. The end-of-track test leans on the 1000 ms fake duration.
 */
package com.ixlevan.usaiowa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every test playlist uses these three URLs in this order, so an index into this array is also
     * a track index.
     */
    private static final String[] URLS = {"http://127.0.0.1:8765/stream/a", "http://127.0.0.1:8765/stream/b",
            "http://127.0.0.1:8765/stream/c"};
    /**
     * Prefixes joined with suffixes such as PLAY or TRACK_INDEX to form the action and extra names
     * the service reads.
     */
    private static final String ACTION = "com.ixlevan.usaiowa.audio.action.";
    private static final String EXTRA = "com.ixlevan.usaiowa.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    /**
     * Any action not ending in STATE_CHANGED is counted as a now-playing text change, since the
     * filter lets only those two actions through.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            } else {
                texts.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
            }
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        for (String url : URLS) {
            // MediaInfo takes a duration of 1000 ms and a preparation delay of 10 ms; a track
            // started at time t completes near t + 1010.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 10));
        }
        IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.broadcast.STATE_CHANGED");
        filter.addAction("com.ixlevan.usaiowa.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create() runs here, so the service starts with no playlist and no start command
        // until a test sends one.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Track 1 has an empty title, and the first test shows that the now-playing text then falls
     * back to its URL, while tracks 0 and 2 report "Track A" and "Track C".
     */
    private Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = id;
        return expander.expand(URLS, new String[] {"Track A", "", "Track C"}, new String[] {"", "", ""},
                new String[] {"stream", "stream", "stream"}).build();
    }

    private void command(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        idle(20);
    }

    private void command(String action, int track) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        // A negative track sends no TRACK_INDEX extra, which leaves the service to act on its
        // current track, as the resume and NEXT steps below rely on.
        command(track >= 0 ? intent.putExtra(EXTRA + "TRACK_INDEX", track) : intent);
    }

    private void idle(long millis) {
        // Advancing the paused main-looper clock runs every message due within that span,
        // including the fake player's prepare and completion callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsTheChosenTrackAndReportsIt() {
        service.setPlaylist(playlist("Radio100535/radio_playlist_0"));
        // Index 1 is chosen, so the text is URLS[1] and the states are Preparing followed by
        // Playing.
        command("PLAY", 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(Arrays.asList(URLS[1]), texts);
        assertEquals(URLS[1], service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isStreaming() && service.getPosition() >= 0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent must carry fromNotification=true so that an activity
        // opened from it can tell where it came from.
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesResumesAndStops() {
        service.setPlaylist(playlist("p"));
        command("PLAY", 0);
        command("PAUSE", -1);
        assertTrue(service.isPaused());
        // PLAY without an index resumes after PAUSE, and the PLAY 0 that follows, aimed at the
        // track already playing, adds no new state to the list.
        command("PLAY", -1);
        command("PLAY", 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        command("STOP", -1);
        // After STOP the service keeps no track and reports position -1.
        assertTrue(service.isStopped() && !service.hasTrack() && service.getPosition() == -1);
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        Playlist p = playlist("p");
        service.setPlaylist(p);
        command("PLAY", 0);
        // From track 0, NEXT goes to 1, one PREVIOUS returns to 0 and a second wraps around to the
        // last index, 2.
        command("NEXT", -1);
        assertEquals(URLS[1], service.getCurrentItem().uri);
        command("PREVIOUS", -1);
        command("PREVIOUS", -1);
        assertEquals(URLS[2], service.getCurrentItem().uri);
        assertTrue(p.getCurrentIndex() == 2 && service.isPlaying());
    }

    @Test
    public void endOfTrackPlaysOnThenStopsAfterTheLastWithRepeatOff() {
        Playlist p = playlist("p");
        service.setPlaylist(p);
        command("PLAY", 1);
        // Track 1 completes at about 1010 ms, so by 1050 ms playback has moved on to track 2;
        // another 1000 ms ends track 2, and with repeat off the playlist drops to index -1 and the
        // service stops.
        idle(1050);
        assertTrue(p.getCurrentIndex() == 2 && service.isPlaying());
        idle(1000);
        assertTrue(service.isStopped() && p.getCurrentIndex() == -1);
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void autoplayIntentPlaysTheHandedOverPlaylistOrLoadsItFirst() {
        service.setPlaylist(playlist("own"));
        // The playlist is handed over through the static hook before the command, so the PLAY
        // naming its id switches away from "own" and plays index 2 at once.
        AudioService.onPlaylistLoaded(playlist("Radio100535/radio_playlist_0"));
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", "Radio100535/radio_playlist_0");
        command(play);
        assertEquals("Radio100535/radio_playlist_0", service.getPlaylist().id);
        assertEquals("Track C", service.getNowPlayingText());

        Intent load = new Intent("com.ixlevan.usaiowa.Radio100536.PlaylistManager.action.LOAD")
                .setClassName(app, "com.ixlevan.usaiowa.Radio100536_PlaylistManager");
        // This id has not been handed over, so the attached PendingIntent is fired to load it
        // while track C keeps playing, and TRACK_INDEX 0 takes effect only once the matching
        // playlist arrives.
        play.putExtra(EXTRA + "PLAYLIST_ID", "Radio100536/radio_playlist_1").putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)).putExtra(EXTRA + "TRACK_INDEX", 0);
        command(play);
        List<String> started = new ArrayList<>();
        // Drains the shadow application's queue of started services to confirm that the load
        // intent was sent.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started.add(i.getAction());
        }
        assertTrue(started.contains(load.getAction()));
        assertEquals("Track C", service.getNowPlayingText());
        // Delivering the playlist with the requested id makes the service switch to it and start
        // index 0, "Track A", within the 20 ms idle.
        AudioService.onPlaylistLoaded(playlist("Radio100536/radio_playlist_1"));
        idle(20);
        assertEquals("Radio100536/radio_playlist_1", service.getPlaylist().id);
        assertEquals("Track A", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
