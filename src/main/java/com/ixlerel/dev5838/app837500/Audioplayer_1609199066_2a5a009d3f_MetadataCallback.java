package com.ixlerel.dev5838.app837500;

final class Audioplayer_1609199066_2a5a009d3f_MetadataCallback implements MetadataCallback {
    final Audioplayer_1609199066_2a5a009d3f outer;
    final AudioItem item;

    Audioplayer_1609199066_2a5a009d3f_MetadataCallback(Audioplayer_1609199066_2a5a009d3f activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.removeDialog(3);
        Audioplayer_1609199066_2a5a009d3f.access$5300(outer);
        outer.infoTitle = item.title;
        // Null metadata blanks artist, album and year, so the dialog shows no values left over
        // from an earlier track.
        if (metadata != null) {
            outer.infoArtist = metadata.artist;
            outer.infoAlbum = metadata.album;
            outer.infoYear = metadata.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.location;

        Audioplayer_1609199066_2a5a009d3f.access$5100(outer);
        outer.showTrackInfo = true;
        Audioplayer_1609199066_2a5a009d3f.access$5500(outer);
        // All info fields are set before the dialog is shown, so it reads this item's values.
        outer.showDialog(2);
    }
}
