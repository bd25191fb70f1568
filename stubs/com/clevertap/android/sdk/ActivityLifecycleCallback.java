// Stand-in for CleverTap's ActivityLifecycleCallback: records in the device log the activities
// the user sees, which CleverTap would count as sessions.
package com.clevertap.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class ActivityLifecycleCallback {

    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                Log.i(CleverTapAPI.TAG, "activity shown " + activity.getClass().getSimpleName());
            }

            public void onActivityPaused(Activity activity) {
                Log.i(CleverTapAPI.TAG, "activity hidden " + activity.getClass().getSimpleName());
            }

            // Empty in this stub, unlike CleverTap's own callback, which passes each created
            // activity on to CleverTapAPI.
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
