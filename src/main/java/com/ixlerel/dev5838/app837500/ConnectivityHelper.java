/*
 * Asks the system connectivity service, through the application instance, for the active network.
 * A missing manager and a missing active network both count as not connected.
 */
package com.ixlerel.dev5838.app837500;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection now.
 */
public final class ConnectivityHelper {
    private ConnectivityHelper() {
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
