/*
 * Callbacks that receive each new send-SMS task, or an exception instead.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.sms_over_xmpp.models.SendSmsTask;

public interface SendSmsTaskListener {

  void onNewSendSmsTask(SendSmsTask sendSmsTask);

  void onNewSendSmsTaskError(Exception ex);
}
