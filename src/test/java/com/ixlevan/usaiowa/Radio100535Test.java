package com.ixlevan.usaiowa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The jobs of the station screen Radio100535, from the launcher on, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Radio100535Test {
    private static final String STREAM_A = StandInServer.BASE + "stream/station-a";
    private static final String FILE = StandInServer.BASE + "tone-a.mp3";

    private AppHost host;
    private AudioService audio;
    private Radio100535 station;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        for (String url : new String[] {STREAM_A, StandInServer.BASE + "stream/station-b",
                StandInServer.BASE + "stream/station-d", FILE}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 10));
        }
        host = new AppHost();
        audio = host.bind(AudioService.class);
        station = open(fromLauncher());
    }

    @After
    public void tearDown() throws Exception {
        StandInServer.setStatus("listeners=12", "status=1", "peak=40", "max=100", "unique=9", "bitrate=128",
                "title=Stand-in Artist - First Song");
    }

    private Intent fromLauncher() {
        StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        ListView stations = (ListView) launcher.findViewById(R.id.stations);
        assertEquals("Stand-in Radio 100535", stations.getAdapter().getItem(0));
        shadowOf(stations).performItemClick(0);
        return shadowOf(launcher).getNextStartedActivity();
    }

    private Radio100535 open(Intent intent) throws Exception {
        ActivityController<Radio100535> controller = Robolectric.buildActivity(Radio100535.class, intent).setup();
        settle();
        return controller.get();
    }

    private void settle() throws Exception {
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        host.settle();
    }

    private RecyclerView list() {
        RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private void click(int id) throws Exception {
        station.findViewById(id).performClick();
        settle();
    }

    private MenuItem contextItem(int position, int group) {
        return AppHost.contextItem(station, list().findViewHolderForAdapterPosition(position).itemView, group);
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirstButNotAgainFromTheNotification() throws Exception {
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(STREAM_A, audio.getCurrentItem().uri);

        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        settle();
        Intent fromNotification = new Intent(station, Radio100535.class).putExtra("fromNotification", true);
        station = open(fromNotification);
        assertEquals(StandInServer.BASE + "stream/station-d", audio.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsActOnIt() throws Exception {
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        settle();
        assertEquals(StandInServer.BASE + "stream/station-d", audio.getCurrentItem().uri);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        click(R.id.next);
        assertEquals(FILE, audio.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals(StandInServer.BASE + "stream/station-d", audio.getCurrentItem().uri);
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        click(R.id.play);
        assertTrue(shadowOf(station).clickMenuItem(R.id.stop));
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenu() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        shadowOf(station).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsAgainAndTheSavedPlaylistLoadsWhileFresh() throws Exception {
        File pls = new File(StandInServer.start(), "station-a.pls");
        byte[] original = Files.readAllBytes(pls.toPath());
        try {
            Files.write(pls.toPath(), ("[playlist]\nFile1=" + STREAM_A + "\nTitle1=One\nFile2=" + FILE
                    + "\nTitle2=Two\nNumberOfEntries=2\n").getBytes(StandardCharsets.UTF_8));
            shadowOf(station).clickMenuItem(R.id.refresh);
            settle();
            assertEquals(6, list().getAdapter().getItemCount());
        } finally {
            Files.write(pls.toPath(), original);
        }
        station = open(new Intent(station, Radio100535.class));
        assertEquals(6, list().getAdapter().getItemCount());

        File saved = station.getFileStreamPath("Radio100535_playlist.json");
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        station = open(new Intent(station, Radio100535.class));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void sharesWhatPlaysAndAChosenTrack() throws Exception {
        shadowOf(station).clickMenuItem(R.id.share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Stand-in Station A " + STREAM_A, share.getStringExtra(Intent.EXTRA_TEXT));

        station.onContextItemSelected(contextItem(3, 4));
        share = shadowOf(station).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(FILE));
    }

    @Test
    public void trackInfoShowsTheStandInStatusAndItsChangesOrTheFailure() throws Exception {
        Dialog info = trackInfo(0);
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in Artist - First Song"));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

        StandInServer.setStatus("listeners=3", "status=1", "peak=5", "max=10", "unique=2", "bitrate=64",
                "title=Second Song");
        info = trackInfo(0);
        assertTrue(text(info, R.id.title_text).endsWith("Second Song"));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));

        StandInServer.setStatus();
        info = trackInfo(1);
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE, new java.util.HashMap<>()),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        info = trackInfo(3);
        assertEquals("Stand-in Artist", text(info, R.id.artist_text));
    }

    private Dialog trackInfo(int position) throws Exception {
        station.onContextItemSelected(contextItem(position, 6));
        for (int i = 0; i < 100 && station.pendingItem != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.title_text));
        // Robolectric prepares a managed dialog only when it creates it, so the next lookup gets a new one.
        station.removeDialog(2);
        return dialog;
    }

    @Test
    public void nowPlayingShowsTitleAndTimeBlinksWhilePausedAndUpGoesToTheLauncher() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Stand-in Station A", ((TextView) station.findViewById(R.id.track_title)).getText().toString());
        click(R.id.pause);
        View time = station.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(before == time.getVisibility());

        shadowOf(station).clickMenuItem(android.R.id.home);
        assertEquals(StationListActivity.class.getName(),
                shadowOf(station).getNextStartedActivity().getComponent().getClassName());
    }
}
