/*
 * Both values are read from the current display metrics, so they change when the screen turns.
 */
package com.ixlerel.dev5838.app837500;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures for ColumnGridLayoutManager. A grid's span count is chosen for the screen held
 * upright; where the screen is wider than that, the columns are made to keep about the same
 * width.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * The width, in pixels, that a grid's span count is meant for: the screen's shorter side.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 screen gives 1080, whether it is held upright or turned.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Whether the screen is now wider than the reference width, so that the column count should
     * follow the width.
     */
    public static boolean useFlexibleColumns(Context context) {
        // Example: turned to 1920 by 1080, 1920 > 1080 gives true. Held upright, 1080 > 1080 gives
        // false, as does any square screen.
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
    }
}
