/*
 * Exercises push handling behind an HTTP front that sits between the app and the commons handler
 * from StandIns. handOn records each ack request and can drop acks, which makes the app's request
 * fail as a network error would; the first test uses this to show that acks are retried. The other
 * tests check that pushes act only for a signed-in user, that a refreshed instance token is
 * registered for the user, and that failed authentication during a push signs the user out. The
 * front and the cut state are static, so they persist across the tests of this class.
 */
package com.ixnenex.sms_over_xmpp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.SignedIn.APP;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.gcm.GCMLocalPreferences;
import com.ixnenex.droidutils.gcm.GCMRegistrationIntentService;
import com.ixnenex.droidutils.gcm.InstanceIDListenerService;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.services.SyncService;
import com.google.android.gms.iid.InstanceID;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import standin.SyncJobs;
import standin.TestApp;

/** Pushes to GCMListenerService, the push registration, and a background call whose session was revoked. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PushTest {
    /** The acks as they reach the commons API, before the stand-in checks their token. */
    private static final List<String> acks = new CopyOnWriteArrayList<>();
    /**
     * Created by the first setUp and reused afterwards; the OS picks its port because the address
     * asks for port 0.
     */
    private static HttpServer front;
    /** While set, the network fails every ack sent within half a second of the first it failed. */
    private static volatile boolean cutAcks;
    /**
     * Time in milliseconds of the first dropped ack, 0 until then; it is never reset, so the 500
     * ms window opens only once per class run.
     */
    private static volatile long firstCut;
    private AppDelegate app;

    @Before
    public void setUp() throws Exception {
        if (front == null) {
            front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            front.createContext("/", PushTest::handOn);
            front.start();
        }
        // started as TestApp does, with its commons API behind the front
        TestApp.writeSetting("AppDelegateBase", "commons_api_endpoint", "http://127.0.0.1:" + front.getAddress().getPort() + "/v1/");
        TestApp.writeSetting("FirebaseClient", "firebase_endpoint", StandIns.firebaseUrl());
        app = (AppDelegate) RuntimeEnvironment.getApplication();
    }

    private static void handOn(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().contains("/ack_queue/")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            long now = System.currentTimeMillis();
            // Drops an ack when cutting is on and either none has been dropped yet or this one
            // arrives within 500 ms of the first drop; for example, first drop at 1000 ms, a retry
            // at 1300 ms is dropped too, one at 1600 ms passes.
            if (cutAcks && (firstCut == 0 || now - firstCut < 500)) {
                firstCut = firstCut == 0 ? now : firstCut;
                // Closing without a response makes the app's request fail as a network error
                // would.
                exchange.close();
                return;
            }
            acks.add(exchange.getRequestURI().getPath() + " " + new String(body, StandardCharsets.UTF_8));
            // readAllBytes consumed the body stream, so a copy replaces it before the commons
            // handler reads the request.
            exchange.setStreams(new ByteArrayInputStream(body), null);
        }
        StandIns.commons().handle(exchange);
    }

    /**
     * Waits up to 20 for an ack with this messageId and returns its status object; the loop keeps
     * the last match, so an ack recorded twice yields the later copy.
     */
    private static JsonObject ackAtStandIn(String id) {
        return StandIns.await("ack " + id, 20, () -> {
            JsonObject found = null;
            for (JsonElement ack : StandIns.commons().getAcks()) {
                if (ack.getAsJsonObject().get("messageId").getAsString().equals(id)) found = ack.getAsJsonObject();
            }
            return found;
        }).getAsJsonObject("status");
    }

    @Test
    public void eachAckTypeIsAckedWithItsFieldsAndRetriedWhenTheNetworkFails() throws Exception {
        String name = SyncJobs.signIn("pa");
        StandIns.firebasePut("xmpp_online_users/" + APP + "/" + name, "{\"ipad\":true}");
        // Each row is an ack type followed by field/value pairs its status must hold; the last row
        // checks that an unrecognised type falls back to the plain success result.
        String[][] expected = {
                {"app_version_info", "requires_upgrade", "false", "current_version", "1", "android_version", Build.VERSION.RELEASE},
                {"whitelisted_from_doze_mode", "white_listed", "true"},
                {"enable_loggly", "loggly_enabled", "true"},
                {"disable_loggly", "loggly_enabled", "false"},
                {"xmpp_online_user_status", "xmpp_online_status", "online"},
                {"unknown_type", "result", "success"}};
        // Only the first push's ack can be cut: cutting is switched off once that ack reaches the
        // commons handler, so every later ack goes through on its first try.
        cutAcks = true;
        for (String[] type : expected) {
            SyncJobs.push(null, "m-" + type[0], type[0]);
            JsonObject status = ackAtStandIn("m-" + type[0]);
            cutAcks = false;
            assertEquals(type[0], "true", status.get("user_loggedin").getAsString());
            assertEquals(type[0], "true", status.get("doze_white_listed").getAsString());
            // Pairs start at index 1; for the app_version_info row this checks
            // requires_upgrade=false, current_version=1 and android_version equal to the device
            // release.
            for (int i = 1; i < type.length; i += 2) {
                assertEquals(type[0] + " " + type[i], type[i + 1], status.get(type[i]).getAsString());
            }
        }
        assertTrue("the first ack went through after the network failed it", firstCut > 0);
    }

    @Test
    public void pushesActForASignedInUserOnly() throws Exception {
        TestApp.awaitConfig();
        // Clearing both preference stores leaves no signed-in user before the push.
        MDRSAuthPreferences.Instance.clear();
        LocalPreferences.Instance.clear();
        SyncJobs.push("xmpp_user_online", "signed-out", "app_info");
        // Read from the front's list, which holds each ack's path and raw body as sent, including
        // the logged-out status.
        StandIns.await("ack of the signed-out push", 20, () -> acks.stream().anyMatch(ack -> ack.contains("/signed-out ")));
        assertTrue(acks.stream().anyMatch(ack -> ack.contains("/signed-out ") && ack.contains("\"user_loggedin\":\"false\"")));
        // No sync start within 2 shows the push was acked but not acted on.
        assertNull(SyncJobs.startedService(SyncService.class, 2));

        SyncJobs.signIn("po");
        // Consumes the start that sign-in itself causes, so the next lookup sees only the push's
        // start.
        SyncJobs.startedService(SyncService.class, 5);
        SyncJobs.push("xmpp_user_online", null, null);
        Intent sync = SyncJobs.startedService(SyncService.class, 10);
        assertEquals(SyncService.ACTION_SYNC_MESSAGES, sync.getAction());
        assertTrue(sync.getBooleanExtra(SyncService.EXTRA_FORCE_SYNC_MESSAGES, false));
        assertNotNull(sync.getStringExtra("wakelock_manager_wakelock_ID"));
        // The push also records when the XMPP user was last online; the date must fall within the
        // last minute.
        assertTrue(System.currentTimeMillis() - LocalPreferences.Instance.getLastXmppOnlineDate() < 60_000);

        // a task waits: the service starts, and its task listener picks it up
        LocalPreferences.Instance.setLastXmppOnlineDate(0);
        SyncJobs.push("send_sms_task", null, null);
        sync = SyncJobs.startedService(SyncService.class, 10);
        // Unlike the online push, this start carries no action but still forces a message sync.
        assertNull(sync.getAction());
        assertTrue(sync.getBooleanExtra(SyncService.EXTRA_FORCE_SYNC_MESSAGES, false));
        assertTrue(LocalPreferences.Instance.getLastXmppOnlineDate() > 0);
    }

    @Test
    public void refreshedTokenIsReportedAsTheUsersPushRegistration() throws Exception {
        String name = SyncJobs.signIn("pr");
        String old = GCMLocalPreferences.getInstance().getGCMRegistrationToken();
        // Play services renews this install's tokens and tells the app
        InstanceID.getInstance(app).deleteInstanceID();
        SyncJobs.runService(InstanceIDListenerService.class, new Intent(InstanceID.ACTION_TOKEN_REFRESH));
        // The listener only queues the registration service; it is run here with the intent it was
        // started with.
        SyncJobs.runService(GCMRegistrationIntentService.class, SyncJobs.startedService(GCMRegistrationIntentService.class, 10));

        StandIns.await("token sent to the server", 20, () -> GCMLocalPreferences.getInstance().isSent2Server());
        String token = GCMLocalPreferences.getInstance().getGCMRegistrationToken();
        assertNotEquals(old, token);
        // The new token must appear in the user's pushRegistrations held by the commons handler.
        assertTrue(StandIns.commons().getUser(name).get("pushRegistrations").toString().contains("\"token\":\"" + token + "\""));
    }

    @Test
    public void revokedSessionMetByABackgroundCallSignsOutAndTellsTheUser() throws Exception {
        SyncJobs.signIn("pv");
        // With these tokens in place, the test expects the call made for the push to fail
        // authentication and the refresh to fail as well.
        MDRSAuthPreferences.Instance.setAuthToken("expired");
        MDRSAuthPreferences.Instance.setRefreshToken("revoked");

        SyncJobs.push(null, "rv", "app_info");

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the first notification; by then sign-out must already have cleared the stored
        // user name and refresh token.
        StandIns.await("notification", 20, () -> shadowOf(notifications).size() > 0);
        assertNull(MDRSAuthPreferences.Instance.getUserName());
        assertNull(MDRSAuthPreferences.Instance.getRefreshToken());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals("Authentication Error", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
