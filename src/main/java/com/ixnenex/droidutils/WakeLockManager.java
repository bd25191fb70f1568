/*
 * Keeps partial wake locks in a shared map keyed by an id, so a lock acquired in one place can be
 * released elsewhere by passing the same id. Acquiring creates the lock on first use and reuses it
 * afterwards; releasing lets it go and drops the map entry.
 */
package com.ixnenex.droidutils;

import android.content.Context;
import android.os.PowerManager;

import com.ixnenex.droidutils.logging.Logger;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class WakeLockManager {
    public static final String EXTRA_WAKELOCK_ID = "wakelock_manager_wakelock_ID";
    private static final String TAG = WakeLockManager.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    private static final ConcurrentHashMap<String, PowerManager.WakeLock> wakeLocks = new ConcurrentHashMap<String, PowerManager.WakeLock>();
    /**
     * The power service is looked up once, when the class loads.
     */
    private static final PowerManager powerManager = (PowerManager) AppDelegateBase.getInstance().getSystemService(Context.POWER_SERVICE);

    private WakeLockManager() {
    }

    public static String acquireWakeLock() {
        // A random UUID serves as the id, which the caller must keep to release the lock.
        String wakeLockId = UUID.randomUUID().toString();
        acquireWakeLock(wakeLockId);

        return wakeLockId;
    }

    public static void acquireWakeLock(String wakeLockId) {
        PowerManager.WakeLock wakeLock;
        if (wakeLocks.containsKey(wakeLockId)) {
            wakeLock = wakeLocks.get(wakeLockId);
        } else {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockId);
            wakeLocks.put(wakeLockId, wakeLock);
        }

        // The held check means acquiring the same id twice still needs only one release.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public static void releaseWakeLock(String wakeLockId) {
        // An unknown or already released id does nothing.
        if (wakeLocks.containsKey(wakeLockId)) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(wakeLockId);

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            wakeLocks.remove(wakeLockId);
        }
    }
}
