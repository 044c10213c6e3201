/*
 * Static helpers, never instantiated, around the ACTION_SET_WALLPAPER intent: one checks that some
 * activity handles it, the other opens it through a chooser.
 */
package com.ixlerel.dev5838.app837500;

import android.app.Activity;
import android.content.Intent;

/**
 * The way to a wallpaper where no app takes a photo through the "set as" chooser: the system's
 * own wallpaper picker.
 */
public final class WallpaperHelper {
    private WallpaperHelper() {
    }

    /**
     * Whether a photo goes through the chooser even where it could be set directly. The direct
     * way is kept wherever the device has it.
     */
    public static boolean isChooserForced() {
        return false;
    }

    public static boolean hasFallback() {
        // resolveActivity returns null when no installed activity handles the intent.
        return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
    }

    public static void openFallback(Activity activity) {
        // Wrapped in a chooser titled from R.string.set_as_chooser_title, so the user picks among
        // all handlers.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), activity.getString(R.string.set_as_chooser_title)));
    }
}
