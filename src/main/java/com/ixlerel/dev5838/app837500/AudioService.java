/*
 * Static holder of the latest playlist and of one MediaPlayer; play is synchronized, so calls from
 * several threads replace the player one at a time.
 */
package com.ixlerel.dev5838.app837500;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The audio players' playback: keeps the playlist that the playlist managers last loaded or
 * expanded, and plays one track at a time.
 */
public final class AudioService {
    private static Playlist playlist;
    private static MediaPlayer player;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Stops what plays and plays the loaded track.
     */
    static synchronized void play(TrackInfo track) throws IOException {
        // The previous player is released first, so only one track plays.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        // A shipped asset plays from its file descriptor with its offset and length; any other
        // track plays from its URI string.
        if (track.asset != null) {
            player.setDataSource(track.asset.getFileDescriptor(), track.asset.getStartOffset(), track.asset.getLength());
        } else {
            player.setDataSource(track.uri);
        }
        // prepare blocks until the source is ready; on an IOException the new, unstarted player
        // stays as the current one.
        player.prepare();
        player.start();
    }
}
