/*
 * Shared constant values: integer purchase-state codes and provider identifier strings, kept in a
 * final class with a private constructor so it is never instantiated.
 */
package com.ixnenex.droidutils.api.mdrscommons;

public final class Constants {

    private Constants() {

    }

    public static final int PURCHASE_STATE_PURCHASED = 0;
    public static final int PURCHASE_STATE_CANCELED = 1;
    public static final int PURCHASE_STATE_REFUNDED = 2;

    public static final String PAYMENT_PROVIDER_GOOGLE_PLAY = "google_play";
    public static final String PUSH_PROVIDER_GOOGLE_CLOUD_MESSAGING = "google_cloud_messaging";

}
