/*
 * Fades a panel's alpha over the system's short animation time, which is read once when the helper
 * is created.
 */
package com.ixlerel.dev5838.app837500;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides a photo's caption panel, fading it where asked to animate.
 */
public class CaptionHelper {
    private final long fadeMillis;

    private CaptionHelper(long fadeMillis) {
        this.fadeMillis = fadeMillis;
    }

    public static CaptionHelper create(Activity activity) {
        return new CaptionHelper(activity.getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    public void setVisible(final View panel, final boolean visible, boolean animate) {
        // Cancelling first stops the end action of an earlier fade, which runs only when an
        // animation ends normally, from overriding this call.
        panel.animate().cancel();
        if (!animate) {
            panel.setAlpha(1f);
            panel.setVisibility(visible ? View.VISIBLE : View.GONE);
            return;
        }
        // The panel must be VISIBLE during either fade. When hiding, it becomes GONE only in the
        // end action, after its alpha reaches 0.
        panel.setVisibility(View.VISIBLE);
        panel.setAlpha(visible ? 0f : 1f);
        panel.animate().alpha(visible ? 1f : 0f).setDuration(fadeMillis).withEndAction(new Runnable() {
            @Override
            public void run() {
                panel.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }
}
