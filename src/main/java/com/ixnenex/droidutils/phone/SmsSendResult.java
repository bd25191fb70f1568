/*
 * Carries whether an SMS was sent and, optionally, why; reason stays null unless the two-argument
 * constructor or setReason supplies it, and isSent defaults to false.
 */
package com.ixnenex.droidutils.phone;

public class SmsSendResult {
    private boolean isSent;
    private String reason;

    public boolean isSent() {
        return isSent;
    }

    public void setSent(boolean sent) {
        isSent = sent;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public SmsSendResult(){}

    public SmsSendResult(boolean isSent){
        this.isSent = isSent;
    }

    public SmsSendResult(boolean isSent, String reason){
        this.isSent = isSent;
        this.reason = reason;
    }
}
