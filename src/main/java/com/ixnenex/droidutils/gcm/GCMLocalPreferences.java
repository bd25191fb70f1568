/*
 * Singleton store for the GCM registration token and a flag telling whether that token was
 * reported to the server, kept in a private SharedPreferences file named after the class. Every
 * write uses commit, so it is written before the setter returns.
 */
package com.ixnenex.droidutils.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.AppDelegateBase;

public final class GCMLocalPreferences {
    private static final String TAG = GCMLocalPreferences.class.getSimpleName();
    private static final String KEY_SHARED_PREF_NAME = TAG;
    /**
     * Opened once during class loading, so AppDelegateBase's instance must exist by then.
     */
    private static final SharedPreferences preferences = AppDelegateBase.getInstance()
            .getSharedPreferences(KEY_SHARED_PREF_NAME, Context.MODE_PRIVATE);


    private static final String KEY_SENT_2_SERVER = "sent_2_server";
    private static final String KEY_SERVER_PUSH_REGISTRATION_ID = "gcm_server_push_registration_id";
    private static final String KEY_GCM_REGISTRATION_TOKEN = "gcm_registration_token";

    private static final GCMLocalPreferences instance = new GCMLocalPreferences();

    public static GCMLocalPreferences getInstance() {
        return instance;
    }

    private GCMLocalPreferences() {
    }

    public void setSent2Server(boolean value) {
        preferences.edit().putBoolean(KEY_SENT_2_SERVER, value).commit();
    }

    public boolean isSent2Server() {
        // Reads false until the flag is first set or after clear.
        return preferences.getBoolean(KEY_SENT_2_SERVER, false);
    }

    public void setGCMRegistrationToken(String value) {
        preferences.edit().putString(KEY_GCM_REGISTRATION_TOKEN, value).commit();
    }

    public String getGCMRegistrationToken() {
        // Returns null when no token is stored, including after clear or after it is set to null.
        return preferences.getString(KEY_GCM_REGISTRATION_TOKEN, null);
    }

    public void clear() {
        // Removes every key in this file, both the token and the reported flag.
        preferences.edit().clear().commit();
    }
}
