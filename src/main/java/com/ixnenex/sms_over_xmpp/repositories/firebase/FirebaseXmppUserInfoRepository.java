/*
 * Reads the user's XmppUserInfo record at xmpp_user_info/sync_for_apple_messages/<username> in
 * Firebase, either once as a future or continuously through a listener. getUserInfo runs a task on
 * SingleExecutorService that waits on a ResultAwaiter until the single-value callback either maps
 * the snapshot into XmppUserInfo or reports an error. registerUserInfoListener attaches a
 * persistent value listener through FirebaseClient, and the token it returns is what
 * unregisterUserInfoListener passes back to detach it.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.ixnenex.droidutils.ResultAwaiter;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.models.XmppUserInfo;
import com.ixnenex.sms_over_xmpp.repositories.UserInfoListener;
import com.ixnenex.sms_over_xmpp.repositories.XmppUserInfoRepository;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class FirebaseXmppUserInfoRepository implements XmppUserInfoRepository
{
    private static final String TAG = FirebaseXmppUserInfoRepository.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

    @Override
    public Future<XmppUserInfo> getUserInfo()
    {
        // Captured at call time, so the task reads the node of the user logged in when the future
        // was created.
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable<XmppUserInfo> callable = new Callable<XmppUserInfo>()
        {
            @Override
            public XmppUserInfo call() throws Exception
            {
                final ResultAwaiter<XmppUserInfo> resultAwaiter = new ResultAwaiter<XmppUserInfo>();

                Firebase ref = FirebaseClient.Instance.getFirebaseRef()
                        .child("xmpp_user_info")
                        .child("sync_for_apple_messages")
                        .child(username);

                ref.addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        try
                        {
                            // getValue(Class) maps the snapshot's fields onto XmppUserInfo. A
                            // missing node yields a null result, while a shape that cannot be
                            // mapped throws and fails the future through the catch below.
                            resultAwaiter.setResult(dataSnapshot.getValue(XmppUserInfo.class));
                        }
                        catch (Exception e)
                        {
                            logger.e(e);
                            resultAwaiter.setException(e);
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError)
                    {
                        // Unlike the online-status read, a permission denial here also fails the
                        // future; no case is turned into a default value.
                        logger.e(firebaseError.toException());
                        resultAwaiter.setException(firebaseError.toException());
                    }
                });

                // Blocks this executor task until one of the callbacks has set a result or an
                // exception.
                return resultAwaiter.awaitResult();
            }
        };

        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public String registerUserInfoListener(final UserInfoListener listener)
    {
        String appname = "sync_for_apple_messages";
        String username = MDRSAuthPreferences.Instance.getUserName();

        // A persistent value listener fires once with the current value when attached, and again
        // after every change anywhere under the node.
        ValueEventListener vl = new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                try
                {
                    // A missing node passes null to the listener. A mapping failure is only
                    // logged, and the listener is not called for that change.
                    XmppUserInfo userInfo = dataSnapshot.getValue(XmppUserInfo.class);
                    listener.onNewUserInfo(userInfo);
                }
                catch (Exception e)
                {
                    logger.e(e);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError)
            {
                // Cancellation never reaches the listener; only errors other than permission
                // denied are logged, at debug level.
                if (firebaseError.getCode() != FirebaseError.PERMISSION_DENIED)
                {
                    logger.d(firebaseError.toException());
                }
            }
        };

        Query query = FirebaseClient.Instance.getFirebaseRef()
                .child("xmpp_user_info")
                .child(appname)
                .child(username);

        // The returned token is the only handle for detaching this listener later.
        return FirebaseClient.Instance.registerListener(query, vl);
    }

    @Override
    public void unregisterUserInfoListener(String token)
    {
        FirebaseClient.Instance.unregisterListener(token);
    }
}
