/*
 * Answers device restriction checks through the application instance's user service.
 */
package com.ixlerel.dev5838.app837500;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * What the device allows the app to do.
 */
public final class DeviceCompat {
    private DeviceCompat() {
    }

    /**
     * True where the device doesn't let this user change the wallpaper.
     */
    public static boolean isWallpaperUnsupported() {
        // Below Android N the check isn't made and the answer is false. From N on, the current
        // user's DISALLOW_SET_WALLPAPER restriction decides.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && ((UserManager) AndromoApplication.getInstance().getSystemService(Context.USER_SERVICE)).hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER);
    }
}
