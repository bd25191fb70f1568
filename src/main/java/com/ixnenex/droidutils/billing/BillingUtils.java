/*
 * Binds to the Play Store in-app billing service and blocks the calling thread until the
 * connection callback delivers the binder. It then returns the service interface and the
 * connection together in one container. The caller owns the binding and must unbind the returned
 * connection once done.
 */
package com.ixnenex.droidutils.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.logging.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class BillingUtils {
    private static final String TAG = BillingUtils.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private BillingUtils() {
    }

    /*
    you have to call unbindService after getBoundBillingService in a finally{}
     */
    public static PlaystoreBillingContainer getBoundBillingService(Context context) throws TimeoutException, InterruptedException {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The latch lets this thread wait for onServiceConnected. Android delivers that callback
        // on the main thread, so calling this method from the main thread would block it until the
        // 60-second timeout.
        final CountDownLatch latch = new CountDownLatch(1);
        final PlaystoreBillingContainer container = new PlaystoreBillingContainer();
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(service);
                container.setBillingService(billingService);
                latch.countDown();
            }
        };
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!latch.await(60, TimeUnit.SECONDS)) {
            throw new TimeoutException("billing service didnt respond in 60 secs");
        }
        // The connection is stored only after the latch releases; on timeout the method throws and
        // no container is returned.
        container.setServiceConnection(serviceConnection);
        return container;
    }
}
