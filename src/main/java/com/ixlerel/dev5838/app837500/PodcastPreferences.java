/*
 * Hosts the podcast settings screen: the preference fragment fills a container under a toolbar
 * that serves as the action bar with up navigation. A static helper reads the default play mode
 * from the default shared preferences for use anywhere in the app.
 */
package com.ixlerel.dev5838.app837500;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.podcast_preferences_layout);
        // Replace keeps a single preference fragment in the container, even when onCreate runs
        // again.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            // The toolbar becomes the action bar only if the layout has one, and the following
            // setup checks for an action bar before using it.
            setSupportActionBar(this.toolbar);
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setDisplayUseLogoEnabled(false);
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up navigation simply finishes this screen, and the item is still passed to the
                // superclass afterwards.
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tells the ad helper that this activity stopped.
        AdHelper.onActivityStop(this);
    }

    public static PlayMode getDefaultPlayMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key stores a PlayMode constant name, and STREAM is used when the key or preferences
        // are missing. valueOf throws IllegalArgumentException if the stored string matches no
        // constant.
        return preferences != null ? PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name())) : PlayMode.STREAM;
    }
}
