package com.ixnenex.droidutils.phone;

/**
 * A member of a conversation. Conversation.getConversationMap stores these objects as they are,
 * so the getters name the keys written to Firebase: "number" and "contactId".
 */
public class Recipient {

    private String number;
    private String contactId;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Null when the number has no match in the phone's contacts.
     */
    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }
}
