/*
 * Shows track info for an item using only its title and location, with artist, album, year and
 * comment left empty. It takes the same steps as the metadata callback, except that the menu is
 * refreshed before the fields change.
 */
package com.ixlerel.dev5838.app837500;

final class Audioplayer_1609199066_2a5a009d3f_ShowTrackInfoTask implements Runnable {
    final Audioplayer_1609199066_2a5a009d3f activity;
    final AudioItem item;

    Audioplayer_1609199066_2a5a009d3f_ShowTrackInfoTask(Audioplayer_1609199066_2a5a009d3f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1609199066_2a5a009d3f.cancelTrackInfoTimeout(activity);
        Audioplayer_1609199066_2a5a009d3f.refreshMenu(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;
        Audioplayer_1609199066_2a5a009d3f.updateTrackInfoText(activity);
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
