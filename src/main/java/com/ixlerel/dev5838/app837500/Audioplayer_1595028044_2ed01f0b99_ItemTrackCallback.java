/*
 * Receives the outcome of loading one item's track for the activity it was built with. A loaded
 * track goes, with its item, to the activity's playLoadedTrack. A status report can record the URI
 * as the activity's failed track.
 */
package com.ixlerel.dev5838.app837500;

final class Audioplayer_1595028044_2ed01f0b99_ItemTrackCallback
  implements TrackLoader.TrackCallback
{
  final Audioplayer_1595028044_2ed01f0b99 activity;
  final AudioItem item;

  /**
   * Keeps the activity and the item the track was requested for.
   */
  Audioplayer_1595028044_2ed01f0b99_ItemTrackCallback(Audioplayer_1595028044_2ed01f0b99 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackLoaded(TrackInfo trackInfo)
  {
    Audioplayer_1595028044_2ed01f0b99.playLoadedTrack(activity, item, trackInfo);
  }
  
  @Override
  public final void onStatus(String uri, int responseCode)
  {
    // Only STATUS_UNSUPPORTED and STATUS_UNAVAILABLE update failedTrackUri; all others are dropped.
    if ((responseCode == TrackLoader.STATUS_UNSUPPORTED) || (responseCode == TrackLoader.STATUS_UNAVAILABLE))
      activity.failedTrackUri = uri;
  }
}
