/*
 * Holds one playlist's descriptive fields and its track list, plus two helpers. PlaylistLoader
 * reads a saved playlist in two steps, readHeader then readPlaylist, and saves one with
 * writePlaylist. PlaylistExpander builds a playlist from parallel string arrays. Both helpers
 * expose volatile flags, so another thread can watch the work or stop it between buffer reads or
 * between tracks.
 */
package com.ixlerel.dev5838.app837500;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of an audio player: its description and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String author;
    public String version;
    public String description;
    public String created;
    public String cover;
    public String album;
    public String genre;
    /**
     * Final but mutable: the loader and the expander add their tracks straight into it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist file in the app's files folder: a JSON object whose header,
     * "timestamp", is the time it was saved, and whose "playlist" is the playlist.
     */
    public static class PlaylistLoader {
        public enum StopReason {
            CANCELLED,
            FAILED
        }

        /**
         * Set to FAILED by the loader on bad JSON. CANCELLED is never set inside this class, so a
         * caller sets it to stop a read, and nothing here resets it.
         */
        public volatile StopReason stopReason;
        /**
         * Milliseconds from System.currentTimeMillis at save time; readHeader sets it only when
         * its read was not stopped.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * The parsed file is kept between the two read steps, so readPlaylist needs a readHeader
         * that finished unstopped.
         */
        private JSONObject json;
        /**
         * reset in finally blocks, so they fall back to false even when a step throws.
         */
        private volatile boolean reading;
        private volatile boolean writing;

        public PlaylistLoader() {
            // A loader made this way is for reading; writePlaylist uses the playlist given to the
            // other constructor.
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time; FileNotFoundException where there is none.
         */
        public void readHeader(Context context, String fileName) throws IOException {
            reading = true;
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    // The stop is checked before each read, so it takes effect within one
                    // 8192-byte chunk, and the bytes read so far are dropped.
                    while (stopReason == null && (read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                if (stopReason == null) {
                    // Decoded as UTF-8, matching writePlaylist. A missing "timestamp" also throws
                    // JSONException and so ends in FAILED.
                    json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                stopReason = StopReason.FAILED;
                // Only JSON errors set FAILED; a plain I/O error propagates with stopReason left
                // unset.
                throw new IOException(e);
            } finally {
                reading = false;
            }
        }

        /**
         * The playlist of the file whose header was read; its tracks up to a stop.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            reading = true;
            try {
                // "playlist" and "tracks" are required, so their absence fails. Every other field
                // has a null default, so a missing one stays null.
                JSONObject object = json.getJSONObject("playlist");
                Playlist result = new Playlist(object.optString("id", null), object.optString("title", null));
                result.author = object.optString("author", null);
                result.version = object.optString("version", null);
                result.description = object.optString("description", null);
                result.created = object.optString("created", null);
                result.cover = object.optString("cover", null);
                result.album = object.optString("album", null);
                result.genre = object.optString("genre", null);
                JSONArray tracks = object.getJSONArray("tracks");
                // A stop ends the loop between tracks, and the partial playlist is still returned,
                // so callers must check isStopped.
                for (int i = 0; i < tracks.length() && stopReason == null; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.optString("title", null), track.optString("location", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                return result;
            } catch (JSONException e) {
                stopReason = StopReason.FAILED;
                throw new IOException(e);
            } finally {
                reading = false;
            }
        }

        /**
         * Writes the playlist with the time now.
         */
        public void writePlaylist(Context context, String fileName) throws IOException {
            writing = true;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // JSONObject.put drops a key whose value is null, and on reading, optString
                    // turns that missing key back into null.
                    tracks.put(new JSONObject().put("title", item.title).put("location", item.location)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                JSONObject object = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("version", playlist.version)
                        .put("description", playlist.description).put("created", playlist.created)
                        .put("cover", playlist.cover).put("album", playlist.album).put("genre", playlist.genre)
                        .put("tracks", tracks);
                String text = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", object).toString();
                // The whole text is built before the file is opened, so a JSONException leaves an
                // existing file untouched. MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                stopReason = StopReason.FAILED;
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }

        public boolean isCancelled() {
            return stopReason == StopReason.CANCELLED;
        }

        /**
         * Also true for FAILED, where isCancelled is true only for CANCELLED.
         */
        public boolean isStopped() {
            return stopReason != null;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }
    }

    /**
     * Builds a playlist from the string arrays of its tracks' files, titles, descriptions and
     * types, with the metadata set on it.
     */
    public static class PlaylistExpander {
        public String author;
        public String version;
        public String description;
        public String created;
        public String cover;
        public String album;
        public String genre;
        private final Playlist playlist;
        /**
         * pending stays true until addTracks is first called, running is true only while its loop
         * runs, and cancelled is never cleared.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds a track for each file, up to a cancel; a missing title, description or type is
         * left null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            // files alone sets the count. Example: three files and two titles give a third track
            // whose title is null. A second call appends to the same playlist.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(itemOf(titles, i), files[i], itemOf(descriptions, i), itemOf(trackTypes, i)));
            }
            running = false;
            return this;
        }

        private static String itemOf(String[] values, int i) {
            return i < values.length ? values[i] : null;
        }

        /**
         * The playlist with the metadata set here, or null where the expansion was cancelled.
         */
        public Playlist build() {
            // A cancel at any time, even after addTracks has finished, makes this return null. The
            // metadata is copied only here, so the public fields may be set before or after
            // addTracks.
            if (cancelled) {
                return null;
            }
            playlist.author = author;
            playlist.version = version;
            playlist.description = description;
            playlist.created = created;
            playlist.cover = cover;
            playlist.album = album;
            playlist.genre = genre;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
