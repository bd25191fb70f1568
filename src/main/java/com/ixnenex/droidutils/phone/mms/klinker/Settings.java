package com.ixnenex.droidutils.phone.mms.klinker;

/**
 * How an MMSMessage is sent: the carrier's MMSC with its proxy and port, whether delivery
 * reports are asked for, and whether several recipients get one group message or one message
 * each. Split applies to long SMS text only, never to an MMS.
 */
public class Settings {

    private String mmsc;
    private String proxy;
    private String port;
    private boolean group;
    private boolean deliveryReports;
    private boolean split;

    public String getMmsc() {
        return mmsc;
    }

    public void setMmsc(String mmsc) {
        this.mmsc = mmsc;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public boolean getGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean getDeliveryReports() {
        return deliveryReports;
    }

    public void setDeliveryReports(boolean deliveryReports) {
        this.deliveryReports = deliveryReports;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }
}
