/*
 * Fills the activity's track info fields for one item once its metadata arrives, then rebuilds the
 * info text, refreshes the menu and shows dialog 2. Dialog 3 is removed and cancelTrackInfoTimeout
 * is called before any field is touched.
 */
package com.ixlerel.dev5838.app837500;

final class Audioplayer_1595028044_2ed01f0b99_MetadataCallback
  implements MetadataCallback
{
  final Audioplayer_1595028044_2ed01f0b99 activity;
  final AudioItem item;

  /**
   * Keeps the activity and the item whose info is being shown.
   */
  Audioplayer_1595028044_2ed01f0b99_MetadataCallback(Audioplayer_1595028044_2ed01f0b99 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    activity.removeDialog(3);
    Audioplayer_1595028044_2ed01f0b99.cancelTrackInfoTimeout(activity);
    activity.infoTitle = item.title;
    // Null metadata leaves the fields empty rather than null.
    if (metadata != null)
    {
      activity.infoArtist = metadata.artist;
      activity.infoAlbum = metadata.album;
      activity.infoGenre = metadata.genre;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    // The comment is blanked in both branches, so a comment left from an earlier item never stays
    // in the fields.
    activity.infoComment = "";
    // Title and location always come from the item, never the metadata.
    activity.infoLocation = item.location;
    // Called only once all six fields hold this item's values, so the text never mixes this item
    // with an earlier one.
    Audioplayer_1595028044_2ed01f0b99.updateTrackInfoText(activity);
    // Set before refreshMenu runs, unlike the Runnable fallback.
    activity.trackInfoReady = true;
    Audioplayer_1595028044_2ed01f0b99.refreshMenu(activity);
    activity.showDialog(2);
  }
}
