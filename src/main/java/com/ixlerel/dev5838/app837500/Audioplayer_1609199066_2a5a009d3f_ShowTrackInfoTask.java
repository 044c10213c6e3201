package com.ixlerel.dev5838.app837500;

final class Audioplayer_1609199066_2a5a009d3f_ShowTrackInfoTask implements Runnable {
    final Audioplayer_1609199066_2a5a009d3f outer;
    final AudioItem item;

    Audioplayer_1609199066_2a5a009d3f_ShowTrackInfoTask(Audioplayer_1609199066_2a5a009d3f activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1609199066_2a5a009d3f.access$5300(outer);
        Audioplayer_1609199066_2a5a009d3f.access$5500(outer);
        outer.infoTitle = item.title;
        // Only the title and location come from the item. The other fields are blanked so stale
        // values from an earlier track are not shown.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audioplayer_1609199066_2a5a009d3f.access$5100(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
