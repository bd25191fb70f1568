/*
 * Reads the ANDROID_ID secure setting through the application's content resolver, so
 * AppDelegateBase must already be constructed.
 */
package com.ixnenex.droidutils;

import android.provider.Settings;

public final class DeviceUtils {

    private DeviceUtils() {}

    public static final String getDeviceId() {
        return Settings.Secure.getString(AppDelegateBase.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
