package com.ixlevan.usaiowa;

import android.os.Environment;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One audio cache file's entries: track URI (the key) to {@link CacheItem}, with the downloads' folder. It holds at
 * most its capacity of entries; adding one more drops the least recently used entry and deletes its file, which is
 * reported to the {@link MapListener}. Status changes are reported to the status listener. Thread-safe; saved to and
 * read from a JSON file.
 */
public class AudioCacheMap {

    /**
     * Told when the map has deleted a dropped entry's file.
     */
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A map standing for "no cache".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile MapListener mapListener;

    public volatile AudioCacheBinder.StatusListener statusListener;

    private final int capacity;

    /**
     * The downloads' folder: the app's music folder on external storage.
     */
    private final File directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.ixlevan.usaiowa/files/" + Environment.DIRECTORY_MUSIC);

    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
        this.items = new LinkedHashMap<String, CacheItem>(capacity, 0.75f, true);
    }

    /**
     * Copies source's entries into this map; where both hold a key, source's entry wins.
     */
    public void mergeFrom(AudioCacheMap source) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (source) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(source.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * Sets the entry's state (adding the entry when missing) and tells the status listener.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        AudioCacheBinder.StatusListener listener = statusListener;
        if (listener != null) {
            listener.setCacheStatus(key, state);
        }
    }

    /**
     * @return the entry's state, NONE when there is no entry.
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets whether the entry's file is kept (adding the entry when missing).
     */
    public synchronized void setFlag(String key, boolean flag) {
        entry(key).cached = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    public String getDirectory() {
        return directory.getPath();
    }

    /**
     * @return true when the entry's file is kept.
     */
    public synchronized boolean isSaved(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * @return the full path of the entry's file, "" when it has none.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(directory, item.fileName).getPath();
    }

    /**
     * @return the full path for downloading the key: its entry's file, else a file named after the URI, made unique
     * with the URI's hash when another entry already uses that name.
     */
    public synchronized String getDownloadPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : "";
        if (name.length() == 0) {
            name = URLUtil.guessFileName(key, null, null);
            for (CacheItem other : items.values()) {
                if (name.equals(other.fileName)) {
                    name = Integer.toHexString(key.hashCode()) + "_" + name;
                    break;
                }
            }
        }
        return new File(directory, name).getPath();
    }

    /**
     * Records path's file name as the entry's file (adding the entry when missing).
     */
    public synchronized void setDownloadPath(String key, String path) {
        entry(key).fileName = new File(path).getName();
    }

    /**
     * @return the entry, or {@link CacheItem#empty()} when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return the entry's file name in the cache folder, "" when it has none.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Adds or replaces an entry, then drops the least recently used entries beyond the capacity and deletes their
     * files.
     */
    private synchronized void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > capacity && eldest.hasNext()) {
            Map.Entry<String, CacheItem> dropped = eldest.next();
            eldest.remove();
            if (dropped.getValue().fileName.length() > 0) {
                final String droppedKey = dropped.getKey();
                final String path = new File(directory, dropped.getValue().fileName).getPath();
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onResult(boolean deleted) {
                        MapListener listener = mapListener;
                        if (listener != null) {
                            listener.onFileDeleted(droppedKey, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Writes the entries to file as JSON, replacing it whole.
     */
    void write(File file) throws IOException {
        byte[] json;
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("fileName", item.fileName)
                            .put("cached", item.cached)
                            .put("state", item.state.name())
                            .put("progress", item.progress));
                }
            }
            json = new JSONObject().put("items", array).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        synchronized (AudioCacheMap.class) {
            AtomicFile atomicFile = new AtomicFile(file);
            FileOutputStream out = atomicFile.startWrite();
            try {
                out.write(json);
                atomicFile.finishWrite(out);
            } catch (IOException e) {
                atomicFile.failWrite(out);
                throw e;
            }
        }
    }

    /**
     * Reads a map written by {@link #write}, with the default capacity and no listeners.
     * @throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(File file) throws IOException {
        byte[] json;
        synchronized (AudioCacheMap.class) {
            json = new AtomicFile(file).readFully();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONObject(new String(json, "UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("fileName");
                item.cached = object.getBoolean("cached");
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.progress = object.getInt("progress");
                map.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache file " + file.getName() + ": " + e.getMessage());
        }
        return map;
    }
}
