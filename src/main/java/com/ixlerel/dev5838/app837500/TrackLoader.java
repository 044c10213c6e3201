/*
 * Runs one location through doInBackground, which records a status code in a field and returns a
 * TrackInfo or null. onPostExecute reads both on the main thread and calls onStatus before
 * onTrackLoaded. The static readMetadata and loadMetadata work apart from the task: loadMetadata
 * runs readMetadata on a plain thread and posts the outcome to a Handler. Both paths strip
 * ASSET_PREFIX to reach a bundled asset.
 */
package com.ixlerel.dev5838.app837500;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Resolves a track's location off the main thread: a track shipped with the app
 * (file:///android_asset/...) is opened from the assets, a URL is asked for over HTTP. Then, on
 * the main thread, the callback is told the HTTP status, or a failure code, and the loaded track.
 */
public class TrackLoader extends AsyncTask<Void, Void, TrackInfo> {
    /** The track can't be opened. */
    public static final int STATUS_UNAVAILABLE = -1;
    /** The location is no asset and no URL. */
    public static final int STATUS_UNSUPPORTED = -3;

    static final String ASSET_PREFIX = "file:///android_asset/";

    public interface TrackCallback {
        void onTrackLoaded(TrackInfo trackInfo);

        void onStatus(String uri, int responseCode);
    }

    private final Context context;
    private final String location;
    private final TrackCallback callback;
    /**
     * Stays 0 only for an asset location, so onPostExecute skips onStatus there.
     */
    private int status;

    public TrackLoader(Context context, String location, TrackCallback callback) {
        this.context = context.getApplicationContext();
        this.location = location;
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Void... params) {
        try {
            if (location.startsWith(ASSET_PREFIX)) {
                // openFd throws an IOException for an asset stored compressed; that case ends in
                // STATUS_UNAVAILABLE below.
                return new TrackInfo(location, context.getAssets().openFd(location.substring(ASSET_PREFIX.length())));
            }
            if (!location.startsWith("http://") && !location.startsWith("https://")) {
                // Returns before the fallthrough below, so STATUS_UNSUPPORTED is not overwritten.
                status = STATUS_UNSUPPORTED;
                return null;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            // HEAD asks for the status line and headers only, so no audio is transferred here.
            connection.setRequestMethod("HEAD");
            status = connection.getResponseCode();
            connection.disconnect();
            if (status >= 200 && status < 300) {
                // The 2xx code stays in status, so the callback gets onStatus with that code and
                // then onTrackLoaded with a TrackInfo whose asset is null.
                return new TrackInfo(location, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after any IOException and after a reply outside 200–299.
        status = STATUS_UNAVAILABLE;
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (status != 0) {
            callback.onStatus(location, status);
        }
        if (trackInfo != null) {
            callback.onTrackLoaded(trackInfo);
        }
    }

    /**
     * The metadata of the track at the location, or null where it has none. Fails with an
     * exception where the track can't be read.
     */
    static TrackMetadata readMetadata(Context context, String location) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (location.startsWith(ASSET_PREFIX)) {
                AssetFileDescriptor asset = context.getAssets().openFd(location.substring(ASSET_PREFIX.length()));
                // An asset lives inside the APK, so the retriever needs the shared file descriptor
                // plus this asset's offset and length; the descriptor is closed once the data
                // source is set.
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                retriever.setDataSource(location, new HashMap<String, String>());
            }
            TrackMetadata metadata = new TrackMetadata();
            metadata.artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.genre = extract(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            metadata.year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Each field is "" when absent, so the joined text is empty only when all four are. An
            // artist of "A" alone joins to "A", length 1, and the metadata is returned.
            return (metadata.artist + metadata.album + metadata.genre + metadata.year).length() > 0 ? metadata : null;
        } finally {
            // Runs even when setDataSource throws, so the retriever is released on every path.
            retriever.release();
        }
    }

    /**
     * The value of the key, or "" where the track has none.
     */
    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * Reads the metadata of the track at the location off the main thread, then on the handler
     * tells the callback, or runs onNone where the track has none, or runs onFailure where it
     * can't be read. onFailure also stands for the caller's time-out, which it replaces.
     */
    static void loadMetadata(final Handler handler, Context context, final String location, final MetadataCallback callback,
                             final Runnable onNone, final Runnable onFailure) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackMetadata metadata = readMetadata(appContext, location);
                    // onNone is posted as given; a found result is wrapped so the callback runs on
                    // the handler's thread.
                    handler.post(metadata == null ? onNone : new Runnable() {
                        @Override
                        public void run() {
                            callback.onMetadataLoaded(metadata);
                        }
                    });
                } catch (Exception e) {
                    // Catches every Exception, not only IOException, so runtime failures from the
                    // retriever also reach onFailure.
                    e.printStackTrace();
                    // Removing any pending onFailure first means the failure runs now and only
                    // once, not a second time when the earlier post fires.
                    handler.removeCallbacks(onFailure);
                    handler.post(onFailure);
                }
            }
        }).start();
    }
}
