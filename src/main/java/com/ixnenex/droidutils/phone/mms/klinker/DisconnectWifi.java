/*
 * Broadcast receiver that reads the new supplicant state from each intent it gets and asks
 * WifiManager to disconnect from Wi-Fi for any state other than scanning.
 */
package com.ixnenex.droidutils.phone.mms.klinker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

public class DisconnectWifi extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // disconnect unless the new supplicant state is scanning
        if (!intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE).equals(SupplicantState.SCANNING)) {
            wifi.disconnect();
        }
    }
}
