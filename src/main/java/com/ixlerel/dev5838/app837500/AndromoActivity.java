/*
 * Base screen that subclasses configure through abstract hooks, which onCreate calls in a fixed
 * order: the detail style goes onto the theme before the superclass creates the window, then come
 * the layout, the status-bar color, the toolbar as action bar, and Up where the parent is
 * reachable. A second later, if the screen is not finishing, onDelayedAdLoad runs. The Up item
 * resolves the parent class from getParentClassNamesArray by reflection and returns to it.
 * NavigationHelper relies on the same parent lookup.
 */
package com.ixlerel.dev5838.app837500;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Base of the app's screens. It lays out the screen through setContentView(), sets up the
 * toolbar, applies the detail style to detail screens, shows Up where the parent screen named by
 * getParentClassNamesArray() can be reached and goes there, and starts the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * One second, the wait between onCreate and onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Tells whether an activity of the app can navigate up to its parent screen.
     */
    public static final class NavigationHelper {
        /**
         * True where the activity names a parent screen other than itself that the app holds.
         * The style names the look of the screen's navigation ("material": the toolbar's Up).
         */
        public static boolean canNavigateUp(Activity activity, String style) {
            // Any activity not derived from AndromoActivity gets false; otherwise the result is
            // true exactly when getParentClass resolves a class.
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClass() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The style laid over the theme of a detail screen.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /**
     * Runs a while after the screen is created, when its ads may load.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and the layout, so the window and views are built with the
        // detail overrides already in the theme.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        // The status-bar color can only be set from Lollipop (API 21) on; earlier versions keep
        // the theme's color.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only if the subclass enables it and the layout has a
        // view with that id; otherwise any action bar the theme supplies is used below.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up shows only when the subclass reports its parent reachable; onOptionsItemSelected
            // also needs a resolvable parent class before it acts.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posted to the decor view so it runs on the main thread after one second; the isFinishing
        // check skips the ad load for a screen that is already closing.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_LOAD_DELAY_MILLIS);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parentClass = getParentClass();
        // Only the home (Up) item is handled here, and only with a reachable, resolvable parent;
        // everything else, including Up without a parent, goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable() && parentClass != null) {
            Intent upIntent = new Intent(this, parentClass);
            // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance in the task,
            // dropping the screens above it, rather than stacking a new copy.
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(upIntent);
            // This screen is finished explicitly as well, so it leaves the back stack even when no
            // matching parent lies below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first parent screen named for this one that the app holds and that is not this screen,
     * or null.
     */
    Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                // The screen's own class name is skipped, so a screen never becomes its own
                // parent; for example names {Self, Home} yield Home.
                if (!name.equals(getClass().getName())) {
                    try {
                        // The first name that loads wins, and names that fail to load are passed
                        // over; if none loads, the result is null.
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
        }
        return null;
    }
}
