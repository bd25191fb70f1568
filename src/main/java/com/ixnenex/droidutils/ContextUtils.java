/*
 * Unregisters a broadcast receiver from the application context, logging rather than propagating
 * any exception, such as one for a receiver that is not registered.
 */
package com.ixnenex.droidutils;

import android.content.BroadcastReceiver;

import com.ixnenex.droidutils.logging.Logger;

public final class ContextUtils {

    private static final String TAG = ContextUtils.class.getSimpleName();
    /**
     * Resolved at class load, so AppDelegateBase must already be constructed.
     */
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private ContextUtils() {}

    public static void safeUnregister(BroadcastReceiver broadcastReceiver) {
        try {
            AppDelegateBase.getInstance().getApplicationContext().unregisterReceiver(broadcastReceiver);
        } catch (Exception exception) {
            logger.e(exception);
        }
    }
}
