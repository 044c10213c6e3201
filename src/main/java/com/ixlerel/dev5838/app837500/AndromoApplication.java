/*
 * Stores itself in a static field during onCreate, so getInstance returns null until the
 * application has been created.
 */
package com.ixlerel.dev5838.app837500;

import android.app.Application;

/**
 * The app's Application. Keeps the running instance, so that code without a Context of its own
 * (a content provider's messages, static checks) can reach the app's resources.
 */
public class AndromoApplication extends Application {
    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate and never cleared.
        instance = this;
    }
}
