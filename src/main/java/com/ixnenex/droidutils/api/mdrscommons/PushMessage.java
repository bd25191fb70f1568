package com.ixnenex.droidutils.api.mdrscommons;

/**
 * Request body of a push notification sent through the server. The data_ fields keep the
 * underscore names they have in the JSON.
 */
public class PushMessage {

    private String alert;
    private int badge;
    private String data_id;
    private String data_type;
    private boolean requestAck;
    private String ackDataType;
    private int ackTimeoutSeconds;

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public void setData_id(String data_id) {
        this.data_id = data_id;
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
    }

    public void setRequestAck(boolean requestAck) {
        this.requestAck = requestAck;
    }

    public void setAckDataType(String ackDataType) {
        this.ackDataType = ackDataType;
    }

    public void setAckTimeoutSeconds(int ackTimeoutSeconds) {
        this.ackTimeoutSeconds = ackTimeoutSeconds;
    }
}
