/*
 * Stores, deletes and looks up names for group conversations in the Firebase database, under
 * group_conversation_names. Saves and lookups use the fixed sync_for_apple_messages segment and
 * the signed-in user name read on the calling thread; the delete takes both segments from its
 * caller. Each operation is a Callable submitted to SingleExecutorService. The lookup blocks its
 * worker thread on a ResultAwaiter until a one-time Firebase read answers.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.ixnenex.droidutils.ResultAwaiter;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.repositories.GroupConversationNamesRepository;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class FirebaseGroupConversationNamesRepository implements GroupConversationNamesRepository {
    private static final String TAG = FirebaseGroupConversationNamesRepository.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

    @Override
    public Future saveGroupConversationName(final String id, final String name) {
        // Read when the call is made, so the name is saved under the user signed in at that
        // moment.
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // The bare name string becomes the value of the id node and replaces any earlier
                // name for that id.
                FirebaseClient.Instance.getFirebaseRef()
                        .child("group_conversation_names")
                        .child("sync_for_apple_messages")
                        .child(username)
                        .child(id)
                        .setValue(name);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteGroupConversationNames(final String appname, final String username) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // Clears every group name for the given app and user; with appname equal to
                // sync_for_apple_messages, this is the subtree that save and lookup use.
                FirebaseClient.Instance.getFirebaseRef()
                        .child("group_conversation_names")
                        .child(appname)
                        .child(username)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future<Boolean> groupConversationNameExists(final String id) {
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                final ResultAwaiter<Boolean> resultAwaiter = new ResultAwaiter<Boolean>();
                // A single-value listener fires once with the current data and then detaches
                // itself, so it needs no unregistering.
                FirebaseClient.Instance.getFirebaseRef()
                        .child("group_conversation_names")
                        .child("sync_for_apple_messages")
                        .child(username)
                        .child(id)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                try {
                                    // exists() is true only when the node holds a value; an id
                                    // that was removed or never saved gives false.
                                    resultAwaiter.setResult(dataSnapshot.exists());
                                } catch (Exception e) {
                                    logger.e(e);
                                    // Both failure paths set an exception on the awaiter, so
                                    // awaitResult ends with that exception instead of a value and
                                    // the returned Future fails.
                                    resultAwaiter.setException(e);
                                }
                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {
                                logger.e(firebaseError.toException());
                                resultAwaiter.setException(firebaseError.toException());
                            }
                        });
                // This blocks the worker thread, not the caller, until one of the callbacks above
                // fills the awaiter.
                return resultAwaiter.awaitResult();
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }
}
