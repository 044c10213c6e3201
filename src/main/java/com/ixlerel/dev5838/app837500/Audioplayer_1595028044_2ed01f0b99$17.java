package com.ixlerel.dev5838.app837500;

final class Audioplayer_1595028044_2ed01f0b99$17
  implements MetadataCallback
{
  final Audioplayer_1595028044_2ed01f0b99 activity;
  final AudioItem item;

  /**
   * Keeps the activity and the item whose info is being shown.
   */
  Audioplayer_1595028044_2ed01f0b99$17(Audioplayer_1595028044_2ed01f0b99 paramAudioplayer_1595028044_2ed01f0b99, AudioItem paramAudioItem)
  {
    activity = paramAudioplayer_1595028044_2ed01f0b99;
    item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    activity.removeDialog(3);
    Audioplayer_1595028044_2ed01f0b99.access$5300(activity);
    activity.infoTitle = item.title;
    // Null metadata leaves the fields empty rather than null.
    if (paramTrackMetadata != null)
    {
      activity.infoArtist = paramTrackMetadata.artist;
      activity.infoAlbum = paramTrackMetadata.album;
      activity.infoGenre = paramTrackMetadata.genre;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    // Title and location always come from the item, never the metadata.
    activity.infoLocation = item.location;
    Audioplayer_1595028044_2ed01f0b99.access$5100(activity);
    // Set before access$5500 runs, unlike the Runnable fallback.
    activity.trackInfoReady = true;
    Audioplayer_1595028044_2ed01f0b99.access$5500(activity);
    activity.showDialog(2);
  }
}
