/*
 * Binds AudioPlayerActivity to its own playlist manager class, its four resource arrays and its
 * title. It builds a new callback or task object for every request, each given this screen. The
 * static helpers let those objects reach the screen's package-private members: they play a loaded
 * track, refresh the info text, stop the info timeout and rebuild the menu.
 */
package com.ixlerel.dev5838.app837500;

import android.content.Intent;

/**
 * An audio player screen: its playlist manager, arrays and callbacks
 * (Audioplayer_1595028044_2ed01f0b99_ItemTrackCallback, _MetadataCallback, _ShowTrackInfoTask and
 * _UnableToGetInfoTask).
 */
public class Audioplayer_1595028044_2ed01f0b99 extends AudioPlayerActivity {
    /**
     * Cleared by clearFailedTrack before each load; a non-null value is shown by
     * AudioPlayerActivity as a failure to play.
     */
    String failedTrackUri;
    String infoGenre;
    boolean trackInfoReady;

    public Audioplayer_1595028044_2ed01f0b99() {
        // The array order must be files, titles, descriptions, types, because the base class reads
        // the arrays by index.
        super(Audioplayer_1595028044_2ed01f0b99_PlaylistManager.class, Audioplayer_1595028044_2ed01f0b99_PlaylistManager.getActionPrefix(),
                new int[] {R.array.Audioplayer_1595028044_2ed01f0b99_track_files, R.array.Audioplayer_1595028044_2ed01f0b99_track_titles,
                        R.array.Audioplayer_1595028044_2ed01f0b99_track_descriptions, R.array.Audioplayer_1595028044_2ed01f0b99_track_types},
                R.string.Audioplayer_1595028044_2ed01f0b99_activity_title);
    }

    @Override
    Intent createLoadIntent() {
        // The load intent names getPlaylistFile(), which here is
        // Audioplayer_1595028044_2ed01f0b99.playlist.
        return Audioplayer_1595028044_2ed01f0b99_PlaylistManager.createLoadIntent(this, getPlaylistFile());
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1595028044_2ed01f0b99_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1595028044_2ed01f0b99_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackLoader.TrackCallback createTrackCallback(AudioItem item) {
        // A new callback per track, so each load reports for its own item.
        return new Audioplayer_1595028044_2ed01f0b99_ItemTrackCallback(this, item);
    }

    @Override
    String getFailedTrack() {
        return failedTrackUri;
    }

    @Override
    void clearFailedTrack() {
        failedTrackUri = null;
    }

    @Override
    MetadataCallback createMetadataCallback(AudioItem item) {
        return new Audioplayer_1595028044_2ed01f0b99_MetadataCallback(this, item);
    }

    @Override
    Runnable createShowTrackInfoTask(AudioItem item) {
        return new Audioplayer_1595028044_2ed01f0b99_ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createUnableToGetInfoTask() {
        return new Audioplayer_1595028044_2ed01f0b99_UnableToGetInfoTask(this);
    }

    /**
     * Plays the loaded track.
     */
    static void playLoadedTrack(Audioplayer_1595028044_2ed01f0b99 activity, AudioItem item, TrackInfo trackInfo) {
        activity.play(item, trackInfo);
    }

    /**
     * Puts the info fields into dialog 2.
     */
    static void updateTrackInfoText(Audioplayer_1595028044_2ed01f0b99 activity) {
        // The resource string receives six values in this order: title, artist, album, genre,
        // comment, location.
        activity.setTrackInfoText(activity.getString(R.string.Audioplayer_1595028044_2ed01f0b99_track_info, activity.infoTitle,
                activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoLocation));
    }

    /**
     * Stops the pending time-out of the track info.
     */
    static void cancelTrackInfoTimeout(Audioplayer_1595028044_2ed01f0b99 activity) {
        activity.stopTrackInfoTimeout();
    }

    /**
     * Refreshes the menu.
     */
    static void refreshMenu(Audioplayer_1595028044_2ed01f0b99 activity) {
        activity.supportInvalidateOptionsMenu();
    }
}
