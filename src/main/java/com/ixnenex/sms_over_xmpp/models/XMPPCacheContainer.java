/*
 * Mutable holder grouping a roster XML string, a presences XML string and a map from strings to
 * Bitmap pictures, each set and read through a plain getter and setter with no copying or
 * validation.
 */
package com.ixnenex.sms_over_xmpp.models;

import android.graphics.Bitmap;

import java.util.HashMap;

public class XMPPCacheContainer {

  private String rosterCacheXml;
  private String presencesCacheXml;
  /**
   * The setter stores the caller's map by reference and the getter returns that same map, so edits
   * made through either side are visible to the other.
   */
  private HashMap<String, Bitmap> contactNumberPictureMap;

  public String getRosterCacheXml() {
    return rosterCacheXml;
  }

  public void setRosterCacheXml(String rosterCacheXml) {
    this.rosterCacheXml = rosterCacheXml;
  }

  public String getPresencesCacheXml() {
    return presencesCacheXml;
  }

  public void setPresencesCacheXml(String presencesCacheXml) {
    this.presencesCacheXml = presencesCacheXml;
  }

  public HashMap<String, Bitmap> getContactNumberPictureMap() {
    return contactNumberPictureMap;
  }

  public void setContactNumberPictureMap(HashMap<String, Bitmap> contactNumberPictureMap) {
    this.contactNumberPictureMap = contactNumberPictureMap;
  }
}
