/*
 * Reacts to a token refresh by clearing the stored token and the reported flag, then starting
 * GCMRegistrationIntentService to register again.
 */
package com.ixnenex.droidutils.gcm;

import android.content.Intent;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.WakeLockManager;
import com.ixnenex.droidutils.logging.Logger;

public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {

    private static final String TAG = InstanceIDListenerService.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // The wake lock id is passed in the intent, so the registration service releases this same
        // lock when it finishes.
        String wakeLockEntryId = WakeLockManager.acquireWakeLock();
        GCMLocalPreferences.getInstance().setGCMRegistrationToken(null);
        // Resetting the flag marks the new token as not yet reported.
        GCMLocalPreferences.getInstance().setSent2Server(false);
        Intent regServiceIntent = new Intent(this,GCMRegistrationIntentService.class);
        regServiceIntent.putExtra("wakelock_manager_wakelock_ID", wakeLockEntryId);
        startService(regServiceIntent);
    }
}
