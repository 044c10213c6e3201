/*
 * The preference tree is inflated from the XML resource. rootKey, when given, makes the screen
 * show that nested preference screen instead.
 */
package com.ixlerel.dev5838.app837500;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The podcast settings screen, read from res/xml/podcast_preferences.xml into the default
 * shared preferences.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
    }
}
