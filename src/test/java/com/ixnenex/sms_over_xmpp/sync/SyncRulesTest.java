/*
 * Checks which messages SyncProvider.performSync copies from the phone's SMS and MMS stores to
 * Firebase, where each is keyed under messages/APP/user by its date in milliseconds. The tests
 * cover the first-sync window and the last-synced mark, and the requirement for a recently online
 * XMPP user unless the sync is forced. They also cover the setting that leaves out sent messages,
 * and a group MMS whose conversation name and picture attachment are uploaded.
 */
package com.ixnenex.sms_over_xmpp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.SignedIn.APP;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Telephony;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnenex.droidutils.BitmapUtils;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.SyncProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import standin.StandIns;
import standin.SyncJobs;
import standin.TestApp;
import standin.device.DeviceStandIns;

/** What a sync takes from the phone's message store and where it puts it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SyncRulesTest {
    private static final String BOB = "+12125550123", ANN = "+12125550199";
    private final long now = System.currentTimeMillis();
    private AppDelegate app;
    private String name;

    @Before
    public void setUp() throws Exception {
        app = TestApp.start();
        DeviceStandIns.install();
        name = SyncJobs.signIn("sr");
    }

    /**
     * Inserts one message from BOB into the given box; its date in milliseconds becomes its key
     * under messages().
     */
    private void sms(Uri box, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", BOB);
        values.put("body", body);
        values.put("date", date);
        app.getContentResolver().insert(box, values);
    }

    private String messages() {
        return "messages/" + APP + "/" + name;
    }

    /**
     * Parses the whole messages node, one entry per synced message, so size() counts them.
     */
    private JsonObject syncedMessages() {
        return JsonParser.parseString(StandIns.firebaseGet(messages())).getAsJsonObject();
    }

    @Test
    public void firstSyncTakesTheLastThreeDaysAtMostTwentyThenWhatIsNewerThanItsMark() {
        // Four days old, outside the three-day window, so it is never taken.
        sms(Telephony.Sms.Inbox.CONTENT_URI, "too old", now - TimeUnit.DAYS.toMillis(4));
        for (int i = 0; i < 22; i++) {
            // 22 messages one second apart, from now-60000 (m0) to now-39000 (m21); a cap of 20
            // keeps m2 to m21 and drops m0 and m1.
            sms(Telephony.Sms.Inbox.CONTENT_URI, "m" + i, now - 60_000 + i * 1000);
        }
        SyncProvider.performSync(true);
        StandIns.awaitFirebase(messages() + "/" + (now - 39_000), "m21", 20);
        JsonObject synced = syncedMessages();
        assertEquals(20, synced.size());
        assertFalse(synced.has(String.valueOf(now - 60_000)));
        // The mark is the id of the newest synced row: 23 rows were inserted and m21 is the 23rd.
        assertEquals("23", LocalPreferences.Instance.getLastSyncedSmsId());

        sms(Telephony.Sms.Inbox.CONTENT_URI, "new", now);
        SyncProvider.performSync(true);
        StandIns.awaitFirebase(messages() + "/" + now, "new", 20);
        // Only the new message (id 24) is newer than the mark, so 20 + 1 = 21; m0 and m1 are older
        // than the mark and stay out.
        assertEquals("the two cut off stay out: older than the mark", 21, syncedMessages().size());
    }

    @Test
    public void syncWaitsForAnXmppUserOnlineInTheLastWeekUnlessForced() {
        sms(Telephony.Sms.Inbox.CONTENT_URI, "hi", now);
        LocalPreferences.Instance.setLastXmppOnlineDate(now);
        // Unforced, with a recent online date but no online entry in Firebase, so nothing syncs
        // and no mark is set.
        SyncProvider.performSync();
        assertNull("the XMPP user is not online", LocalPreferences.Instance.getLastSyncedSmsId());

        StandIns.firebasePut("xmpp_online_users/" + APP + "/" + name, "{\"ipad\":true}");
        // Online in Firebase now, but the last online date is 8 days back, past the one-week
        // limit.
        LocalPreferences.Instance.setLastXmppOnlineDate(now - TimeUnit.DAYS.toMillis(8));
        SyncProvider.performSync();
        assertNull("last online 8 days ago", LocalPreferences.Instance.getLastSyncedSmsId());

        LocalPreferences.Instance.setLastXmppOnlineDate(now - TimeUnit.DAYS.toMillis(6));
        SyncProvider.performSync();
        // At 6 days the sync runs; the only message, id 1, becomes the mark.
        assertEquals("1", LocalPreferences.Instance.getLastSyncedSmsId());
        StandIns.awaitFirebase(messages() + "/" + now, "hi", 20);
    }

    @Test
    public void sentMessagesAreSkippedWhenTheSettingSaysSo() {
        LocalPreferences.Instance.setSyncMessagesSentViaAndroid(false);
        sms(Telephony.Sms.Inbox.CONTENT_URI, "in", now - 2000);
        // Dates rise in insertion order, so the inbox message at now is the last one to wait for.
        sms(Telephony.Sms.Sent.CONTENT_URI, "out", now - 1000);
        sms(Telephony.Sms.Inbox.CONTENT_URI, "last", now);
        SyncProvider.performSync(true);
        StandIns.awaitFirebase(messages() + "/" + now, "last", 20);
        JsonObject synced = syncedMessages();
        assertTrue(synced.has(String.valueOf(now - 2000)));
        // The sent message, keyed now-1000, is absent while the inbox message before it is
        // present.
        assertFalse(synced.has(String.valueOf(now - 1000)));
    }

    @Test
    public void groupMmsGetsItsConversationNameAndItsPictureUploaded() throws Exception {
        long thread = Telephony.Threads.getOrCreateThreadId(app, new HashSet<>(Arrays.asList(BOB, ANN)));
        ContentValues values = new ContentValues();
        values.put("thread_id", thread);
        // The MMS store keeps dates in seconds, unlike SMS, so the synced key is the date
        // truncated to whole seconds times 1000.
        values.put("date", now / 1000);
        values.put("ct_t", "application/vnd.wap.multipart.related");
        String id = app.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, values).getLastPathSegment();
        // Adds an address row with its type code for each group member; both numbers must end up
        // in the conversation name.
        for (String[] address : new String[][]{{BOB, "137"}, {ANN, "151"}}) {
            values = new ContentValues();
            values.put("address", address[0]);
            values.put("type", address[1]);
            app.getContentResolver().insert(Uri.parse("content://mms/" + id + "/addr"), values);
        }
        values = new ContentValues();
        values.put("ct", "text/plain");
        values.put("text", "look");
        app.getContentResolver().insert(Uri.parse("content://mms/" + id + "/part"), values);
        values = new ContentValues();
        values.put("ct", "image/png");
        // The image part's bytes are written through the part URI, as a 4x4 bitmap encoded by
        // BitmapUtils.
        Uri picture = app.getContentResolver().insert(Uri.parse("content://mms/" + id + "/part"), values);
        try (OutputStream out = app.getContentResolver().openOutputStream(picture)) {
            out.write(BitmapUtils.getBitmapBytes(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        }

        SyncProvider.performSync(true);

        String groupName = StandIns.awaitFirebase("group_conversation_names/" + APP + "/" + name + "/" + thread, ANN, 20);
        assertTrue(groupName, groupName.contains(BOB));
        // The key is now/1000*1000; for example, now = 5432109 gives 5432000.
        String message = StandIns.awaitFirebase(messages() + "/" + now / 1000 * 1000, "look", 20);
        String blobKey = JsonParser.parseString(message).getAsJsonObject().getAsJsonArray("attachments")
                .get(0).getAsJsonObject().get("blobKey").getAsString();
        // The first attachment carries a blobKey under sms-attachments/, and the wait below
        // confirms that an object with that key was stored for the user.
        assertTrue(blobKey, blobKey.startsWith("sms-attachments/"));
        StandIns.await("upload of " + blobKey, 20, () -> StandIns.commons().getStoredObjects(name).containsKey(blobKey));
        assertNotNull(StandIns.commons().getStoredObjects(name).get(blobKey));
    }
}
