package com.ixlevan.usaiowa;

/**
 * One track's entry in the audio cache (AudioCacheMap): its file in the cache folder, whether that file is kept,
 * the entry's state and a progress value.
 */
public class CacheItem {

    /**
     * Where a track stands with the cache and the player.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The file's name in the cache folder, or "" when no file has been assigned.
     */
    public String fileName = "";

    /**
     * True while the downloaded file is kept in the cache.
     */
    public boolean cached;

    public CacheState state = CacheState.NONE;

    /**
     * The download or playback progress a caller recorded.
     */
    public int progress;

    /**
     * The shared item standing for "no entry".
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
