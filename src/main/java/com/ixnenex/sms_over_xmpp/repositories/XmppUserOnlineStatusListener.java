/*
 * Single callback reporting the user's online status as a boolean flag.
 */
package com.ixnenex.sms_over_xmpp.repositories;

public interface XmppUserOnlineStatusListener {

  void onXmppUserOnlineStatusChanged(boolean userIsOnline);

}
