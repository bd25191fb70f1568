// Stand-in for Google Play services' GcmTaskService: the app's service that GcmNetworkManager
// runs scheduled tasks through.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams params);

    /** Called by GcmNetworkManager on its worker thread, with the app's context. */
    int runTask(Context context, TaskParams params) {
        if (getBaseContext() == null) {
            attachBaseContext(context);
        }
        return onRunTask(params);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
