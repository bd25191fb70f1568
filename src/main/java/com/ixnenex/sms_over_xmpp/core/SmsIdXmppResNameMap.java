package com.ixnenex.sms_over_xmpp.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.sms_over_xmpp.AppDelegate;

/**
 * Remembers which XMPP resource asked for each SMS the phone sent, so the sync can mark the
 * message as created by it. Entries are keyed by the phone's thread id and SMS id and are kept
 * until sign-out.
 */
public final class SmsIdXmppResNameMap {
    private static final String TAG = SmsIdXmppResNameMap.class.getSimpleName();
    private static SharedPreferences mSharedPreferences = AppDelegate.getInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);

    private SmsIdXmppResNameMap() {
    }

    public static void addMap(String threadId, String smsId, String xmppResourceName) {
        mSharedPreferences.edit().putString(getKey(threadId, smsId), xmppResourceName).commit();
    }

    /**
     * Null when the SMS was not sent for an XMPP resource.
     */
    public static String getXmppResourceName(String threadId, String smsId) {
        return mSharedPreferences.getString(getKey(threadId, smsId), null);
    }

    public static void clear() {
        mSharedPreferences.edit().clear().commit();
    }

    private static String getKey(String threadId, String smsId) {
        return threadId + "_" + smsId;
    }
}
