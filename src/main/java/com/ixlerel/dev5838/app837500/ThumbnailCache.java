/*
 * Keeps one process-wide LruCache of decoded drawables, measured in bitmap bytes and dropping the
 * least recently used first. getDrawable returns a hit, or starts the task passed in on the shared
 * thread pool with this cache as its argument. put stores a result.
 */
package com.ixlerel.dev5838.app837500;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

/**
 * The app's decoded photos, by asset path. A photo that is not here yet is loaded by the task
 * that asks for it, which adds it once decoded.
 */
public final class ThumbnailCache {
    /**
     * Example: a 1000 by 1000 ARGB_8888 bitmap takes 4,000,000 bytes, so about two of them fit.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static ThumbnailCache instance;

    final Context context;
    private final LruCache<String, BitmapDrawable> drawables = new LruCache<String, BitmapDrawable>(MAX_BYTES) {
        @Override
        protected int sizeOf(String path, BitmapDrawable drawable) {
            return drawable.getBitmap().getByteCount();
        }
    };

    private ThumbnailCache(Context context) {
        // The application context is kept so the singleton never holds an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ThumbnailCache getInstance(Context context) {
        if (instance == null) {
            instance = new ThumbnailCache(context);
        }
        return instance;
    }

    /**
     * The cached drawable of the path, or null after starting the task that loads it.
     */
    public BitmapDrawable getDrawable(String path, ThumbnailLoadTask task) {
        BitmapDrawable drawable = drawables.get(path);
        if (drawable == null && task != null) {
            // Every miss starts the task passed in, so each call needs a fresh task; a miss
            // without a task just returns null.
            task.executeOnExecutor(ThumbnailLoadTask.THREAD_POOL_EXECUTOR, this);
        }
        return drawable;
    }

    void put(String path, BitmapDrawable drawable) {
        drawables.put(path, drawable);
    }
}
