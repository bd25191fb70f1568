/*
 * A mutable bean that carries one message between the phone's telephony data and the Firebase
 * sync. Callers fill it through setters and grow its recipient and attachment lists in place
 * through the lists the getters return. getSmsMap then flattens it into string-keyed values: it
 * copies the recipients and builds fresh attachment entries, so later changes to this object don't
 * alter a map already handed out.
 */
package com.ixnenex.droidutils.phone;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One SMS or MMS, read from the telephony providers or a received broadcast, or built for
 * sending. Type follows the provider: 1 received, 2 sent.
 */
public class Sms {

    public static final Uri SMS_SENT_CONTENT_URI = Uri.parse("content://sms/sent");

    private String id;
    private String threadId;
    private long date;
    private String body;
    private String subject;
    private String originatingAddress;
    private String originatingName;
    /**
     * No setter replaces this list, so it is never null and every caller of getTo works on this
     * same instance.
     */
    private List<String> to = new ArrayList<>();
    private boolean mms;
    private boolean read;
    private boolean seen;
    private int status;
    private int type;
    private int errorCode;
    private String createdBy;
    /**
     * Like to, set only here, so it starts empty and stays non-null.
     */
    private List<SmsAttachment> attachments = new ArrayList<>();

    public Sms() {
    }

    /**
     * A message received now from the given address.
     */
    public Sms(String from, String body) {
        // Takes the device clock at construction as the message's date; type stays 0, which is
        // neither received nor sent, until setType is called.
        this.originatingAddress = from;
        this.body = body;
        this.date = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getOriginatingAddress() {
        return originatingAddress;
    }

    public void setOriginatingAddress(String originatingAddress) {
        this.originatingAddress = originatingAddress;
    }

    public void setOriginatingName(String originatingName) {
        this.originatingName = originatingName;
    }

    /**
     * Returns the field itself, so callers add and remove recipients in place.
     */
    public List<String> getTo() {
        // Callers add recipients to this list rather than passing in a new list.
        return to;
    }

    public boolean isMms() {
        return mms;
    }

    public void setMms(boolean mms) {
        this.mms = mms;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The XMPP resource that asked for this message to be sent, if any.
     */
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * The live list, filled in place just like getTo.
     */
    public List<SmsAttachment> getAttachments() {
        return attachments;
    }

    /**
     * The form written to Firebase. Attachments are listed by id, content type and blob key; their
     * bytes are uploaded separately.
     */
    public Map<String, Object> getSmsMap() {
        Map<String, Object> smsMap = new HashMap<>();
        smsMap.put("id", id);
        smsMap.put("threadId", threadId);
        // Goes in boxed as a Long, still in milliseconds since the epoch.
        smsMap.put("date", date);
        smsMap.put("body", body);
        smsMap.put("subject", subject);
        smsMap.put("originatingAddress", originatingAddress);
        smsMap.put("originatingName", originatingName);
        // A copy, so recipients added through getTo after this call don't show up in a map that
        // was already built.
        smsMap.put("to", new ArrayList<>(to));
        smsMap.put("mms", mms);
        smsMap.put("read", read);
        smsMap.put("seen", seen);
        smsMap.put("status", status);
        smsMap.put("type", type);
        smsMap.put("errorCode", errorCode);
        smsMap.put("createdBy", createdBy);

        List<Map<String, Object>> attachmentMaps = new ArrayList<>();
        // A new map is built for each attachment, leaving out the content bytes. An attachment
        // that has no blob key yet still goes in, with a null value under "blobKey".
        for (SmsAttachment attachment : attachments) {
            Map<String, Object> attachmentMap = new HashMap<>();
            attachmentMap.put("id", attachment.getId());
            attachmentMap.put("contentType", attachment.getContentType());
            attachmentMap.put("blobKey", attachment.getBlobKey());
            attachmentMaps.add(attachmentMap);
        }
        // Always present, even as an empty list when the message has no attachments.
        smsMap.put("attachments", attachmentMaps);
        return smsMap;
    }
}
