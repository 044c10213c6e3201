/*
 * Loads an ImageView's thumbnail in two decode passes over one asset: bounds first, then pixels at
 * a power-of-two sample size fitted to the target size fixed in the constructor. The
 * ThumbnailCache given to execute supplies the Context for assets and resources and stores the
 * result. onPostExecute then shows the result only if the view's tag still names this path.
 */
package com.ixlerel.dev5838.app837500;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a photo asset off the main thread, scaled down to about the size of its view, adds it to
 * the cache and shows it where the view still waits for that path (its tag).
 */
public class ThumbnailLoadTask extends AsyncTask<ThumbnailCache, Void, BitmapDrawable> {
    private static final int DEFAULT_SIZE = 512;

    private final ImageView imageView;
    private final String path;
    private final int targetSize;

    public ThumbnailLoadTask(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // Only a positive layout width counts; MATCH_PARENT and WRAP_CONTENT (both negative) and 0
        // fall back to 512.
        targetSize = params != null && params.width > 0 ? params.width : DEFAULT_SIZE;
    }

    @Override
    protected BitmapDrawable doInBackground(ThumbnailCache... caches) {
        ThumbnailCache cache = caches[0];
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: no pixels are allocated, only outWidth and outHeight are filled
            // in.
            options.inJustDecodeBounds = true;
            decode(cache, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles while the shorter side would stay at or above targetSize. For a 4000x3000
            // image with target 512: 3000/2=1500 and 3000/4=750 both pass, 3000/8=375 fails, so
            // inSampleSize is 4 and the decode is about 1000x750.
            while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= targetSize) {
                options.inSampleSize *= 2;
            }
            // decode opens the asset again because the bounds pass consumed the first stream.
            Bitmap bitmap = decode(cache, options);
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(cache.context.getResources(), bitmap);
            // Cached even when the view has since moved on to another path, so a later request can
            // reuse it.
            cache.put(path, drawable);
            return drawable;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap decode(ThumbnailCache cache, BitmapFactory.Options options) throws IOException {
        InputStream in = cache.context.getAssets().open(path);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // A view reused for another path carries a different tag, so a late result is dropped
        // there; clearing the tag afterwards marks the view as served.
        if (drawable != null && path.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            imageView.setTag(null);
        }
    }
}
