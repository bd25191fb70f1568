package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseGroupConversationNamesRepository;

import java.util.concurrent.Future;

public interface GroupConversationNamesRepository {

  GroupConversationNamesRepository Instance = new FirebaseGroupConversationNamesRepository();

  Future deleteGroupConversationNames(String domain, String userName);

  Future saveGroupConversationName(String conversationId, String groupConversationName);

  /**
   * Resolves to a Boolean and, unlike the delete method, takes no domain or user name.
   */
  Future<Boolean> groupConversationNameExists(String conversationId);

}
