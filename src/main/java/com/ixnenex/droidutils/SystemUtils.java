package com.ixnenex.droidutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.provider.Settings;

import com.ixnenex.droidutils.logging.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SystemUtils {
    private static final String TAG = SystemUtils.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private SystemUtils() {
    }

    /**
     * Procedure for toggling wifi state
     *
     * @param active            active set true to activate wifi, set false to deactivate wifi
     * @param wifiStateListener Wifi state listener to receive wifi activate state or wifi deactivate state.
     */
    public static void changeWifiState(final boolean active, final WifiStateListener wifiStateListener) {
        final Context context = AppDelegateBase.getInstance().getApplicationContext();

        // Register receiver to get wifi connection status in callback
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

        // The receiver runs on this thread, not the main looper. A caller on the main thread
        // blocks in await below, and its own callback would never be delivered there.
        HandlerThread handlerThread = new HandlerThread("wifiStateListenerThread");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());

        final CountDownLatch latch = new CountDownLatch(1);
        // Set by whichever of the receiver and the wait below ends the call first, so only that
        // one reports and unregisters.
        final AtomicBoolean done = new AtomicBoolean();

        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any connectivity broadcast that finds the wanted state ends the wait, including
                // one for a state that already held. onStateChanged runs on the handler thread.
                if (SystemUtils.isWifiConnected() == active && done.compareAndSet(false, true)) {
                    if (wifiStateListener != null) {
                        wifiStateListener.onStateChanged();
                    }

                    context.unregisterReceiver(this);
                    latch.countDown();
                }
            }
        };

        // Registered before toggling, so the broadcast caused by setWifiEnabled cannot be missed.
        context.registerReceiver(receiver, intentFilter, null, handler);

        // Toggling wifi state
        WifiManager wifiManager = (WifiManager) AppDelegateBase.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(active);

        try {
            // Blocks the caller for up to 10 seconds. onTimeout runs on the calling thread.
            if (!latch.await(10, TimeUnit.SECONDS) && done.compareAndSet(false, true)) // If timeout
            {
                if (wifiStateListener != null) {
                    wifiStateListener.onTimeout();
                }
                context.unregisterReceiver(receiver);
            }
        } catch (InterruptedException ex) {
            logger.e(ex);
            if (done.compareAndSet(false, true)) {
                context.unregisterReceiver(receiver);
            }
        } finally {
            // Runs on success, timeout and interrupt, so the handler thread never outlives the
            // call.
            handlerThread.quit();
        }
    }

    public static boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) AppDelegateBase.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();

        // Only the active network counts. Wifi that is connected but not the default network gives
        // false.
        return (mWifi != null) && (mWifi.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Requests the user to whitelist the app from Doze mode, or opens the
     * battery optimization settings if it is already whitelisted.
     *
     * @param context
     */
    public static void requestDozeModeWhitelist(Context context) {
        Intent intent = new Intent();
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(packageName))
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        else {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
        }

        // The intent carries no new-task flag, so context should be an Activity.
        // isIgnoringBatteryOptimizations needs API 23 or later.
        context.startActivity(intent);
    }

    /**
     * Checks if the app is whitelisted from Doze mode.
     *
     * @return true if Android version >= 6.0 user has whitelisted app from doze mode OR Android version < 6.0
     * OR manufacturer is samsung OR device doesn't provide the doze whitelist request screen
     */
    public static boolean isWhitelistedFromDoze() {
        // Defaults to true, so Samsung devices, devices with no screen for the whitelist request,
        // and versions below M all report whitelisted.
        boolean isWhiteListed = true;
        if (StringUtils.isBlank(Build.MANUFACTURER)
                || !Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + ApplicationUtils.getPackageName()));
            boolean toDoWhiteListing = intent.resolveActivityInfo(AppDelegateBase.getInstance().getPackageManager(), 0) != null;   // Device's which don't have Doze mode as well
            if (toDoWhiteListing) {
                PowerManager powerManager = (PowerManager) AppDelegateBase.getInstance().getSystemService(Context.POWER_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    isWhiteListed = powerManager.isIgnoringBatteryOptimizations(ApplicationUtils.getPackageName());
                }
            }
        }

        return isWhiteListed;
    }

    public interface WifiStateListener {
        void onStateChanged();

        void onTimeout();
    }
}
