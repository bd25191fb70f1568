// Stand-in for Google Play services' gcm Task: what GcmNetworkManager needs to run a task.
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;

    final Class<? extends GcmTaskService> service;
    final String tag;
    final Bundle extras;
    final int requiredNetwork;

    Task(Class<? extends GcmTaskService> service, String tag, Bundle extras, int requiredNetwork) {
        this.service = service;
        this.tag = tag;
        this.extras = extras;
        this.requiredNetwork = requiredNetwork;
    }

    /** Seconds from scheduling until the task may run. */
    abstract long getDelaySeconds();
}
