package com.ixnenex.sms_over_xmpp.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.sms_over_xmpp.AppDelegate;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's own settings and sync marks, in one shared instance. Its preferences file is opened
 * when the class loads, so AppDelegate must exist by then. Every setter writes synchronously.
 */
public final class LocalPreferences {
    private static final String TAG = LocalPreferences.class.getSimpleName();
    public static final LocalPreferences Instance = new LocalPreferences();

    private static final String KEY_LAST_SYNCED_SMS_ID = "last_synced_sms_id";
    private static final String KEY_LAST_SYNCED_THREAD_ID = "last_synced_thread_id";
    private static final String KEY_LAST_XMPP_ONLINE_DATE = "last_xmpp_online_date";
    private static final String KEY_LAST_PUSH_NOTIFICATION_SYNC_DATE = "last_push_notification_sync_date";
    private static final String KEY_SYNC_MESSAGES_SENT_VIA_ANDROID = "sync_messages_sent_via_android";
    private static final String KEY_IGNORE_DOZE_MODE_WARNINGS = "ignore_doze_mode_warnings";
    private static final String KEY_SYNCED_CONTACT_IDS = "synced_contact_ids";
    private static final String KEY_CURRENT_PHONE_NUMBER = "current_phone_number";

    private SharedPreferences mPreferences;

    private LocalPreferences() {
        mPreferences = AppDelegate.getInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * Removes every value, so all getters return their defaults again.
     */
    public void clear() {
        mPreferences.edit().clear().commit();
    }

    /**
     * Null until a sync has stored one.
     */
    public String getLastSyncedSmsId() {
        return mPreferences.getString(KEY_LAST_SYNCED_SMS_ID, null);
    }

    public void setLastSyncedSmsId(String value) {
        mPreferences.edit().putString(KEY_LAST_SYNCED_SMS_ID, value).commit();
    }

    public String getLastSyncedThreadId() {
        return mPreferences.getString(KEY_LAST_SYNCED_THREAD_ID, null);
    }

    public void setLastSyncedThreadId(String value) {
        mPreferences.edit().putString(KEY_LAST_SYNCED_THREAD_ID, value).commit();
    }

    /**
     * When the user was last seen online in XMPP, in milliseconds; 0 when never.
     */
    public long getLastXmppOnlineDate() {
        return mPreferences.getLong(KEY_LAST_XMPP_ONLINE_DATE, 0);
    }

    public void setLastXmppOnlineDate(long value) {
        mPreferences.edit().putLong(KEY_LAST_XMPP_ONLINE_DATE, value).commit();
    }

    /**
     * Date of the newest message already pushed; 0 when none.
     */
    public long getLastPushNotificationSyncDate() {
        return mPreferences.getLong(KEY_LAST_PUSH_NOTIFICATION_SYNC_DATE, 0);
    }

    public void setLastPushNotificationSyncDate(long value) {
        mPreferences.edit().putLong(KEY_LAST_PUSH_NOTIFICATION_SYNC_DATE, value).commit();
    }

    /**
     * Whether messages sent from the phone itself are synced too. On until the user turns it off.
     */
    public boolean syncMessagesSentViaAndroid() {
        return mPreferences.getBoolean(KEY_SYNC_MESSAGES_SENT_VIA_ANDROID, true);
    }

    public void setSyncMessagesSentViaAndroid(boolean value) {
        mPreferences.edit().putBoolean(KEY_SYNC_MESSAGES_SENT_VIA_ANDROID, value).commit();
    }

    /**
     * Off by default, so the Doze Mode warnings are shown.
     */
    public boolean ignoreDozeModeWarnings() {
        return mPreferences.getBoolean(KEY_IGNORE_DOZE_MODE_WARNINGS, false);
    }

    public void setIgnoreDozeModeWarnings(boolean value) {
        mPreferences.edit().putBoolean(KEY_IGNORE_DOZE_MODE_WARNINGS, value).commit();
    }

    /**
     * The ids of the contacts the user chose to sync. An empty set, never null, when none are
     * stored; the returned set is a copy.
     */
    public Set<String> getSyncedContactIds() {
        return new HashSet<String>(mPreferences.getStringSet(KEY_SYNCED_CONTACT_IDS, new HashSet<String>()));
    }

    public void setSyncedContactIds(Set<String> value) {
        mPreferences.edit().putStringSet(KEY_SYNCED_CONTACT_IDS, new HashSet<String>(value)).commit();
    }

    public void setCurrentPhoneNumber(String value) {
        mPreferences.edit().putString(KEY_CURRENT_PHONE_NUMBER, value).commit();
    }
}
