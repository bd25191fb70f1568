/*
 * Background worker that gets a GCM token and, when a user is logged in, reports it to the server.
 * It holds a wake lock for the whole run, using the one passed in the intent or acquiring its own,
 * and always releases it in the finally block. The outcome is posted on the default EventBus as a
 * GCMRegistrationEvent carrying either the token or the exception.
 */
package com.ixnenex.droidutils.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.WakeLockManager;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.Future;

public class GCMRegistrationIntentService extends IntentService {

    public static final String TAG = GCMRegistrationIntentService.class.getSimpleName();
    public static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);


    public GCMRegistrationIntentService() {
        super(TAG);
        // A start interrupted by process death is delivered again, so registration is retried.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This extra key is the one InstanceIDListenerService sets when it starts this service.
        String wakelockEntryId = intent
                .getStringExtra("wakelock_manager_wakelock_ID");
        if (StringUtils.isBlank(wakelockEntryId)) {
            wakelockEntryId = WakeLockManager.acquireWakeLock();
        }
        GCMRegistrationEvent event = new GCMRegistrationEvent();
        try {
            AppDelegateBase.getInstance().ensureInitialized();
            Future<String> future = GCMUtils.registerGCM(this);
            // Blocks this worker thread until the GCMUtils executor finishes getting and storing
            // the token.
            String regToken = future.get();

            String authToken = MDRSAuthPreferences.Instance.getAuthToken();
            if (!StringUtils.isBlank(authToken)) {
                // Waits for the report so its errors reach the catch block; a skipped report
                // returns normally and still counts as success.
                GCMUtils.report2Server().get();
            }
            event.setSuccess(true);
            event.setRegistrationId(regToken);
        }
        catch (Exception error) {
            logger.e(error);
            event.setError(error);
        }
        finally {
            WakeLockManager.releaseWakeLock(wakelockEntryId);
            // Posted after the release, on both the success and the failure path.
            EventBus.getDefault().post(event);
        }
    }


    /**
     * Outcome posted by this service: success with a registration id, or an error.
     */
    public static class GCMRegistrationEvent {
        private Exception error;
        private boolean success;
        private String registrationId;

        public Exception getError() {
            return error;
        }

        public void setError(Exception error) {
            this.error = error;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getRegistrationId() {
            return registrationId;
        }

        public void setRegistrationId(String registrationId) {
            this.registrationId = registrationId;
        }
    }

}
