/*
 * Inserts one raw contact with two e-mail data rows into the contacts provider that DeviceStandIns
 * installs. It then checks that ContactsUtil.getEmailContacts returns one entry per address, in
 * insertion order, each with the raw contact's id, the address and that row's display name.
 */
package com.ixnenex.droidutils.contacts;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.device.DeviceStandIns;

/** The phone's contacts with e-mail addresses, whom the user may invite. */
@RunWith(RobolectricTestRunner.class)
public class EmailContactsTest {

    /**
     * Adds one e-mail data row to the given raw contact. The MIMETYPE column marks the row as an
     * e-mail, so queries filtered on Email.CONTENT_ITEM_TYPE find it.
     */
    private static void insertEmail(ContentResolver resolver, long rawContactId, String address, String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.ADDRESS, address);
        values.put(Email.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Test
    public void emailContactsWithTheirNames() {
        DeviceStandIns.install();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Empty values still create a raw contact; its id is the last segment of the returned URI.
        long ann = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        insertEmail(resolver, ann, "ann@example.com", "Ann Lee");
        insertEmail(resolver, ann, "ann.lee@work.example", "Ann at work");

        List<AndroidContact> contacts = ContactsUtil.getEmailContacts();
        // Two addresses of the same contact give two entries, not one merged contact.
        assertEquals(2, contacts.size());
        // Both entries carry the raw contact's id as a string, so contacts are matched by id
        // rather than by address.
        assertEquals(String.valueOf(ann), contacts.get(0).getId());
        assertEquals("ann@example.com", contacts.get(0).getEmail());
        assertEquals("Ann Lee", contacts.get(0).getEmailDisplayName());
        assertEquals(String.valueOf(ann), contacts.get(1).getId());
        assertEquals("ann.lee@work.example", contacts.get(1).getEmail());
        assertEquals("Ann at work", contacts.get(1).getEmailDisplayName());
    }
}
