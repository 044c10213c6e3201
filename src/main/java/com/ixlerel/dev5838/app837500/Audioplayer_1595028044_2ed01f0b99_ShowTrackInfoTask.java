/*
 * Shows the track info for an item from its title and location alone, blanking artist, album,
 * genre and comment. It takes the same steps as the metadata callback, but runs as a Runnable and
 * calls refreshMenu at a different point.
 */
package com.ixlerel.dev5838.app837500;

final class Audioplayer_1595028044_2ed01f0b99_ShowTrackInfoTask
  implements Runnable
{
  final Audioplayer_1595028044_2ed01f0b99 activity;
  final AudioItem item;

  /**
   * Fallback when no metadata is available: the dialog shows only the item's title and location.
   */
  Audioplayer_1595028044_2ed01f0b99_ShowTrackInfoTask(Audioplayer_1595028044_2ed01f0b99 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audioplayer_1595028044_2ed01f0b99.cancelTrackInfoTimeout(activity);
    // Runs before trackInfoReady is set.
    Audioplayer_1595028044_2ed01f0b99.refreshMenu(activity);
    // Every field is written here, so no value from an earlier item is left behind.
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoLocation = item.location;
    Audioplayer_1595028044_2ed01f0b99.updateTrackInfoText(activity);
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
