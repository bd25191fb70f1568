package com.ixnenex.droidutils.contacts;

/**
 * One row of the phone's contacts: either a phone number (with its label and photo) or an e-mail
 * address, as ContactsUtil reads them. checked is the selection in contact lists and is not part
 * of the JSON.
 */
public class AndroidContact {

    private String id;
    private String name;
    private String phoneNumber;
    private String phoneNumberLabel;
    private String pictureThumbnailUri;
    /**
     * Set only for contacts with a photo; names the photo when it is uploaded.
     */
    private String pictureUploadKey;
    private String email;
    private String emailDisplayName;
    private transient boolean checked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumberLabel() {
        return phoneNumberLabel;
    }

    public void setPhoneNumberLabel(String phoneNumberLabel) {
        this.phoneNumberLabel = phoneNumberLabel;
    }

    public String getPictureThumbnailUri() {
        return pictureThumbnailUri;
    }

    public void setPictureThumbnailUri(String pictureThumbnailUri) {
        this.pictureThumbnailUri = pictureThumbnailUri;
    }

    public String getPictureUploadKey() {
        return pictureUploadKey;
    }

    public void setPictureUploadKey(String pictureUploadKey) {
        this.pictureUploadKey = pictureUploadKey;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailDisplayName() {
        return emailDisplayName;
    }

    public void setEmailDisplayName(String emailDisplayName) {
        this.emailDisplayName = emailDisplayName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggle() {
        checked = !checked;
    }
}
