package com.garvevik.doorbell;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity whether the network can be used.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    /** A network is connected. */
    static boolean isAvailable() {
        return isAvailable(ActivityThread.currentApplication());
    }

    static boolean isAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // No active network means not available.
        return info != null && info.isConnected();
    }

    /** Downloads may run: a network is connected and it is not roaming. */
    static boolean isDownloadAllowed() {
        NetworkInfo info = getActiveNetwork(ActivityThread.currentApplication());
        // Roaming blocks downloads even while a network is connected.
        return info != null && info.isConnected() && !info.isRoaming();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        // A null context or a missing connectivity service gives null, which every check reads as
        // no network.
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
