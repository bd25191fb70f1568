/*
 * Forwards log calls to Timber, each prefixed with the current user info and gated by an on/off
 * flag kept in SharedPreferences that is off by default. User info and the preferences handle are
 * static, so all instances share them. The preferences are fetched when the class loads, so
 * AppDelegateBase.getInstance() must already return a usable instance before this class is first
 * used.
 */
package com.ixnenex.droidutils.logging;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.AppDelegateBase;

import timber.log.Timber;

public class LogglyLogger implements Logger{
    private static final String TAG = LogglyLogger.class.getSimpleName();
    private static SharedPreferences mSharedPreferences = AppDelegateBase.getInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);
    private static String mUserId;
    private static String mUsername;
    private static String mEmail;

    @Override
    public void setUserInfo(String userId, String username, String email) {
        mUserId = userId;
        mUsername = username;
        mEmail = email;
    }

    /**
     * Null fields print as "null": userId "7", username "ann" and a null email give "7/ann/null".
     */
    private String getUserInfo(){
        return mUserId + "/" + mUsername + "/" + mEmail;
    }

    // The text is used as a format string by Timber, so literal '%' signs are escaped.
    @Override
    public void d(Object message) {
        if(isEnabled()) {
            // Example: message "50% done" becomes "7/ann/null 50%% done", which Timber renders
            // with a single percent sign.
            String m = (getUserInfo() + " " + message.toString()).replace("%", "%%");
            Timber.d(m, mUserId, mUsername, mEmail);
        }
    }

    @Override
    public void i(Object message) {
        if(isEnabled()) {
            String m = (getUserInfo() + " " + message.toString()).replace("%", "%%");
            Timber.i(m, mUserId, mUsername, mEmail);
        }
    }

    @Override
    public void w(Object message) {
        if(isEnabled()) {
            String m = (getUserInfo() + " " + message.toString()).replace("%", "%%");
            Timber.w(m, mUserId, mUsername, mEmail);
        }
    }

    @Override
    public void e(Throwable error) {
        if(isEnabled()) {
            String m = (getUserInfo() + " " + error.toString()).replace("%", "%%");
            Timber.e(error, m, mUserId, mUsername, mEmail);
        }
    }

    public static void setEnabled(boolean enabled){
        // commit writes synchronously, so isEnabled sees the new value as soon as this returns.
        mSharedPreferences.edit().putBoolean("enabled",enabled).commit();
    }

    public static boolean isEnabled(){
        return mSharedPreferences.getBoolean("enabled", false);
    }
}
