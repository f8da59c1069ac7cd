/*
 * Answers whether the device has a connected active network, using a context stored once through
 * setContext and read from any thread.
 */
package com.cyrevik.saad_ghamidi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether a network is connected; AudioCacheService hands it the application's context. */
final class NetworkUtil {
    /**
     * Volatile so a context set on one thread is seen by checks on others; until setContext runs
     * it is null and every check answers false.
     */
    private static volatile Context context;

    private NetworkUtil() {
    }

    static void setContext(Context context) {
        NetworkUtil.context = context.getApplicationContext();
    }

    static boolean isNetworkAvailable() {
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
