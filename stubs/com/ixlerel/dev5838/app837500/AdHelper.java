/*
 * Both methods ignore their arguments and return at once.
 */
package com.ixlerel.dev5838.app837500;

import android.app.Activity;
import android.widget.LinearLayout;

import com.ixlerel.dev5838.app837500.ads.AdPlacement;

/**
 * Stand-in for the ad network, which is not rebuilt here: it loads no ad and leaves the banner's
 * container empty, so the screens run as they would without a fill.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdPlacement placement) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
