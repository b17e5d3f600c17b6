package com.ixlevan.usaiowa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String BASE = "http://127.0.0.1:8765/";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A null from build() is passed straight through, which the failure test relies on.
     */
    private static Playlist expand(String[] files, String[] types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("station", "Station");
        expander.defaultTrackType = "file";
        return expander.expand(files, new String[]{"C", "B", "D", "Tone"}, new String[]{"c", "b", "d", "t"}, types)
                .build();
    }

    @Test
    public void expandsPlaylistFilesIntoStreamsInOrder() throws Exception {
        // The .pls and .m3u entries must be fetched, so the server has to be up before expanding.
        StandInServer.start();
        // Type names match in any case: "playlist" and "PLAYLIST" are both expanded.
        Playlist p = expand(new String[]{BASE + "station-c.pls", BASE + "station-b.m3u", BASE + "stream/station-d",
                BASE + "tone-a.mp3"}, new String[]{"playlist", "PLAYLIST", "stream", ""});

        // The .pls yields two streams in place, the .m3u one, and the stream and file entries stay
        // as they are, giving five items from four entries in the original order.
        String[] uris = {BASE + "stream/station-c", BASE + "stream/tone-b", BASE + "stream/station-b",
                BASE + "stream/station-d", BASE + "tone-a.mp3"};
        // Expanded streams take their titles from the playlist files, while unexpanded entries
        // keep the given titles D and Tone.
        String[] titles = {"Stand-in Station C (main)", "Stand-in Station C (backup)", "Stand-in Station B", "D", "Tone"};
        assertEquals(uris.length, p.size());
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], p.getUri(i));
            assertEquals(titles[i], p.getItem(i).title);
            assertEquals(i < 4, p.getItem(i).type.isLiveStream());
        }
        // The M3U entry's description "b" carries over to the single stream it expands into.
        assertEquals("b", p.getItem(2).description);
        assertTrue(p.getItem(4).isDownloadable());
        // A freshly built playlist has no current track.
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void failedFetchOrCancelBuildsNothing() throws Exception {
        StandInServer.start();
        // The fetch of a missing .pls fails, so build() yields null instead of a partial playlist.
        assertNull(expand(new String[]{BASE + "missing.pls"}, new String[]{"playlist"}));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("station", "Station");
        // Cancelling before expand makes build() return null and leaves the expander neither
        // pending nor running.
        expander.cancel();
        assertNull(expander.expand(new String[]{BASE + "stream/a"}, null, null, new String[]{"stream"}).build());
        assertTrue(expander.isCancelled());
        assertFalse(expander.isPending() || expander.isRunning());
    }

    @Test
    public void saveThenLoadRoundTripsAndMissingFileThrows() throws Exception {
        Playlist p = expand(new String[]{BASE + "stream/a", BASE + "tone-a.mp3", "tone-c.mp3"},
                new String[]{"stream", "file", "asset"});
        p.folder = "Radio100535/radio_playlist_0";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        p.getItem(1).artist = "Stand-in Artist";
        // Saves under the app's files directory; the fixed modification time set next is what
        // loader.timestamp must report.
        new Playlist.PlaylistLoader(p).save(context, "test_playlist.json");
        File file = context.getFileStreamPath("test_playlist.json");
        assertTrue(file.setLastModified(1000000000000L));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        assertFalse(loader.isCancelled() || loader.hasFailed());
        assertEquals(1000000000000L, loader.timestamp);
        Playlist q = loader.getPlaylist(context);
        // Beyond matches(), these checks confirm that the folder, both modes, the current index
        // and an artist set after expansion all survive the JSON round trip.
        assertTrue(q.matches(p));
        assertEquals("Radio100535/radio_playlist_0", q.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(2, q.getCurrentIndex());
        assertTrue(q.getCurrentItem().isAsset());
        assertEquals("Stand-in Artist", q.getItem(1).artist);
        assertEquals("B", q.getItem(1).title);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(q.getItem(1), 0);
        // The data position must be rewound to 0 after writing, or the read would start at the end
        // of the parcel.
        parcel.setDataPosition(0);
        AudioItem item = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(item.isSameAs(q.getItem(1)) && item.isDownloadable() && "Stand-in Artist".equals(item.artist));

        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            // Loading a file that does not exist throws FileNotFoundException and also marks the
            // loader as failed.
            missing.load(context, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }
    }

    @Test
    public void advanceAndPreviousFollowTheModes() {
        Playlist p = expand(new String[]{"a", "b", "c"}, new String[]{"stream", "stream", "stream"});
        // A manual advance from -1 selects 0, previous from 0 wraps to 2, and a manual advance
        // from 2 wraps back to 0 with repeat off.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // On completion, ALL_TRACKS wraps 2 to 0, ONE_TRACK stays on 0 and OFF steps to 1, then 2,
        // then past the end to -1.
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.COMPLETED);
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        // Under shuffle, each of 20 manual advances must land on a valid index different from the
        // one before.
        for (int i = 0; i < 20; i++) {
            int before = p.getCurrentIndex();
            p.advance(Playlist.AdvanceReason.MANUAL);
            assertTrue(p.isValidIndex(p.getCurrentIndex()) && p.getCurrentIndex() != before);
        }
    }

    @Test
    public void stationWithPlaylistEntriesIsExpandableAndBuildsInPlaceWithoutNetwork() {
        // This station's resource arrays include playlist-typed entries, so isExpandable is true.
        assertTrue(Playlist.isExpandable(context, R.array.Radio100535_track_types, R.array.Radio100535_track_files));
        Playlist p = new Playlist.PlaylistExpander(context).withResources(context, R.array.Radio100535_track_files,
                R.array.Radio100535_track_titles, R.array.Radio100535_track_descriptions,
                R.array.Radio100535_track_types).build();
        // withResources builds without fetching: the size equals the number of file entries and
        // item 0 remains typed PLAYLIST.
        assertEquals(context.getResources().getStringArray(R.array.Radio100535_track_files).length, p.size());
        assertEquals(AudioItem.TrackType.PLAYLIST, p.getItem(0).type);
    }
}
