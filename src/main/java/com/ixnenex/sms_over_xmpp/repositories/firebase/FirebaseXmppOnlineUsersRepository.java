/*
 * Tells whether the logged-in user has any data under
 * xmpp_online_users/sync_for_apple_messages/<username> in Firebase, and pushes online and offline
 * changes to a listener. isUserOnline reads that node once in a task on SingleExecutorService, and
 * the task blocks on a ResultAwaiter until a Firebase callback fills it.
 * registerUserOnlineStatusListener attaches a child listener through FirebaseClient and returns
 * the token that unregisterUserOnlineStatusListener later takes. Child events are passed to this
 * instance's own single-thread executor, and a removed child leads to a fresh isUserOnline check
 * before offline is reported.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.ixnenex.droidutils.ResultAwaiter;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.repositories.XmppOnlineUsersRepository;
import com.ixnenex.sms_over_xmpp.repositories.XmppUserOnlineStatusListener;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FirebaseXmppOnlineUsersRepository implements XmppOnlineUsersRepository
{
    private static final String TAG = FirebaseXmppOnlineUsersRepository.class.getSimpleName();
    /**
     * One thread per repository instance, so listener notifications leave the Firebase callback
     * thread and are delivered one at a time, in the order they were submitted.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

    @Override
    public Future<Boolean> isUserOnline()
    {
        // The username is read when the future is created, not when the task runs, so a login
        // change after submission does not affect a check that is already queued.
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable<Boolean> callable = new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                final ResultAwaiter<Boolean> resultAwaiter = new ResultAwaiter<Boolean>();

                Firebase ref = FirebaseClient.Instance.getFirebaseRef()
                        .child("xmpp_online_users")
                        .child("sync_for_apple_messages")
                        .child(username);

                // A single-value listener fires once and then detaches, so each call to
                // isUserOnline does exactly one read.
                ref.addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        // Any value counts as online, including a map of children. A missing node
                        // reads as null and gives false.
                        if (dataSnapshot.getValue() != null)
                        {
                            resultAwaiter.setResult(true);
                        }
                        else
                        {
                            resultAwaiter.setResult(false);
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError)
                    {
                        // Errors other than permission denied go to the awaiter as an exception
                        // instead of a result, so the caller's future fails rather than reporting
                        // offline.
                        if (firebaseError.getCode() != FirebaseError.PERMISSION_DENIED )
                        {
                            logger.e(firebaseError.toException());
                            resultAwaiter.setException(firebaseError.toException());
                        }
                        else
                        {
                            // A permission denial on the node is reported as offline rather than
                            // as a failure.
                            logger.d("intentionally returning false since it's a permission error.");
                            resultAwaiter.setResult(false);
                        }

                    }
                });

                // Holds this executor task until one of the two callbacks above has set a result
                // or an exception.
                return resultAwaiter.awaitResult();
            }
        };

        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public String registerUserOnlineStatusListener(final XmppUserOnlineStatusListener listener)
    {
        final String username = MDRSAuthPreferences.Instance.getUserName();

        // Listens at child level: each entry under the user's node is one child, and only
        // additions and removals are acted on.
        final ChildEventListener childEventListener = new ChildEventListener()
        {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s)
            {
                mExecutor.submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onXmppUserOnlineStatusChanged(true);
                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s)
            {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot)
            {
                mExecutor.submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Blocks this instance's single executor thread until the one-shot
                            // read ends, and later notifications wait behind it. For example, with
                            // two children and one removed, the read still finds a value, isOnline
                            // is true and nothing is reported.
                            boolean isOnline = isUserOnline().get();
                            if (!isOnline)
                            {
                                listener.onXmppUserOnlineStatusChanged(false);
                            }
                        }
                        catch (Exception e)
                        {
                            logger.e(e);
                        }
                    }
                });

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s)
            {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError)
            {
                // Only errors other than permission denied are logged, at debug level, and the
                // listener is never told about either kind.
                if (firebaseError.getCode() != FirebaseError.PERMISSION_DENIED)
                {
                    logger.d(firebaseError.toException());
                }
            }
        };

        Firebase ref = FirebaseClient.Instance.getFirebaseRef()
                .child("xmpp_online_users")
                .child("sync_for_apple_messages")
                .child(username);

        return FirebaseClient.Instance.registerListener(ref, childEventListener);
    }

    @Override
    public void unregisterUserOnlineStatusListener(String listenerToken)
    {
        FirebaseClient.Instance.unregisterListener(listenerToken);
    }
}
