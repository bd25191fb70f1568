package com.ixnenex.sms_over_xmpp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A request to send an SMS from the phone, read from send_sms_tasks/<appname>/<username>/<id>.
 * The JSON keys are the bean property names below. Keys the app does not use, such as the status
 * the app writes back, are skipped when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SendSmsTask {

  private String id;
  private String conversationId;
  private String body;
  private List<String> toNumbers = new ArrayList<>();
  private boolean groupMMS;
  private long groupMMSThreadId;
  private String createdBy;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getConversationId() {
    return conversationId;
  }

  public void setConversationId(String conversationId) {
    this.conversationId = conversationId;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public List<String> getToNumbers() {
    return toNumbers;
  }

  public void setToNumbers(List<String> toNumbers) {
    this.toNumbers = toNumbers;
  }

  /**
   * A group task goes as MMS to the members of the phone's thread groupMMSThreadId, not to
   * toNumbers.
   */
  public boolean isGroupMMS() {
    return groupMMS;
  }

  public void setGroupMMS(boolean groupMMS) {
    this.groupMMS = groupMMS;
  }

  public long getGroupMMSThreadId() {
    return groupMMSThreadId;
  }

  public void setGroupMMSThreadId(long groupMMSThreadId) {
    this.groupMMSThreadId = groupMMSThreadId;
  }

  /**
   * The XMPP resource that created the task.
   */
  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }
}
