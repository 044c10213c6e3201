/*
 * Binds one concrete audio player screen to its own playlist manager and resources. The
 * constructor hands AudioPlayerActivity the manager class, its intent prefix, the four string
 * arrays of the tracks and the screen title. The overridden hooks route loading and storage of the
 * playlist to the manager's static methods. They also make this screen's callbacks and tasks, each
 * bound to this instance and, where one is given, to the item. Those objects write the
 * package-private fields below and reach back through the static helpers at the end.
 */
package com.ixlerel.dev5838.app837500;

import android.content.Intent;

/**
 * An audio player screen: its playlist manager, arrays and callbacks
 * (Audioplayer_1609199066_2a5a009d3f_ItemTrackCallback, _MetadataCallback, _ShowTrackInfoTask and
 * _UnableToGetInfoTask).
 */
public class Audioplayer_1609199066_2a5a009d3f extends AudioPlayerActivity {
    /**
     * Returned by getFailedTrack and set back to null by clearFailedTrack; null means no failed
     * track is recorded.
     */
    String failedTrackUri;
    /**
     * Formatted into the track info text between the album and the comment.
     */
    String infoYear;
    boolean showTrackInfo;

    public Audioplayer_1609199066_2a5a009d3f() {
        // The array ids are listed as files, titles, descriptions, types, the same order in which
        // PlaylistExpander.addTracks takes its arrays.
        super(Audioplayer_1609199066_2a5a009d3f_PlaylistManager.class, Audioplayer_1609199066_2a5a009d3f_PlaylistManager.getIntentPrefix(),
                new int[] {R.array.Audioplayer_1609199066_2a5a009d3f_track_files, R.array.Audioplayer_1609199066_2a5a009d3f_track_titles,
                        R.array.Audioplayer_1609199066_2a5a009d3f_track_descriptions, R.array.Audioplayer_1609199066_2a5a009d3f_track_types},
                R.string.Audioplayer_1609199066_2a5a009d3f_activity_title);
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1609199066_2a5a009d3f_PlaylistManager.createLoadIntent(this, getPlaylistFile());
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        // The current playlist is kept by the manager, not by this instance, so the get and set
        // hooks share the manager's static state.
        Audioplayer_1609199066_2a5a009d3f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1609199066_2a5a009d3f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackLoader.TrackCallback createTrackCallback(AudioItem item) {
        // Each call makes a new callback bound to this item, so a result for one item never
        // reaches another item's callback.
        return new Audioplayer_1609199066_2a5a009d3f_ItemTrackCallback(this, item);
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
        return new Audioplayer_1609199066_2a5a009d3f_MetadataCallback(this, item);
    }

    @Override
    Runnable createShowTrackInfoTask(AudioItem item) {
        return new Audioplayer_1609199066_2a5a009d3f_ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createUnableToGetInfoTask() {
        return new Audioplayer_1609199066_2a5a009d3f_UnableToGetInfoTask(this);
    }

    /**
     * Plays the loaded track.
     */
    static void playLoadedTrack(Audioplayer_1609199066_2a5a009d3f activity, AudioItem item, TrackInfo trackInfo) {
        activity.play(item, trackInfo);
    }

    /**
     * Puts the info fields into dialog 2.
     */
    static void updateTrackInfoText(Audioplayer_1609199066_2a5a009d3f activity) {
        // The format arguments go in the order title, artist, album, year, comment, location.
        activity.setTrackInfoText(activity.getString(R.string.Audioplayer_1609199066_2a5a009d3f_track_info, activity.infoTitle,
                activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoLocation));
    }

    /**
     * Stops the pending time-out of the track info.
     */
    static void cancelTrackInfoTimeout(Audioplayer_1609199066_2a5a009d3f activity) {
        activity.stopTrackInfoTimeout();
    }

    /**
     * Refreshes the menu.
     */
    static void refreshMenu(Audioplayer_1609199066_2a5a009d3f activity) {
        // Asks the support library to recreate the options menu, so its preparation runs again
        // against the current state.
        activity.supportInvalidateOptionsMenu();
    }
}
