/*
 * Asynchronous store for messages, conversation-to-message links and send-SMS tasks, with a shared
 * Firebase-backed Instance; every operation returns a Future except the two listener registration
 * methods.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.sms_over_xmpp.models.SendSmsTask;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseMessageRepository;

import java.util.List;
import java.util.concurrent.Future;

public interface MessageRepository {

  MessageRepository Instance = new FirebaseMessageRepository();

  Future deleteMessages(String domain, String userName);

  Future saveConversationMessage(String domain, String userName, Sms sms);

  Future saveMessage(String domain, String userName, Sms sms);

  Future saveMessages(String domain, String userName, List<Sms> smsList);

  Future deleteSendSmsTasks(String domain, String userName);

  Future saveConversationMessageMap(String domain, String userName,
                                    String conversationId, String messageId);

  /**
   * Resolves to the task looked up by its id within the given domain and user name.
   */
  Future<SendSmsTask> getSendSmsTaskById(String domain, String userName, String sendSmsTaskId);

  Future updateSendSmsTaskStatus(String domain, String userName,
                                 String sendSmsTaskId, int status, String statusMessage);

  /**
   * Unlike most methods here, this and deleteSendSmsTaskById take only ids, with no domain or user
   * name.
   */
  Future updateMessageStatus(String conversationId, String messageId, int status, String statusDetails);

  Future deleteSendSmsTaskById(String sendSmsTaskId);

  Future deleteConversationMessageMap(String domain, String userName);

  Future deleteXmppResourceSyncInfo();

  /**
   * Returns an id string that has to be kept and passed to unregisterSendSmsTaskListener to stop
   * the callbacks.
   */
  String registerSendSmsTaskListener(String domain, String userName, SendSmsTaskListener sendSmsTaskListener);

  void unregisterSendSmsTaskListener(String sendSmsTaskListenerId);
}
