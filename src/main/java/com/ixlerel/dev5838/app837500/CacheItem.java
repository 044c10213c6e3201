/*
 * Holds one cache entry's state as plain public fields. A new item, or one from empty(), starts
 * with an empty path, no file, status READY and zero bytes.
 */
package com.ixlerel.dev5838.app837500;

/**
 * One entry of the audio cache: where its file is kept, whether the file is there, its status and
 * the bytes fetched so far.
 */
public class CacheItem {
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public boolean fileExists;
    public CacheStatus status = CacheStatus.READY;
    public int bytes;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
