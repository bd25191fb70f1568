// Stand-in for Google Play services' GcmNetworkManager. Runs each scheduled task on a worker
// thread once its window opens and a network is connected, through a new instance of the task's
// GcmTaskService; a task whose run returns RESULT_RESCHEDULE runs again after RETRY_SECONDS.
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;
    static final long RETRY_SECONDS = 30;
    private static final String TAG = "GcmNetworkManager";
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    public void schedule(Task task) {
        schedule(task, task.getDelaySeconds());
    }

    private void schedule(final Task task, long delaySeconds) {
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                // Offline tasks are polled every 30 seconds here, where Play services waits for a
                // connection; reschedules retry without limit.
                if (runTask(task) == RESULT_RESCHEDULE) {
                    schedule(task, RETRY_SECONDS);
                }
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    private int runTask(Task task) {
        if (task.requiredNetwork == Task.NETWORK_STATE_CONNECTED && !isConnected()) {
            return RESULT_RESCHEDULE;
        }
        try {
            // The service is built by reflection, so its onCreate never runs, unlike a service
            // that Play services starts.
            return task.service.getDeclaredConstructor().newInstance().runTask(context, new TaskParams(task.tag, task.extras));
        } catch (Exception e) {
            Log.e(TAG, "task " + task.tag + " failed", e);
            return RESULT_FAILURE;
        }
    }

    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
