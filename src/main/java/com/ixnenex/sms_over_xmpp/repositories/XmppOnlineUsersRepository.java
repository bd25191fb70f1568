/*
 * Reports whether the user is online, either once through a Future or continuously through a
 * listener whose registration returns the id later needed to unregister it.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseXmppOnlineUsersRepository;

import java.util.concurrent.Future;

public interface XmppOnlineUsersRepository {

  XmppOnlineUsersRepository Instance = new FirebaseXmppOnlineUsersRepository();

  Future<Boolean> isUserOnline();

  String registerUserOnlineStatusListener(XmppUserOnlineStatusListener xmppUserOnlineStatusListener);

  void unregisterUserOnlineStatusListener(String userOnlineStatusListenerId);
}
