// Stand-in for CleverTap's analytics API: no CleverTap service exists here, so the profile and
// events pushed are recorded in the device log.
package com.clevertap.android.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class CleverTapAPI {
    static final String TAG = "CleverTap";
    private static CleverTapAPI instance;

    public final ProfileHandler profile = new ProfileHandler();
    public final EventHandler event = new EventHandler();

    public static synchronized CleverTapAPI getInstance(Context context) {
        if (instance == null) {
            instance = new CleverTapAPI();
        }
        return instance;
    }

    public static void setDebugLevel(int level) {
        Log.i(TAG, "debug level " + level);
    }

    public void enablePersonalization() {
        Log.i(TAG, "personalization enabled");
    }

    /**
     * Only logs here, whereas CleverTap's flush sends the queued events to its servers; nothing is
     * queued or sent.
     */
    public void flush() {
        Log.i(TAG, "flush");
    }

    public static class ProfileHandler {
        public void push(Map<String, Object> profile) {
            Log.i(TAG, "profile " + profile);
        }
    }

    public static class EventHandler {
        public void push(String eventName) {
            Log.i(TAG, "event " + eventName);
        }

        public void push(String eventName, Map<String, Object> eventActions) {
            Log.i(TAG, "event " + eventName + " " + eventActions);
        }
    }
}
