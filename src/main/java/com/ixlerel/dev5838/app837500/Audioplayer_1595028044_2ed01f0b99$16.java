package com.ixlerel.dev5838.app837500;

final class Audioplayer_1595028044_2ed01f0b99$16
  implements TrackLoader.TrackCallback
{
  final Audioplayer_1595028044_2ed01f0b99 activity;
  final AudioItem item;

  /**
   * Keeps the activity and the item the track was requested for.
   */
  Audioplayer_1595028044_2ed01f0b99$16(Audioplayer_1595028044_2ed01f0b99 paramAudioplayer_1595028044_2ed01f0b99, AudioItem paramAudioItem)
  {
    activity = paramAudioplayer_1595028044_2ed01f0b99;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackLoaded(TrackInfo paramTrackInfo)
  {
    Audioplayer_1595028044_2ed01f0b99.access$3300(activity, item, paramTrackInfo);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 update lastStatusMessage; all others are dropped.
    if ((paramInt == -3) || (paramInt == -1))
      activity.lastStatusMessage = paramString;
  }
}
