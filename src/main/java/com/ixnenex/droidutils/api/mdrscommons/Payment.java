/*
 * Holds one payment record as mutable fields behind plain getters and setters, with equality
 * decided by the payment token alone.
 */
package com.ixnenex.droidutils.api.mdrscommons;

public class Payment {

    private String id;
    private String appname;
    private String username;
    private String billingSku;
    private String paymentToken;
    private String orderNumber;
    private String paymentProvider;
    /**
     * The amount is kept as text, so any parsing or arithmetic on it is left to the caller.
     */
    private String paidAmount;
    private String developerPayload;
    /**
     * Stored as a raw int; nothing in this class checks or names its allowed values.
     */
    private int paymentState;
    private boolean autoRenewing;
    /**
     * Held as text alongside the rest of the payment data; this class never checks anything
     * against it.
     */
    private String paymentDataSignature;
    /**
     * A long with no unit fixed here; it is copied in and out unchanged.
     */
    private long utcCreateDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getBillingSku() {
        return billingSku;
    }

    public void setBillingSku(String billingSku) {
        this.billingSku = billingSku;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getPaymentProvider() {
        return paymentProvider;
    }

    public void setPaymentProvider(String paymentProvider) {
        this.paymentProvider = paymentProvider;
    }

    public String getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(String paidAmount) {
        this.paidAmount = paidAmount;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public int getPaymentState() {
        return paymentState;
    }

    public void setPaymentState(int paymentState) {
        this.paymentState = paymentState;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    public String getPaymentDataSignature() {
        return paymentDataSignature;
    }

    public void setPaymentDataSignature(String paymentDataSignature) {
        this.paymentDataSignature = paymentDataSignature;
    }

    public long getUtcCreateDate() {
        return utcCreateDate;
    }

    public void setUtcCreateDate(long utcCreateDate) {
        this.utcCreateDate = utcCreateDate;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Payment){
            Payment compareTo = (Payment)o;
            return compareTo.paymentToken.equals(this.paymentToken);
        }
        return false;
    }
}
