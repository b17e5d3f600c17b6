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
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The jobs of each station screen that the launcher lists, from the launcher on, against the stand-in server. Every
 * station's tracks are a PLS and an M3U playlist, its own stream, a remote file and an asset, in that order.
 * -Dstation=Radio1005NN runs one station.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {
    /**
     * The stream the station's expanded PLS entry yields; opening a station plays it first.
     */
    private static final String STREAM_A = StandInServer.BASE + "stream/station-a";

    /**
     * Parses arrays.xml as plain text rather than through resources, because the parameters are
     * needed before any Robolectric application exists.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> stations() throws Exception {
        String arrays = new String(Files.readAllBytes(new File("src/main/res/values/arrays.xml").toPath()),
                StandardCharsets.UTF_8);
        Matcher list = Pattern.compile("name=\"station_classes\">(.*?)</string-array>", Pattern.DOTALL).matcher(arrays);
        list.find();
        Matcher item = Pattern.compile("com\\.ixlevan\\.usaiowa\\.(\\w+)").matcher(list.group(1));
        List<Object[]> stations = new ArrayList<>();
        // position counts every listed class, skipped ones included, so it stays equal to the
        // station's row in the launcher list.
        for (int position = 0; item.find(); position++) {
            // Without -Dstation the default is the class name itself, so every station passes;
            // with it, only the named one does.
            if (item.group(1).equals(System.getProperty("station", item.group(1)))) {
                stations.add(new Object[] {item.group(1), position});
            }
        }
        return stations;
    }

    private final Class<? extends AndromoActivity> type;
    private final int position;
    private String stream;
    private String file;

    private AppHost host;
    private AudioService audio;
    private AndromoActivity station;

    public StationTest(String name, int position) throws Exception {
        // A listed class that is not an AndromoActivity fails here with ClassCastException.
        this.type = Class.forName("com.ixlevan.usaiowa." + name).asSubclass(AndromoActivity.class);
        this.position = position;
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        String name = type.getSimpleName();
        // The track files are looked up by name; index 2 is the station's own stream and index 3
        // the remote file, following the documented track order.
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(
                RuntimeEnvironment.getApplication().getResources().getIdentifier(name + "_track_files", "array",
                        "com.ixlevan.usaiowa"));
        stream = files[2];
        file = files[3];
        for (String url : new String[] {STREAM_A, StandInServer.BASE + "stream/station-b", stream, file}) {
            // A 600000 ms duration is ten minutes, so no track completes on its own during a test.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 10));
        }
        host = new AppHost();
        audio = host.bind(AudioService.class);
        station = open(fromLauncher());
    }

    @After
    public void tearDown() throws Exception {
        // Rewrites status.txt after every test, including the one that deletes it, so the listener
        // and bitrate values the track-info test expects are in place for the next test.
        StandInServer.setStatus("listeners=12", "status=1", "peak=40", "max=100", "unique=9", "bitrate=128",
                "title=Stand-in Artist - First Song");
    }

    private Intent fromLauncher() {
        StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        ListView stations = (ListView) launcher.findViewById(R.id.stations);
        assertEquals("Stand-in " + type.getSimpleName().replace("Radio", "Radio "),
                stations.getAdapter().getItem(position));
        shadowOf(stations).performItemClick(position);
        // The activity the click started becomes the intent the station is built from, so the
        // launcher's extras are what the station receives.
        return shadowOf(launcher).getNextStartedActivity();
    }

    private AndromoActivity open(Intent intent) throws Exception {
        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    /**
     * host.settle() runs both before and after the 50 ms looper idle, so work posted by either
     * side during the other's pass is also finished.
     */
    private void settle() throws Exception {
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        host.settle();
    }

    private RecyclerView list() {
        RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 2000 pixels makes the RecyclerView bind its rows;
        // without a layout, findViewHolderForAdapterPosition finds no holders.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private void click(int id) throws Exception {
        station.findViewById(id).performClick();
        settle();
    }

    private MenuItem contextItem(int position, int title) {
        return AppHost.contextItem(station, list().findViewHolderForAdapterPosition(position).itemView, title);
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirstButNotAgainFromTheNotification() throws Exception {
        // Five rows: one stream each from the PLS and the M3U, then the station's stream, the file
        // and the asset.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(STREAM_A, audio.getCurrentItem().uri);

        // Tapping row 2 plays the station's own stream, and that track must still be playing after
        // reopening from the notification rather than the first track starting again.
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        settle();
        Intent fromNotification = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        // The notification's content intent must target this station's activity class.
        assertEquals(type.getName(), fromNotification.getComponent().getClassName());
        station = open(fromNotification);
        assertEquals(stream, audio.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsActOnIt() throws Exception {
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        settle();
        assertEquals(stream, audio.getCurrentItem().uri);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        // Once paused, the play button becomes visible.
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        // Next from row 2 reaches the remote file at row 3, and previous returns to the stream.
        click(R.id.next);
        assertEquals(file, audio.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals(stream, audio.getCurrentItem().uri);
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        click(R.id.play);
        // Stop through the options menu must work as well as through the button.
        assertTrue(shadowOf(station).clickMenuItem(R.id.stop));
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenuAndRepeatStaysOnReopening() throws Exception {
        // Each tap on the shuffle indicator toggles the mode; the repeat indicator steps from off
        // to one track and then to all tracks, and each change shows a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // Reopening the station must keep the ALL_TRACKS repeat mode set before.
        station = open(new Intent(station, type));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        // The menu items set each mode directly rather than stepping through the modes.
        shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        shadowOf(station).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsAgainForThePlayerTooAndTheSavedPlaylistLoadsWhileFresh() throws Exception {
        File pls = new File(StandInServer.start(), "station-a.pls");
        byte[] original = Files.readAllBytes(pls.toPath());
        try {
            // Replaces the station's PLS with two entries, so the refreshed list grows from five
            // rows to six; the original bytes are written back in the finally block.
            Files.write(pls.toPath(), ("[playlist]\nFile1=" + STREAM_A + "\nTitle1=One\nFile2=" + file
                    + "\nTitle2=Two\nNumberOfEntries=2\n").getBytes(StandardCharsets.UTF_8));
            shadowOf(station).clickMenuItem(R.id.refresh);
            settle();
            assertEquals(6, list().getAdapter().getItemCount());
            String id = audio.getPlaylist().id;
            // Clearing the service's playlist and sending a start command with the same id and
            // index 5, which exists only in the refreshed list, shows that the player gets the
            // six-track playlist too.
            audio.setPlaylist(null);
            audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra("com.ixlevan.usaiowa.extra.PLAYLIST_ID", id)
                    .putExtra("com.ixlevan.usaiowa.extra.TRACK_INDEX", 5), 0, 1);
            assertEquals(6, audio.getPlaylist().size());
        } finally {
            Files.write(pls.toPath(), original);
        }
        // Reopening soon after still shows six rows because the saved playlist is fresh, although
        // the PLS has been restored.
        station = open(new Intent(station, type));
        assertEquals(6, list().getAdapter().getItemCount());

        File saved = station.getFileStreamPath(type.getSimpleName() + "_playlist.json");
        // Backdating the saved JSON by two days, 2 × 86400000 ms, makes it stale, so the next
        // opening expands the restored PLS again and shows five rows.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        station = open(new Intent(station, type));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void sharesWhatPlaysAndAChosenTrack() throws Exception {
        shadowOf(station).clickMenuItem(R.id.share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share menu sends the station name and the URL of what is playing.
        assertEquals("Listening to Stand-in Station A " + STREAM_A, share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing row 3 from the context menu puts the remote file's URL in the text.
        station.onContextItemSelected(contextItem(3, R.string.audio_context_menu_share));
        share = shadowOf(station).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(file));
    }

    @Test
    public void trackInfoShowsTheStandInStatusAndItsChangesOrTheFailure() throws Exception {
        // The first values match the defaults that tearDown writes: 12 listeners, 9 unique, 128
        // kbps.
        Dialog info = trackInfo(0);
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in Artist - First Song"));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

        // Changing status.txt must change what the next dialog shows, so the info is fetched again
        // each time.
        StandInServer.setStatus("listeners=3", "status=1", "peak=5", "max=10", "unique=2", "bitrate=64",
                "title=Second Song");
        info = trackInfo(0);
        assertTrue(text(info, R.id.title_text).endsWith("Second Song"));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));

        // With no status file the request fails, a toast reports it and the status text is hidden.
        StandInServer.setStatus();
        info = trackInfo(1);
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Fake metadata for the remote file gives the retriever an artist, which row 3's dialog
        // must show.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file, new java.util.HashMap<>()),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        info = trackInfo(3);
        assertEquals("Stand-in Artist", text(info, R.id.artist_text));
    }

    /**
     * The dialog appears only after work off the main thread finishes, so the helper polls for a
     * new dialog that has the title view.
     */
    private Dialog trackInfo(int position) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        station.onContextItemSelected(contextItem(position, R.string.audio_context_menu_track_info));
        // Up to 100 tries at 50 ms each, about five seconds, idling the main looper each time so
        // posted results can open the dialog.
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == before
                || ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.title_text));
        // Robolectric prepares a managed dialog only when it creates it, so the next lookup gets a new one.
        station.removeDialog(2);
        // Only the dialog object is returned; callers read its views right away.
        return dialog;
    }

    @Test
    public void nowPlayingShowsTitleAndTimeBlinksWhilePausedAndUpGoesToTheLauncher() throws Exception {
        // Three seconds give the now-playing title time to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Stand-in Station A", ((TextView) station.findViewById(R.id.track_title)).getText().toString());
        click(R.id.pause);
        View time = station.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // While paused the elapsed time blinks, so its visibility must differ after 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(before == time.getVisibility());

        // The Up button must start the launcher activity.
        shadowOf(station).clickMenuItem(android.R.id.home);
        assertEquals(StationListActivity.class.getName(),
                shadowOf(station).getNextStartedActivity().getComponent().getClassName());
    }
}
