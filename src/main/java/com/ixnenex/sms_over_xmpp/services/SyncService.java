/*
 * Keeps the phone's SMS/MMS store synced through SyncProvider and sends outgoing texts that arrive
 * as send tasks. onCreate runs only for a signed-in user: it starts a background HandlerThread and
 * registers a content observer, the EventBus subscriber, the send-task listener and the
 * online-status listener, and onDestroy undoes these only when mCreated is set. Syncs are
 * triggered by provider changes, ACTION_SYNC_MESSAGES intents, the user coming online, and the end
 * of each send task. While a task sends, the observer is muted, and a forced sync runs once the
 * task finishes. A sign-out event stops the service.
 */
package com.ixnenex.sms_over_xmpp.services;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.WakeLockManager;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.auth.MDRSAuthEvent;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.Recipient;
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.droidutils.phone.SmsSendResult;
import com.ixnenex.droidutils.phone.SmsUtils;
import com.ixnenex.droidutils.threading.ThreadUtils;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.BuildConfig;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.SmsIdXmppResNameMap;
import com.ixnenex.sms_over_xmpp.core.SyncProvider;
import com.ixnenex.sms_over_xmpp.models.SendSmsTask;
import com.ixnenex.sms_over_xmpp.repositories.KeyMappingRepository;
import com.ixnenex.sms_over_xmpp.repositories.MessageRepository;
import com.ixnenex.sms_over_xmpp.repositories.SendSmsTaskListener;
import com.ixnenex.sms_over_xmpp.repositories.XmppOnlineUsersRepository;
import com.ixnenex.sms_over_xmpp.repositories.XmppUserOnlineStatusListener;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncService extends ServiceBase implements SendSmsTaskListener, XmppUserOnlineStatusListener {
    public static final String ACTION_SYNC_MESSAGES = "sync_messages";
    public static final String EXTRA_SLEEP_BEFORE_SYNC_SECONDS = "sleep_before_sync_seconds";
    public static final String EXTRA_FORCE_SYNC_MESSAGES = "force_sync_messages";

    private static final String TAG = SyncService.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegate.getInstance().getAnalyticsProvider();

    /**
     * Tokens returned at registration, handed back in onDestroy to unregister the same listeners.
     */
    private String mSendSmsTaskListenerToken;
    private String mXmppOnlineStatusListenerToken;

    private SMSContentObserver mSmsContentObserver;
    private final Uri mSmsMmsUri = Uri.parse("content://mms-sms");

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * Set only at the end of a successful onCreate; onStartCommand and onDestroy check it because
     * the handler and listeners do not exist when onCreate stopped early.
     */
    private boolean mCreated = false;

    /**
     * Observes the provider and runs SyncProvider.performSync on each change while enabled.
     * Because the handler is passed to the super constructor, change callbacks run on the
     * service's HandlerThread rather than the main thread.
     */
    public static class SMSContentObserver extends ContentObserver {
        private static final String TAG = SMSContentObserver.class.getSimpleName();
        private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

        private Handler mHandler;
        private long mLastServiceStartTime;
        private Context mContext;
        /**
         * Flag that onNewSendSmsTask clears while a task is sending, so provider changes made by
         * the send itself do not each start a sync.
         */
        private boolean mEnabled;

        public SMSContentObserver(final Context context, Handler handler) {
            super(handler);
            mHandler = handler;
            mContext = context;
            mLastServiceStartTime = 0;
            mEnabled = true;

            // Queues one initial onChange so a sync runs as soon as the observer is built, before
            // any provider change arrives.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onChange(false);
                }
            });
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (!mEnabled) {
                return;
            }

            // The wake lock is taken before the user-name check so the finally block releases it
            // on every path, including the early return when no user is stored.
            final String wakelockId = WakeLockManager.acquireWakeLock();
            try {
                if (StringUtils.isBlank(MDRSAuthPreferences.Instance.getUserName())) {
                    return;
                }

                SyncProvider.performSync();
            } finally {
                WakeLockManager.releaseWakeLock(wakelockId);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger.d("oncreate");

        if (!MDRSAuthPreferences.Instance.isAuthenticated()) {
            logger.e(new Exception("sync service started while user is logged out, stop self."));
            stopSelf();
            return;
        }

        // Dedicated looper thread: observer callbacks, intent-driven syncs and online-status syncs
        // all queue here and run one after another, off the main thread.
        mHandlerThread = new HandlerThread("SmsObserverHandler");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mSmsContentObserver = new SMSContentObserver(this, mHandler);

        EventBus.getDefault().register(this);

        getContentResolver().registerContentObserver(mSmsMmsUri, true,
                mSmsContentObserver);

        mSendSmsTaskListenerToken = MessageRepository.Instance.registerSendSmsTaskListener(
                "sync_for_apple_messages", MDRSAuthPreferences.Instance.getUserName(), this);

        mXmppOnlineStatusListenerToken = XmppOnlineUsersRepository.Instance.registerUserOnlineStatusListener(this);

        //onDestroy only unregisters the listeners when they were registered here
        this.mCreated = true;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (!StringUtils.isBlank(action)) {
                switch (action) {
                    case ACTION_SYNC_MESSAGES:
                        // The starter passes a wake lock ID, and this service must release it. It
                        // is released at once when the service never finished creating, otherwise
                        // after the posted sync completes.
                        final String wakeLockId = intent.getStringExtra("wakelock_manager_wakelock_ID");
                        // onCreate stopped before making the handler: no user is signed in.
                        if (!mCreated) {
                            WakeLockManager.releaseWakeLock(wakeLockId);
                            break;
                        }
                        final int sleepSeconds = intent.getIntExtra(EXTRA_SLEEP_BEFORE_SYNC_SECONDS, 0);
                        final boolean forceSync = intent.getBooleanExtra(EXTRA_FORCE_SYNC_MESSAGES, false);

                        // The sleep runs on the handler thread, so a delay of, say, 5 seconds
                        // holds back later queued work on that thread but never the main thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ThreadUtils.sleep(sleepSeconds);
                                SyncProvider.performSync(forceSync);
                                WakeLockManager.releaseWakeLock(wakeLockId);
                            }
                        });
                        break;
                }
            }
        }
        super.onStartCommand(intent, flags, startId);
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, which the null check above tolerates.
        return START_STICKY;
    }

    /**
     * Handles one send task with blocking steps, since each repository update is waited on with
     * get(). Status 1 is written before sending. 2 is written after a successful send or for a
     * "!!success" body, and 3 with an error text on failure. Message status is mirrored only when
     * is_client_xmpp is false. Any exception is logged, and the finally block restores the
     * observer, forces a sync and releases the wake lock on every path, including both early
     * returns.
     */
    @Override
    public void onNewSendSmsTask(SendSmsTask task) {
        String hostUserName = MDRSAuthPreferences.Instance.getUserName();
        String appName = "sync_for_apple_messages";

        String wakeLockId = WakeLockManager.acquireWakeLock();

        mSmsContentObserver.mEnabled = false;
        try {
            MessageRepository.Instance.updateSendSmsTaskStatus(appName, hostUserName, task.getId(),
                    1, null).get();

            if (!BuildConfig.is_client_xmpp) {
                MessageRepository.Instance.updateMessageStatus(task.getConversationId(), task.getId(),
                        1, null).get();
            }

            // A body of "!!success", in any case, is marked 2 without sending a message; the
            // forced sync in finally still runs.
            if (task.getBody().equalsIgnoreCase("!!success")) {
                MessageRepository.Instance.updateSendSmsTaskStatus(appName, hostUserName, task.getId(),
                        2, null).get();
                return;
            }

            Sms sms = new Sms();
            sms.setBody(task.getBody());

            logger.d("Sending sms " + sms.getBody());
            // Group MMS recipients come from the phone's existing thread instead of the task, so a
            // thread deleted on the phone ends the task with status 3 and a user-facing error.
            if (task.isGroupMMS()) {
                long threadId = task.getGroupMMSThreadId();
                List<Recipient> recipients = SmsUtils.getRecipientsByThreadId(threadId);
                if (recipients == null || recipients.size() == 0) {
                    logger.e(new Exception("therad " + threadId + " no longer exists on the phone."));

                    String error = "We were unable to find this conversation on your phone. "
                            + "Did you delete it? If so, please start a new group conversation on your phone";

                    MessageRepository.Instance.updateSendSmsTaskStatus(appName, hostUserName, task.getId(),
                            3, error).get();

                    if (!BuildConfig.is_client_xmpp) {
                        MessageRepository.Instance.updateMessageStatus(task.getConversationId(), task.getId(),
                                3, error).get();
                    }
                    return;
                }

                sms.setThreadId(String.valueOf(threadId));

                for (Recipient recipient : recipients) {
                    sms.getTo().add(recipient.getNumber());
                }

                sms.setMms(true);
            } else {
                sms.getTo().addAll(task.getToNumbers());
            }

            sms.setDate(System.currentTimeMillis());

            SmsSendResult sendResult = SmsUtils.sendSmsWithRetry(sms);

            // The highest thread ID and SMS ID in the sent box are taken as the message just sent,
            // and they link the phone's IDs back to the task.
            Pair<Long, Long> smsInfo = SmsUtils.getMaxThreadIdSmsIdPair(Sms.SMS_SENT_CONTENT_URI);
            if (smsInfo == null) {
                logger.e(new Exception("threadidsmsid pair is null after sending sms"));
            } else {
                long threadId = smsInfo.first;
                long smsId = smsInfo.second;

                if (BuildConfig.is_client_xmpp) {
                    SmsIdXmppResNameMap.addMap(String.valueOf(threadId), String.valueOf(smsId), task.getCreatedBy());
                } else {
                    //saving the map between the sent sms id and the id of the task
                    KeyMappingRepository.Instance.saveMapping(String.valueOf(smsId), task.getId()).get();

                    // The thread mapping is saved only when IDs differ: a task with conversation
                    // "abc" sent into phone thread 42 saves "42" → "abc", while conversation "42"
                    // saves nothing extra.
                    if (!task.getConversationId().equalsIgnoreCase(String.valueOf(threadId))) {
                        KeyMappingRepository.Instance.saveMapping(String.valueOf(threadId),
                                task.getConversationId()).get();
                    }
                }
            }

            int status = 2;
            String error = null;

            // The send result alone decides the final status. A failed send records its reason as
            // the error and logs an analytics action carrying that reason.
            if (!sendResult.isSent()) {
                error = sendResult.getReason();
                status = 3;

                HashMap<String, Object> props = new HashMap<>();
                props.put("details", error);

                mAnalyticsProvider.recordAction("sms_sent_via_xmpp_failed", props);
            } else {
                mAnalyticsProvider.recordAction("sms_sent_via_xmpp");
            }

            MessageRepository.Instance.updateSendSmsTaskStatus(appName, hostUserName, task.getId(),
                    status, error).get();

            if (!BuildConfig.is_client_xmpp) {
                MessageRepository.Instance.updateMessageStatus(task.getConversationId(), task.getId(), status, error).get();
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            mSmsContentObserver.mEnabled = true;

            // Forced sync after re-enabling the observer, so changes made while it was muted are
            // picked up once.
            SyncProvider.performSync(true);

            WakeLockManager.releaseWakeLock(wakeLockId);
        }
    }

    @Override
    public void onNewSendSmsTaskError(Exception ex) {

    }

    /**
     * Coming online stores the current time and queues a normal sync on the handler thread; going
     * offline is only logged.
     */
    @Override
    public void onXmppUserOnlineStatusChanged(boolean isOnline) {
        if (isOnline) {
            LocalPreferences.Instance.setLastXmppOnlineDate(System.currentTimeMillis());
            logger.d("xmpp user is online, syncing messages");

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SyncProvider.performSync();
                }
            });
        } else {
            logger.d("xmpp user is offline");
        }
    }

    /**
     * Sticky subscription: a sign-out event posted before registration is delivered right after
     * onCreate registers, so the service stops at once.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMDRSAuthEvent(MDRSAuthEvent event) {
        if (!event.isAuthenticated()) {
            logger.d("user signed out, stopping service");
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logger.d("ondestroy");


        // Nothing was registered when onCreate stopped early, so there is nothing to undo.
        if (!mCreated) {
            return;
        }

        if (mSmsContentObserver != null) {
            getContentResolver().unregisterContentObserver(mSmsContentObserver);
        }

        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }

        EventBus.getDefault().unregister(this);

        MessageRepository.Instance.unregisterSendSmsTaskListener(mSendSmsTaskListenerToken);

        XmppOnlineUsersRepository.Instance.unregisterUserOnlineStatusListener(mXmppOnlineStatusListenerToken);
    }
}
