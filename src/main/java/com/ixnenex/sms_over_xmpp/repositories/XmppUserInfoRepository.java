/*
 * Supplies XmppUserInfo either once through a Future or as updates to a registered
 * UserInfoListener; registration returns an id string for unregistering later.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.sms_over_xmpp.models.XmppUserInfo;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseXmppUserInfoRepository;

import java.util.concurrent.Future;

public interface XmppUserInfoRepository {

  XmppUserInfoRepository Instance = new FirebaseXmppUserInfoRepository();

  Future<XmppUserInfo> getUserInfo();

  String registerUserInfoListener(UserInfoListener userInfoListener);

  void unregisterUserInfoListener(String userInfoListenerId);
}
