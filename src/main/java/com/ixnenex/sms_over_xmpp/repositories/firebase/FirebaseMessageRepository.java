/*
 * Reads and writes SMS messages, conversation-to-message maps, send-SMS tasks and XMPP resource
 * sync info in the Firebase database, through FirebaseClient's shared reference. One-shot writes,
 * deletes and reads are Callables on SingleExecutorService, returned as Futures, and the reads
 * block their worker thread on a ResultAwaiter. Send-SMS tasks are watched by a query registered
 * through FirebaseClient, so it is re-attached after each sign-in. Each new task goes to a private
 * single-thread executor that calls the SendSmsTaskListener one task at a time. Some methods take
 * the app and user segments from the caller; others use the fixed sync_for_apple_messages segment
 * and the signed-in user name.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.ixnenex.droidutils.ResultAwaiter;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.models.SendSmsTask;
import com.ixnenex.sms_over_xmpp.repositories.MessageRepository;
import com.ixnenex.sms_over_xmpp.repositories.SendSmsTaskListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FirebaseMessageRepository implements MessageRepository {
    private static final String TAG = FirebaseMessageRepository.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

    /**
     * A single thread, so task callbacks run one after another in arrival order and never on the
     * Firebase callback thread.
     */
    private ExecutorService smsTaskProcessorService = Executors.newSingleThreadExecutor();

    @Override
    public Future saveMessage(final String appname, final String username, final Sms message) {
        final Map<String, Object> smsMap = message.getSmsMap();
        // Messages are keyed by their date as a string, so two messages with the same date share
        // one node and the later save replaces the earlier one.
        final String smsDate = String.valueOf(message.getDate());
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                FirebaseClient.Instance.getFirebaseRef()
                        .child("messages")
                        .child(appname)
                        .child(username)
                        .child(smsDate)
                        .setValue(smsMap);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future saveConversationMessage(final String appname, final String username, final Sms message) {
        final Map<String, Object> smsMap = message.getSmsMap();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // Keyed by thread id and then message id, the layout that updateMessageStatus
                // writes into; the ids are read when the task runs, while the map was taken on the
                // calling thread.
                FirebaseClient.Instance.getFirebaseRef()
                        .child("messages")
                        .child(appname)
                        .child(username)
                        .child(message.getThreadId())
                        .child(message.getId())
                        .setValue(smsMap);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future saveMessages(final String appname, final String username, final List<Sms> messages) {
        return null;
    }

    @Override
    public Future saveConversationMessageMap(final String appname, final String username, final String conversationId, final String messageDate) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // Stores true as a membership flag for the message date under its conversation, so
                // saving the same pair again leaves the value unchanged.
                FirebaseClient.Instance.getFirebaseRef()
                        .child("conversation_message_map")
                        .child(appname)
                        .child(username)
                        .child(conversationId)
                        .child(messageDate)
                        .setValue(true);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteMessages(final String appname, final String username) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // Removes all messages for this app and user in one call, both the date-keyed and
                // the thread-keyed layouts, since both live under this node.
                FirebaseClient.Instance.getFirebaseRef()
                        .child("messages")
                        .child(appname)
                        .child(username)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteConversationMessageMap(final String appname, final String username) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                FirebaseClient.Instance.getFirebaseRef()
                        .child("conversation_message_map")
                        .child(appname)
                        .child(username)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteSendSmsTasks(final String appname, final String username) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                FirebaseClient.Instance.getFirebaseRef()
                        .child("send_sms_tasks")
                        .child(appname)
                        .child(username)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future<SendSmsTask> getSendSmsTaskById(final String appname, final String username, final String id) {
        Callable<SendSmsTask> callable = new Callable<SendSmsTask>() {
            @Override
            public SendSmsTask call() throws Exception {
                final ResultAwaiter<SendSmsTask> resultAwaiter = new ResultAwaiter<SendSmsTask>();
                FirebaseClient.Instance.getFirebaseRef()
                        .child("send_sms_tasks")
                        .child(appname)
                        .child(username)
                        .child(id)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                try {
                                    // getValue maps the node onto SendSmsTask. A missing id gives
                                    // null; a node that does not fit the class throws, and that
                                    // exception becomes the Future's failure.
                                    resultAwaiter.setResult(dataSnapshot.getValue(SendSmsTask.class));
                                } catch (Exception e) {
                                    logger.e(e);
                                    resultAwaiter.setException(e);
                                }
                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {
                                logger.e(firebaseError.toException());
                                resultAwaiter.setException(firebaseError.toException());
                            }
                        });
                return resultAwaiter.awaitResult();
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future updateSendSmsTaskStatus(final String appname, final String username,
                                          final String id, final int status, final String statusDetails) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                Map<String, Object> updates = new HashMap<String, Object>();
                updates.put("status", status);
                updates.put("statusDetails", statusDetails);
                // updateChildren changes only status and statusDetails and leaves the task's other
                // fields as they are.
                FirebaseClient.Instance.getFirebaseRef()
                        .child("send_sms_tasks")
                        .child(appname)
                        .child(username)
                        .child(id)
                        .updateChildren(updates);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteSendSmsTaskById(final String taskId) {
        // Uses the fixed app segment and the user signed in at call time, unlike
        // deleteSendSmsTasks, which takes both from the caller.
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                FirebaseClient.Instance.getFirebaseRef()
                        .child("send_sms_tasks")
                        .child("sync_for_apple_messages")
                        .child(username)
                        .child(taskId)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteXmppResourceSyncInfo() {
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                FirebaseClient.Instance.getFirebaseRef()
                        .child("xmppresource_sync_info")
                        .child("sync_for_apple_messages")
                        .child(username)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future updateMessageStatus(final String conversationId, final String messageId,
                                      final int status, final String statusDetails) {
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                Map<String, Object> updates = new HashMap<String, Object>();
                updates.put("status", status);
                updates.put("statusDetails", statusDetails);
                FirebaseClient.Instance.getFirebaseRef()
                        .child("messages")
                        .child("sync_for_apple_messages")
                        .child(username)
                        .child(String.valueOf(conversationId))
                        .child(messageId)
                        .updateChildren(updates);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }


    @Override
    public String registerSendSmsTaskListener(final String appname, final String username, final SendSmsTaskListener listener) {
        // onChildAdded fires once for each matching task already present when the query is
        // attached, and again for each task that matches later.
        ChildEventListener eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Get the value from the updated data point.
                final SendSmsTask task = dataSnapshot.getValue(SendSmsTask.class);
                // Deserialization happens on the Firebase callback thread; only the call to the
                // listener moves to smsTaskProcessorService.
                smsTaskProcessorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNewSendSmsTask(task);
                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // Permission-denied cancellations are not logged, and other cancellations are
                // logged at debug level; in both cases Firebase has already removed the listener.
                if (firebaseError.getCode() != FirebaseError.PERMISSION_DENIED) {
                    logger.d(firebaseError.toException());
                }
            }
        };

        // Only tasks whose status child equals 0 match. A task whose status changes to 0 enters
        // the query and fires onChildAdded; one that changes away leaves through onChildRemoved,
        // which does nothing.
        Query query = FirebaseClient.Instance.getFirebaseRef()
                .child("send_sms_tasks")
                .child(appname)
                .child(username)
                .orderByChild("status")
                .equalTo(0.0);
        // Registering through FirebaseClient re-attaches the query after each successful sign-in,
        // which replays onChildAdded for every task still at status 0, so the listener receives
        // those tasks again.
        return FirebaseClient.Instance.registerListener(query, eventListener);
    }

    @Override
    public void unregisterSendSmsTaskListener(final String listenerToken) {
        // An unknown token is only logged.
        FirebaseClient.Instance.unregisterListener(listenerToken);
    }
}
