/*
 * Asynchronous store for phone conversations keyed by domain and user name, with a shared
 * Firebase-backed implementation in Instance; both operations return a raw Future.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.droidutils.phone.Conversation;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseConversationRepository;

import java.util.concurrent.Future;

public interface ConversationRepository {

  ConversationRepository Instance = new FirebaseConversationRepository();

  Future deleteConversations(String domain, String userName);

  Future saveConversation(String domain, String userName, Conversation conversation);
}
