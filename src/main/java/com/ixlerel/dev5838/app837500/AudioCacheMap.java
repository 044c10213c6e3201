/*
 * An access-ordered LinkedHashMap holds the entries, and the constructor's removeEldestEntry
 * enforces the size bound after each insert. Getters are synchronized on this object. Setters go
 * through itemOf, which creates a blank CacheItem for an unknown key, so setting any field
 * registers the key and may evict the oldest entry. load and save convert entries to and from a
 * JSON object keyed by cache key, holding path, fileExists, status and bytes, and both check the
 * cancel signal. load adds to the existing entries rather than replacing them.
 */
package com.ixlerel.dev5838.app837500;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, from a cache key (the audio's URI) to its CacheItem, the least
 * recently used first. Past its size, the oldest entry falls out: its file is deleted and
 * deleteCallback told. Saved to and loaded from a JSON file in the app's files folder.
 */
public class AudioCacheMap {
    public interface FileDeleteCallback {
        void onFileDeleted(String cacheKey, String filePath, boolean deleted);
    }

    /**
     * A bound of 0 makes every put evict the entry just added, deleting its file if one exists, so
     * this shared instance stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called by setStatus on the caller's thread, after the map's lock is released.
     */
    public AudioCacheApi.StatusListener statusListener;
    public FileDeleteCallback deleteCallback;

    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(final int maxSize, FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The true flag selects access order, so each get or put moves an entry to the end and the
        // eldest is the least recently used; contains, getItem, getStatus and getPath therefore
        // count as use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each insertion; for example, with maxSize 3, putting a fourth key
                // makes the size 4 and evicts the least recently used key.
                if (size() <= maxSize) {
                    return false;
                }
                String path = eldest.getValue().path;
                // Only an entry with a non-empty path whose file exists gets a delete and a
                // callback, and the callback is told whether the delete succeeded.
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                // The entry is removed even when its file could not be deleted.
                return true;
            }
        };
    }

    /**
     * Storing a blank item for a new key counts as an insertion, so it can evict the eldest entry.
     */
    private synchronized CacheItem itemOf(String cacheKey) {
        CacheItem item = items.get(cacheKey);
        if (item == null) {
            item = new CacheItem();
            items.put(cacheKey, item);
        }
        return item;
    }

    /**
     * Unlike contains, this is true for any known key, even one whose file is absent, and it does
     * not change the access order.
     */
    public synchronized boolean hasItem(String cacheKey) {
        return items.containsKey(cacheKey);
    }

    /**
     * Whether the key's file is in the cache.
     */
    public synchronized boolean contains(String cacheKey) {
        CacheItem item = items.get(cacheKey);
        return item != null && item.fileExists;
    }

    public synchronized CacheItem getItem(String cacheKey) {
        return items.get(cacheKey);
    }

    public synchronized CacheItem.CacheStatus getStatus(String cacheKey) {
        CacheItem item = items.get(cacheKey);
        // An unknown key reports READY without being added.
        return item != null ? item.status : CacheItem.CacheStatus.READY;
    }

    public void setStatus(String cacheKey, CacheItem.CacheStatus status) {
        // The listener is told on every call, even when the status is unchanged.
        itemOf(cacheKey).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(cacheKey, status);
        }
    }

    public void setFlag(String cacheKey, boolean fileExists) {
        itemOf(cacheKey).fileExists = fileExists;
    }

    public synchronized String getPath(String cacheKey) {
        CacheItem item = items.get(cacheKey);
        // An unknown key gives the empty string and is not added.
        return item != null ? item.path : "";
    }

    public void setPath(String cacheKey, String path) {
        itemOf(cacheKey).path = path;
    }

    public void setBytes(String cacheKey, int bytes) {
        itemOf(cacheKey).bytes = bytes;
    }

    public void setBytesAndStatus(String cacheKey, int bytes, CacheItem.CacheStatus status) {
        setBytes(cacheKey, bytes);
        setStatus(cacheKey, status);
    }

    public String getFileName(String cacheKey) {
        return AudioCacheService.fileNameOf(getPath(cacheKey));
    }

    /**
     * The cache directory, in the app's cache folder.
     */
    public String getDirectory() {
        return new File(AndromoApplication.getInstance().getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * Where the key's file is to be saved: the name guessed from the URI, after the key's hash so
     * that like-named files of other URIs don't meet.
     */
    public String getSavingPath(String cacheKey) {
        // For example, a key whose hashCode is 255 and whose URL ends in song.mp3 gives
        // ff_song.mp3, so two URIs with the same file name get different prefixes unless their
        // hashes collide.
        String name = Integer.toHexString(cacheKey.hashCode()) + "_" + URLUtil.guessFileName(cacheKey, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Takes in the other map's entries; where both have a key, the other's entry wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Both locks are held, this one first, so neither map changes during the copy. The
        // CacheItem objects are then shared by both maps, and the inserts may evict this map's
        // eldest entries past its bound.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public void load(Context context, String fileName, CancelSignal cancelSignal) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports as its own result.
        InputStream in = context.openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            // The whole file is read into memory before parsing, and the stream is closed even if
            // reading fails.
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Iterator<String> keys = json.keys();
            // The signal is checked before each entry, so a cancelled load stops early and keeps
            // the entries put so far.
            while (keys.hasNext() && !cancelSignal.isCancelled()) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.fileExists = entry.getBoolean("fileExists");
                // An unknown status name throws IllegalArgumentException, which becomes an
                // IOException just as a JSON error does.
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.bytes = entry.getInt("bytes");
                // Entries are put one at a time under the lock, so readers may see a partly loaded
                // map, and each put may evict the eldest entry once the bound is passed.
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public void save(Context context, String fileName, CancelSignal cancelSignal) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The JSON snapshot is taken under the lock; the file is written after the lock is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("path", item.path).put("fileExists", item.fileExists)
                            .put("status", item.status.name()).put("bytes", item.bytes));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // A cancel after the snapshot writes nothing and leaves the old file as it was.
        if (cancelSignal.isCancelled()) {
            return;
        }
        // MODE_PRIVATE replaces any existing file of that name.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
