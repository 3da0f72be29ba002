package com.valterio.laguindia.fulloffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection; AudioCacheService hands it its context.
 */
final class NetworkChecker {
    static Context context;

    private NetworkChecker() {
    }

    static boolean isAvailable() {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
