/*
 * Defines the operations an analytics back end must offer: setup with the application, user
 * identity, named events with optional data, payments, and flushing queued data.
 */
package com.ixnenex.droidutils.analytics;

import android.app.Application;

import com.ixnenex.droidutils.api.mdrscommons.Payment;

import java.util.Map;

public interface AnalyticsProvider {
    void initialize(Application application);

    void setUserProfile(String userID, String email);

    void recordAction(String action);

    void recordAction(String action, Map<String, Object> data);

    void recordPayment(Payment payment);

    void flush();

    /**
     * A do-nothing implementation for when no analytics back end is wanted; every call is ignored.
     */
    AnalyticsProvider EMPTY = new AnalyticsProvider() // Empty analytics service
    {
        @Override
        public void initialize(Application application) {
        }

        @Override
        public void setUserProfile(String userID, String email) {
        }

        @Override
        public void recordAction(String action) {
        }

        @Override
        public void recordAction(String action, Map<String, Object> data) {
        }

        @Override
        public void recordPayment(Payment payment) {
        }

        @Override
        public void flush() {
        }
    };
}
