/*
 * Robolectric tests that run the stream and tag lookup tasks against StandInServer and check what
 * their listeners receive. lookUp builds a StreamInfoTask whose listener records each result or
 * "url code" string into calls. It then waits on the background work with get and idles the main
 * looper, so that callbacks posted there have run before the assertions. The @After hook resets
 * the status page to STATUS so that one test's status does not carry into the next. The tag test
 * registers metadata or an exception with ShadowMediaMetadataRetriever for each data source before
 * running RemoteInfoTask and AssetInfoTask, then checks the collected TrackInfo list in execute
 * order.
 */
package com.ixlevan.usaiowa;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private static final String STREAM = StandInServer.BASE + "stream/station-a";
    /**
     * Default status lines; the first test expects listeners, status, peak, max, unique and
     * bitrate to come back as 12 1 40 100 9 128.
     */
    private static final String[] STATUS = {"listeners=12", "status=1", "peak=40", "max=100", "unique=9",
            "bitrate=128", "title=Stand-in Artist - First Song"};

    /**
     * Holds TrackResult objects and error strings in the same list, which is why the tests cast
     * some entries and compare others as text.
     */
    private final List<Object> calls = new ArrayList<>();

    @After
    public void restoreStatus() throws Exception {
        StandInServer.setStatus(STATUS);
    }

    /** Runs a lookup of the stream to its end; calls then holds what the listener got, in order. */
    private void lookUp(String url, boolean cancel) throws Exception {
        calls.clear();
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
            @Override
            public void onResult(TrackResult result) {
                calls.add(result);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        });
        // The 20 second bound turns a hung lookup into a TimeoutException instead of a stuck run;
        // get covers only the background part, and whatever the task posts to the main thread
        // waits for the idle below.
        task.execute(url).get(20, TimeUnit.SECONDS);
        if (cancel) {
            // Cancelling after the background work has finished but before the looper runs; the
            // last case of the error test expects nothing at all to reach the listener then.
            task.cancel(true);
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void showsWhatTheServersStatusPageSaysNow() throws Exception {
        StandInServer.setStatus(STATUS);
        lookUp(STREAM, false);
        assertEquals(1, calls.size());
        TrackResult result = (TrackResult) calls.get(0);
        assertEquals("Stand-in Artist - First Song", result.getSongTitle());
        assertEquals("12 1 40 100 9 128", result.currentListeners + " " + result.status + " " + result.peakListeners
                + " " + result.maxListeners + " " + result.uniqueListeners + " " + result.bitrate);

        // Peak and max are left out, and the title contains both a comma and an HTML entity; the
        // test expects &amp; decoded to & and the title kept whole past its comma.
        StandInServer.setStatus("listeners=3", "status=0", "unique=2", "bitrate=64", "title=Band, The &amp; Co - Two");
        lookUp(STREAM, false);
        result = (TrackResult) calls.get(0);
        assertEquals("Band, The & Co - Two", result.getSongTitle());
        assertEquals("3 0 2 64", result.currentListeners + " " + result.status + " " + result.uniqueListeners
                + " " + result.bitrate);
    }

    @Test
    public void reportsTheStreamUrlWithTheErrorThenShowsNoData() throws Exception {
        // With no status lines the test expects an error callback with code -1, followed by the
        // shared empty result, which is checked by identity with assertSame.
        StandInServer.setStatus();
        lookUp(STREAM, false);
        assertEquals(STREAM + " -1", calls.get(0));
        assertSame(TrackResult.empty(), calls.get(1));

        // Port 1 on loopback is expected to refuse the connection, which is also reported as -1
        // with the URL that was asked for.
        lookUp("http://127.0.0.1:1/stream", false);
        assertEquals("http://127.0.0.1:1/stream -1", calls.get(0));

        // A listener count that is not a number is expected to give -3, separating a page that
        // cannot be parsed from one that cannot be fetched.
        StandInServer.setStatus("listeners=many", "title=x");
        lookUp(STREAM, false);
        assertEquals(STREAM + " -3", calls.get(0));
        assertSame(TrackResult.empty(), calls.get(1));

        lookUp(STREAM, true);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void readsTheTagsOfRemoteFilesAndAssets() throws Exception {
        final List<TrackInfo> infos = new ArrayList<>();
        TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                infos.add(info);
            }
        };
        String url = StandInServer.BASE + "tone-a.mp3";
        // The shadow looks metadata up by DataSource, so this key has to equal what the task
        // passes to setDataSource: the URL with an empty header map.
        DataSource remote = DataSource.toDataSource(url, Collections.<String, String>emptyMap());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        new RemoteInfoTask(listener).execute(url).get(20, TimeUnit.SECONDS);
        // This makes setDataSource throw for the HTML page; infos.get(1) is then expected to be
        // null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(StandInServer.BASE + "html/x",
                Collections.<String, String>emptyMap()), new IllegalArgumentException("not audio"));
        new RemoteInfoTask(listener).execute(StandInServer.BASE + "html/x").get(20, TimeUnit.SECONDS);

        File file = new File(StandInServer.start(), "tone-c.mp3"); // as getAssets().openFd would give it
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The key is built from the same descriptor, offset 0 and length as the
        // AssetFileDescriptor below, so the album is only found if the task passes those three
        // values on.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), 0, file.length()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        new AssetInfoTask(listener).execute(new AssetFileDescriptor(fd, 0, file.length())).get(20, TimeUnit.SECONDS);
        // One idle after all three tasks; infos then holds the remote file, the failing page and
        // the asset, in that order.
        shadowOf(getMainLooper()).idle();

        // No album was registered for tone-a, so it is expected to read as null.
        assertEquals("Tone A|Stand-in Artist|null|2024", infos.get(0).title + "|" + infos.get(0).artist + "|"
                + infos.get(0).album + "|" + infos.get(0).year);
        assertNull(infos.get(1));
        assertEquals("Asset Album", infos.get(2).album);
        assertNull(infos.get(2).title);
    }
}
