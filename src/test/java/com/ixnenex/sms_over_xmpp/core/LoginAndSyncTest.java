package com.ixnenex.sms_over_xmpp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.SignedIn.APP;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.ixnenex.droidutils.BitmapUtils;
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.droidutils.phone.SmsUtils;
import com.ixnenex.droidutils.phone.mms.MMSApnSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import standin.SignedIn;
import standin.StandIns;
import standin.SyncJobs;
import standin.TestApp;
import standin.device.DeviceStandIns;

/** What signing in and syncing hand to the XMPP side: the contacts' roster, presences and pictures, and the messages. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LoginAndSyncTest {
    private Context context;

    @Before
    public void setUp() {
        context = TestApp.start();
        DeviceStandIns.install();
        // With the SIM country "us", the national numbers below appear in the expected JIDs with a
        // leading 1, for example 12125550123.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
    }

    private String addContact(String name, String number, byte[] photo) {
        // Empty values create a bare raw contact, whose id links the data rows inserted next.
        Uri rawContact = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long id = ContentUris.parseId(rawContact);
        // Each row is mime type, column and value. The photo row has no column: it gets the photo
        // bytes, or is skipped when photo is null.
        String[][] rows = {{StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name},
                {Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number}, {Photo.CONTENT_ITEM_TYPE, null, null}};
        String phoneId = null;
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            values.put(ContactsContract.Data.MIMETYPE, row[0]);
            if (row[1] != null) {
                values.put(row[1], row[2]);
                // TYPE_HOME on the phone row matches the Home status in the expected presences.
                values.put(Phone.TYPE, Phone.TYPE_HOME);
            } else if (photo != null) {
                values.put(Photo.PHOTO, photo);
            } else {
                continue;
            }
            Uri data = context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            // Keeps the phone data row's id; getSyncedContactIds is compared against these ids.
            if (row[0].equals(Phone.CONTENT_ITEM_TYPE)) phoneId = String.valueOf(ContentUris.parseId(data));
        }
        return phoneId;
    }

    /**
     * A null current stores CURRENT as null, so that APN does not count as the current one.
     */
    private void addApn(String type, String mmsc, Integer current) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Carriers.TYPE, type);
        values.put(Telephony.Carriers.MMSC, mmsc);
        values.put(Telephony.Carriers.MMSPROXY, "10.0.0.1");
        values.put(Telephony.Carriers.MMSPORT, "8080");
        values.put(Telephony.Carriers.CURRENT, current);
        context.getContentResolver().insert(Telephony.Carriers.CONTENT_URI, values);
    }

    @Test
    public void signInSavesTheRosterPresencesPicturesAndTheCarriersMmsSettings() throws Exception {
        String tom = addContact("Tom & Jerry", "(212) 555-0123", null);
        String tomAtWork = addContact("Tom at work", "+1 212 555 0123", null);
        String bob = addContact("Bob", "212-555-0199", BitmapUtils.getBitmapBytes(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        // The first APN is current but has no mms type, and the second has mms but is not current.
        // Only the third is current with mms, so the expected MMSC and port 8080 come from it.
        addApn("default,supl", null, 1);
        addApn("mms", "http://other.carrier.test", null);
        addApn("default,mms", "http://mmsc.carrier.test", 1);

        // signUp takes a name prefix and returns the user name that was generated.
        String name = SignedIn.signUp("ls");

        Map<String, byte[]> stored = StandIns.commons().getStoredObjects(name);
        // one buddy per number, under the first contact that has it
        assertEquals("<query xmlns=\"jabber:iq:roster\">"
                + "<item jid=\"12125550123@sms-sync.example\" name=\"Tom &amp; Jerry\" subscription=\"both\"><group>Contacts</group></item>"
                + "<item jid=\"12125550199@sms-sync.example\" name=\"Bob\" subscription=\"both\"><group>Contacts</group></item>"
                + "</query>", new String(stored.get("xmpp-cache/roster.xml"), StandardCharsets.UTF_8));
        // Each buddy gets a presence whose status is its phone type.
        assertEquals("<presences>"
                + "<presence from=\"12125550123@sms-sync.example\"><status>Home</status></presence>"
                + "<presence from=\"12125550199@sms-sync.example\"><status>Home</status></presence>"
                + "</presences>", new String(stored.get("xmpp-cache/presences.xml"), StandardCharsets.UTF_8));
        // Only the contact with a photo gets a picture object, keyed by the number's digits.
        String picture = "xmpp-cache/contact-pictures/12125550199.png";
        // The picture is awaited separately from the roster, and the poll's result is checked on
        // the next line.
        StandIns.poll(10, () -> StandIns.commons().getStoredObjects(name).containsKey(picture));
        assertTrue(StandIns.commons().getStoredObjects(name).containsKey(picture));
        // All three contacts count as synced, including the one whose number matched an earlier
        // contact and so added no buddy.
        assertEquals(new HashSet<>(Arrays.asList(tom, tomAtWork, bob)), LocalPreferences.Instance.getSyncedContactIds());

        assertEquals("http://mmsc.carrier.test", MMSApnSettings.Instance.getMMSC());
        // The port is stored as the string "8080" in the APN row and read back as an int.
        assertEquals(8080, MMSApnSettings.Instance.getProxyPort());
    }

    @Test
    public void syncWritesSentMessagesWithTheResourceThatAskedForThem() throws Exception {
        String name = SignedIn.signUp("ls");
        // The inbox message is 2000 ms old and the sent one 1000 ms old, so the sent one is the
        // newest and its date becomes its key.
        long now = System.currentTimeMillis();
        for (Uri box : new Uri[]{Telephony.Sms.Inbox.CONTENT_URI, Telephony.Sms.Sent.CONTENT_URI}) {
            ContentValues values = new ContentValues();
            values.put("address", "(212) 555-0123");
            values.put("body", box == Telephony.Sms.Sent.CONTENT_URI ? "sent from ipad" : "hi");
            values.put("date", now - (box == Telephony.Sms.Sent.CONTENT_URI ? 1000 : 2000));
            context.getContentResolver().insert(box, values);
        }
        // as SyncService records a message it sent for an XMPP resource
        Pair<Long, Long> sent = SmsUtils.getMaxThreadIdSmsIdPair(Sms.SMS_SENT_CONTENT_URI);
        SmsIdXmppResNameMap.addMap(String.valueOf(sent.first), String.valueOf(sent.second), "res1");
        // Waits until the Firebase user is signed in before the sync writes anything.
        SyncJobs.awaitFirebaseSignIn(name);

        SyncProvider.performSync(true);

        // The message's path ends in its date, now - 1000. Type 2 is Telephony's type for sent
        // messages.
        String message = StandIns.awaitFirebase("messages/" + APP + "/" + name + "/" + (now - 1000), "res1", 10);
        assertTrue(message, message.contains("\"createdBy\":\"res1\"") && message.contains("\"type\":2"));
        // The last synced SMS id has moved up to the sent message's id.
        assertEquals(String.valueOf(sent.second), LocalPreferences.Instance.getLastSyncedSmsId());
    }
}
