/*
 * Reports that a track's info could not be fetched: it removes the activity's dialog 3, then shows
 * a long toast with the unable_to_get_track_info message.
 */
package com.ixlerel.dev5838.app837500;

import android.widget.Toast;

final class Audioplayer_1595028044_2ed01f0b99_UnableToGetInfoTask
  implements Runnable
{
  final Audioplayer_1595028044_2ed01f0b99 activity;

  Audioplayer_1595028044_2ed01f0b99_UnableToGetInfoTask(Audioplayer_1595028044_2ed01f0b99 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
