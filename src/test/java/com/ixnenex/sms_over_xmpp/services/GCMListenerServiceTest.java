/*
 * Drives GCMListenerService end to end through SyncJobs.push: a signed-in user's push is acked to
 * the commons API, and a trial-expiry push starts an activity hosting TrialExpiredFragment. The
 * first push asks for an app_info ack, whose status carries login state and version. The second
 * asks for none. Both run in one test so the final thread count shows they shared one worker.
 */
package com.ixnenex.sms_over_xmpp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.ui.fragments.TrialExpiredFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.SignedIn;
import standin.StandIns;
import standin.SyncJobs;
import standin.TestApp;

/** A GCM push, handed to the device as an intent, reaches GCMListenerService: it acks and acts on the push. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GCMListenerServiceTest {

    @Test
    public void pushIsAckedAndTrialExpiryOpensItsScreen() throws Exception {
        AppDelegate app = TestApp.configured();
        String name = SignedIn.user("gcm");

        SyncJobs.push("XMPP_TRIAL_EXPIRED", "m1", "app_info");

        // Waits, with a limit of 10, until the app has started an activity; a null result means no
        // screen opened in time.
        Intent opened = StandIns.poll(10, () -> shadowOf(app).getNextStartedActivity());
        assertNotNull(opened);
        assertEquals(TrialExpiredFragment.class.getName(), opened.getStringExtra("fragment_container_fragment_class"));
        // Index 0 is read because m1 is the first push this test sends, so its ack is the first
        // one recorded.
        JsonObject ack = StandIns.commons().getAcks().get(0).getAsJsonObject();
        assertEquals("m1", ack.get("messageId").getAsString());
        assertEquals(name, ack.get("username").getAsString());
        assertEquals("true", ack.getAsJsonObject("status").get("user_loggedin").getAsString());
        assertEquals("1", ack.getAsJsonObject("status").get("current_version").getAsString());

        // an ack asked for with no type gets the plain one; one thread serves both pushes
        SyncJobs.push(null, "m2", null);
        ack = StandIns.await("second ack", 10, () -> StandIns.commons().getAcks().size() > 1
                ? StandIns.commons().getAcks().get(1).getAsJsonObject() : null);
        assertEquals("m2", ack.get("messageId").getAsString());
        assertEquals("success", ack.getAsJsonObject("status").get("result").getAsString());
        // Counts live threads named after the service; exactly one means the second push reused
        // the worker instead of starting another.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals(GCMListenerService.class.getSimpleName())).count());
    }
}
