/*
 * Tests for the MMS Settings, Contact Sync and Debug Information screens against the device's
 * content providers and the Firebase and commons servers. They build on SettingsTestBase's open,
 * tap, enter and dialogText helpers and its app and user fields. MMS tests edit rows by tag and
 * read the results both from MMSApnSettings and from the rows' descriptions. Contact tests add
 * contacts through the contacts provider, tick them and check the uploaded roster. Debug tests
 * trigger test messages, a resync and an endpoint change, then wait with StandIns.await or
 * awaitFirebase, since results arrive asynchronously.
 */
package com.ixnenex.sms_over_xmpp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.SignedIn.APP;
import static standin.StandIns.await;
import static standin.StandIns.onMain;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.droidutils.ui.model.SimpleListItem;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.SyncProvider;
import com.ixnenex.sms_over_xmpp.ui.fragments.ContactSyncFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.DebugInfoFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.MMSSettingsFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import standin.StandIns;

/** MMS Settings, Contact Sync and Debug Information against the device's and the servers' stand-ins. */
public class PhoneSettingsTest extends SettingsTestBase {

    /**
     * Reads the description of the list row at a position; position 0 holds the MMSC and position
     * 2 the proxy port.
     */
    private static String row(MMSSettingsFragment mms, int position) {
        return ((SimpleListItem) ((ListView) mms.getView()).getItemAtPosition(position)).getDescription();
    }

    @Test
    public void mmsValuesAreEditedAndStoredAndAPortThatIsNoNumberIsStoredAsNone() throws Exception {
        MMSSettingsFragment mms = open(MMSSettingsFragment.class, null);
        tap(mms, "mmsc_url");
        // The surrounding spaces are trimmed before the MMSC is stored.
        enter(" http://mmsc.carrier.test/mms ");
        tap(mms, "mms_proxy");
        enter("10.0.0.9");
        tap(mms, "mms_proxy_port");
        enter("8080");
        tap(mms, "phone_number");
        // The formatted number is stored as +13105550100, the digits with the +1 country code.
        enter("(310) 555-0100");
        assertEquals("http://mmsc.carrier.test/mms", MMSApnSettings.Instance.getMMSC());
        assertEquals("10.0.0.9", MMSApnSettings.Instance.getProxy());
        assertEquals(8080, MMSApnSettings.Instance.getProxyPort());
        assertEquals("+13105550100", MMSApnSettings.Instance.getPhoneNumber());
        assertEquals("8080", row(mms, 2));

        // "80a" does not parse as a number, so the port is stored as 0 and its row shows an empty
        // description.
        tap(mms, "mms_proxy_port");
        enter("80a");
        assertEquals(0, MMSApnSettings.Instance.getProxyPort());
        assertEquals("", row(mms, 2));
    }

    @Test
    public void menuResetTakesTheDevicesDefaultApn() throws Exception {
        MMSSettingsFragment mms = open(MMSSettingsFragment.class, null);
        // With no APN in the provider, a reset can only report through a toast, which is polled
        // for.
        onMain(() -> shadowOf(mms.getActivity()).clickMenuItem(R.id.reset_to_default));
        assertEquals("No default settings found", await("toast", 20, ShadowToast::getTextOfLatestToast));

        ContentValues apn = new ContentValues();
        apn.put(Telephony.Carriers.TYPE, "default,mms");
        apn.put(Telephony.Carriers.MMSC, "http://mmsc.default.test");
        apn.put(Telephony.Carriers.MMSPROXY, "10.0.0.1");
        apn.put(Telephony.Carriers.MMSPORT, "9201");
        apn.put(Telephony.Carriers.CURRENT, 1);
        // A current default,mms APN is inserted; the next reset copies its MMSC, proxy and port,
        // and the port string "9201" becomes the int 9201.
        app.getContentResolver().insert(Telephony.Carriers.CONTENT_URI, apn);
        onMain(() -> shadowOf(mms.getActivity()).clickMenuItem(R.id.reset_to_default));
        await("default MMSC row", 20, () -> "http://mmsc.default.test".equals(row(mms, 0)));
        assertEquals("10.0.0.1", MMSApnSettings.Instance.getProxy());
        assertEquals(9201, MMSApnSettings.Instance.getProxyPort());
    }

