// Stand-in for Google Play services' InstanceIDListenerService: started with
// InstanceID.ACTION_TOKEN_REFRESH when this install's tokens change, it calls onTokenRefresh on a
// worker thread.
package com.google.android.gms.iid;

import android.app.IntentService;
import android.content.Intent;

public class InstanceIDListenerService extends IntentService {

    public InstanceIDListenerService() {
        super("InstanceIDListenerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && InstanceID.ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
            onTokenRefresh();
        }
    }

    public void onTokenRefresh() {
    }
}
