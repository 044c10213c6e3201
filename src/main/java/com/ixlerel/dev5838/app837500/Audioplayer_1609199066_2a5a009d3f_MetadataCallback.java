/*
 * Fills the activity's track info fields for one item once its metadata arrives. It removes dialog
 * 3 and calls cancelTrackInfoTimeout, then rebuilds the info text, sets showTrackInfo, refreshes
 * the menu and shows dialog 2.
 */
package com.ixlerel.dev5838.app837500;

final class Audioplayer_1609199066_2a5a009d3f_MetadataCallback implements MetadataCallback {
    final Audioplayer_1609199066_2a5a009d3f activity;
    final AudioItem item;

    Audioplayer_1609199066_2a5a009d3f_MetadataCallback(Audioplayer_1609199066_2a5a009d3f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        Audioplayer_1609199066_2a5a009d3f.cancelTrackInfoTimeout(activity);
        activity.infoTitle = item.title;
        // With null metadata, artist, album and year become empty strings instead of keeping an
        // earlier track's values; title and location always come from the item.
        if (metadata != null) {
            activity.infoArtist = metadata.artist;
            activity.infoAlbum = metadata.album;
            activity.infoYear = metadata.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoLocation = item.location;

        // The text is rebuilt only after every info field is set, so it shows this item's values.
        Audioplayer_1609199066_2a5a009d3f.updateTrackInfoText(activity);
        activity.showTrackInfo = true;
        Audioplayer_1609199066_2a5a009d3f.refreshMenu(activity);
        activity.showDialog(2);
    }
}
