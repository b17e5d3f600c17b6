package com.ixlevan.usaiowa;

/**
 * What a bound client may ask of the audio cache (AudioCacheService implements it): the entries of the current cache
 * file, keyed by the track's URI.
 */
public interface AudioCacheBinder {

    /**
     * Told of each state change of an entry.
     */
    interface StatusListener {
        void setCacheStatus(String key, CacheItem.CacheState state);
    }

    void setCacheProgress(String key, int progress);

    void setCacheProgressStatus(String key, int progress, CacheItem.CacheState state);

    void setCacheStatus(String key, CacheItem.CacheState state);

    void setCacheFlag(String key, boolean flag);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean hasCacheEntry(String key);

    boolean isCacheSaved(String key);

    String getCachedPath(String key);

    String getCacheFileName(String key);

    void setCurrentFile(String filename);

    void loadIfNotNotFound(String filename);
}
