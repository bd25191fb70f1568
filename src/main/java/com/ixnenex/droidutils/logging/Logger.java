/*
 * Common contract: user identity, three message levels taking any Object, and Throwable errors.
 */
package com.ixnenex.droidutils.logging;

public interface Logger {
    void setUserInfo(String userId, String username, String email);

    void d(Object message);

    void i(Object message);

    void w(Object message);

    void e(Throwable error);

}
