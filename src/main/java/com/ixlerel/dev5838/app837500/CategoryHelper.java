/*
 * Reads the category id from the screen's intent; both a null intent and a missing extra give -1.
 */
package com.ixlerel.dev5838.app837500;

import android.app.Activity;

/**
 * The category a screen was opened for, from its intent's "category_id"; -1 for none.
 */
public final class CategoryHelper {
    private CategoryHelper() {
    }

    public static int getCategoryId(Activity activity) {
        return activity.getIntent() != null ? activity.getIntent().getIntExtra("category_id", -1) : -1;
    }
}
