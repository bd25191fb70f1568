/*
 * Single callback delivering updated XmppUserInfo to a registered listener.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.sms_over_xmpp.models.XmppUserInfo;

public interface UserInfoListener {

  void onNewUserInfo(XmppUserInfo xmppUserInfo);
}
