/*
 * Writes each message to the Android system log under the tag given at construction, at the level
 * matching the method name; user info is never kept.
 */
package com.ixnenex.droidutils.logging;

import android.util.Log;

import com.ixnenex.droidutils.ExceptionUtils;

@SuppressWarnings("WeakerAccess")
public class ConsoleLogger implements Logger {
    private String tag;

    public ConsoleLogger(String tag){
        this.tag = tag;
    }

    @Override
    public void setUserInfo(String userId, String username, String email) {
        Log.d(tag, "ignoring set user info intentionally..");
    }

    @Override
    public void d(Object message) {
        Log.d(this.tag, message.toString());
    }

    @Override
    public void i(Object message) {
        Log.i(this.tag, message.toString());
    }

    @Override
    public void w(Object message) {
        Log.w(this.tag, message.toString());
    }

    @Override
    public void e(Throwable error) {
        // The error is logged as the text built by ExceptionUtils.getDetails, not passed as a
        // Throwable argument.
        Log.e(this.tag, ExceptionUtils.getDetails(error));
    }
}
