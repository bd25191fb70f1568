/*
 * Sends every Logger call to two loggers: a CrashlyticsLogger built with the caller's tag, and a
 * LogglyLogger, which takes no tag. Each call reaches the CrashlyticsLogger first, so an exception
 * thrown there stops the LogglyLogger call.
 */
package com.ixnenex.droidutils.logging;

public class CrashlyticsAndLogglyLogger implements Logger {
    private CrashlyticsLogger mCrashlyticsLogger;
    private LogglyLogger mLogglyLogger;

    public CrashlyticsAndLogglyLogger(String tag) {
        mCrashlyticsLogger = new CrashlyticsLogger(tag);
        // LogglyLogger keeps user info in static fields, so setUserInfo here also changes it for
        // every other LogglyLogger.
        mLogglyLogger = new LogglyLogger();
    }

    @Override
    public void setUserInfo(String userId, String username, String email) {
        mCrashlyticsLogger.setUserInfo(userId, username, email);
        mLogglyLogger.setUserInfo(userId, username, email);
    }

    @Override
    public void d(Object message) {
        mCrashlyticsLogger.d(message);
        mLogglyLogger.d(message);
    }

    @Override
    public void i(Object message) {
        mCrashlyticsLogger.i(message);
        mLogglyLogger.i(message);
    }

    @Override
    public void w(Object message) {
        mCrashlyticsLogger.w(message);
        mLogglyLogger.w(message);
    }

    @Override
    public void e(Throwable error) {
        mCrashlyticsLogger.e(error);
        mLogglyLogger.e(error);
    }
}
