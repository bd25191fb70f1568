package com.ixnenex.droidutils.phone.mms.klinker;

/**
 * A text MMS to send through MmsUtils, with the settings to send it with.
 */
public class MMSMessage {

    private String[] addresses = new String[0];
    private String text;
    private Settings mmsSettings;

    /**
     * Replaces the recipients with this one address.
     */
    public void setAddress(String address) {
        this.addresses = new String[]{address};
    }

    public String[] getAddresses() {
        return addresses;
    }

    public void setAddresses(String[] addresses) {
        this.addresses = addresses;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Settings getMmsSettings() {
        return mmsSettings;
    }

    public void setMmsSettings(Settings mmsSettings) {
        this.mmsSettings = mmsSettings;
    }
}
