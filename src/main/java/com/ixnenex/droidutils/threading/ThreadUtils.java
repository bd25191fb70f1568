/*
 * Converts a timeout in seconds to milliseconds and then either sleeps the current thread or waits
 * on a monitor. An interruption is logged instead of passed on, so callers of these methods never
 * see InterruptedException. The wait and notify helpers take the object's lock themselves, so a
 * caller does not need to hold it. A waiter wakes when another thread notifies it or when its
 * timeout ends.
 */
package com.ixnenex.droidutils.threading;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.logging.Logger;

import java.util.concurrent.TimeUnit;

/**
 * wrapper for common Thread functions
 */
public final class ThreadUtils {

    private static final String TAG = ThreadUtils.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private ThreadUtils() {}

    public static void sleep(int timeoutSeconds) {
        try {
            long milliSeconds = TimeUnit.MILLISECONDS.convert(timeoutSeconds, TimeUnit.SECONDS);
            Thread.sleep(milliSeconds);
        } catch (InterruptedException ie) {
            logger.e(ie);
        }
    }

    public static void sleep(long timeoutSeconds) {
        try {
            long milliSeconds = TimeUnit.MILLISECONDS.convert(timeoutSeconds, TimeUnit.SECONDS);
            Thread.sleep(milliSeconds);
        } catch (InterruptedException ie) {
            logger.e(ie);
        }
    }

    public static void wait(Object syncObject, int timeoutSeconds) {
        try {
            long milliSeconds = TimeUnit.MILLISECONDS.convert(timeoutSeconds, TimeUnit.SECONDS);
            synchronized (syncObject) {
                // A timeout of 0 seconds becomes Object.wait(0), which waits with no time limit
                // until notified.
                syncObject.wait(milliSeconds);
            }
        } catch (InterruptedException ie) {
            logger.e(ie);
        }
    }

    public static void wait(Object syncObject) {
        // Uses DEFAULT_TIMEOUT_SECONDS, so the wait ends after 30000 ms if nothing notifies.
        wait(syncObject, DEFAULT_TIMEOUT_SECONDS);
    }

    public static void notify(Object syncObject) {
        synchronized (syncObject) {
            // Wakes a single thread waiting on this same object.
            syncObject.notify();
        }
    }

}
