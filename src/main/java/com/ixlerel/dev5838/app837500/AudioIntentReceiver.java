/*
 * Broadcast receiver whose onReceive does nothing with any intent it receives.
 */
package com.ixlerel.dev5838.app837500;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
