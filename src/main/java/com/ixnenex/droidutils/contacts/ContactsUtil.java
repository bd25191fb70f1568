/*
 * Reads the device contacts provider through the application's content resolver. It lists email
 * and phone entries as AndroidContact objects, and resolves a phone number through PhoneLookup to
 * a normalized number, a display name or an id. getPhoneNumberContacts calls
 * getNormalizedPhoneNumberFromContactsDB once per row, and getContactIdByPhoneNumber chains a
 * PhoneLookup query into getContactIdByLookupKey. Each query closes its cursor in a finally block.
 */
package com.ixnenex.droidutils.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.db.CursorUtil;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ContactsUtil {
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(ContactsUtil.class.getSimpleName());

    /**
     * Returns one entry per email row, so a contact with two addresses yields two entries sharing
     * one contact id. A null or empty cursor gives an empty list.
     */
    public static List<AndroidContact> getEmailContacts() {
        List<AndroidContact> contacts = new ArrayList<AndroidContact>();
        Cursor cursor = null;
        try {
            String[] projection = {ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME};
            cursor = AppDelegateBase.getInstance().getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                AndroidContact contact = new AndroidContact();
                contact.setId(CursorUtil.GetString(cursor, ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                contact.setEmail(CursorUtil.GetString(cursor, ContactsContract.CommonDataKinds.Email.DATA));
                contact.setEmailDisplayName(CursorUtil.GetString(cursor, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                contacts.add(contact);
            }
        } finally {
            CursorUtil.CloseQuitely(cursor);

        }
        return contacts;
    }

    /**
     * Returns one entry per phone row, so a contact with two numbers yields two entries. The id
     * set on each entry is the phone row _ID, not the contact id.
     */
    public static List<AndroidContact> getPhoneNumberContacts() {
        List<AndroidContact> contacts = new ArrayList<AndroidContact>();
        Cursor cursor = null;
        try {
            String thumbnailUriColumnName = ContactsContract.CommonDataKinds.Phone._ID;
            // Before Honeycomb the thumbnail column does not exist, so _ID is requested in its
            // place and the photo URI is built from the contact URI later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                thumbnailUriColumnName = ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI;

            // Columns are read by name through CursorUtil, not by position in this projection.
            cursor = AppDelegateBase.getInstance().
                    getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            thumbnailUriColumnName,
                            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                            ContactsContract.CommonDataKinds.Phone.LABEL,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                    }, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                AndroidContact contact = new AndroidContact();
                contact.setName(CursorUtil.GetString(cursor, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String number = CursorUtil.GetString(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
                // The number is first normalized through PhoneLookup, which costs one extra query
                // per row. When that lookup finds nothing, PhoneNumberUtils.normalizeNumber is
                // used instead. Blank numbers leave the phone number unset.
                if (!StringUtils.isBlank(number)) {
                    //by using this trick, we will be able to convert it to standard/normal international/meaningful format
                    String canonicilizedPhoneNumber = getNormalizedPhoneNumberFromContactsDB(number);
                    if (!StringUtils.isBlank(canonicilizedPhoneNumber)) {
                        number = canonicilizedPhoneNumber;
                    } else {
                        number = PhoneNumberUtils.normalizeNumber(number);
                    }
                    contact.setPhoneNumber(number);
                }
                contact.setId(CursorUtil.GetString(cursor, ContactsContract.CommonDataKinds.Phone._ID));
                // This contact URI is built from CONTACT_ID and is used only by the pre-Honeycomb
                // photo path.
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, CursorUtil.GetLong(cursor, ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                String photoUri = "";
                // On older versions the photo URI points at the contact's photo directory, so it
                // is never blank and every such entry gets an upload key.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    photoUri = CursorUtil.GetString(cursor, thumbnailUriColumnName);
                else {
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, thumbnailUriColumnName);
                    photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString();
                }
                contact.setPictureThumbnailUri(photoUri);
                // A random upload key is assigned only to entries that have a photo URI.
                if (!StringUtils.isBlank(photoUri))
                    contact.setPictureUploadKey(UUID.randomUUID().toString());

                //get phone type and label
                int phoneNumberType = CursorUtil.GetInt(cursor, ContactsContract.CommonDataKinds.Phone.TYPE);
                String label = CursorUtil.GetString(cursor, ContactsContract.CommonDataKinds.Phone.LABEL);
                // getTypeLabel returns the custom label for custom types and a localized type name
                // otherwise, as a CharSequence that is cast to String.
                String phoneLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(AppDelegateBase.getInstance().getApplicationContext().getResources(), phoneNumberType, label);
                contact.setPhoneNumberLabel(phoneLabel);

                contacts.add(contact);
            }
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }
        return contacts;
    }

    /**
     * Queries phone data rows by lookup key and returns the _ID of the first match, or null when
     * nothing matches.
     */
    public static String getContactIdByLookupKey(String lookupKey) {
        String contactId = null;
        Cursor cursor = null;
        try {
            // The lookup key is passed as a selection argument rather than being spliced into the
            // SQL.
            String selection = String.format("%s=?", ContactsContract.Data.LOOKUP_KEY);
            cursor = AppDelegateBase.getInstance().getApplicationContext()
                    .getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Phone._ID}, selection,
                            new String[]{String.valueOf(lookupKey)}, null);
            if (cursor != null && cursor.moveToNext()) {
                contactId = CursorUtil.GetString(cursor, ContactsContract.CommonDataKinds.Phone._ID);
            }
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }
        return contactId;

    }

    /**
     * Resolves the number to a lookup key through PhoneLookup, then to the first matching phone
     * row _ID. A failed query or a blank key gives null.
     */
    public static String getContactIdByPhoneNumber(String phoneNumber) {
        String lookupKey = null;
        ContentResolver cr = AppDelegateBase.getInstance().getApplicationContext().getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = null;
        try {

            String[] projection = {ContactsContract.PhoneLookup.LOOKUP_KEY};
            cursor = cr.query(uri, projection, null, null, null);
            // Only the first match is used when several contacts share the number.
            if (cursor != null && cursor.moveToNext()) {
                lookupKey = CursorUtil.GetString(cursor, ContactsContract.PhoneLookup.LOOKUP_KEY);
            }
        } catch (Exception e) {
            logger.e(new Exception(String.format("error getting normalized phone number for %s", phoneNumber), e));
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }
        return !StringUtils.isBlank(lookupKey) ? getContactIdByLookupKey(lookupKey) : null;


    }

    /**
     * Returns NORMALIZED_NUMBER from the first PhoneLookup match, or null when nothing matches or
     * the query fails. The number is URI-encoded before it is appended to the filter URI.
     */
    public static String getNormalizedPhoneNumberFromContactsDB(String phoneNumber) {
        String foundPhoneNumber = null;
        ContentResolver cr = AppDelegateBase.getInstance().getApplicationContext().getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = null;
        try {

            String[] projection = {ContactsContract.PhoneLookup.NORMALIZED_NUMBER};
            cursor = cr.query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                foundPhoneNumber = CursorUtil.GetString(cursor, ContactsContract.PhoneLookup.NORMALIZED_NUMBER);
            }
        } catch (Exception e) {
            logger.e(new Exception(String.format("error getting normalized phone number for %s", phoneNumber), e));
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }
        return foundPhoneNumber;
    }

    /**
     * Falls back to the given number itself when no contact matches or the query fails.
     */
    public static String getDisplayName(String phoneNumber) {
        String displayName = phoneNumber;

        ContentResolver cr = AppDelegateBase.getInstance().getApplicationContext().getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor.moveToNext()) {
                displayName = CursorUtil.GetString(cursor, ContactsContract.PhoneLookup.DISPLAY_NAME);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }
        return displayName;
    }

    /**
     * Holder pairing a phone number with its label.
     */
    private static class PhoneNumber {
        private String phoneNumber;
        private String label;

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
}
