/*
 * Reports whether the device has a connected network right now, by asking the application
 * context's ConnectivityManager for its active network.
 */
package com.ixnenex.droidutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the active network is connected, whatever its type.
     */
    public static boolean isOnline() {
        ConnectivityManager connManager = (ConnectivityManager) AppDelegateBase.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        // No active network gives a null NetworkInfo, which counts as offline.
        return (networkInfo != null) && networkInfo.isConnected();
    }
}
