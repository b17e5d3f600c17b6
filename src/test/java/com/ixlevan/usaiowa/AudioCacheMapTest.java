/*
 * Tests AudioCacheMap directly without the service. The first test fills a map of capacity 2,
 * touches one entry and adds a third, then waits for the asynchronous eviction report. The second
 * checks how download paths are named, how mergeFrom takes another map's entry, and that write
 * followed by read keeps every entry's state, progress and saved flag.
 */
package com.ixlevan.usaiowa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cache map's own rules: its capacity, its file names, merging and its file. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void beyondItsCapacityTheLeastRecentlyUsedEntryAndItsFileGo() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener records each eviction as "key success", so the assertion can check which
        // entry went and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"http://h/a.mp3", "http://h/b.mp3"}) {
            // Registering the map's own suggested download path makes getPath return it, and the
            // test creates a real file there to be deleted.
            map.setDownloadPath(key, map.getDownloadPath(key));
            assertTrue(new File(map.getPath(key)).createNewFile());
        }
        String dropped = map.getPath("http://h/b.mp3");
        // Reading a marks it as recently used, which leaves b as the least recently used entry.
        // Without this line, a would be evicted instead.
        map.getItem("http://h/a.mp3");
        // A third key in a map of capacity 2 forces one eviction.
        map.setStatus("http://h/c.mp3", CacheItem.CacheState.QUEUED);
        // The eviction report arrives asynchronously, so the loop idles the main looper and sleeps
        // until the first report, for at most 5 s.
        for (long end = System.currentTimeMillis() + 5000; deleted.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one eviction, of b, with success true because its file existed.
        assertEquals(Arrays.asList("http://h/b.mp3 true"), deleted);
        assertFalse(new File(dropped).exists());
        assertFalse(map.hasEntry("http://h/b.mp3"));
        assertTrue(map.hasEntry("http://h/a.mp3") && map.hasEntry("http://h/c.mp3"));
    }

    @Test
    public void namesStayApartMergingKeepsTheNewerEntryAndTheFileKeepsAll() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setDownloadPath("http://h/a/t.mp3", map.getDownloadPath("http://h/a/t.mp3"));
        // The file name is the URL's last path segment, placed in the cache directory.
        assertEquals(new File(map.getDirectory(), "t.mp3").getPath(), map.getPath("http://h/a/t.mp3"));
        // A second URL with the same last segment, t.mp3, gets a different path, so the two files
        // cannot overwrite each other.
        assertNotEquals(map.getPath("http://h/a/t.mp3"), map.getDownloadPath("http://h/b/t.mp3"));

        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setFlag("http://h/a/t.mp3", true);
        newer.setProgress("http://h/a/t.mp3", 7, CacheItem.CacheState.DOWNLOADED);
        map.setStatus("http://h/x.mp3", CacheItem.CacheState.ERROR);
        // a exists in both maps; after merging, the flag and the DOWNLOADED state from newer win,
        // while x, which only map holds, stays.
        map.mergeFrom(newer);
        assertTrue(map.isSaved("http://h/a/t.mp3"));

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "m.dat");
        map.write(file);
        // Round trip through a file: each assertion below checks one field that must survive it,
        // including x's ERROR state.
        AudioCacheMap read = AudioCacheMap.read(file);
        assertEquals(CacheItem.CacheState.DOWNLOADED, read.getStatus("http://h/a/t.mp3"));
        assertEquals(7, read.getItem("http://h/a/t.mp3").progress);
        assertTrue(read.isSaved("http://h/a/t.mp3"));
        assertEquals(CacheItem.CacheState.ERROR, read.getStatus("http://h/x.mp3"));
    }
}
