/*
 * Checks that send-SMS tasks written to Firebase under the signed-in user's path are picked up by
 * a running SyncService and sent through the device radio. Each test writes tasks with status 0
 * and waits for the phone to set status 2 on success or 3 on failure, then inspects the telephony
 * sent boxes and the task's details. setUp installs DeviceStandIns and runs the service that
 * sign-in started, so a listener exists before any task is written.
 */
package com.ixnenex.sms_over_xmpp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.SignedIn.APP;

import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.services.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.StandIns;
import standin.SyncJobs;
import standin.TestApp;
import standin.device.DeviceRadio;
import standin.device.DeviceStandIns;

/** Send-SMS tasks that the XMPP gateway writes to Firebase, sent from the phone by the running sync service. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SendSmsTaskTest {
    private static final String BOB = "+12125550123", ANN = "+12125550199";
    private AppDelegate app;
    private String name, tasks;

    @Before
    public void setUp() throws Exception {
        app = TestApp.start();
        DeviceStandIns.install();
        name = SyncJobs.signIn("tk");
        // Runs the SyncService start that sign-in queued; with no running service, no task would
        // be picked up.
        SyncJobs.runService(SyncService.class, SyncJobs.startedService(SyncService.class, 5));
        tasks = "send_sms_tasks/" + APP + "/" + name + "/";
    }

    /** Writes a new task as the gateway does and returns it once the phone has set its final status. */
    private String task(String id, String fields) {
        // Every task shares conversation c1 and createdBy ipad and starts at status 0; the wait
        // below ends only when the phone moves it to 2 or 3.
        StandIns.firebasePut(tasks + id, "{\"id\":\"" + id + "\",\"conversationId\":\"c1\",\"createdBy\":\"ipad\",\"status\":0," + fields + "}");
        return StandIns.await("final status of task " + id, 60, () -> {
            String task = StandIns.firebaseGet(tasks + id);
            // Matches a status of exactly 2 or 3 followed by a comma or closing brace, so a value
            // like 20 does not count; (?s) lets the match span line breaks.
            return task.matches("(?s).*\"status\":[23][,}].*") ? task : null;
        });
    }

    private List<String> sentBox(String column) {
        List<String> values = new ArrayList<>();
        // Ordered by _id, so values come back in insertion order, which is the order of sending.
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI, new String[]{column}, null, null, "_id")) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    @Test
    public void taskIsSentToItsNumbersAndItsStatusAndSenderReported() {
        String task = task("t1", "\"body\":\"hello\",\"toNumbers\":[\"" + BOB + "\",\"" + ANN + "\"]");
        assertTrue(task, task.contains("\"status\":2"));
        // Two numbers give two sent messages, in the order of toNumbers.
        assertEquals(Arrays.asList(BOB, ANN), sentBox("address"));
        // the forced sync after it writes the sent message, marked with the XMPP resource that asked for it
        String synced = StandIns.awaitFirebase("messages/" + APP + "/" + name, "\"createdBy\":\"ipad\"", 20);
        assertTrue(synced, synced.contains("\"body\":\"hello\""));

        // A body of !!SUCCESS is reported as sent without anything reaching the sent box, which
        // still holds only t1's two messages.
        task = task("t2", "\"body\":\"!!SUCCESS\",\"toNumbers\":[\"" + BOB + "\"]");
        assertTrue(task, task.contains("\"status\":2"));
        assertEquals("nothing sent", 2, sentBox("body").size());

        // Makes the radio fail the next send, so t3 ends at status 3 with the error constant's
        // name as its details.
        DeviceRadio.answerNext(SmsManager.RESULT_ERROR_RADIO_OFF);
        task = task("t3", "\"body\":\"again\",\"toNumbers\":[\"" + BOB + "\"]");
        assertTrue(task, task.contains("\"status\":3") && task.contains("\"statusDetails\":\"SmsManager.RESULT_ERROR_RADIO_OFF\""));
    }

    @Test
    public void groupTaskGoesAsMmsToItsThreadsMembersOrFailsWhenTheThreadIsGone() {
        // Gives the MMS sender an MMSC address to send to.
        MMSApnSettings.Instance.setMMSC("http://mmsc.carrier.test/mms");
        long thread = Telephony.Threads.getOrCreateThreadId(app, new HashSet<>(Arrays.asList(BOB, ANN)));

        String task = task("g1", "\"body\":\"to all\",\"groupMMS\":true,\"groupMMSThreadId\":" + thread);
        assertTrue(task, task.contains("\"status\":2"));
        // the radio files a sent MMS under the thread of its recipients
        try (Cursor c = app.getContentResolver().query(Telephony.Mms.Sent.CONTENT_URI, new String[]{"thread_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(thread, c.getLong(0));
        }

        // 999 is a thread id this test never created, so the task fails with status 3 and a
        // message for the user.
        task = task("g2", "\"body\":\"to none\",\"groupMMS\":true,\"groupMMSThreadId\":999");
        assertTrue(task, task.contains("\"status\":3") && task.contains("unable to find this conversation on your phone"));
    }
}
