/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.ixlerel.dev5838.app837500;

import android.widget.Toast;

final class Audioplayer_1609199066_2a5a009d3f_UnableToGetInfoTask implements Runnable {
    final Audioplayer_1609199066_2a5a009d3f activity;

    Audioplayer_1609199066_2a5a009d3f_UnableToGetInfoTask(Audioplayer_1609199066_2a5a009d3f activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
