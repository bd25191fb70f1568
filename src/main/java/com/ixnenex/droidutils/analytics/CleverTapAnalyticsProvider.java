/*
 * Sends analytics to CleverTap: the constructor registers lifecycle callbacks, and initialize
 * obtains the client that every other method uses, so initialize must run before any recording
 * call. Events, profiles and payments are pushed as name-value maps, and the profile is flushed at
 * once while events wait for flush.
 */
package com.ixnenex.droidutils.analytics;

import android.app.Application;
import android.util.Log;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.api.mdrscommons.Payment;

import java.util.HashMap;
import java.util.Map;

public class CleverTapAnalyticsProvider implements AnalyticsProvider {
    private static final String TAG = CleverTapAnalyticsProvider.class.getSimpleName();
    protected CleverTapAPI mCleverTapAPI;

    public CleverTapAnalyticsProvider(Application application) {
        ActivityLifecycleCallback.register(application);
    }

    @Override
    public void initialize(Application application) {
        try {
            // If obtaining the client throws, the error is only logged and mCleverTapAPI stays
            // unset.
            mCleverTapAPI = CleverTapAPI.getInstance(application.getApplicationContext());
            mCleverTapAPI.enablePersonalization();

            // Verbose SDK logging is switched on only in debug builds.
            if (AppDelegateBase.getInstance().isDebug()) {
                CleverTapAPI.setDebugLevel(1);
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public void setUserProfile(final String id, final String email) {
        HashMap<String, Object> userInfo = new HashMap<String, Object>();
        // Profile keys here are fixed names; the id is stored under Username.
        userInfo.put("Username", id);
        userInfo.put("Email", email);
        mCleverTapAPI.profile.push(userInfo);
        mCleverTapAPI.flush(); // Send the user profile immediately
    }

    @Override
    public void recordAction(final String action) {
        mCleverTapAPI.event.push(action);
    }

    @Override
    public void recordAction(final String action, final Map<String, Object> data) {
        mCleverTapAPI.event.push(action, data);
    }

    @Override
    public void recordPayment(Payment payment) {
        // Store the 'Charged' event
        HashMap<String, Object> chargeDetails = new HashMap<>();
        // The paid amount is reduced to digits and dots, so "$4.99" is sent as "4.99".
        chargeDetails.put("Amount", StringUtils.decimalOnly(payment.getPaidAmount()));
        // Currency and payment mode are fixed values, whatever the payment holds.
        chargeDetails.put("Currency", "USD");
        chargeDetails.put("Payment Mode", "GooglePlay");
        chargeDetails.put("Charged ID", payment.getOrderNumber());
        mCleverTapAPI.event.push("Charged", chargeDetails);
    }

    @Override
    public void flush() {
        mCleverTapAPI.flush();
    }
}