    /** A contact with a phone number, as the contacts app writes one; returns the id the app gives it. */
    private String addContact(String name, String number) {
        // An empty raw contact is inserted first to obtain the id that the name and phone data
        // rows attach to.
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        String[][] rows = {{StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name}, {Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number}};
        long data = 0;
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            values.put(ContactsContract.Data.MIMETYPE, row[0]);
            values.put(row[1], row[2]);
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            // The loop keeps the id of the last inserted data row, the phone row, which the app
            // uses as the contact's id.
            data = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values));
        }
        return String.valueOf(data);
    }

    @Test
    public void contactSyncTicksTheSyncedRefusesNoneAndSavesAChangedSelection() throws Exception {
        String tom = addContact("Tom", "(212) 555-0123");
        String bob = addContact("Bob", "(212) 555-0199");
        // Only Tom is marked as synced before the screen opens.
        LocalPreferences.Instance.setSyncedContactIds(Collections.singleton(tom));
        ContactSyncFragment sync = open(ContactSyncFragment.class, null);
        ListView list = sync.getView().findViewById(R.id.contactsListView);
        // The contacts load asynchronously; the list orders Bob before Tom, so index 0 is Bob.
        await("two contacts", 20, () -> list.getCount() == 2);
        boolean[] ticked = new boolean[2];
        onMain(() -> {
            for (int i = 0; i < 2; i++) {
                // Each row view is built fresh from the adapter to read its checkbox state.
                ticked[i] = list.getAdapter().getView(i, null, list).<CheckBox>findViewById(R.id.contactCheckbox).isChecked();
            }
        });
        assertFalse(ticked[0]); // Bob
        assertTrue(ticked[1]); // Tom

        // The toggle unticks Tom and leaves nothing selected, so saving is refused with a dialog.
        onMain(sync.getView().findViewById(R.id.toggleSelectedContactsButton)::performClick);
        onMain(sync.getView().findViewById(R.id.saveButton)::performClick);
        assertEquals("Please select at least 1 contact.", dialogText());

        FragmentActivity host = sync.getActivity();
        onMain(() -> {
            // Clicking row 0 ticks Bob, and the save starts the sync.
            list.getAdapter().getView(0, null, list).performClick();
            sync.getView().findViewById(R.id.saveButton).performClick();
            // the user leaves the screen as the sync ends: it closes all the same
            for (int i = 0; i < 1000 && !LocalPreferences.Instance.getSyncedContactIds().contains(bob); i++) {
                LockSupport.parkNanos(20_000_000L);
            }
            LockSupport.parkNanos(500_000_000L);
            host.getSupportFragmentManager().beginTransaction().remove(sync).commitNow();
        });
        // The host activity still finishes after its fragment has been removed mid-sync.
        await("screen closing", 20, host::isFinishing);
        // The uploaded roster names Bob and no longer Tom, and a presences cache is stored beside
        // it.
        String roster = new String(StandIns.commons().getStoredObjects(user).get("xmpp-cache/roster.xml"), StandardCharsets.UTF_8);
        assertTrue(roster, roster.contains("name=\"Bob\"") && !roster.contains("Tom"));
        assertTrue(StandIns.commons().getStoredObjects(user).containsKey("xmpp-cache/presences.xml"));
        assertEquals(Collections.singleton(bob), LocalPreferences.Instance.getSyncedContactIds());
    }

    /** The test message that the row saves, as the gateway reads it from Firebase. */
    private JsonObject debugTestMessage(DebugInfoFragment debug, String row, String body) {
        // Taps the row, waits until the user's messages contain the body, then returns the message
        // whose body matches exactly.
        tap(debug, row);
        String messages = StandIns.awaitFirebase("messages/" + APP + "/" + user, body, 20);
        for (Map.Entry<String, JsonElement> message : JsonParser.parseString(messages).getAsJsonObject().entrySet()) {
            if (body.equals(message.getValue().getAsJsonObject().get("body").getAsString())) {
                return message.getValue().getAsJsonObject();
            }
        }
        // Fails with the body as its message when no stored message has exactly that body.
        throw new AssertionError(body);
    }

    @Test
    public void debugTestMessagesAreSavedToFirebaseWithTheirImages() throws Exception {
        DebugInfoFragment debug = open(DebugInfoFragment.class, null);
        debugTestMessage(debug, "receive_test_group_mms", "You have received a test group MMS.");
        JsonObject sent = debugTestMessage(debug, "send_test_group_mms", "You have sent a test group MMS.");
        // A sent group MMS is stored with type 2, its originating address and three recipients.
        assertEquals("[2, 3100000990, 3]", Arrays.asList(sent.get("type").getAsInt(),
                sent.get("originatingAddress").getAsString(), sent.getAsJsonArray("to").size()).toString());
        // Each entry holds the row tag, the verb in the message body and the expected type: 1 for
        // received and 2 for sent, each with one recipient.
        for (String[] row : new String[][]{{"receive_test_image_mms", "received", "1"}, {"send_test_image_mms", "sent", "2"}}) {
            JsonObject mms = debugTestMessage(debug, row[0], "You have " + row[1] + " a test image MMS.");
            assertEquals(row[2] + " 1", mms.get("type").getAsString() + " " + mms.getAsJsonArray("to").size());
            String key = mms.getAsJsonArray("attachments").get(0).getAsJsonObject().get("blobKey").getAsString();
            // The attachment's image is uploaded separately under its blobKey, so it is polled for
            // in the stored objects.
            byte[] picture = await(key, 20, () -> StandIns.commons().getStoredObjects(user).get(key));
            // Bytes 1 to 3 of a PNG file's signature read "PNG" in ASCII.
            assertEquals("PNG", new String(picture, 1, 3, StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void debugResyncDeletesTheSyncedDataAndSyncsAgain() throws Exception {
        // the gateway shows the user online, as the sync asks before it writes
        StandIns.firebasePut("xmpp_online_users/" + APP + "/" + user, "true");
        // A recent local online date is set along with the online flag.
        LocalPreferences.Instance.setLastXmppOnlineDate(System.currentTimeMillis());
        ContentValues sms = new ContentValues();
        sms.put("address", "(212) 555-0123");
        sms.put("body", "synced again");
        sms.put("date", System.currentTimeMillis() - 1000);
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
        SyncProvider.performSync(); // the one SMS is synced, and its ids are the last synced ones
        // Stale entries are written under all four paths after the first sync, so the resync must
        // replace them.
        String[] paths = {"messages", "conversations", "conversation_message_map", "xmppresource_sync_info"};
        for (String path : paths) {
            StandIns.firebasePut(path + "/" + APP + "/" + user, "{\"old\":{\"body\":\"stale\"}}");
        }

        // Resync deletes the synced data and syncs the inbox SMS again.
        tap(open(DebugInfoFragment.class, null), "resync_messages");
        String messages = StandIns.awaitFirebase("messages/" + APP + "/" + user, "synced again", 20);
        assertFalse(messages, messages.contains("stale"));
        for (String path : new String[]{"conversation_message_map", "xmppresource_sync_info"}) {
            assertFalse(path, StandIns.firebaseGet(path + "/" + APP + "/" + user).contains("stale"));
        }
        // Only 5 s are allowed here because the messages have already arrived at this point.
        assertTrue(StandIns.awaitFirebase("conversations/" + APP + "/" + user, "synced again", 5).indexOf("stale") < 0);
    }

    @Test
    public void debugApiEndpointIsStoredForTheNextStart() throws Exception {
        DebugInfoFragment debug = open(DebugInfoFragment.class, null);
        tap(debug, "api_endpoint");
        // The new endpoint is only stored, under commons_api_endpoint in the AppDelegateBase
        // preferences, and the dialog asks for a restart.
        enter("http://localhost:9/v1/");
        assertEquals("You will need to restart the app now", dialogText());
        assertEquals("http://localhost:9/v1/", app.getSharedPreferences("AppDelegateBase", 0).getString("commons_api_endpoint", null));
    }
}
