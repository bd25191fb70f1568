package com.ixnenex.droidutils.phone;

/**
 * An MMS part. The content is uploaded under the blob key; only the id, the content type and the
 * key go into the message map, never the bytes.
 */
public class SmsAttachment {

    private String id;
    private String contentType;
    private byte[] content;
    private String blobKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public String getBlobKey() {
        return blobKey;
    }

    public void setBlobKey(String blobKey) {
        this.blobKey = blobKey;
    }
}
