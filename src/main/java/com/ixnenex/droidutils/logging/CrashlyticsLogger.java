/*
 * Sends log lines and user identity to Crashlytics, tagging each line with the tag given at
 * construction and the matching Android Log priority. Every error is recorded as a log line, and
 * it is also reported as an exception unless it is a connection failure.
 */
package com.ixnenex.droidutils.logging;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.net.ConnectException;
import java.net.UnknownHostException;

@SuppressWarnings("WeakerAccess")
public class CrashlyticsLogger implements Logger {
    private String tag;

    public CrashlyticsLogger(String tag){
        this.tag = tag;
    }

    @Override
    public void setUserInfo(String userId, String username, String email) {
        Crashlytics.setUserIdentifier(userId);
        Crashlytics.setUserName(username);
        Crashlytics.setUserEmail(email);
    }

    @Override
    public void d(Object message) {
        Crashlytics.log(Log.DEBUG, this.tag, message.toString());
    }

    @Override
    public void i(Object message) {
        Crashlytics.log(Log.INFO, tag, message.toString());
    }

    @Override
    public void w(Object message) {
        Crashlytics.log(Log.WARN, this.tag, message.toString());
    }

    @Override
    public void e(Throwable error) {
        Crashlytics.log(Log.ERROR, this.tag, error.toString());

        // UnknownHostException and ConnectException, including their subclasses, skip the
        // exception report, so only their toString text is kept.
        if(!(error instanceof UnknownHostException) &&
                !(error instanceof ConnectException)) {
            Crashlytics.logException(error);
        }
    }
}
