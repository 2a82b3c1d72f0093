/*
 * Answers whether the device has a connected default network, asking the application context's
 * ConnectivityManager.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * Whether a network is connected.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a missing active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
