/*
 * Describes a request for a presigned URL: the blob key, one of the three operation names, the URL
 * lifetime in seconds, the content type and whether the object is public.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import com.google.gson.annotations.SerializedName;

public class PresignedUrlRequest {

    /**
     * Values meant for setOperation; the upload path in MDRSS3Utils sends OPERATION_PUT_OBJECT.
     */
    public static final String OPERATION_GET_OBJECT = "getObject";
    public static final String OPERATION_PUT_OBJECT = "putObject";
    public static final String OPERATION_DELETE_OBJECT = "deleteObject";

    /**
     * Gson reads and writes this field under the JSON name "public", which cannot be a Java field
     * name because it is a keyword.
     */
    @SerializedName("public")
    private boolean _public;

    private String blobKey;
    /**
     * MDRSS3Utils fills this with 86400, one day.
     */
    private int expiresSeconds;
    private String contentType;
    private String operation;

    public boolean is_public() {
        return _public;
    }

    public void set_public(boolean _public) {
        this._public = _public;
    }

    public String getBlobKey() {
        return blobKey;
    }

    public void setBlobKey(String blobKey) {
        this.blobKey = blobKey;
    }

    public int getExpiresSeconds() {
        return expiresSeconds;
    }

    public void setExpiresSeconds(int expiresSeconds) {
        this.expiresSeconds = expiresSeconds;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
