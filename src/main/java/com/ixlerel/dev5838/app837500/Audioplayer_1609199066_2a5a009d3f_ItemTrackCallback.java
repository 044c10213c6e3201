/*
 * Sends TrackLoader results for one audio item back to the activity. A loaded track goes, together
 * with the item, to playLoadedTrack, and some status reports record the failing URI in the
 * activity's failedTrackUri.
 */
package com.ixlerel.dev5838.app837500;

final class Audioplayer_1609199066_2a5a009d3f_ItemTrackCallback implements TrackLoader.TrackCallback {
    final Audioplayer_1609199066_2a5a009d3f activity;
    final AudioItem item;

    Audioplayer_1609199066_2a5a009d3f_ItemTrackCallback(Audioplayer_1609199066_2a5a009d3f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        // The item stored at construction is passed on, so the entry that requested this load is
        // the one that plays.
        Audioplayer_1609199066_2a5a009d3f.playLoadedTrack(activity, item, trackInfo);
    }

    @Override
    public final void onStatus(String uri, int responseCode) {
        // Only STATUS_UNSUPPORTED and STATUS_UNAVAILABLE record the URI as failed. Any other code
        // leaves failedTrackUri unchanged.
        if (responseCode == TrackLoader.STATUS_UNSUPPORTED || responseCode == TrackLoader.STATUS_UNAVAILABLE) {
            activity.failedTrackUri = uri;
        }
    }
}
