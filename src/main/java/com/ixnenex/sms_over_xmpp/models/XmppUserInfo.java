/*
 * Mutable value holder pairing a resource string with a last-login time kept as a long; until set,
 * they read as null and zero.
 */
package com.ixnenex.sms_over_xmpp.models;

public class XmppUserInfo {

  private String xmppResource;
  private long lastLogin;

  public String getXmppResource() {
    return xmppResource;
  }

  public void setXmppResource(String xmppResource) {
    this.xmppResource = xmppResource;
  }

  public long getLastLogin() {
    return lastLogin;
  }

  public void setLastLogin(long lastLogin) {
    this.lastLogin = lastLogin;
  }
}
