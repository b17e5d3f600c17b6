package com.ixlevan.usaiowa;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A station's tracks with the current track and the repeat and shuffle modes. Built by PlaylistExpander from the
 * station's track arrays (fetching the PLS/M3U files they name), or read back from its JSON file by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked (MANUAL) or the player finished the track (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final String TAG = "Playlist";
    private static final Random RANDOM = new Random();

    public String id;
    public String folder;
    public String name;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String basePath;
    public String filePrefix;
    public String fileSuffix;
    public String defaultTrackType;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when any entry of the arrays is a playlist file, which the manager has to expand. */
    public static boolean isExpandable(Context c, @ArrayRes int trackTypes, @ArrayRes int trackFiles) {
        Resources res = c.getResources();
        String[] types = res.getStringArray(trackTypes);
        int count = res.getStringArray(trackFiles).length;
        for (int i = 0; i < count; i++) {
            if (trackType(at(types, i), null) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before comparing playlists; there is nothing to prepare. */
    public static void prepare() {
    }

    /** True when o is a playlist with the same id and the same items (same uris, same order). */
    public boolean matches(Object o) {
        if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o)) {
            return false;
        }
        Playlist other = (Playlist) o;
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!equal(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when p has the same id. */
    public boolean isSamePlaylist(Playlist p) {
        return p != null && equal(id, p.id);
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    /** The current track's index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The uri of item i (the cache key), null when i is not valid. */
    public String getUri(int i) {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    public int indexOf(AudioItem a) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(a)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the previous track, from the first (or none) to the last. */
    public void previous() {
        currentIndex = isValidIndex(currentIndex - 1) ? currentIndex - 1 : items.size() - 1;
    }

    /**
     * MANUAL moves to the next track, from the last to the first, or with SHUFFLE to a random other track.
     * COMPLETED keeps the track with ONE_TRACK; with OFF it stops (-1) at the last track; else it moves as MANUAL.
     */
    public void advance(AdvanceReason r) {
        int size = items.size();
        if (r == AdvanceReason.COMPLETED) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return;
            }
            if (repeatMode == RepeatMode.OFF && currentIndex == size - 1) {
                currentIndex = -1;
                return;
            }
        }
        if (size == 0) {
            currentIndex = -1;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            if (isValidIndex(currentIndex)) {
                int next = RANDOM.nextInt(size - 1);
                currentIndex = next < currentIndex ? next : next + 1;
            } else {
                currentIndex = RANDOM.nextInt(size);
            }
        } else {
            currentIndex = isValidIndex(currentIndex + 1) ? currentIndex + 1 : 0;
        }
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String at(String[] values, int i) {
        return values != null && i < values.length && values[i] != null ? values[i] : "";
    }

    /** The type named by a track_types value; an empty value takes defaultType, else "stream". */
    private static AudioItem.TrackType trackType(String value, String defaultType) {
        String name = value.trim();
        if (name.length() == 0) {
            name = defaultType != null && defaultType.trim().length() > 0 ? defaultType.trim() : "stream";
        }
        return AudioItem.TrackType.valueOf(name.toUpperCase(Locale.US));
    }

    /**
     * Builds a playlist: in place from the track arrays (withResources), or on the manager's worker thread with
     * expand(), which fetches each playlist file and puts its streams in its place. cancel() and the state
     * queries may be called from any thread.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String folder;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String ownerClassName;
        public String basePath;
        public String filePrefix;
        public String fileSuffix;
        public String defaultTrackType;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** The activity side: the tracks come from withResources, or none for a template. */
        public PlaylistExpander(Context c) {
        }

        /** The manager side: expands the tracks of the playlist with this id and name. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four parallel arrays as they are, with no network. */
        public PlaylistExpander withResources(Context c, @ArrayRes int files, @ArrayRes int titles,
                                              @ArrayRes int descriptions, @ArrayRes int trackTypes) {
            Resources res = c.getResources();
            String[] fileArray = res.getStringArray(files);
            String[] titleArray = res.getStringArray(titles);
            String[] descriptionArray = res.getStringArray(descriptions);
            String[] typeArray = res.getStringArray(trackTypes);
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(at(titleArray, i), at(descriptionArray, i), fileArray[i],
                        trackType(at(typeArray, i), defaultTrackType)));
            }
            return this;
        }

        /**
         * Adds the tracks, replacing each playlist file by the live streams it lists (titled by the file, else by
         * the entry's title). A fetch that fails makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            synchronized (this) {
                if (state != PlaylistLoader.LoaderState.PENDING) {
                    return this;
                }
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            try {
                for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                    String title = at(titles, i);
                    String description = at(descriptions, i);
                    AudioItem.TrackType type = trackType(at(trackTypes, i), defaultTrackType);
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        items.add(new AudioItem(title, description, files[i], type));
                        continue;
                    }
                    for (String[] entry : fetchEntries(files[i])) {
                        String entryTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : title;
                        items.add(new AudioItem(entryTitle, description, entry[0], AudioItem.TrackType.STREAM));
                    }
                }
                finish(PlaylistLoader.LoaderState.DONE);
            } catch (IOException e) {
                Log.w(TAG, "expanding " + id + " failed: " + e);
                finish(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            PlaylistLoader.LoaderState s = state;
            if (s == PlaylistLoader.LoaderState.FAILED || s == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist p = new Playlist(new ArrayList<>(items));
            p.id = id;
            // The screens name a playlist by its asset folder ("Radio100535/radio_playlist_0"), so the id is the
            // folder unless one is given.
            p.folder = folder != null ? folder : id;
            p.name = name;
            p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            p.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            p.basePath = basePath;
            p.filePrefix = filePrefix;
            p.fileSuffix = fileSuffix;
            p.defaultTrackType = defaultTrackType;
            return p;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        private synchronized void finish(PlaylistLoader.LoaderState end) {
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = end;
            }
        }

        /** The {uri, title or null} entries of the PLS or M3U file at address. */
        private List<String[]> fetchEntries(String address) throws IOException {
            URL url = new URL(address);
            HttpURLConnection connection = HttpTransfer.openConnection(address, null, null, TIMEOUT_MILLIS,
                    TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(address + " answered " + code);
                }
                List<String> lines = new ArrayList<>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null && state == PlaylistLoader.LoaderState.RUNNING) {
                        line = line.trim();
                        if (line.length() > 0) {
                            lines.add(line);
                        }
                    }
                } finally {
                    reader.close();
                }
                // PLS by its [playlist] header or by the name, else M3U; entries are relative to the served address
                boolean pls = (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]"))
                        || url.getPath().toLowerCase(Locale.US).endsWith(".pls");
                List<String[]> entries = pls ? parsePls(lines, connection.getURL()) : parseM3u(lines, connection.getURL());
                if (entries.isEmpty() && state == PlaylistLoader.LoaderState.RUNNING) {
                    throw new IOException(address + " lists no tracks");
                }
                return entries;
            } finally {
                connection.disconnect();
            }
        }

        private static List<String[]> parsePls(List<String> lines, URL base) throws IOException {
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                String key = equals < 0 ? "" : line.substring(0, equals).trim().toLowerCase(Locale.US);
                boolean file = key.startsWith("file");
                if (!file && !key.startsWith("title")) {
                    continue;
                }
                int n;
                try {
                    n = Integer.parseInt(key.substring(file ? 4 : 5));
                } catch (NumberFormatException e) {
                    continue;
                }
                String[] entry = entries.get(n);
                if (entry == null) {
                    entry = new String[2];
                    entries.put(n, entry);
                }
                String value = line.substring(equals + 1).trim();
                if (file) {
                    entry[0] = new URL(base, value).toString();
                } else {
                    entry[1] = value;
                }
            }
            List<String[]> result = new ArrayList<>();
            for (String[] entry : entries.values()) {
                if (entry[0] != null) {
                    result.add(entry);
                }
            }
            return result;
        }

        private static List<String[]> parseM3u(List<String> lines, URL base) throws IOException {
            List<String[]> result = new ArrayList<>();
            String title = null;
            for (String line : lines) {
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    int comma = line.indexOf(',');
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.startsWith("#")) {
                    result.add(new String[]{new URL(base, line).toString(), title});
                    title = null;
                }
            }
            return result;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files folder. state may be set to
     * CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");
        /** The loaded file's lastModified (ms). */
        public long timestamp;
        private Playlist playlist;

        /** To load. */
        public PlaylistLoader() {
        }

        /** To save p. */
        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /** Reads the playlist; FileNotFoundException when the file is missing. */
        public void load(Context c, String filename) throws IOException {
            LoaderState current = state;
            if (current == LoaderState.CANCELLED || !STATE.compareAndSet(this, current, LoaderState.RUNNING)) {
                return;
            }
            try {
                File file = c.getFileStreamPath(filename);
                long modified = file.lastModified();
                String text = read(new FileInputStream(file));
                Playlist p = fromJson(new JSONObject(text));
                if (state == LoaderState.RUNNING) {
                    playlist = p;
                    timestamp = modified;
                    state = LoaderState.DONE;
                }
            } catch (IOException e) {
                fail();
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException(filename + " is not a playlist", e);
            }
        }

        public void save(Context c, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.DONE;
                }
            } catch (IOException e) {
                fail();
                throw e;
            } catch (JSONException e) {
                fail();
                throw new IOException("cannot write " + filename, e);
            }
        }

        /** The loaded (or given) playlist. */
        public Playlist getPlaylist(Context c) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private void fail() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FAILED;
            }
        }

        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject()
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("uri", item.uri)
                        .put("type", item.type.name()));
            }
            return new JSONObject()
                    .put("id", p.id)
                    .put("folder", p.folder)
                    .put("name", p.name)
                    .put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("basePath", p.basePath)
                    .put("filePrefix", p.filePrefix)
                    .put("fileSuffix", p.fileSuffix)
                    .put("defaultTrackType", p.defaultTrackType)
                    .put("currentIndex", p.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("title", ""), o.optString("description", ""),
                        o.getString("uri"), AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", "");
                item.album = o.optString("album", "");
                item.year = o.optString("year", "");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = json.optString("id", null);
            p.folder = json.optString("folder", null);
            p.name = json.optString("name", null);
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.basePath = json.optString("basePath", null);
            p.filePrefix = json.optString("filePrefix", null);
            p.fileSuffix = json.optString("fileSuffix", null);
            p.defaultTrackType = json.optString("defaultTrackType", null);
            p.currentIndex = json.optInt("currentIndex", -1);
            return p;
        }
    }
}
