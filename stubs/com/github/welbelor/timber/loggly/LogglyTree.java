// Stand-in for the Loggly Timber tree: Loggly cannot be reached here, so nothing is sent to any
// host; each log line the tree is given is recorded in the device log instead.
package com.github.welbelor.timber.loggly;

import android.util.Log;

import timber.log.Timber;

public class LogglyTree extends Timber.Tree {
    private static final String TAG = "Loggly";

    public LogglyTree(String token) {
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // Timber has already appended the stack trace of t to the message.
        Log.println(priority, tag == null ? TAG : tag, message);
    }
}
