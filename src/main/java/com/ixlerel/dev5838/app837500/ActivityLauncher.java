/*
 * A static helper that starts an intent from a given activity; its private constructor blocks
 * instances.
 */
package com.ixlerel.dev5838.app837500;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen from another.
 */
public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
