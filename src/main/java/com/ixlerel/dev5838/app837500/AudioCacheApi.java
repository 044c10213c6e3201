/*
 * Interface a bound client of the audio cache uses to read the cache directory, switch or merge
 * cache files, and receive status changes through StatusListener.
 */
package com.ixlerel.dev5838.app837500;

/**
 * What a bound client asks of the audio cache.
 */
public interface AudioCacheApi {
    /**
     * Told of each change of an item's status.
     */
    interface StatusListener {
        void onStatusChanged(String cacheKey, CacheItem.CacheStatus status);
    }

    String getCacheDirectory();

    /**
     * Makes the named cache file the current one, saving the previous.
     */
    void setCurrentFile(String fileName);

    /**
     * Merges the named cache file's map into the current one and deletes that file.
     */
    void requestLoad(String fileName);
}
