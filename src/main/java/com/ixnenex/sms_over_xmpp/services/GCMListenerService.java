/*
 * Handles incoming push messages: it may first acknowledge the message to the backend with device
 * status, then acts on data_type for a logged-in user. onMessageReceived creates a shared handler
 * thread on first use, reads the bundle fields, sends the ack if asked, checks login, and switches
 * on the lower-cased data_type. Two of the types record the last online time and start SyncService
 * with a forced message sync; another opens the trial-expired screen. sendAck builds a string map
 * chosen by ackDataType, adds fields common to every ack, and posts it through ackMessage, calling
 * itself again on IOException until the attempt limit is reached.
 */
package com.ixnenex.sms_over_xmpp.services;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.gcm.GcmListenerService;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.SystemUtils;
import com.ixnenex.droidutils.WakeLockManager;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.logging.LogglyLogger;
import com.ixnenex.droidutils.threading.ThreadUtils;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.repositories.XmppOnlineUsersRepository;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseClient;
import com.ixnenex.sms_over_xmpp.ui.fragments.TrialExpiredFragment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GCMListenerService extends GcmListenerService
{
    private static final String TAG = GCMListenerService.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegate.getInstance().getAnalyticsProvider();
    /**
     * Static, so the thread and its handler outlive one service instance and are shared by every
     * message.
     */
    private static HandlerThread mHandlerThread;
    private static Handler mHandler;
    private Object mSyncObject = new Object();

    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        super.onMessageReceived(from, data);
        // One HandlerThread, made for the first message, serves every later one. It exists only
        // to run the delayed cleanup for send_sms_task.
        if (mHandlerThread == null)
        {
            mHandlerThread = new HandlerThread(TAG)
            {
                @Override
                protected void onLooperPrepared()
                {
                    super.onLooperPrepared();
                    // Wakes the waiting caller below once the thread's looper exists.
                    ThreadUtils.notify(mSyncObject);
                }
            };

            mHandlerThread.start();
            // Waits on the sync object, with a bound of 3 passed to ThreadUtils, for the looper to
            // be prepared.
            ThreadUtils.wait(mSyncObject, 3);

            // getLooper also blocks until the thread's looper exists, so the handler is bound to
            // the background thread and not to the caller's.
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        String dataType = data.getString("data_type", null);
        String body = data.getString("body", null);
        String id = data.getString("data_id", null);
        // A missing requestAck becomes "false"; any text other than a case-insensitive "true" also
        // parses to false.
        boolean requestAck = Boolean.parseBoolean(data.getString("requestAck", "false"));
        String ackDataType = data.getString("ackDataType", "");

        logger.d("received gcm message." +
                " dataType=" + dataType +
                " ackDataType=" + ackDataType);

        // The ack is sent before the login check, so it goes out even for a logged-out user; the
        // user_loggedin field reports that state. It runs synchronously, so retries delay the
        // handling below.
        if(requestAck && !StringUtils.isBlank(id))
        {
            logger.d("sender requested ack. sending ack.");
            // Starts the attempt count at 0 with a limit of 5 attempts.
            sendAck(id, ackDataType, 0, 5);
        }

        String username = MDRSAuthPreferences.Instance.getUserName();
        if (StringUtils.isBlank(username))
        {
            // User isn't logged in.
            return;
        }

        if(!StringUtils.isBlank(body) && StringUtils.isBlank(dataType))
        {
            logger.e(new Exception("gcm push body doesnt contain dataType but body contains data"));
            return; // we need datatype for the push to actually do something.
        }

        // Reached with a null type only when body is also blank, so an empty push is dropped
        // without logging.
        if(dataType == null)
        {
            return;
        }

        // Lower-casing makes matching case-insensitive, so "XMPP_USER_ONLINE" takes the first
        // case.
        dataType = dataType.toLowerCase();

        switch (dataType)
        {
            case "xmpp_user_online":
                LocalPreferences.Instance.setLastXmppOnlineDate(System.currentTimeMillis());
                // The wakelock id goes with the service start, so its release is left to the
                // service side.
                String wakeLockId = WakeLockManager.acquireWakeLock();
                ServiceBase.builder()
                        .context(getApplicationContext())
                        .wakelockId(wakeLockId)
                        .serviceClass(SyncService.class)
                        .action("sync_messages")
                        .extra("force_sync_messages", true)
                        .start();
                mAnalyticsProvider.recordAction("xmpp_user_online");
                break;

            case "xmpp_trial_expired":
                // These flags let the activity start from a non-activity context and bring an
                // existing task forward instead of stacking another copy.
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;

                FragmentContainerActivity.startWithFragment(getApplicationContext(),
                        TrialExpiredFragment.class,
                        false, null, flags);
                mAnalyticsProvider.recordAction("xmpp_trial_expired");
                break;

            case "send_sms_task":
                LocalPreferences.Instance.setLastXmppOnlineDate(System.currentTimeMillis());
                final String wakelock = WakeLockManager.acquireWakeLock();
                // Firebase is brought online for the sync, and the delayed task below takes it
                // offline again.
                FirebaseClient.Instance.goOnline();
                // Unlike the case above, no wakelock id is passed; this method releases the
                // wakelock itself.
                ServiceBase.builder()
                    .context(getApplicationContext())
                    .serviceClass(SyncService.class)
                    .extra("force_sync_messages", true)
                    .start();

                // disconnecting firebase and releasing the wakelock after 60 seconds.
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        FirebaseClient.Instance.goOffline();
                        WakeLockManager.releaseWakeLock(wakelock);
                    }
                }, 60 * 1000L);
                break;

            default:
                break;
        }
    }

    private void sendAck(String id, String ackDataType,
                         int requestCount, int maxRetry)
    {
        // Counts this attempt. The first call passes 0, which becomes 1, and with maxRetry 5 at
        // most five attempts are made: counts 1 to 5, each followed by a retry only while the
        // count is below 5.
        ++requestCount;
        String authToken = MDRSAuthPreferences.Instance.getAuthToken();
        try
        {
            Map<String, String> data = new HashMap<>();
            // Computed once and reused by several cases and by the common fields after the switch.
            boolean dozeWhiteListed = LocalPreferences.Instance.ignoreDozeModeWarnings() ||
                    SystemUtils.isWhitelistedFromDoze();

            // ackDataType defaults to an empty string, so a missing value lands in the default
            // case and reports result=success.
            switch(ackDataType.toLowerCase())
            {
                case "app_version_info":
                    boolean requiresUpdate = AppDelegate.getInstance()
                            .getMdrsApplication().getLatestProductionVersion() >
                            ApplicationUtils.getVersionCode();
                    data.put("requires_upgrade", String.valueOf(requiresUpdate));
                    data.put("current_version", String.valueOf(ApplicationUtils.getVersionCode()));
                    data.put("android_version", Build.VERSION.RELEASE);
                    break;

                case "app_info":
                    requiresUpdate = AppDelegate.getInstance()
                            .getMdrsApplication().getLatestProductionVersion() >
                            ApplicationUtils.getVersionCode();
                    data.put("requires_upgrade", String.valueOf(requiresUpdate));
                    data.put("current_version", String.valueOf(ApplicationUtils.getVersionCode()));
                    data.put("android_version", Build.VERSION.RELEASE);
                    data.put("doze_white_listed", String.valueOf(dozeWhiteListed));
                    break;

                case "whitelisted_from_doze_mode":
                    data.put("white_listed", String.valueOf(dozeWhiteListed));
                    break;

                case "enable_loggly":
                    LogglyLogger.setEnabled(true);
                    data.put("loggly_enabled", String.valueOf(LogglyLogger.isEnabled()));
                    break;

                case "disable_loggly":
                    LogglyLogger.setEnabled(false);
                    data.put("loggly_enabled", String.valueOf(LogglyLogger.isEnabled()));
                    break;

                case "xmpp_online_user_status":

                    try
                    {
                        // Blocks this call until the one-shot online read finishes. A failed read
                        // puts the exception text into the field instead of online or offline.
                        boolean online = XmppOnlineUsersRepository.Instance.isUserOnline().get();
                        data.put("xmpp_online_status", online ? "online" : "offline");
                    }
                    catch (Exception e)
                    {
                        logger.e(e);
                        data.put("xmpp_online_status", e.toString());
                    }
                    break;

                default:
                    data.put("result", "success");
                    break;
            }

            // Every ack carries these fields whatever the type. requires_upgrade and
            // doze_white_listed are written again here, so a case that already set them is
            // overwritten with the same kind of value.
            boolean userLoggedIn = !StringUtils.isBlank(MDRSAuthPreferences.Instance.getUserName());
            data.put("user_loggedin", String.valueOf(userLoggedIn));
            boolean requiresUpdate = AppDelegate.getInstance()
                    .getMdrsApplication().getLatestProductionVersion() >
                    ApplicationUtils.getVersionCode();
            data.put("requires_upgrade", String.valueOf(requiresUpdate));
            data.put("doze_white_listed", String.valueOf(dozeWhiteListed));
            // execute sends the request synchronously; only an IOException from it leads to the
            // retry below.
            AppDelegate.getInstance()
                    .getMdrsCommonsApi()
                    .ackMessage(authToken, id, data)
                    .execute();
        }
        catch (IOException e)
        {
            logger.e(e);
            // Pauses between attempts; a failure on the last attempt is only logged.
            ThreadUtils.sleep(1);
            if (requestCount < maxRetry)
            {
                sendAck(id, ackDataType, requestCount, maxRetry);
            }
        }
    }
}
