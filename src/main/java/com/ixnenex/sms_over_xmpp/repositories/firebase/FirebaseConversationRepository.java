/*
 * Saves and deletes conversation records in the Firebase database under
 * conversations/appname/username. Each write runs as a Callable on SingleExecutorService and is
 * returned as a Future. The path segments come from the caller, and all writes go through
 * FirebaseClient's shared reference.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.Conversation;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.repositories.ConversationRepository;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class FirebaseConversationRepository implements ConversationRepository {
    private static final String TAG = FirebaseConversationRepository.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

    @Override
    public Future saveConversation(final String appname, final String username, Conversation conversation) {
        // The id is lowercased on the calling thread, so ids that differ only in case, such as AB
        // and ab, share one node.
        final String conversationId = conversation.getId().toLowerCase();
        final Map<String, Object> conversationMap = conversation.getConversationMap();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {

                // setValue replaces the whole conversation node with the map and drops any child
                // the map lacks.
                FirebaseClient.Instance.getFirebaseRef()
                        .child("conversations")
                        .child(appname)
                        .child(username)
                        .child(conversationId)
                        .setValue(conversationMap);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteConversations(final String appname, final String username) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // Removes every conversation for this app and user in one call.
                FirebaseClient.Instance.getFirebaseRef()
                        .child("conversations")
                        .child(appname)
                        .child(username)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }
}
